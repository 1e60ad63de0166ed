/*
 * Adapts a caller-owned list of IM conversations to rows showing the title, a preview, the time,
 * an unread badge and an avatar. setToTop, addNewConversation and sortConvList change that same
 * list in place, so the callers' positions keep matching the rows. Each change runs on the main
 * thread through onMainThread, because those methods may be called from other threads. Drafts are
 * kept in a map keyed by conversation id, and a non-empty draft replaces the latest message as the
 * row's preview.
 */
package com.dorneren.message;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.dorneren.app.R;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the conversation list. It shows the list it is given (the callers index that same list),
 * with each conversation's draft, kept here by conversation id.
 */
public class ConversationListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<Conversation> mDatas;
	/**
	 * Only delDraftFromMap refreshes the rows; putDraftToMap does not, so a new draft appears on
	 * the next redraw.
	 */
	private final Map<String, String> mDrafts = new HashMap<String, String>();
	/**
	 * This handler is bound to the main looper, which is how onMainThread moves work there.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ConversationListAdapter(Context context, List<Conversation> data) {
		mContext = context;
		mDatas = data;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is reordered.
		return position;
	}

	public String getDraft(String convId) {
		return mDrafts.get(convId);
	}

	public void putDraftToMap(String convId, String draft) {
		mDrafts.put(convId, draft);
	}

	public void delDraftFromMap(String convId) {
		mDrafts.remove(convId);
		notifyDataSetChanged();
	}

	/**
	 * Moves the conversation to the top of the list (adding it when absent). It may be called from
	 * the IM service's thread: the list is then changed on the main thread.
	 */
	public void setToTop(final Conversation conv) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				// Conversations are matched by getId, so a different object for the same
				// conversation replaces the old entry instead of adding a second one.
				int index = indexOf(conv);
				if (index >= 0) {
					mDatas.remove(index);
				}
				// For example, setToTop(C) turns [A, B, C] into [C, A, B], and setToTop(D) turns
				// it into [D, A, B, C].
				mDatas.add(0, conv);
				notifyDataSetChanged();
			}
		});
	}

	/** Adds a newly created conversation at the top, unless the list already has it. */
	public void addNewConversation(final Conversation conv) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				// A conversation already in the list is left where it is, not moved to the top.
				if (indexOf(conv) < 0) {
					mDatas.add(0, conv);
					notifyDataSetChanged();
				}
			}
		});
	}

	public void sortConvList() {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				Collections.sort(mDatas, new SortConvList());
				notifyDataSetChanged();
			}
		});
	}

	private int indexOf(Conversation conv) {
		for (int i = 0; i < mDatas.size(); i++) {
			if (mDatas.get(i).getId().equals(conv.getId())) {
				return i;
			}
		}
		return -1;
	}

	private void onMainThread(Runnable r) {
		// On the main thread the change happens before the method returns. From any other thread
		// it is posted and happens later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then reused through the ViewHolder stored in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_message, null);
			holder = new ViewHolder();
			holder.msg_thumb = (ImageView) convertView.findViewById(R.id.msg_thumb);
			holder.msg_nick = (TextView) convertView.findViewById(R.id.msg_nick);
			holder.msg_content = (TextView) convertView.findViewById(R.id.msg_content);
			holder.msg_time = (TextView) convertView.findViewById(R.id.msg_time);
			holder.text_unread = (TextView) convertView.findViewById(R.id.text_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Conversation conv = mDatas.get(position);
		holder.msg_nick.setText(conv.getTitle());

		String draft = mDrafts.get(conv.getId());
		Message latest = conv.getLatestMessage();
		if (!TextUtils.isEmpty(draft)) {
			// The draft is HTML-escaped, so characters such as < in it show literally after the
			// coloured marker.
			holder.msg_content.setText(Html.fromHtml("<font color=\"#FF3333\">[草稿]</font> " + TextUtils.htmlEncode(draft)));
		} else if (latest != null) {
			// Any content other than text is shown as a generic "[消息]" label.
			holder.msg_content.setText(latest.getContent() instanceof TextContent
					? ((TextContent) latest.getContent()).getText() : "[消息]");
		} else {
			holder.msg_content.setText("");
		}
		// No latest message means no time, even when the conversation has a last-message date.
		holder.msg_time.setText(latest == null ? "" : new TimeFormat(mContext, conv.getLastMsgDate()).getTime());

		int unread = conv.getUnReadMsgCnt();
		if (unread > 0) {
			// For example, 150 unread shows "99+" and 7 shows "7".
			holder.text_unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
			holder.text_unread.setVisibility(View.VISIBLE);
		} else {
			holder.text_unread.setVisibility(View.GONE);
		}

		// Only user targets can supply an avatar file; other targets, and missing files, get the
		// default thumbnail.
		File avatar = conv.getTargetInfo() instanceof UserInfo ? ((UserInfo) conv.getTargetInfo()).getAvatarFile() : null;
		if (avatar != null && avatar.exists()) {
			holder.msg_thumb.setImageBitmap(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
		} else {
			holder.msg_thumb.setImageResource(R.drawable.member_defaultthumb);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView msg_thumb;
		TextView msg_nick;
		TextView msg_content;
		TextView msg_time;
		TextView text_unread;
	}
}
