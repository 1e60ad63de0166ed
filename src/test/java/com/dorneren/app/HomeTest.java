/*
 * Drives MainActivity's home tab against the Backend server and checks what the tab shows and
 * starts. Before each test, setup writes a 成都市 place into the AMap system properties, seeds one
 * seller with eleven skills on the first run, then builds the activity and keeps its nearby
 * ListView. The tests share that seller and its skills, and several of them look up its products
 * by its mobile. Asynchronous loads are waited out with AppTest.waitFor or by idling the main
 * Looper. The place keys are cleared after every test, so these values do not reach the next test
 * class.
 */
package com.dorneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorneren.qrcode.QRCodeActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home tab's jobs: the nearby list's paging, the category shortcuts, the banners, the "more" popup, the poll's badges, and the orders tab beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class HomeTest {

	/** The device's place: a city of this class's own, so other tests' skills stay off its first page. */
	static final String[] PLACE = { "amap.lat", "30.6570", "amap.lng", "104.0806", "amap.province", "四川省", "amap.city", "成都市",
			"amap.district", "锦江区", "amap.street", "春熙路", "amap.address", "四川省成都市锦江区春熙路" };
	/**
	 * The seller's mobile, which is also its account name; tests find its member id and its
	 * products through it.
	 */
	static final String SELLER = "13900000402";

	/**
	 * Built anew for each test by startOnTheHomeTab, after the place properties are set.
	 */
	MainActivity activity;
	ListView list;

	@Before
	public void startOnTheHomeTab() throws Exception {
		// PLACE is a flat run of key/value pairs, so i steps by two: at i = 0, amap.lat is set to
		// 30.6570.
		for (int i = 0; i < PLACE.length; i += 2) {
			System.setProperty(PLACE[i], PLACE[i + 1]);
		}
		// The backend must be running before memberId is asked, because the seeding check depends
		// on that answer.
		Backend.start();
		// Seeds only when the seller is missing, so later tests reuse the same eleven skills and
		// the first page keeps the same order.
		if (Backend.memberId(SELLER) == null) {
			Backend.addMember(SELLER, "home402");
			// 11 skills 100 m apart, stored farthest first; the nearest is paid as a share ("%").
			for (int i = 11; i >= 1; i--) {
				// At i = 11 this stores 成都技能11 at 110 per 次, category 20, 0.0099 north. At i = 1
				// it stores 成都技能1 at 10 per "%", category 36, 0.0009 north, the nearest.
				StartTest.addSkill(SELLER, "成都技能" + i, i == 1 ? "10" : String.valueOf(i * 10), i == 1 ? "%" : "次",
						i == 1 ? "36" : "20", i * 0.0009);
			}
		}
		// setup() takes the activity through create, start and resume, so the tab's views exist
		// and its first load has begun.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.list_product);
	}

	@After
	public void defaultPlace() {
		// Runs in @After, so the keys are cleared even when a test fails.
		for (int i = 0; i < PLACE.length; i += 2) {
			System.clearProperty(PLACE[i]);
		}
	}

	@Test
	public void theNextPageLoadsOnScroll() throws Exception {
		AppTest.waitFor("the first page", () -> rows() == 10);
		assertEquals("成都技能1", StartTest.titles(list).get(0));

		// The first try at page 2 fails on the server; a later drag asks for it again.
		Backend.failNext("product", "");
		// Drags at most eight times and stops as soon as more than ten rows exist; after each
		// drag, rows that are on screen or recycled must still follow the price-tip rule.
		for (int i = 0; i < 8 && rows() == 10; i++) {
			dragUp();
			assertPriceTips();
		}
		// Page 2 starts with the eleventh skill; skills that other tests stored with no city (the backend lists
		// them in every city, farthest) may follow it. No page is appended twice.
		AppTest.waitFor("the second page", () -> {
			// Keeps dragging while the list is stuck at ten rows, because the failed page is asked
			// for again only on a later drag.
			if (rows() == 10) {
				dragUp();
			}
			return rows() > 10;
		});
		// One more drag after page 2 arrives; any repeated append it set off would show up in the
		// id check below.
		dragUp();
		assertPriceTips();
		// Index 10 is the eleventh data row; row() skips the header views.
		assertEquals("成都技能11", row(10).get("title"));
		assertTrue(StartTest.titles(list).contains("成都技能11"));
		Set<Object> ids = new HashSet<Object>();
		for (int i = 0; i < rows(); i++) {
			// HashSet.add returns false for an id it already holds, so a page added twice fails
			// here and names the row.
			assertTrue("row " + i + " twice", ids.add(row(i).get("id")));
		}
	}

	/** The rows on screen, some recycled from the share-priced row, show ￥ before the price unless the unit is "%". */
	private void assertPriceTips() {
		// Reads only the child views that are laid out. Header and footer views have no
		// product_title, so the null check skips them.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.product_title);
			if (title != null) {
				int tips = list.getChildAt(i).findViewById(R.id.product_moneytips).getVisibility();
				// Only 成都技能1 is priced in "%", so only its tip is GONE; every other row must show
				// the ￥ tip. The title serves as the failure message.
				assertEquals(title.getText().toString(), title.getText().toString().equals("成都技能1") ? View.GONE : View.VISIBLE, tips);
			}
		}
	}

	@Test
	public void theCategoryShortcutsOpenTheirResults() throws Exception {
		int[] buttons = { R.id.btn_node_call, R.id.btn_node_gym, R.id.btn_node_street, R.id.btn_node_dog, R.id.btn_node_bars,
				R.id.btn_node_errands, R.id.btn_node_sports };
		// Parallel to buttons: the button at index i must start ProductListActivity with
		// nodeids[i].
		String[] nodeids = { "9", "23", "15", "28", "17", "20", "30" };
		AppTest.waitFor("the first page", () -> rows() == 10);
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each loop pass reads only
			// the intent from its own click.
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(ProductListActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(nodeids[i], started.getStringExtra("nodeid"));
		}
		activity.findViewById(R.id.btn_node_all).performClick();
		assertEquals(CategoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// 陪聊 (node 9, 电话服务) lists the skill under it (电话陪聊), not the errands (跑腿) ones.
		activity.findViewById(R.id.btn_node_call).performClick();
		// Builds the results screen from the very intent the click started, extras included.
		ProductListActivity results = Robolectric.buildActivity(ProductListActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		final ListView resultList = (ListView) results.findViewById(R.id.list_product);
		AppTest.waitFor("the results", () -> !StartTest.titles(resultList).isEmpty());
		assertEquals("成都技能1", StartTest.titles(resultList).get(0));
		// 成都技能1 was stored in category 36 and 成都技能2 in category 20, so node 9's results must hold
		// the first but not the second.
		assertFalse(StartTest.titles(resultList).contains("成都技能2"));
	}

	@Test
	public void theBannersTurnAndTheFirstOpensTheRedPacketAdvert() throws Exception {
		AppTest.waitFor("the first page", () -> rows() == 10);
		ViewPager banners = (ViewPager) activity.findViewById(R.id.viewPager);
		int first = banners.getCurrentItem();
		// The banner on screen is the child whose left edge equals the pager's scroll offset;
		// clicking it stands for a tap on the visible banner.
		for (int i = 0; i < banners.getChildCount(); i++) {
			View banner = banners.getChildAt(i);
			if (banner.getLeft() == banners.getScrollX()) {
				banner.performClick();
			}
		}
		assertEquals(AdvertRedPacketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Advances the main Looper's clock by 5 s, which is enough for the automatic turn to move
		// one page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(first + 1, banners.getCurrentItem());
	}

	@Test
	public void theBannersStopWhenTheHomeTabGoesAndTurnAgainWhenItComesBack() throws Exception {
		AppTest.waitFor("the first page", () -> rows() == 10);
		ViewPager gone = (ViewPager) activity.findViewById(R.id.viewPager);
		activity.findViewById(R.id.bottom_btn_question).performClick();
		// Runs the pending tab switch, so the home tab is really gone before the count starts.
		shadowOf(Looper.getMainLooper()).idle();
		int last = gone.getCurrentItem();
		// If the pager has not moved after 15 s, the turn timer stopped with the tab.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("the left tab's banners", last, gone.getCurrentItem());

		activity.findViewById(R.id.bottom_btn_nearby).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up again by id, so this picks up whichever pager the returned tab now has in the
		// layout.
		ViewPager banners = (ViewPager) activity.findViewById(R.id.viewPager);
		int first = banners.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(first + 1, banners.getCurrentItem());
	}

	@Test
	public void aLaterFixThatFailsKeepsTheListAndItsCity() throws Exception {
		AppTest.waitFor("the first page", () -> rows() == 10);
		// Fixes that come after the first good one now fail. The finally block clears the key, so
		// no other test sees a failing location.
		System.setProperty("amap.error", "4"); // no network
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		} finally {
			System.clearProperty("amap.error");
		}
		// The list and the city from the first fix must survive a minute of failed fixes.
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("成都市", AppTest.text(activity, R.id.text_city));
	}

	@Test
	public void aFirstFixThatFailsShowsNoFixUntilAGoodOneComes() throws Exception {
		// Set before the activity is built, so the very first fix fails.
		System.setProperty("amap.error", "12"); // no location permission yet
		MainActivity started;
		try {
			started = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.clearProperty("amap.error");
		}
		final View noFix = started.findViewById(R.id.app_nofixe);
		// With no fix yet, the app_nofixe view is showing.
		assertEquals(View.VISIBLE, noFix.getVisibility());
		// The error key is cleared by now, so idling a minute lets a good fix arrive and the list
		// load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		final ListView shown = (ListView) started.findViewById(R.id.list_product);
		AppTest.waitFor("the first page", () -> StartTest.titles(shown).contains("成都技能1"));
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(View.GONE, noFix.getVisibility());
	}

	@Test
	public void theMorePopupOpensItsScreens() throws Exception {
		activity.findViewById(R.id.btn_more).performClick();
		// The popup is read from the application shadow, which tracks the popup shown last.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_home_qrcode).performClick();
		assertEquals(QRCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Opening a screen from the popup also closes the popup.
		assertFalse(popup.isShowing());

		activity.findViewById(R.id.btn_more).performClick();
		// Reuses the popup object from the first open, so this relies on the more button showing
		// that same window again.
		popup.getContentView().findViewById(R.id.btn_home_help).performClick();
		assertEquals(NetworkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePollsCountsReachTheTabBadges() throws Exception {
		// The seller, signed in, has two new orders and three unread notices.
		AppTest.signIn(activity, SELLER, "home402");
		String buyer = "13900000403";
		Backend.addMember(buyer, "home403");
		// get(0) needs at least one product by the seller; setup makes sure there are eleven.
		String product = Backend.rows("product", "memberid", Backend.memberId(SELLER)).get(0).get("id");
		Backend.addOrder(buyer, product);
		Backend.addOrder(buyer, product);
		Map<String, String> notice = new HashMap<String, String>();
		notice.put("memberid", Backend.memberId(SELLER));
		notice.put("title", "系统通知");
		for (int i = 0; i < 3; i++) {
			Backend.insert("notice", notice);
		}

		// What SkillApplication's timer does every 30 s.
		final SkillApplication app = (SkillApplication) RuntimeEnvironment.getApplication();
		// Does the timer's work on another thread and passes the result to pushHandler as a
		// Message, the same path the timer uses.
		new Thread() {
			public void run() {
				android.os.Message msg = new android.os.Message();
				msg.obj = app.getPushInfo();
				app.pushHandler.sendMessage(msg);
			}
		}.start();
		final TextView orders = (TextView) activity.findViewById(R.id.bottom_text_unread_message);
		final TextView notices = (TextView) activity.findViewById(R.id.bottom_text_unread_user);
		// Both badges become visible only after the counts reach the tabs; the texts are compared
		// after that.
		AppTest.waitFor("the badges", () -> orders.getVisibility() == View.VISIBLE && notices.getVisibility() == View.VISIBLE);
		assertEquals("2", orders.getText().toString());
		assertEquals("3", notices.getText().toString());
	}

	@Test
	public void theFourthTabShowsTheOrdersWithTheirCounts() throws Exception {
		String buyer = "13900000404";
		AppTest.signIn(activity, buyer, "home404");
		String product = Backend.rows("product", "memberid", Backend.memberId(SELLER)).get(0).get("id");
		// The order is set to status "10", which this test expects to be counted under the 已付款
		// label.
		Backend.setOrderStatus(Backend.addOrder(buyer, product), "10");

		activity.findViewById(R.id.bottom_btn_message).performClick();
		// text_buy_send does not exist until the orders tab's views are attached, so it is
		// null-checked before its text is read.
		AppTest.waitFor("the orders tab", () -> activity.findViewById(R.id.text_buy_send) != null
				&& AppTest.text(activity, R.id.text_buy_send).equals("已付款：1"));
		assertEquals("订单", AppTest.text(activity, R.id.text_bottom_order));
		assertTrue(activity.findViewById(R.id.bottom_btn_message).isSelected());
	}

	/** A finger drags the list up by most of its height and stops before lifting. */
	private void dragUp() {
		// A list 1200 px high gives a drag from y = 1180 in ten moves of 100 px, 50 ms apart,
		// ending at y = 180.
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			y -= list.getHeight() / 12f;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// A last move at the same spot 2 s later leaves no speed at the lift, so the list stops
		// where the finger stops and does not fling.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the work the drag queued, such as a page request, before the caller looks at the
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Map<?, ?> row(int i) {
		// The adapter's positions count the header views first, so data row i sits at headers + i.
		return (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount() + i);
	}

	private int rows() {
		// Returns 0 until the list has an adapter; header and footer views are subtracted so that
		// only skill rows are counted.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
