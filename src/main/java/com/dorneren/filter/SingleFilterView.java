/*
 * Displays a list of strings in a ListView inside a RelativeLayout with a background chosen by a
 * position type, and passes the tapped item to a registered listener. Each constructor finishes
 * with init, which inflates view_distance, sets the background, binds items through a TextAdapter
 * and adds a click handler. The handler stores the item in showText and calls
 * OnSelectListener.getValue, so getShowText returns the last item chosen while a listener was
 * present.
 */
package com.dorneren.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorneren.app.R;

public class SingleFilterView extends RelativeLayout implements ViewBaseAction {
	private ListView mListView;
	private TextAdapter adapter;
	private OnSelectListener mOnSelectListener;
	/**
	 * Only the three-argument constructor sets this; the layout constructors leave it null.
	 */
	private String[] items = null;
	/**
	 * getShowText returns this until a click happens with a listener registered.
	 */
	private String showText="item1";
	private int bg_toptype=1;

	public SingleFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SingleFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public SingleFilterView(Context context, String[] items, int topbgtype) {
		super(context);
		// Assigned before init runs because init reads items and bg_toptype.
		this.items = items;
		this.bg_toptype = topbgtype;
		init(context);
	}
	
	public String getShowText(){
		return showText;
	}

	private void init(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_distance, this, true);
		// A value of 2 gives the middle background, 3 the right one, anything else, such as the
		// default 1, the left one.
		if (this.bg_toptype==2)
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_mid));
		else if (this.bg_toptype==3)
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_right));
		else
			this.setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_left));
		
		mListView = (ListView) findViewById(R.id.listView);
		adapter=new TextAdapter(context, items, R.drawable.choose_item_right, R.layout.choose_eara_item_selector);
		adapter.setTextSize(17);
		mListView.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position) {
				// Without a listener, a click leaves showText unchanged as well.
				if (mOnSelectListener != null) {
					showText=items[position];
					// The item string serves as both text and value.
					mOnSelectListener.getValue(items[position], items[position]);
				}
			}
		});

	}

	


	public interface OnSelectListener {
		void getValue(String text, String value);
	}
	
	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}



	@Override
	public void showMenu() {
	}

	@Override
	public void hideMenu() {
	}


}
