/*
 * Shows the user's chat conversations in a list, taken from JMessageClient, sorted with
 * SortConvList and drawn by a ConversationListAdapter. onActivityCreated registers the fragment
 * with EventBus and the JMessage event receiver, reads the screen size, and then calls initialize,
 * which builds the list. It also asks for missing user info on single chats and posts a page-view
 * record on a background thread. Tapping a row opens MessageViewActivity, and a long press offers
 * to delete the row. Incoming messages and draft events move or update rows through the adapter,
 * and onDestroy unregisters both receivers.
 */
package com.dorneren.message;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.dorneren.app.BaseFragment;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MessageFragment extends BaseFragment {

    private ListView listView;
    /**
     * Created only in initdata, and only when the conversation list is not null.
     */
    private ConversationListAdapter adapter;
    private View mRootView;
    /**
     * Holds the current delete dialog so that its click listener can dismiss it.
     */
    private Dialog mDialog;
    protected float mDensity;
    protected int mDensityDpi;
    /**
     * Screen width in pixels, set in onActivityCreated and used to size the delete dialog.
     */
    protected int mWidth;
    protected int mHeight;
    protected int mAvatarSize;
    
    private TextView  head_title;
    public ImageView btn_history;
    
    /**
     * The conversation list handed to the adapter; the click handlers index into it by row
     * position and remove from it.
     */
    List<Conversation> userlist;

    @Override
    public void initialize() {
        super.initialize();
        // Runs before the views are looked up; getView() works here because onCreateView has
        // already returned the inflated layout.
        checklogin();
        head_title = (TextView) getView().findViewById(R.id.head_title);
        head_title.setText(R.string.member_message);
        listView = (ListView) getView().findViewById(R.id.list_message);
        // Needs listView to be set by the line above, since initdata attaches the adapter and
        // listeners to it.
        initdata();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_message_list, container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration comes before initialize so that event handlers are in place once the list
        // exists.
        EventBus.getDefault().register(this);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        mDensityDpi = dm.densityDpi;
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        JMessageClient.registerEventReceiver(this);
        // Fills userlist and adapter, which the loop below depends on.
        initialize();
        
        if (userlist != null) {
            for (final Conversation convItem : userlist) {
                if (convItem.getType() == ConversationType.group) continue; //a group has no user info to fetch
                UserInfo userInfo = (UserInfo) convItem.getTargetInfo();
                // A lookup is made only when the nickname or the avatar is empty, so complete
                // single chats cause no request.
                if (TextUtils.isEmpty(userInfo.getNickname()) || TextUtils.isEmpty(userInfo.getAvatar())) {
                    JMessageClient.getUserInfo(userInfo.getUserName(), new GetUserInfoCallback() {
                        public void gotResult(int status, String desc, UserInfo info) {
                        	LogUtils.d("SkillIM", "LogUtilsin:status = " + status + "&desc=" + desc);
                        	// On this one status the conversation is deleted from the SDK and from
                        	// userlist; the adapter is refreshed whatever the status.
                        	if(status == 898002){
                        		JMessageClient.deleteSingleConversation(((UserInfo) convItem.getTargetInfo()).getUserName(), convItem.getTargetAppKey());
                        		userlist.remove(convItem);
                        	}
                        	adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            //notify update conversation list
            adapter.notifyDataSetChanged();
        }
        
        // The network post must stay off the main thread, so it runs in a new Thread; any
        // exception is printed and otherwise ignored.
        new Thread(){
        	public void run() {
            	try {
            		// Starts from the base parameters for the current user, then adds the device
            		// id, manufacturer, model, this page name and an empty query string.
            		Map<String, String> queryDic = Utils.getBaseParams(userentity);
            		queryDic.put("android_id", userentity.getDeviceId());
            		queryDic.put("android_manufacturer", userentity.getManufacturer());
        			queryDic.put("android_model", userentity.getModel());
            		queryDic.put("viewpage", "MessageFragment");
    				queryDic.put("querystring", "");
            		HttpUtils.post("https://app.example/index.php?c=stat&a=page",queryDic);
            	}catch(Exception e){
                	e.printStackTrace();
                }
            };
        }.start();
    }



    /**
     * If getConversationList returns null, no adapter or listeners are set and the list stays
     * blank; an empty list still gets an adapter.
     */
    protected void initdata() {
        userlist = JMessageClient.getConversationList();

        if (userlist != null) {
            SortConvList sortList = new SortConvList();
            // Sorting happens before the adapter is built, so the first drawing is already in
            // SortConvList order.
            Collections.sort(userlist, sortList);
            adapter = new ConversationListAdapter(getActivity(), userlist);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    LogUtils.d("ConversationList", "position: " + position);
                    // Relies on userlist positions matching the adapter's rows, which holds while
                    // both use the same list order.
                    Conversation conv = userlist.get(position);
                    if (conv != null) {
                        if (conv.getType() == ConversationType.group) return; //there is no group chat screen
                        // The target user name with "skill_" removed goes out as "friendmobile",
                        // along with any saved draft for this conversation id.
                        intent.putExtra("friendmobile", ((UserInfo) conv.getTargetInfo()).getUserName().replace("skill_", ""));
                        LogUtils.d("ConversationList", "Target app key from conversation: "
                                + conv.getTargetAppKey());
                        intent.putExtra("draft", adapter.getDraft(conv.getId()));
                        intent.setClass(getActivity().getApplicationContext(), MessageViewActivity.class);
                        startActivity(intent);
                    }
                }
            });

            //长按删除会话
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    LogUtils.d("ConversationList", "position: " + position);
                    // position is final because the dialog listener later removes by this same
                    // index.
                    final Conversation conv = userlist.get(position);
                    if (conv != null) {
                        if (conv.getType() == ConversationType.group) return true; //a group is not deleted as a single chat
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                JMessageClient.deleteSingleConversation(((UserInfo) conv.getTargetInfo()).getUserName(),
                                        conv.getTargetAppKey());
                                // Removes by the captured index, so the list must not have been
                                // reordered between the long press and the confirm.
                                userlist.remove(position);
                                adapter.notifyDataSetChanged();
                                mDialog.dismiss();
                            }
                        };
                        mDialog = DialogCreator.createDelConversationDialog(
                                getActivity(), conv.getTitle(), listener);
                        mDialog.show();
                        // Set after show(); the width is 80% of the screen, so a 1080 px wide
                        // screen gives an 864 px dialog.
                        mDialog.getWindow().setLayout((int) (0.8 * mWidth), WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                    return true;
                }
            });
        }
    }

    //处理收到的消息
    public void onEvent(MessageEvent event) {
        // A plain onEvent method runs on the thread that posted the event, so each adapter change
        // below is passed to runOnUiThread.
        Message msg = event.getMessage();
        LogUtils.d("SkillIM", "收到消息：msg = " + msg.toString());
        // Group messages only move their conversation to the top; the avatar step below is for
        // single chats.
        if (msg.getTargetType() == ConversationType.group) {
            final Conversation groupConv = JMessageClient.getGroupConversation(((GroupInfo) msg.getTargetInfo()).getGroupID());
            if (groupConv != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.setToTop(groupConv);
                    }
                });
            }
            return;
        }
        final UserInfo userInfo = (UserInfo) msg.getTargetInfo();
        final String targetID = userInfo.getUserName();
        Conversation conv = JMessageClient.getSingleConversation(targetID);
        if (conv != null) {
            final Conversation topConv = conv;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adapter.setToTop(topConv);
                    // The avatar bitmap is fetched only when an avatar is set; on status 0 the
                    // rows are redrawn, and any other status goes to HandleResponseCode with
                    // false.
                    if(!TextUtils.isEmpty(userInfo.getAvatar())){
                        userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                            @Override
                            public void gotResult(int status, String desc, Bitmap avatarBitmap) {
                                if(status == 0){
                                    adapter.notifyDataSetChanged();
                                }else{
                                    HandleResponseCode.onHandle(getActivity(), status, false);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Delivered on the main thread, so the adapter is changed directly; a missing conversation is
     * ignored.
     */
    public void onEventMainThread(Event.StringEvent event) {
        LogUtils.d("SkillIM", "StringEvent execute");
        String targetId = event.getTargetId();
        String appKey = event.getAppKey();

        Conversation conv = JMessageClient.getSingleConversation(targetId, appKey);
        if (conv != null) {
            adapter.addNewConversation(conv);
        }
    }

    public void onEventMainThread(Event.DraftEvent event) {
        String draft = event.getDraft();
        String targetId = event.getTargetId();
        final String appKey = event.getAppKey();
        final Conversation conv;
        // A null target id marks a group draft, so the group id from the event is used instead.
        if (targetId != null) {
            conv = JMessageClient.getSingleConversation(targetId, appKey);
        } else {
            final long groupId = event.getGroupId();
            conv = JMessageClient.getGroupConversation(groupId);
        }
        // A non-empty draft is stored under the conversation id and moves the row to the top; an
        // empty draft removes any stored one.
        if (!TextUtils.isEmpty(draft)) {
            adapter.putDraftToMap(conv.getId(), draft);
            adapter.setToTop(conv);
        } else {
            adapter.delDraftFromMap(conv.getId());
        }
    }

    @Override
    public void run() {
        super.run();
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onActivityCreated so events stop reaching a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        JMessageClient.unRegisterEventReceiver(this);
        super.onDestroy();
    }

    /**
     * Lets outside callers re-sort through the adapter; it assumes initdata has already created
     * the adapter.
     */
    public void sortConvList() {
        adapter.sortConvList();
    }

}
