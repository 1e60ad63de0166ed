// Stand-in for the AMap map SDK's MapView (com.amap.api.maps.MapView): a plain view holding an AMap.
// It draws no tiles; a tap (touch down and up, or performClick() for the centre) is a map click.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {

	private final AMap map = new AMap();

	public MapView(Context context) {
		super(context);
		setClickable(true);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch-up counts as a tap here, even after a drag. AMap pans the map on a drag and
		// fires no click.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			map.click(event.getX(), event.getY(), getWidth(), getHeight(), getResources().getDisplayMetrics().density);
			return true;
		}
		return event.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		map.click(getWidth() / 2f, getHeight() / 2f, getWidth(), getHeight(), getResources().getDisplayMetrics().density);
		return true;
	}
}
