/*
 * Shows the signed-in member's account page. On activity creation it fetches the member detail
 * JSON on a background thread and posts it to a Handler. The Handler either reveals the error
 * layout, or stores balances, lawyer status and per-status order counts in fields and then calls
 * initview. initview reads those fields and the current lawyer-mode flag to choose icons, labels,
 * badge counts and which screen each button opens, and it is rerun whenever the mode is toggled.
 * onResume separately refreshes mobile, nickname and avatar from the locally saved user record, so
 * those follow local storage while the rest follows the last server reply. A second thread posts a
 * page-view record whose result is ignored.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseFragment;
import com.dorneren.app.NetworkActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.message.MessageViewActivity;
import com.dorneren.utils.AsyncImageTask;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uses the inherited userentity for request parameters and the saved login record, and the
 * inherited appfilecache as the directory for avatar files.
 */
public class MemberFragment extends BaseFragment {

	/**
	 * Balance, red-packet and point values are kept as the server's strings and put into their
	 * TextViews unchanged; they stay null until a successful reply.
	 */
	private String user_money;
	private String user_redpacket;
	private String user_point;
	/**
	 * Cache file name for the avatar, built as Utils.getMD5 of the avatar path plus its extension;
	 * both the handler and onResume rewrite it.
	 */
	private String userthumbfile = "";

	/**
	 * user_lawyer records whether the server reports the member as a lawyer, while user_islawyer
	 * is the mode the page is currently drawn in; both start from the same server value, and
	 * afterwards only the toggle changes user_islawyer.
	 */
	private Boolean user_lawyer = false;
	private Boolean user_islawyer = false;

	/**
	 * Messaging identity taken from the reply's im_mobile and im_nick, handed to the chat screen
	 * by the customer-service button.
	 */
	private String friend_mobile;
	private String friend_nick;

	/**
	 * Pending order counts for the buyer and seller sides; initview shows the sell set in lawyer
	 * mode and the buy set otherwise.
	 */
	private int order_buy_waitpay = 0;
	private int order_buy_waitservice = 0;
	private int order_buy_waitconfirm = 0;
	private int order_buy_waitassess = 0;
	private int order_sell_waitpay = 0;
	private int order_sell_waitservice = 0;
	private int order_sell_waitconfirm = 0;
	private int order_sell_waitassess = 0;

	/**
	 * Once the reply is handled, the loading panel is hidden and replaced either by the error
	 * layout on failure or by the scroll view when initview finishes.
	 */
	private LinearLayout layout_loading;
	private LinearLayout layout_error;
	private ScrollView view_userinfo;

	private TextView head_title;
	private TextView text_mobile;
	private TextView text_username;
	private RoundImageView img_userthumb;

	private LinearLayout btn_member_modify;
	private LinearLayout btn_member_userinfo;

	private ImageView btn_member_chageimg;
	private TextView text_member_change;
	private LinearLayout btn_member_chageuser;
	private FrameLayout btn_member_money;
	private TextView text_member_money;
	private FrameLayout btn_member_redpacket;
	private TextView text_member_redpacket;
	private FrameLayout btn_member_point;
	private TextView text_member_point;

	private LinearLayout btn_member_order;
	private TextView text_member_order;
	private FrameLayout btn_order_waitpay;
	private FrameLayout btn_order_waitservice;
	private FrameLayout btn_order_waitconfirm;
	private FrameLayout btn_order_waitassess;
	private TextView text_unread_order_waitpay;
	private TextView text_unread_order_waitservice;
	private TextView text_unread_order_waitconfirm;
	private TextView text_unread_order_waitassess;

	private LinearLayout btn_member_publish;
	private ImageView imgview_member_publish;
	private TextView text_member_publish;
	private LinearLayout btn_member_question;
	private ImageView img_member_question;

	private LinearLayout btn_member_need;
	private ImageView img_member_need;
	private TextView text_member_need;
	private LinearLayout btn_member_favorite;
	private ImageView img_member_favorite;
	private LinearLayout btn_member_assess;
	private ImageView img_member_assess;

