/*
 * Keeps one fragment at a time in content_main, replacing it through showTab, and saves
 * currentIndex across recreation. The static BOTTOM_INDEX is the hand-off: callers and
 * readIndexExtra write it, and onResume uses it once and resets it to NO_INDEX, so later resumes
 * keep the current tab. onResume also reads the saved member into the static userMobile and
 * rebuilds the tab when that member changed. It registers the badge receiver, which onPause
 * unregisters.
 */
package com.dorneren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorneren.member.ForgetFragment;
import com.dorneren.member.MemberFragment;
import com.dorneren.member.NeedAddActivity;
import com.dorneren.member.OrderFragment;
import com.dorneren.member.ProductAddActivity;
import com.dorneren.member.RegisterFragment;
import com.dorneren.question.QuestionFragment;
import com.dorneren.utils.Utils;

/**
 * The launcher: a content area (content_main) over the bottom tabs nearby, question, publish,
 * orders and user. Other screens choose what it shows by setting BOTTOM_INDEX before starting it
 * (1 questions, 2 orders, 3 member, 4 register, 5 forgotten password, anything else home); the
 * value is taken when the screen resumes. The extra infoid, which those screens pass along with
 * the same number, is read the same way. Publish opens a popup (skill or need). The badges show
 * SkillApplication's action.updateUI counts while the screen is in front, and nothing while no
 * member is signed in (the poll then broadcasts nothing).
 */
public class MainActivity extends FragmentActivity {
	/** The tab to show on the next resume; NO_INDEX once it has been shown. */
	public static int BOTTOM_INDEX = 0;
	/** The saved member (pref dorneren_member), empty when signed out. */
	public static String userMobile;

	/**
	 * These are content indexes, not button positions. selectTab maps them to the five buttons:
	 * orders is button 3, and publish (button 2) has no index.
	 */
	private static final int NO_INDEX = -1;
	private static final int INDEX_HOME = 0;
	private static final int INDEX_QUESTION = 1;
	private static final int INDEX_ORDER = 2;
	private static final int INDEX_MEMBER = 3;
	private static final int INDEX_REGISTER = 4;
	private static final int INDEX_FORGET = 5;

	/**
	 * Stays NO_INDEX until the first showTab; onResume then shows home on a first start that
	 * carries no request.
	 */
	private int currentIndex = NO_INDEX;
	/**
	 * The member the shown fragment was built for. It is null before the first onResume, so the
	 * first resume never counts as a change.
	 */
	private String shownMember;
	private TextView[] tabTexts;
	private View[] tabButtons;
	private ImageView[] tabIcons;
	/** Each tab's icon, then its selected icon. */
	private static final int[][] TAB_ICONS = { { R.drawable.bottom_icon_nearby, R.drawable.bottom_icon_nearby_selected },
			{ R.drawable.bottom_icon_question, R.drawable.bottom_icon_question_selected },
			{ R.drawable.bottom_icon_publish, R.drawable.bottom_icon_publish_selected },
			{ R.drawable.bottom_icon_order, R.drawable.bottom_icon_order_selected },
			{ R.drawable.bottom_icon_user, R.drawable.bottom_icon_user_selected } };
	private TextView bottom_text_unread_message;
	private TextView bottom_text_unread_user;
	private PopupWindow publishPopup;
	/**
	 * Lets onPause unregister only after onResume has registered.
	 */
	private boolean receiverRegistered = false;

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Counts arrive as strings; a missing, non-numeric or non-positive count hides its
			// badge.
			showBadge(bottom_text_unread_message, intent.getStringExtra("ordercount"));
			showBadge(bottom_text_unread_user, intent.getStringExtra("membercount"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabButtons = new View[] { findViewById(R.id.bottom_btn_nearby), findViewById(R.id.bottom_btn_question),
				findViewById(R.id.bottom_btn_publish), findViewById(R.id.bottom_btn_message), findViewById(R.id.bottom_btn_user) };
		tabTexts = new TextView[] { (TextView) findViewById(R.id.text_bottom_nearby), (TextView) findViewById(R.id.text_bottom_question),
				(TextView) findViewById(R.id.text_bottom_publish), (TextView) findViewById(R.id.text_bottom_order),
				(TextView) findViewById(R.id.text_bottom_user) };
		tabIcons = new ImageView[] { (ImageView) findViewById(R.id.bottom_icon_nearby), (ImageView) findViewById(R.id.bottom_icon_question),
				(ImageView) findViewById(R.id.bottom_icon_publish), (ImageView) findViewById(R.id.bottom_icon_message),
				(ImageView) findViewById(R.id.bottom_icon_user) };
		bottom_text_unread_message = (TextView) findViewById(R.id.bottom_text_unread_message);
		bottom_text_unread_user = (TextView) findViewById(R.id.bottom_text_unread_user);

		// Array positions follow the order nearby, question, publish, order, user. Publish gets no
		// TabClick because it opens the popup instead of a fragment.
		tabButtons[0].setOnClickListener(new TabClick(INDEX_HOME));
		tabButtons[1].setOnClickListener(new TabClick(INDEX_QUESTION));
		tabButtons[3].setOnClickListener(new TabClick(INDEX_ORDER));
		tabButtons[4].setOnClickListener(new TabClick(INDEX_MEMBER));
		tabButtons[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPublishPopup();
			}
		});
		// The popup is built once and reused for every publish tap.
		initPublishPopup();

