/*
 * Robolectric tests for the questions list in `MainActivity`, its filter buttons, scroll paging
 * and banner, and for the keyword search through `QuestionSearchActivity` into
 * `QuestionListActivity`. `setUp` signs in one member who owns every seeded question. Each test
 * tags its titles with a nanoTime prefix, and `mine` keeps only tagged titles, so rows from other
 * tests don't change the results. A load is taken as finished when the list has no footer views,
 * and `waitFor` polls for that after each load is started.
 */
package com.dorneren.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dorneren.app.AdvertRedPacketActivity;
import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.member.LoginActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

/** The questions tab with its filters, paging and banner, and the keyword search. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {

	private Context context;
	/**
	 * The member id written into every seeded question.
	 */
	private String asker;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTest.signIn(context, "13900001001", "pass1001");
		asker = Backend.memberId("13900001001");
	}

	@Test
	public void tabPagesByScrollAndOpensAQuestion() throws Exception {
		String tag = "翻页" + System.nanoTime();
		String first = null;
		// Twelve questions fill one page of 10 plus 2 more. `first` keeps the id of "-1", the
		// oldest, which is missing until page 2 loads because the list starts with "-12".
		for (int i = 1; i <= 12; i++) {
			String id = ask(tag + "-" + i, "status", "90");
			first = i == 1 ? id : first;
		}
		MainActivity main = questionsTab();
		ListView list = (ListView) main.findViewById(R.id.list_question);
		List<String> shown = titles(list);
		assertEquals(10, shown.size());
		assertEquals(tag + "-12", shown.get(0));
		assertFalse(shown.contains(tag + "-1"));

		restAtTheBottomTwice(list);
		shown = titles(list);
		assertTrue(shown.size() > 10);
		assertTrue(shown.contains(tag + "-1"));
		assertEquals(12, mine(list, tag).size());

		int row = shown.indexOf(tag + "-1");
		// Clicks the position where "-1" appears; the started intent must carry `first`.
		list.performItemClick(null, row, row);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(QuestionViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(first, open.getStringExtra("questionid"));
	}

	@Test
	public void filtersShowAnsweredUnsolvedHotAndSolved() throws Exception {
		String tag = "筛选" + System.nanoTime();
		// Uses the member if already registered, otherwise adds it.
		String other = Backend.memberId("13900001002") != null ? Backend.memberId("13900001002") : Backend.addMember("13900001002", "pass1002");
		ask(tag + "未回答", "status", "90");
		String answered = ask(tag + "已回答", "status", "90");
		answer(answered, other, "0");
		String solved = ask(tag + "已解决", "status", "99");
		answer(solved, other, "1");
		// A `clicknum` of 999999 makes this question first under the hot filter.
		ask(tag + "热门", "status", "90", "clicknum", "999999");
		MainActivity main = questionsTab();
		ListView list = (ListView) main.findViewById(R.id.list_question);
		assertTrue(titles(list).containsAll(titlesOf(tag, "未回答", "已回答", "已解决", "热门")));

		// Expected results: answered shows the solved and answered questions, unsolved shows the
		// three with status "90" newest first, sutra shows only the solved one, and all shows
		// every question newest first.
		filter(main, R.id.btn_question_answer);
		assertEquals(titlesOf(tag, "已解决", "已回答"), mine(list, tag));
		filter(main, R.id.btn_question_unsolved);
		assertEquals(titlesOf(tag, "热门", "已回答", "未回答"), mine(list, tag));
		filter(main, R.id.btn_question_hot);
		assertEquals(tag + "热门", titles(list).get(0));
		filter(main, R.id.btn_question_sutra);
		assertEquals(titlesOf(tag, "已解决"), mine(list, tag));
		filter(main, R.id.btn_question_all);
		assertEquals(titlesOf(tag, "热门", "已解决", "已回答", "未回答"), mine(list, tag));
		// A filter tapped while the previous one still loads shows its own rows only.
		main.findViewById(R.id.btn_question_unsolved).performClick();
		main.findViewById(R.id.btn_question_sutra).performClick();
		Thread.sleep(300);
		AppTest.waitFor("filter", () -> list.getFooterViewsCount() == 0);
		assertEquals(titlesOf(tag, "已解决"), mine(list, tag));
	}

	@Test
	public void searchFromTheTabListsTheMatches() throws Exception {
		String tag = "搜索" + System.nanoTime();
		ask(tag + "离婚财产怎么分", "status", "90");
		ask("其他" + System.nanoTime(), "status", "90");
		MainActivity main = questionsTab();
		main.findViewById(R.id.btn_search).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(QuestionSearchActivity.class.getName(), next.getComponent().getClassName());
		// The tab's search starts exactly one activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		QuestionSearchActivity search = Robolectric.buildActivity(QuestionSearchActivity.class, next).setup().get();
		InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The search page opens with the soft keyboard showing.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		((TextView) search.findViewById(R.id.edit_keyword)).setText(tag);
		search.findViewById(R.id.btn_search).performClick();
		// A valid search finishes the search page and passes the keyword on. The results page
		// writes it back into `edit_keyword`, and only the tagged question matches.
		assertTrue(search.isFinishing());
		Intent results = shadowOf(search).getNextStartedActivity();
		assertEquals(tag, results.getStringExtra("keyword"));

		QuestionListActivity found = Robolectric.buildActivity(QuestionListActivity.class, results).setup().get();
		ListView list = (ListView) found.findViewById(R.id.list_question);
		AppTest.waitFor("search", () -> list.getFooterViewsCount() == 0);
		assertEquals(tag, AppTest.text(found, R.id.edit_keyword));
		assertEquals(titlesOf(tag, "离婚财产怎么分"), titles(list));
	}

	/** A search tapped while the list still loads, then a second rest at the bottom while page 2 loads. */
	@Test
	public void searchResultsPageOnceAndDropTheEarlierSearch() throws Exception {
		String tag = "再搜" + System.nanoTime();
		ask(tag + "A", "status", "90");
		for (int i = 1; i <= 12; i++) {
			ask(tag + "B-" + i, "status", "90");
		}
		Intent intent = new Intent(context, QuestionListActivity.class).putExtra("keyword", tag + "A");
		// Only `create()` is called, so the second search is tapped before the activity is started
		// or resumed. Only the "B" rows may remain: 10 after the search, and 12 after paging, not
		// 13 or 14.
		QuestionListActivity found = Robolectric.buildActivity(QuestionListActivity.class, intent).create().get();
		((TextView) found.findViewById(R.id.edit_keyword)).setText(tag + "B");
		found.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) found.findViewById(R.id.list_question);
		Thread.sleep(300);
		AppTest.waitFor("search", () -> list.getFooterViewsCount() == 0);
		assertEquals(10, titles(list).size());
		assertEquals(10, mine(list, tag + "B").size());

		restAtTheBottomTwice(list);
		assertEquals(12, titles(list).size());
		assertEquals(12, mine(list, tag + "B").size());
	}

	@Test
	public void searchNeedsAKeywordAndTheTabsSearchALogin() throws Exception {
		QuestionSearchActivity search = Robolectric.buildActivity(QuestionSearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.edit_keyword)).setText("  ");
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
		assertNull(shadowOf(search).getNextStartedActivity());

		// No keyword extra here. The toast is reset so the assertion sees a new toast, not the one
		// left from above.
		QuestionListActivity found = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
		ShadowToast.reset();
		found.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());

		// When signed out, the tab's search goes only to `LoginActivity`, with `returnwindow` set
		// to "QuestionFragment".
		Utils.setAppSaveInfo(context, "dorneren_member", "");
		MainActivity main = questionsTab();
		main.findViewById(R.id.btn_search).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("QuestionFragment", login.getStringExtra("returnwindow"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void bannerOpensTheRedPacketAdvertWithAskingAndTheList() throws Exception {
		String title = "红包问题" + System.nanoTime();
		ask(title, "status", "90");
		MainActivity main = questionsTab();
		// The banner starts the red-packet advert. Its ask button starts `QuestionAddActivity` and
		// finishes the page, so the page is built again from the same intent to test the list
		// button.
		main.findViewById(R.id.content_banner).performClick();
		Intent advert = shadowOf(main).getNextStartedActivity();
		Activity page = AppTest.open(advert, AdvertRedPacketActivity.class);
		assertEquals(page.getString(R.string.member_redpacket_advert), ((TextView) page.findViewById(R.id.head_title)).getText());
		page.findViewById(R.id.btn_question_add).performClick();
		assertEquals(QuestionAddActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());

		page = Robolectric.buildActivity(AdvertRedPacketActivity.class, advert).setup().get();
		page.findViewById(R.id.btn_question_list).performClick();
		Intent all = shadowOf(page).getNextStartedActivity();
		QuestionListActivity list = AppTest.open(all, QuestionListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_question);
		AppTest.waitFor("all questions", () -> rows.getFooterViewsCount() == 0);
		// The newest question, the one just asked, is expected first.
		assertEquals(title, titles(rows).get(0));
	}

	/**
	 * `fields` alternates keys and values. For example, ("status","90","clicknum","999999") adds
	 * two entries, and an odd count throws.
	 */
	private String ask(String title, String... fields) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("memberid", asker);
		values.put("title", title);
		values.put("content", title + "的详细情况");
		for (int i = 0; i < fields.length; i += 2) {
			values.put(fields[i], fields[i + 1]);
		}
		return Backend.insert("question", values).get("id");
	}

	/**
	 * Unlike `QuestionAnswerTest.answer`, this takes a member id rather than a mobile and returns
	 * nothing.
	 */
	private static void answer(String questionid, String memberid, String accept) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("questionid", questionid);
		values.put("memberid", memberid);
		values.put("content", "回答");
		values.put("accept", accept);
		Backend.insert("answer", values);
	}

	private static MainActivity questionsTab() throws Exception {
		// A static index set before each build so that the built `MainActivity` shows
		// `list_question`.
		MainActivity.BOTTOM_INDEX = 1;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_question);
		AppTest.waitFor("questions", () -> list.getFooterViewsCount() == 0);
		return main;
	}

	private static void filter(Activity main, int button) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.list_question);
		main.findViewById(button).performClick();
		AppTest.waitFor("filter", () -> list.getFooterViewsCount() == 0);
	}

	/** The list comes to rest at its bottom, and again while page 2 is still loading; waits for that load. */
	private static void restAtTheBottomTwice(ListView list) throws Exception {
		// Selects the last row and lays the list out 480×800 so it rests at the bottom. The second
		// idle event arrives while page 2 is loading, and the tests expect only one page to be
		// added; the sleep lets that load begin before `waitFor`.
		list.setSelection(list.getCount() - 1);
		layout(list);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(300);
		AppTest.waitFor("page 2", () -> list.getFooterViewsCount() == 0);
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** The titles the list's rows show, in order. */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Builds a view for every adapter position with no view to reuse, so rows that are off
		// screen count too. A null adapter gives an empty list, and views without `qa_title` are
		// skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.qa_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	private static List<String> mine(ListView list, String tag) {
		List<String> mine = new ArrayList<String>();
		for (String title : titles(list)) {
			// Keeps the order of the list, so tests can compare it with `titlesOf`.
			if (title.startsWith(tag)) {
				mine.add(title);
			}
		}
		return mine;
	}

	private static List<String> titlesOf(String tag, String... names) {
		// Prefixes each name with the tag, in the order given.
		List<String> titles = new ArrayList<String>();
		for (String name : names) {
			titles.add(tag + name);
		}
		return titles;
	}
}
