/*
 * Shows the user's chat conversations from JMessage and keeps the list current. onCreate registers
 * the activity with the greenrobot EventBus and with JMessageClient and records the screen size.
 * It then calls initialize(), which finds the views and runs initdata() to load, sort and bind the
 * conversations. Tapping a row opens MessageViewActivity, and a long press opens a delete dialog.
 * Single conversations missing a nickname or avatar have their user info fetched again; incoming
 * messages move their conversation to the top, StringEvent and DraftEvent add conversations or
 * keep drafts in the adapter, and onDestroy unregisters from both buses.
 */
package com.dorneren.message;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class MessageListActivity extends BaseActivity {
	/**
	 * Conversations as returned by the SDK, then sorted; the click handlers index it by list
	 * position, and it stays null when the SDK returns no list.
	 */
	List<Conversation> userlist;
	/**
	 * The delete dialog most recently shown, kept so its confirm listener can dismiss it.
	 */
	private Dialog mDialog;
	protected float mDensity;
	protected int mDensityDpi;
	/**
	 * Screen width in pixels, used to make the delete dialog 80% as wide as the screen.
	 */
	protected int mWidth;
	protected int mHeight;
	/**
	 * Created only in initdata() when a conversation list exists; the event handlers below call it
	 * without a null check.
	 */
	private ConversationListAdapter adapter;
	private View mRootView;

	public ImageView btn_history;
	protected int mAvatarSize;
	private ListView listView;
	private TextView head_title;//页面标题

	/**
	 * Called from onCreate after setContentView, since the views are looked up here; initdata()
	 * runs last because it needs listView.
	 */
	@Override
	public void initialize(){
		super.initialize();
		checklogin();//判断是否有登录信息
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_message);
		listView = (ListView) findViewById(R.id.list_message);
		initdata();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_message_list);
		final DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    mDensity = dm.density;
	    mDensityDpi = dm.densityDpi;
	    mWidth = dm.widthPixels;
	    mHeight = dm.heightPixels;
	    JMessageClient.registerEventReceiver(this);
	    initialize();
	    if(userlist!=null){
		    // 昵称或头像缺失时重新拉取用户信息，用户不存在则删除会话
		    for (final Conversation convItem : userlist) {
				if (convItem.getType() == ConversationType.group) continue; //a group has no user info to fetch
				// Only single conversations reach here, so the target is a UserInfo.
				UserInfo userInfo = (UserInfo) convItem.getTargetInfo();
				if (TextUtils.isEmpty(userInfo.getNickname())
						|| TextUtils.isEmpty(userInfo.getAvatar())) {
					JMessageClient.getUserInfo(userInfo.getUserName(),
							new GetUserInfoCallback() {
								@Override
								public void gotResult(int status, String desc, UserInfo info) {

									LogUtils.d("SkillIM",
											"LogUtilsin:status = " + status
													+ "&desc=" + desc);

									// For status 898002 the conversation is deleted both in the
									// SDK and from userlist; every result, errors included,
									// refreshes the list.
									if (status == 898002) {
										JMessageClient
												.deleteSingleConversation(((UserInfo) convItem.getTargetInfo())
												.getUserName(),convItem.getTargetAppKey());
										userlist.remove(convItem);

									} 
									adapter.notifyDataSetChanged();
								}
							});
				}

			}
		    // A non-null userlist means initdata() has created the adapter, so this refresh always
		    // has one.
		    adapter.notifyDataSetChanged();
	    }
	}
	protected void initdata() {
		userlist = JMessageClient.getConversationList();
		// With no list from the SDK, no adapter or listeners are set and the list view stays
		// empty.
		if (userlist != null) {
			SortConvList sortList = new SortConvList();
			// Sorted with SortConvList before the adapter is built, so the first display is
			// already in that order.
			Collections.sort(userlist, sortList);
			adapter = new ConversationListAdapter(this, userlist);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					LogUtils.d("ConversationList",
							"position: "
									+ position);
					Conversation conv = userlist.get(position);
					if (conv != null) {
						if (conv.getType() == ConversationType.group) return; //there is no group chat screen
						// Every "skill_" in the username is removed before it is passed as
						// friendmobile, e.g. "skill_abc" becomes "abc".
						intent.putExtra("friendmobile", ((UserInfo) conv.getTargetInfo()).getUserName().replace("skill_", ""));
						LogUtils.d("ConversationList",
								"Target app key from conversation: "
										+ conv.getTargetAppKey());
              // The draft comes from the adapter's draft map, which the DraftEvent handler fills
              // by conversation id.
              intent.putExtra("draft",adapter.getDraft(conv.getId()));
                                                intent.setClass(MessageListActivity.this, MessageViewActivity.class);
						startActivity(intent);
					}

				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, final int position, long id) {
					LogUtils.d("ConversationList",
							"position: "
									+ position);
					final Conversation conv = userlist.get(position);

					if (conv != null) {
						if (conv.getType() == ConversationType.group) return true; //a group is not deleted as a single chat
						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								JMessageClient.deleteSingleConversation(
										((UserInfo) conv.getTargetInfo()).getUserName(),conv.getTargetAppKey());
								// position is the one captured at the long press, so the row
								// removed is the one pressed when the dialog opened.
								userlist.remove(position);
								adapter.notifyDataSetChanged();
								mDialog.dismiss();
							}
						};
						mDialog = DialogCreator.createDelConversationDialog(
								MessageListActivity.this, conv.getTitle(),
								listener);
						mDialog.show();
						// Width is 80% of the screen width, e.g. 0.8 × 1080 = 864 px after the int
						// cast; height wraps the content.
						mDialog.getWindow().setLayout(
								(int) (0.8 * mWidth),
								WindowManager.LayoutParams.WRAP_CONTENT);
					}

					// Returning true consumes the long press, so the tap listener does not also
					// fire; group rows are consumed without a dialog.
					return true;
				}
			});

		}

	}
	/**
	 * UI work here goes through runOnUiThread. Single conversations are looked up by username only,
	 * without an appkey.
	 * A group message's conversation is looked up by its group id.
	 */
	public void onEvent(MessageEvent event) {
		Message msg = event.getMessage();
		LogUtils.d("SkillIM", "收到消息：msg = " + msg.toString());
		if (msg.getTargetType() == ConversationType.group) {
			final Conversation groupConv = JMessageClient.getGroupConversation(((GroupInfo) msg.getTargetInfo()).getGroupID());
			if (groupConv != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setToTop(groupConv);
					}
				});
			}
			// Group messages stop here, so the UserInfo cast below sees only single-chat messages.
			return;
		}
		final UserInfo userInfo = (UserInfo) msg.getTargetInfo();
		String targetID = userInfo.getUserName();
		Conversation conv = JMessageClient.getSingleConversation(targetID);
		if (conv != null) {
			final Conversation topConv = conv;

			// The conversation is moved to the top first; if the sender has an avatar, the bitmap
			// is then fetched and the list redrawn once it arrives.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.setToTop(topConv);
					if (!TextUtils.isEmpty(userInfo.getAvatar())) {
						userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
							@Override
							public void gotResult(int status, String desc,
									Bitmap bitmap) {
								// Status 0 is success; any other status is passed to
								// HandleResponseCode.onHandle.
								if (status == 0) {
									adapter.notifyDataSetChanged();
								} else {
									HandleResponseCode.onHandle(
											MessageListActivity.this, status, false);
								}
							}
						});
					}
				}
			});

	}
	}

	/**
	 * EventBus delivers onEventMainThread on the main thread, so the adapter is changed directly;
	 * a conversation not found by id and appkey is ignored.
	 */
	public void onEventMainThread(Event.StringEvent event) {
		// 获取到新的会话目标id与appkey；
		LogUtils.d("SkillIM", "StringEvent execute");
		String targetId = event.getTargetId();
		String appKey = event.getAppKey();
		// 根据id与appkey获取到具体的会话
		Conversation conv = JMessageClient.getSingleConversation(targetId,
				appKey);
		if (conv != null) {
			adapter.addNewConversation(conv);
		}
	}

	public void onEventMainThread(Event.DraftEvent event) {
		// 根据草稿事件中的目标id或群id获取到已有的会话，
		

		String draft = event.getDraft();
		String targetId = event.getTargetId();
		String appKey = event.getAppKey();
		Conversation conv;
		// A null target id marks a group draft, which is looked up by group id instead.
		if (targetId != null) {
			conv = JMessageClient.getSingleConversation(targetId, appKey);
		} else {
			long groupId = event.getGroupId();
			conv = JMessageClient.getGroupConversation(groupId);
		}
		if (!TextUtils.isEmpty(draft)) {
			// 判断会话草稿事件中是否有草稿内容，如果存在，放到相应的会话草稿map集合中，根据会话id来映射
			adapter.putDraftToMap(conv.getId(), draft);
			// 使有草稿的会话置顶，不管是否存在新消息
			adapter.setToTop(conv);
		} else {
			// An empty or null draft removes any stored draft for the conversation without
			// reordering it.
			adapter.delDraftFromMap(conv.getId());
		}

	}
	@Override
	public void run() {
		super.run();
	}
	/**
	 * Unregisters from both buses before super.onDestroy(), matching the two registrations in
	 * onCreate, so no further events reach a destroyed activity.
	 */
	@Override
	public void onDestroy(){
		EventBus.getDefault().unregister(this);
		JMessageClient.unRegisterEventReceiver(this);
		super.onDestroy();
	}

	/**
	 * Re-sorts through the adapter, so it works only after initdata() has created one.
	 */
	public void sortConvList() {
		adapter.sortConvList();
	}

}
