/*
 * Robolectric tests that drive the browsing screens against the stub Backend. product seeds a
 * seller and a located product, results builds ProductListActivity from an intent and waits for
 * its first page, and titles reads product titles out of a list's adapter. Each test clicks real
 * views, follows the next started intent through shadowOf, and builds the next screen from that
 * intent by hand. Waits poll because lists and labels fill in from background requests.
 */
package com.dorneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Browsing from the app's screens: the city picked from the home tab, the category tree, the
 * search form and its results.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/** A product on sale by a seller of this mobile (registered when new); returns its id. */
	static String product(String mobile, String title, String categoryid, String city, String lat, String lng) {
		AppTest.member(mobile, "secret6");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", title);
		fields.put("price", "50");
		fields.put("categoryid", categoryid);
		fields.put("city", city);
		// xnum carries the latitude and ynum the longitude.
		fields.put("xnum", lat);
		fields.put("ynum", lng);
		fields.put("content", title);
		return Backend.addProduct(mobile, fields);
	}

	/** The titles of the product rows a list shows (header and footer rows left out). */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// A list that has no adapter yet yields an empty title list rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Product rows return a Map from getItem and anything else is skipped; a row with no
			// title adds "null".
			if (adapter.getItem(i) instanceof Map) {
				titles.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("title")));
			}
		}
		return titles;
	}

	/** Starts the results screen the way the caller asked for it and waits for its first page. */
	static ListView results(Intent intent) throws Exception {
		final ListView list = (ListView) Robolectric.buildActivity(ProductListActivity.class, intent).setup().get()
				.findViewById(R.id.list_product);
		// The footer serves as the loading marker: the wait ends once the list has removed it
		// after the first page.
		AppTest.waitFor("results", () -> list.getFooterViewsCount() == 0);
		return list;
	}

	@Test
	public void cityPickedFromHomeIsUsedByTheHomeTab() throws Exception {
		// The product is placed in the city the test goes on to pick, so it can appear on the home
		// tab only once that city is loaded.
		product("13900000601", "BT6杭州遛狗", "28", "杭州", "30.27", "120.15");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = home.get();
		main.findViewById(R.id.btn_city).performClick();
		// Under Robolectric the click only records the intent, so the picker is built from it by
		// hand.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(CitySelecterActivity.class.getName(), next.getComponent().getClassName());
		// Pausing and stopping home mimics it going into the background behind the picker;
		// restart().resume() below brings it back and runs its resume logic again.
		home.pause().stop();

		CitySelecterActivity picker = Robolectric.buildActivity(CitySelecterActivity.class, next).setup().get();
		ListView cities = (ListView) picker.findViewById(R.id.list_city);
		int position = -1;
		// Rows are String[] with the city name at index 1. The loop stops at the first match, and
		// position stays -1 if the city is absent.
		for (int i = 0; i < cities.getAdapter().getCount() && position < 0; i++) {
			Object item = cities.getAdapter().getItem(i);
			if (item instanceof String[] && ((String[]) item)[1].equals("杭州")) {
				position = i;
			}
		}
		shadowOf(cities).performItemClick(position);
		// The pick is saved through Utils under dorneren_city, which the home tab reads when it
		// resumes.
		assertEquals("杭州", Utils.getAppSaveInfo(picker, "dorneren_city"));
		assertTrue(picker.isFinishing());

		home.restart().resume();
		AppTest.waitFor("city label", () -> text(main, R.id.text_city).equals("杭州"));
		final ListView nearby = (ListView) main.findViewById(R.id.list_product);
		AppTest.waitFor("nearby list", () -> titles(nearby).contains("BT6杭州遛狗"));
	}

	@Test
	public void categoryChildOpensItsResults() throws Exception {
		// Two products sit in the sibling categories 24 and 25, so the results must filter by the
		// child that was tapped.
		product("13900000601", "BT6瑜伽课", "24", "北京", "39.91", "116.40");
		product("13900000601", "BT6游泳课", "25", "北京", "39.91", "116.40");
		CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		final ListView tree = (ListView) categories.findViewById(R.id.list_category);
		// The wait ends only once the tree reports 11 rows; row 4 and its second child are the
		// ones checked below.
		AppTest.waitFor("categories", () -> tree.getAdapter().getCount() == 11);
		// getView with no convertView builds a fresh row to inspect and click.
		View row = tree.getAdapter().getView(4, null, tree);
		assertEquals("运动健身", text(row, R.id.node_title));
		GridView children = (GridView) row.findViewById(R.id.listview_item_gridview);
		TextView yoga = (TextView) children.getAdapter().getView(1, null, children).findViewById(R.id.childnode_title);
		assertEquals("瑜伽", yoga.getText().toString());
		yoga.performClick();

		Intent next = shadowOf(categories).getNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("24", next.getStringExtra("nodeid"));
		List<String> shown = titles(results(next));
		assertTrue(shown.toString(), shown.contains("BT6瑜伽课") && !shown.contains("BT6游泳课"));
	}

	@Test
	public void searchFormFiltersSortsAndGoesBackWithTheFilters() throws Exception {
		Backend.start();
		product("13900000602", "BT6搜索近", "20", "北京", "39.91", "116.40");
		// far is kept so an order can be placed on it; that order, set to status 99, is what
		// should move far first when sorting by sales.
		String far = product("13900000602", "BT6搜索远", "20", "北京", "39.95", "116.45");
		// Each decoy fails one filter: the first is in category 15, the second belongs to a seller
		// whose sex is set to the other value.
		product("13900000602", "BT6搜索别类", "15", "北京", "39.91", "116.40");
		product("13900000603", "BT6搜索男", "20", "北京", "39.91", "116.40");
		Backend.setMember("13900000602", "sex", "女");
		Backend.setMember("13900000603", "sex", "男");
		Backend.addMember("13900000604", "secret6");
		Backend.setOrderStatus(Backend.addOrder("13900000604", far), "99");

		final ProductSearchActivity form = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		// The category chips load over the network, so the form is clicked only after the second
		// chip has its label.
		AppTest.waitFor("search chips", () -> text(form, R.id.screen_category_second).equals("跑腿"));
		form.findViewById(R.id.screen_sex_woman).performClick();
		form.findViewById(R.id.screen_category_second).performClick();
		((EditText) form.findViewById(R.id.edit_keyword)).setText("BT6搜索");
		form.findViewById(R.id.btn_search).performClick();
		Intent search = shadowOf(form).getNextStartedActivity();
		// The woman chip goes out as sex 2 and the second category chip as nodeid 20.
		assertEquals("2", search.getStringExtra("sex"));
		assertEquals("20", search.getStringExtra("nodeid"));

		final ListView list = results(search);
		// The default order is nearest first, so the closer product comes first.
		assertEquals("[BT6搜索近, BT6搜索远]", titles(list).toString());
		// The list's context is the results activity that results() built, which owns the sort and
		// search buttons.
		ProductListActivity results = (ProductListActivity) list.getContext();
		results.findViewById(R.id.btn_sort_sell).performClick();
		AppTest.waitFor("sorted by sales", () -> titles(list).toString().equals("[BT6搜索远, BT6搜索近]"));

		// The search button on the results screen returns to the form with the current filters in
		// the intent; the rebuilt form must show them and send them again.
		results.findViewById(R.id.btn_search).performClick();
		Intent back = shadowOf(results).getNextStartedActivity();
		final ProductSearchActivity again = Robolectric.buildActivity(ProductSearchActivity.class, back).setup().get();
		assertEquals("BT6搜索", text(again, R.id.edit_keyword));
		AppTest.waitFor("search chips", () -> text(again, R.id.screen_category_second).equals("跑腿"));
		again.findViewById(R.id.btn_search).performClick();
		Intent repeated = shadowOf(again).getNextStartedActivity();
		assertEquals("2", repeated.getStringExtra("sex"));
		assertEquals("20", repeated.getStringExtra("nodeid"));
		assertEquals("BT6搜索", repeated.getStringExtra("keyword"));
		// This check runs last, after every request in the flow has been made.
		AppTest.assertAllOverHttps();
	}

	@Test
	public void aSortPickedWhileTheFirstPageLoadsShowsThatSortAlone() throws Exception {
		product("13900000606", "BT6换序近", "20", "北京", "39.91", "116.40");
		String far = product("13900000606", "BT6换序远", "20", "北京", "39.95", "116.45");
		AppTest.member("13900000607", "secret6");
		Backend.setOrderStatus(Backend.addOrder("13900000607", far), "99");
		Intent intent = new Intent().putExtra("keyword", "BT6换序");
		ProductListActivity results;
		// Holding product/search keeps back the first page's reply, so the sort click lands while
		// that request is still open. The finally block releases it even if setup fails.
		Backend.hold("product", "search");
		try {
			results = Robolectric.buildActivity(ProductListActivity.class,
					intent.setClassName("com.dorneren.app", ProductListActivity.class.getName())).setup().get();
			// the nearest-first page is still on its way when sales is picked
			results.findViewById(R.id.btn_sort_sell).performClick();
		} finally {
			Backend.release("product", "search");
		}
		final ListView list = (ListView) results.findViewById(R.id.list_product);
		AppTest.waitFor("a page", () -> list.getFooterViewsCount() == 0);
		// Only the sales order may show: the late nearest-first page must neither replace nor join
		// it.
		assertEquals("[BT6换序远, BT6换序近]", titles(list).toString());
	}

	@Test
	public void searchFormAgeAndOnlineBandsAreTheOnesItsLabelsName() throws Exception {
		// Birthdays are set to 1 January of the current year minus the age, so each seller is that
		// age for the whole year in this time zone.
		int year = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR);
		long now = System.currentTimeMillis() / 1000;
		// mobile, age, days since last active: 30-40岁 and 三天内在线 take 30 and 39 active within three days
		String[][] sellers = { { "13900000631", "29", "1" }, { "13900000632", "30", "2" }, { "13900000633", "39", "0" },
				{ "13900000634", "40", "1" }, { "13900000635", "34", "4" } };
		for (String[] seller : sellers) {
			product(seller[0], "BT6段" + seller[1] + "岁" + seller[2] + "天", "20", "北京", "39.91", "116.40");
			Backend.setMember(seller[0], "birthday", (year - Integer.parseInt(seller[1])) + "-01-01");
			// The extra 60 seconds places each time just past whole days; for example, 1 day
			// becomes 86460 seconds ago.
			Backend.setMember(seller[0], "activetime", String.valueOf(now - Long.parseLong(seller[2]) * 86400 - 60));
		}

		ProductSearchActivity form = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
		form.findViewById(R.id.screen_age_third).performClick();
		form.findViewById(R.id.screen_online_third).performClick();
		((EditText) form.findViewById(R.id.edit_keyword)).setText("BT6段");
		form.findViewById(R.id.btn_search).performClick();
		List<String> shown = titles(results(shadowOf(form).getNextStartedActivity()));
		// The list is sorted because this test checks only which products pass the filters, not
		// their order.
		Collections.sort(shown);
		assertEquals("[BT6段30岁2天, BT6段39岁0天]", shown.toString());
	}

	@Test
	public void searchWithNoMatchShowsAnEmptyList() throws Exception {
		Backend.start();
		Intent intent = new Intent();
		intent.putExtra("keyword", "BT6无此技能");
		ListView list = results(intent.setClassName("com.dorneren.app", ProductListActivity.class.getName()));
		// A count of 0 means the finished list holds no rows at all, not even header or footer
		// rows.
		assertEquals(0, list.getCount());
	}
}