	private LinearLayout btn_member_invite;
	private ImageView img_member_invite;
	private LinearLayout btn_member_shop;
	private ImageView img_member_shop;

	private LinearLayout btn_member_verify;
	private ImageView img_member_verify;
	private LinearLayout btn_apply_lawyer;

	private LinearLayout btn_member_customservice;
	private ImageView img_member_customservice;
	private LinearLayout btn_member_tel;
	private ImageView img_member_tel;
	private LinearLayout btn_member_book;
	private ImageView img_member_book;
	private LinearLayout btn_member_setting;
	private ImageView img_member_setting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_member, container, false);
		return view;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// checklogin and initialize run before any view lookup and before the threads below read
		// userentity.
		checklogin();
		super.initialize();

		// The header and status panels are looked up here rather than in initview because the
		// handler needs layout_loading and layout_error even when the request fails and initview
		// never runs.
		head_title = (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_title);
		layout_loading = (LinearLayout) getView().findViewById(R.id.layout_loading);
		layout_error = (LinearLayout) getView().findViewById(R.id.layout_error);
		view_userinfo = (ScrollView) getView().findViewById(R.id.view_userinfo);

		// Bound here because onResume, which follows this method, writes to these views on every
		// resume.
		text_username = (TextView) getView().findViewById(R.id.text_member_username);
		text_mobile = (TextView) getView().findViewById(R.id.text_member_mobile);
		img_userthumb = (RoundImageView) getView().findViewById(R.id.img_userthumb);

		// Network I/O must stay off the main thread, so the request runs on a plain thread and its
		// JSONObject, or null on failure, reaches the handler as message.obj; this thread and the
		// stat thread below run independently with no order between them.
		new Thread() {
			public void run() {
				android.os.Message message = new android.os.Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();

		// report the page view
		new Thread(){
			@Override
			public void run() {
				try {
					// Sends the same base parameters as the detail request plus device fields,
					// with querystring empty; the reply is discarded and any failure is only
					// logged, so the page never depends on it.
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MemberFragment");
					queryDic.put("querystring", "");

					HttpUtils.post("https://app.legalservice.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created with the no-argument constructor, this Handler is bound to the looper of the thread
	 * that constructs the fragment, and that is where handleMessage and all the view updates it
	 * triggers run.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			try {
				JSONObject userInfo = null;
				JSONObject jsonInfo = (JSONObject) message.obj;

				// A reply counts as usable only when it is non-null, its type is "success" and it
				// carries a user object; every other case, including a failed request, leaves
				// userInfo null.
				if (jsonInfo != null) {
					String restype = jsonInfo.getString("type");
					if (restype.equals("success")) {
						userInfo = jsonInfo.getJSONObject("user");
					}
				}

				// On failure the loading panel is swapped for the error panel and initview is
				// skipped, so none of the buttons get listeners.
				if (userInfo == null) {
					layout_loading.setVisibility(View.GONE);
					layout_error.setVisibility(View.VISIBLE);
				} else {
					// Each getString, getBoolean or getInt throws JSONException when its key is
					// missing or has the wrong type, which drops to the outer catch: the exception
					// is logged and the page stays on the loading panel.
					user_money = userInfo.getString("money");
					user_redpacket = userInfo.getString("redpacket");
					user_point = userInfo.getString("point");
					user_islawyer = userInfo.getBoolean("lawyer");
					// Both flags start equal, so the page first draws in lawyer mode exactly when
					// the server reports a lawyer.
					user_lawyer = user_islawyer;

					String show_user_thumb = userInfo.getString("thumb");

					friend_mobile = userInfo.getString("im_mobile");
					friend_nick = userInfo.getString("im_nick");

					order_buy_waitpay = userInfo.getInt("order_buy_waitpay");
					order_buy_waitservice = userInfo.getInt("order_buy_waitservice");
					order_buy_waitconfirm = userInfo.getInt("order_buy_waitconfirm");
					order_buy_waitassess = userInfo.getInt("order_buy_waitassess");
					order_sell_waitpay = userInfo.getInt("order_sell_waitpay");
					order_sell_waitservice = userInfo.getInt("order_sell_waitservice");
					order_sell_waitconfirm = userInfo.getInt("order_sell_waitconfirm");
					order_sell_waitassess = userInfo.getInt("order_sell_waitassess");

					// The avatar is downloaded again and the saved record rewritten only when the
					// server's path is non-empty and differs from the locally stored one; an
					// unchanged path leaves the avatar that onResume already loaded.
					if (!Utils.isEmpty(show_user_thumb)) {
						if(!show_user_thumb.equals(userentity.getThumb())) {
							// Example: a path ending in "/u/face.png" gives Utils.getMD5 of the
							// whole path followed by ".png". The extension is everything from the
							// last dot onward, so the path is expected to contain a dot.
							userthumbfile = Utils.getMD5(show_user_thumb) + show_user_thumb.substring(show_user_thumb.lastIndexOf("."));

							// Rebuilds the saved login record as a key=value string carrying the
							// new thumb, encrypts it with DesUtils and the key from getDeskey, and
							// stores it under "dorneren_member", so the locally saved record holds
							// the new avatar path.
							String membersaveinfo = "logintype=" + userentity.getLogintype() + "&openid=" + userentity.getOpenId() + "&mobile=" + userentity.getMobile() + "&userpwd=" + userentity.getPassword() + "&nick=" + userentity.getNick() + "&thumb=" + show_user_thumb;
							try {
								membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
							} catch (Exception e) {
								e.printStackTrace();
							}
							Utils.setAppSaveInfo(getActivity(), "dorneren_member", membersaveinfo);

							// Loads the new avatar into img_userthumb with appfilecache as its
							// directory, using the same arguments onResume uses when the cached
							// file is missing.
							AsyncImageTask task = new AsyncImageTask(img_userthumb, appfilecache, true);
							task.execute(show_user_thumb);
						}
					}

					// initview runs only after every field above is filled, because it reads them
					// to draw the page.
					initview();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Binds every control on the page from the current fields and mode, and needs the fragment's
	 * view to exist. It may run more than once: each call looks the views up again, and
	 * setOnClickListener replaces any earlier listener. A rerun after a mode change therefore
	 * redraws icons, labels and badges without stacking click handlers.
	 */
	public void initview() {

		// The modify row and the user-info row both open ModifyActivity.
		btn_member_modify = (LinearLayout) getView().findViewById(R.id.btn_member_modify);
		btn_member_modify.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						ModifyActivity.class);
				startActivity(intent);
			}
		});

		btn_member_userinfo = (LinearLayout) getView().findViewById(R.id.btn_member_userinfo);
		btn_member_userinfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						ModifyActivity.class);
				startActivity(intent);
			}
		});

		text_member_change = (TextView) getView().findViewById(R.id.text_member_change);
		btn_member_chageimg = (ImageView) getView().findViewById(R.id.btn_member_chageimg);
		// The switch control offers the other mode: in lawyer mode it offers the user view,
		// otherwise the lawyer view.
		if(user_islawyer) {
			btn_member_chageimg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_chage_user));
			text_member_change.setText(R.string.member_enter_user);
		} else {
			btn_member_chageimg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_chage_lawyer));
			text_member_change.setText(R.string.member_enter_lawyer);
		}

		btn_member_chageuser = (LinearLayout) getView().findViewById(R.id.btn_member_chageuser);
		btn_member_chageuser.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only a member the server reported as a lawyer may switch. user_lawyer equals the
				// starting user_islawyer and only user_islawyer flips, so this test depends on
				// user_lawyer alone.
				if(!user_islawyer&&!user_lawyer) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "你还不是律师，请先进行资格认证成为律师", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// Flips the mode and redraws; initview then replaces the icon set here with
					// its own choice for the new mode.
					if(user_islawyer) {
						user_islawyer = false;
						btn_member_chageimg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_chage_user));
					} else {
						user_islawyer = true;
						btn_member_chageimg.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_chage_lawyer));
					}

					initview();
				}
			}
		});

		text_member_money = (TextView) getView().findViewById(R.id.text_member_money);
		// Shows the server string as is; initview runs only after a successful reply, so the value
		// has been set by then.
		text_member_money.setText(user_money);
		btn_member_money = (FrameLayout) getView().findViewById(R.id.btn_member_money);
		btn_member_money.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MoneyActivity.class);
				startActivity(intent);
			}
		});

		text_member_redpacket = (TextView) getView().findViewById(R.id.text_member_redpacket);
		text_member_redpacket.setText(user_redpacket);
		btn_member_redpacket = (FrameLayout) getView().findViewById(R.id.btn_member_redpacket);
		btn_member_redpacket.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						RedPacketActivity.class);
				startActivity(intent);
			}
		});

		text_member_point = (TextView) getView().findViewById(R.id.text_member_point);
		text_member_point.setText(user_point);
		btn_member_point = (FrameLayout) getView().findViewById(R.id.btn_member_point);
		btn_member_point.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MemberPointActivity.class);
				startActivity(intent);
			}
		});

		text_member_order = (TextView) getView().findViewById(R.id.text_member_order);
		// The order section heading names the seller list in lawyer mode and the buyer list
		// otherwise.
		if(user_islawyer) {
			text_member_order.setText(R.string.member_myorder_sell);
		} else {
			text_member_order.setText(R.string.member_myorder_buy);
		}

		btn_member_order = (LinearLayout) getView().findViewById(R.id.btn_member_order);
		btn_member_order.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Every order button sends a "status" string extra and opens SellOrderActivity in
				// lawyer mode or BuyOrderActivity otherwise: "0" for this whole-section row, "5"
				// for wait-pay, "1" for wait-service, "2" for wait-confirm and "4" for
				// wait-assess.
				bundle.putString("status", "0");
				intent.putExtras(bundle);
				if(user_islawyer) {
					intent.setClass(getActivity(), SellOrderActivity.class);
				} else {
					intent.setClass(getActivity(), BuyOrderActivity.class);
				}
				startActivity(intent);
			}
		});
		btn_order_waitpay = (FrameLayout) getView().findViewById(R.id.btn_order_waitpay);
		btn_order_waitpay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "5");
				intent.putExtras(bundle);
				if(user_islawyer) {
					intent.setClass(getActivity(), SellOrderActivity.class);
				} else {
					intent.setClass(getActivity(), BuyOrderActivity.class);
				}
				startActivity(intent);
			}
		});
		btn_order_waitservice = (FrameLayout) getView().findViewById(R.id.btn_order_waitservice);
		btn_order_waitservice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "1");
				intent.putExtras(bundle);
				if(user_islawyer) {
					intent.setClass(getActivity(), SellOrderActivity.class);
				} else {
					intent.setClass(getActivity(), BuyOrderActivity.class);
				}
				startActivity(intent);
			}
		});
		btn_order_waitconfirm = (FrameLayout) getView().findViewById(R.id.btn_order_waitconfirm);
		btn_order_waitconfirm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "2");
				intent.putExtras(bundle);
				if(user_islawyer) {
					intent.setClass(getActivity(), SellOrderActivity.class);
				} else {
					intent.setClass(getActivity(), BuyOrderActivity.class);
				}
				startActivity(intent);
			}
		});
		btn_order_waitassess = (FrameLayout) getView().findViewById(R.id.btn_order_waitassess);
		btn_order_waitassess.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "4");
				intent.putExtras(bundle);
				if(user_islawyer) {
					intent.setClass(getActivity(), SellOrderActivity.class);
				} else {
					intent.setClass(getActivity(), BuyOrderActivity.class);
				}
				startActivity(intent);
			}
		});
		text_unread_order_waitpay = (TextView) getView().findViewById(R.id.text_unread_order_waitpay);
		text_unread_order_waitservice = (TextView) getView().findViewById(R.id.text_unread_order_waitservice);
		text_unread_order_waitconfirm = (TextView) getView().findViewById(R.id.text_unread_order_waitconfirm);
		text_unread_order_waitassess = (TextView) getView().findViewById(R.id.text_unread_order_waitassess);

		// Badges mirror the counts of the current side. A count above zero is shown as its number,
		// so an order_sell_waitpay of 3 shows "3". Zero or a negative count resets the text to "0"
		// and hides the badge, so redrawing after a switch clears badges left over from the other
		// side.
		if(user_islawyer) {
			if (order_sell_waitpay > 0) {
				text_unread_order_waitpay.setText(String.valueOf(order_sell_waitpay));
				text_unread_order_waitpay.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitpay.setText("0");
				text_unread_order_waitpay.setVisibility(View.GONE);
			}
			if (order_sell_waitservice > 0) {
				text_unread_order_waitservice.setText(String.valueOf(order_sell_waitservice));
				text_unread_order_waitservice.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitservice.setText("0");
				text_unread_order_waitservice.setVisibility(View.GONE);
			}
			if (order_sell_waitconfirm > 0) {
				text_unread_order_waitconfirm.setText(String.valueOf(order_sell_waitconfirm));
				text_unread_order_waitconfirm.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitconfirm.setText("0");
				text_unread_order_waitconfirm.setVisibility(View.GONE);
			}
			if (order_sell_waitassess > 0) {
				text_unread_order_waitassess.setText(String.valueOf(order_sell_waitassess));
				text_unread_order_waitassess.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitassess.setText("0");
				text_unread_order_waitassess.setVisibility(View.GONE);
			}
		} else {
			if (order_buy_waitpay > 0) {
				text_unread_order_waitpay.setText(String.valueOf(order_buy_waitpay));
				text_unread_order_waitpay.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitpay.setText("0");
				text_unread_order_waitpay.setVisibility(View.GONE);
			}
			if (order_buy_waitservice > 0) {
				text_unread_order_waitservice.setText(String.valueOf(order_buy_waitservice));
				text_unread_order_waitservice.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitservice.setText("0");
				text_unread_order_waitservice.setVisibility(View.GONE);
			}
			if (order_buy_waitconfirm > 0) {
				text_unread_order_waitconfirm.setText(String.valueOf(order_buy_waitconfirm));
				text_unread_order_waitconfirm.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitconfirm.setText("0");
				text_unread_order_waitconfirm.setVisibility(View.GONE);
			}
			if (order_buy_waitassess > 0) {
				text_unread_order_waitassess.setText(String.valueOf(order_buy_waitassess));
				text_unread_order_waitassess.setVisibility(View.VISIBLE);
			} else {
				text_unread_order_waitassess.setText("0");
				text_unread_order_waitassess.setVisibility(View.GONE);
			}
		}

		// Each menu row from here on swaps between a lawyer icon and a regular icon on
		// user_islawyer; most rows open the same activity in both modes, and this one also changes
		// its label.
		imgview_member_publish = (ImageView) getView().findViewById(R.id.imgview_member_publish);
		text_member_publish = (TextView) getView().findViewById(R.id.text_member_publish);
		btn_member_publish = (LinearLayout) getView().findViewById(R.id.btn_member_publish);
		if (user_islawyer) {
			imgview_member_publish.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_system_lawyer_publish));
			text_member_publish.setText(R.string.member_mypublish);
		} else {
			imgview_member_publish.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_system_publish));
			text_member_publish.setText(R.string.member_mypublish_lawyer);
		}
		btn_member_publish.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MyPublishActivity.class);
				startActivity(intent);
			}
		});

		img_member_question = (ImageView) getView().findViewById(R.id.imgview_member_question);
		if (user_islawyer) {
			img_member_question.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_question));
		} else {
			img_member_question.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_system_question));
		}
		btn_member_question = (LinearLayout) getView().findViewById(R.id.btn_member_question);
		btn_member_question.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MyQuestionActivity.class);
				startActivity(intent);
			}
		});

		text_member_need = (TextView) getView().findViewById(R.id.text_member_need);
		img_member_need = (ImageView) getView().findViewById(R.id.img_member_need);
		if(user_islawyer) {
			img_member_need.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_system_lawyer_need));
			text_member_need.setText(R.string.member_need_order);
		} else {
			img_member_need.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_system_need));
			text_member_need.setText(R.string.member_need);
		}
		btn_member_need = (LinearLayout) getView().findViewById(R.id.btn_member_need);
		// The need row opens a different activity depending on the mode: MyNeedOrderActivity in
		// lawyer mode and MyNeedActivity otherwise.
		btn_member_need.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				if(user_islawyer) {
					intent.setClass(getActivity().getApplicationContext(), MyNeedOrderActivity.class);
				} else {
					intent.setClass(getActivity().getApplicationContext(), MyNeedActivity.class);
				}
				startActivity(intent);
			}
		});

		img_member_favorite = (ImageView) getView().findViewById(R.id.img_member_favorite);
		if (user_islawyer) {
			img_member_favorite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_favorite));
		} else {
			img_member_favorite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_favorite));
		}
		btn_member_favorite = (LinearLayout) getView().findViewById(R.id.btn_member_favorite);
		btn_member_favorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MemberFavoriteActivity.class);
				startActivity(intent);
			}
		});
		img_member_assess = (ImageView) getView().findViewById(R.id.img_member_assess);
		if (user_islawyer) {
			img_member_assess.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_assess));
		} else {
			img_member_assess.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_assess));
		}
		btn_member_assess = (LinearLayout) getView().findViewById(R.id.btn_member_assess);
		btn_member_assess.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MyAssessActivity.class);
				startActivity(intent);
			}
		});

		// 分享
		img_member_invite = (ImageView) getView().findViewById(R.id.img_member_invite);
		if (user_islawyer) {
			img_member_invite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_invite));
		} else {
			img_member_invite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_invite));
		}
		btn_member_invite = (LinearLayout) getView().findViewById(R.id.btn_member_invite);
		btn_member_invite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						MemberInviteActivity.class);
				startActivity(intent);
			}
		});
		img_member_shop = (ImageView) getView().findViewById(R.id.img_member_shop);
		if (user_islawyer) {
			img_member_shop.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_mypoint));
		} else {
			img_member_shop.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_mypoint));
		}
		btn_member_shop = (LinearLayout) getView().findViewById(R.id.btn_member_shop);
		btn_member_shop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Opens the in-app NetworkActivity with a title and a page address passed as
				// extras.
				intent.putExtra("viewtitle", "律豆精选");
				intent.putExtra("viewurl", "https://www.legalservice.example/wap/shop/index.html");
				intent.setClass(getActivity(), NetworkActivity.class);
				startActivity(intent);
			}
		});

		img_member_verify = (ImageView) getView().findViewById(R.id.img_member_verify);
		if (user_islawyer) {
			img_member_verify.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_verify));
		} else {
			img_member_verify.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_verify));
		}
		btn_member_verify = (LinearLayout) getView().findViewById(R.id.btn_member_verify);
		btn_member_verify.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						VerifyActivity.class);
				startActivity(intent);
			}
		});
		// Hidden in lawyer mode and shown only to members the server did not report as lawyers.
		// For a lawyer viewing user mode neither branch changes it, so the row keeps its current
		// visibility; after switching from lawyer mode, that means it stays hidden.
		btn_apply_lawyer = (LinearLayout) getView().findViewById(R.id.btn_apply_lawyer);
		if(user_islawyer) {
			btn_apply_lawyer.setVisibility(View.GONE);
		} else {
			if(!user_lawyer) {
				btn_apply_lawyer.setVisibility(View.VISIBLE);
			}
		}
		btn_apply_lawyer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						ProductAddActivity.class);
				startActivity(intent);
			}
		});

		img_member_customservice = (ImageView) getView().findViewById(R.id.img_member_customservice);
		if (user_islawyer) {
			img_member_customservice.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_customservice));
		} else {
			img_member_customservice.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_customservice));
		}
		btn_member_customservice = (LinearLayout) getView().findViewById(R.id.btn_member_customservice);
		btn_member_customservice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Passes the im_mobile and im_nick values from the last reply, so the chat screen
				// opens on that contact.
				bundle.putString("friendmobile", friend_mobile);
				bundle.putString("friendnick", friend_nick);
				intent.putExtras(bundle);
				intent.setClass(getActivity(), MessageViewActivity.class);
				startActivity(intent);
			}
		});

		img_member_tel = (ImageView) getView().findViewById(R.id.img_member_tel);
		if (user_islawyer) {
			img_member_tel.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_tel));
		} else {
			img_member_tel.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_tel));
		}
		btn_member_tel = (LinearLayout) getView().findViewById(R.id.btn_member_tel);
		btn_member_tel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only puts the number into the dialer and waits for the user, so it
				// needs no call permission.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:01234567890"));
				startActivity(intent);
			}
		});

		img_member_book = (ImageView) getView().findViewById(R.id.img_member_book);
		if (user_islawyer) {
			img_member_book.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_book));
		} else {
			img_member_book.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_book));
		}
		btn_member_book = (LinearLayout) getView().findViewById(R.id.btn_member_book);
		btn_member_book.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						BookActivity.class);
				startActivity(intent);
			}
		});

		img_member_setting = (ImageView) getView().findViewById(R.id.img_member_setting);
		if (user_islawyer) {
			img_member_setting.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_lawyer_setting));
		} else {
			img_member_setting.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.member_icon_setting));
		}
		btn_member_setting = (LinearLayout) getView().findViewById(R.id.btn_member_setting);
		btn_member_setting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity().getApplicationContext(),
						SettingActivity.class);
				startActivity(intent);
			}
		});

		// Reached only after every row is bound, so the scroll view never appears with rows still
		// unwired.
		layout_loading.setVisibility(View.GONE);
		view_userinfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Called on the background thread from onActivityCreated; returns whatever HttpUtils.post
	 * gives back, or null on any exception, and the handler treats null as a failed load.
	 */
	public JSONObject getUserInfo() {
		JSONObject userinfo = null;
		try {
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			userinfo = HttpUtils.post("https://app.legalservice.example/index.php?c=member&a=detail", queryDic);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userinfo;
	}

	/**
	 * Runs on every return to the fragment, for example after coming back from ModifyActivity, so
	 * it rereads the saved user record and redraws mobile, nickname and avatar. It also replaces
	 * userentity, which the request threads and the handler read. The views used here are already
	 * bound, because onActivityCreated comes before the first onResume.
	 */
	public void onResume() {
		super.onResume();

		userentity = Utils.getAppUser(getActivity().getApplication());
		text_mobile.setText(userentity.getMobile());
		text_username.setText(userentity.getNick());

		String thumbpath = userentity.getThumb();
		// A cached file with the same MD5-plus-extension name is shown directly from disk, and the
		// avatar is fetched again only when that file is absent; an empty path leaves the image
		// view as it is.
		if (!Utils.isEmpty(thumbpath)) {
			userthumbfile = Utils.getMD5(thumbpath) + thumbpath.substring(thumbpath.lastIndexOf("."));

			File file = new File(appfilecache, userthumbfile);
			if (file.exists()) {
				img_userthumb.setImageURI(Uri.fromFile(file));
			} else {
				AsyncImageTask imgtask = new AsyncImageTask(img_userthumb, appfilecache, true);
				imgtask.execute(thumbpath);
			}
		}
	}
}