		if (savedInstanceState != null) {
			// The fragment manager has put the last fragment back.
			currentIndex = savedInstanceState.getInt("current_index", INDEX_HOME);
			selectTab(currentIndex);
			BOTTOM_INDEX = NO_INDEX;
		} else {
			// On a fresh start the launching intent may carry the index; otherwise the value a
			// caller put in BOTTOM_INDEX stands.
			readIndexExtra(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent. readIndexExtra sets the index before
		// onResume, which then shows that tab.
		setIntent(intent);
		readIndexExtra(intent);
	}

	/**
	 * The callers pass the tab's number again as the String extra infoid.
	 */
	private void readIndexExtra(Intent intent) {
		String infoid = intent != null ? intent.getStringExtra("infoid") : null;
		if (!Utils.isEmpty(infoid)) {
			try {
				// For example, infoid " 2 " sets BOTTOM_INDEX to 2, the orders tab.
				BOTTOM_INDEX = Integer.parseInt(infoid.trim());
			} catch (NumberFormatException e) {
				// Not a tab number: the index set by the caller stays.
			}
			// Removing the extra after use keeps the same intent from requesting the tab a second
			// time.
			intent.removeExtra("infoid");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current_index", currentIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		userMobile = Utils.getAppSaveInfo(getApplicationContext(), "dorneren_member");
		// A null userMobile compares as empty, so a missing pref and an empty one count as the
		// same signed-out state.
		boolean memberChanged = shownMember != null && !shownMember.equals(userMobile == null ? "" : userMobile);
		// A pending request comes first, then a first show, then a member change. With none of
		// these the fragment on screen is left as it is.
		if (BOTTOM_INDEX != NO_INDEX) {
			int index = BOTTOM_INDEX;
			BOTTOM_INDEX = NO_INDEX;
			showTab(index);
		} else if (currentIndex == NO_INDEX) {
			showTab(INDEX_HOME);
		} else if (memberChanged) {
			// Signed in elsewhere: the tab is built again for the new member; signed out: home.
			showTab(Utils.isEmpty(userMobile) ? INDEX_HOME : currentIndex);
		}
		shownMember = userMobile == null ? "" : userMobile;
		// Signed out, the badges are cleared here because no broadcast will come to clear them.
		if (Utils.isEmpty(userMobile)) {
			showBadge(bottom_text_unread_message, null);
			showBadge(bottom_text_unread_user, null);
		}

		IntentFilter filter = new IntentFilter("action.updateUI");
		// The export flag exists from TIRAMISU on; RECEIVER_NOT_EXPORTED limits the receiver to
		// broadcasts sent from within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(updateReceiver, filter);
		}
		receiverRegistered = true;
	}

	@Override
	protected void onPause() {
		if (receiverRegistered) {
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
		// Dismissed on pause, so returning to the screen shows it closed until publish is tapped
		// again.
		if (publishPopup != null && publishPopup.isShowing()) {
			publishPopup.dismiss();
		}
		super.onPause();
	}

	/**
	 * Shows a new fragment for the index in content_main and marks its tab. Once someone is signed
	 * in (RegisterFragment shows the member centre itself), register and forgotten password are the
	 * member tab.
	 */
	private void showTab(int index) {
		// For example, index 4 while a member is saved shows MemberFragment and records 3 as
		// currentIndex.
		if ((index == INDEX_REGISTER || index == INDEX_FORGET) && !Utils.isEmpty(userMobile)) {
			index = INDEX_MEMBER;
		}
		Fragment fragment;
		switch (index) {
		case INDEX_QUESTION:
			fragment = new QuestionFragment();
			break;
		case INDEX_ORDER:
			fragment = new OrderFragment();
			break;
		case INDEX_MEMBER:
			fragment = new MemberFragment();
			break;
		case INDEX_REGISTER:
			fragment = new RegisterFragment();
			break;
		case INDEX_FORGET:
			fragment = new ForgetFragment();
			break;
		default:
			// An unknown index, such as 7, becomes home, so currentIndex always holds one of the
			// six indexes after this.
			index = INDEX_HOME;
			fragment = new HomeFragment();
			break;
		}
		currentIndex = index;
		// Unlike commit, commitAllowingStateLoss does not throw when called after the state has
		// been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commitAllowingStateLoss();
		selectTab(index);
	}

	/**
	 * Colours the label and the icon of the tab the index belongs to: register and
	 * forgotten password under user.
	 */
	private void selectTab(int index) {
		int tab;
		switch (index) {
		case INDEX_QUESTION:
			tab = 1;
			break;
		case INDEX_ORDER:
			tab = 3;
			break;
		case INDEX_MEMBER:
		case INDEX_REGISTER:
		case INDEX_FORGET:
			tab = 4;
			break;
		default:
			tab = 0;
			break;
		}
		for (int i = 0; i < tabTexts.length; i++) {
			// Only the mapped position gets the orange colour, the selected state and the second
			// icon. Every other button is reset, so no earlier highlight remains.
			tabTexts[i].setTextColor(Color.parseColor(i == tab ? "#FF6600" : "#666666"));
			tabButtons[i].setSelected(i == tab);
			tabIcons[i].setImageResource(TAB_ICONS[i][i == tab ? 1 : 0]);
		}
	}

	private class TabClick implements View.OnClickListener {
		private final int index;

		TabClick(int index) {
			this.index = index;
		}

		public void onClick(View v) {
			// Tapping the index already shown does nothing. From register (4), the user tab (3)
			// still shows MemberFragment because the indexes differ.
			if (index != currentIndex) {
				showTab(index);
			}
		}
	}

	private void showBadge(TextView badge, String count) {
		int value = 0;
		if (!Utils.isEmpty(count)) {
			try {
				value = Integer.parseInt(count.trim());
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		if (value > 0) {
			// The trimmed text is shown as sent: " 12" shows 12, while "0", "-3" or "abc" hide the
			// badge.
			badge.setText(count.trim());
			badge.setVisibility(View.VISIBLE);
		} else {
			badge.setVisibility(View.GONE);
		}
	}

	private void initPublishPopup() {
		View popupView = getLayoutInflater().inflate(R.layout.popup_publish, null);
		// Full-screen and focusable, so taps around the buttons land on
		// layout_publishpopup_parent, whose listener closes the popup.
		publishPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		publishPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		publishPopup.setOutsideTouchable(true);

		View.OnClickListener close = new View.OnClickListener() {
			public void onClick(View v) {
				publishPopup.dismiss();
			}
		};
		popupView.findViewById(R.id.layout_publishpopup_parent).setOnClickListener(close);
		popupView.findViewById(R.id.btn_publish_close).setOnClickListener(close);
		popupView.findViewById(R.id.btn_publish_product).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed before starting the next screen, so the popup is closed when the user
				// comes back.
				publishPopup.dismiss();
				startActivity(new Intent(MainActivity.this, ProductAddActivity.class));
			}
		});
		popupView.findViewById(R.id.btn_publish_need).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				publishPopup.dismiss();
				startActivity(new Intent(MainActivity.this, NeedAddActivity.class));
			}
		});
	}

	private void showPublishPopup() {
		View anchor = findViewById(R.id.content_main);
		// content_main only supplies the window; the popup is placed by Gravity.BOTTOM with no
		// offset.
		publishPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}
}
