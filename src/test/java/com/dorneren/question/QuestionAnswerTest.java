/*
 * Robolectric tests for asking, viewing, answering, liking, appending to and accepting questions.
 * It also holds static helpers that `MyQuestionTest` reuses: `answer` seeds an answer row,
 * `rows`/`answerRows` lay a list out and collect its row views, and `acceptButtons` reads the
 * visible accept labels. Test data goes straight into Backend, and the UI is then driven after
 * `signIn` switches the member. Since asker, answerer and others see different buttons, every
 * check of visibility depends on who signed in last.
 */
package com.dorneren.question;

import static com.dorneren.testing.AppTest.text;
import static com.dorneren.testing.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import com.dorneren.app.R;
import com.dorneren.member.LoginActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;
import com.dorneren.utils.Utils;

/** Asking, reading and answering, liking, appending and accepting. */
@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerTest {

	private static final String ASKER = "13900001011";
	private static final String ANSWERER = "13900001012";
	private static final String OTHER = "13900001013";

	/**
	 * The application context, used for signing in and for clearing the saved member.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		for (String mobile : new String[] { ASKER, ANSWERER, OTHER }) {
			AppTest.member(mobile, "pass" + mobile);
		}
	}

	@Test
	public void askAQuestion() throws Exception {
		signIn(ASKER);
		String title = "劳动合同到期不续签有补偿吗" + System.nanoTime();
		QuestionAddActivity add = Robolectric.buildActivity(QuestionAddActivity.class).setup().get();
		type(add, R.id.edit_text_title, title);
		type(add, R.id.edit_text_content, "公司说合同到期就结束，不给补偿。");
		add.findViewById(R.id.btn_save).performClick();
		// The add activity finishes only after question/add succeeds; after that Backend holds one
		// row with the title and status "90".
		AppTest.waitFor("question/add", add::isFinishing);

		List<Map<String, String>> asked = Backend.rows("question", "title", title);
		assertEquals(1, asked.size());
		assertEquals(Backend.memberId(ASKER), asked.get(0).get("memberid"));
		assertEquals("公司说合同到期就结束，不给补偿。", asked.get(0).get("content"));
		assertEquals("90", asked.get(0).get("status"));
	}

	@Test
	public void askingNeedsTitleContentAShortTitleAndALogin() throws Exception {
		signIn(ASKER);
		// A count taken before the attempts proves that no rejected save inserted a row.
		int before = Backend.rows("question", "memberid", Backend.memberId(ASKER)).size();
		QuestionAddActivity add = Robolectric.buildActivity(QuestionAddActivity.class).setup().get();
		// Checks run in order: empty title, then empty content, then a title over 100 characters.
		// Each one shows a toast and keeps the activity open.
		add.findViewById(R.id.btn_save).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_text_title, "租房押金不退怎么办");
		add.findViewById(R.id.btn_save).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.edit_text_content, "房东不退押金");
		// 101 characters, one past the limit.
		type(add, R.id.edit_text_title, repeat("问", 101));
		add.findViewById(R.id.btn_save).performClick();
		assertEquals("标题不能超过100个字符", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(before, Backend.rows("question", "memberid", Backend.memberId(ASKER)).size());

		// Clearing the saved `dorneren_member` value signs out, so opening the add page sends the
		// user to `LoginActivity` and finishes.
		Utils.setAppSaveInfo(context, "dorneren_member", "");
		add = Robolectric.buildActivity(QuestionAddActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
		assertTrue(add.isFinishing());
	}

	@Test
	public void answerLikeAppendAndAccept() throws Exception {
		String title = "交通事故对方全责怎么索赔" + System.nanoTime();
		String questionid = ask(title, "90");

		signIn(ANSWERER);
		// The answerer is not the asker, so the append button stays GONE, and the accept button is
		// hidden on their own answer.
		QuestionViewActivity view = open(questionid);
		assertEquals(title, header(view, R.id.qa_title).getText().toString());
		assertEquals(View.GONE, header(view, R.id.btn_additional).getVisibility());
		type(view, R.id.edit_content, "先报警定责，再向对方保险公司索赔。");
		view.findViewById(R.id.send_msg_btn).performClick();
		ListView list = (ListView) view.findViewById(R.id.list_answer);
		AppTest.waitFor("question/addanswer", () -> answerRows(list).size() == 1);
		View mine = answerRows(list).get(0);
		assertEquals("先报警定责，再向对方保险公司索赔。", text(mine, R.id.answer_content));
		assertEquals(View.GONE, mine.findViewById(R.id.btn_accept).getVisibility());
		String answerid = Backend.rows("answer", "questionid", questionid).get(0).get("id");
		assertEquals(Backend.memberId(ANSWERER), Backend.row("answer", answerid).get("memberid"));

		// One like raises `goodnum` from nothing to "1".
		mine.findViewById(R.id.btn_answer_good).performClick();
		AppTest.waitFor("question/good", () -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", Backend.row("answer", answerid).get("goodnum"));

		// A second answer gives the asker two rows to choose from.
		answer(questionid, OTHER, "0");
		signIn(ASKER);
		view = open(questionid);
		TextView append = header(view, R.id.btn_additional);
		assertEquals(View.VISIBLE, append.getVisibility());
		// For the asker, append opens a PopupWindow. After submitting, the popup closes, the
		// header shows the text, and the append button is hidden, so a question takes one append.
		append.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((TextView) popup.getContentView().findViewById(R.id.edit_additional)).setText("对方是货车。");
		popup.getContentView().findViewById(R.id.btn_additional_submit).performClick();
		AppTest.waitFor("question/additional", () -> !popup.isShowing());
		assertEquals("对方是货车。", Backend.row("question", questionid).get("additional"));
		assertEquals("对方是货车。", header(view, R.id.qa_additional).getText().toString());
		assertEquals(View.GONE, append.getVisibility());

		ListView answers = (ListView) view.findViewById(R.id.list_answer);
		List<View> rows = answerRows(answers);
		assertEquals(2, rows.size());
		for (View row : rows) {
			assertEquals("采纳", text(row, R.id.btn_accept));
		}
		// Order is not fixed; the answerer's row is found by the start of its content.
		View chosen = rows.get(text(rows.get(0), R.id.answer_content).startsWith("先报警") ? 0 : 1);
		chosen.findViewById(R.id.btn_accept).performClick();
		AppTest.waitFor("question/accept", () -> "采纳成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("99", Backend.row("question", questionid).get("status"));
		assertEquals("1", Backend.row("answer", answerid).get("accept"));
		assertEquals(1, acceptButtons(answerRows(answers)).size());
		assertEquals("已采纳", acceptButtons(answerRows(answers)).get(0));
		// The other answer's row, reused for the accepted one as a scroll does, shows 已采纳 and accepts nothing.
		View reused = rows.get(1 - rows.indexOf(chosen));
		answers.getAdapter().getView(rows.indexOf(chosen) + 1, reused, answers);
		assertEquals("已采纳", text(reused, R.id.btn_accept));
		// `performClick` returns false when no click listener is attached, so the reused button
		// accepts nothing.
		assertFalse(reused.findViewById(R.id.btn_accept).performClick());
		AppTest.assertAllOverHttps();
	}

	@Test
	public void aSolvedQuestionShowsOnlyTheAcceptedAnswer() throws Exception {
		String questionid = ask("借条没写还款日期怎么办" + System.nanoTime(), "99");
		answer(questionid, ANSWERER, "1");
		answer(questionid, OTHER, "0");
		// Both the asker and a non-asker must see a single visible accept label and no append
		// button on a question with status "99".
		for (String viewer : new String[] { ASKER, OTHER }) {
			signIn(viewer);
			QuestionViewActivity view = open(questionid);
			ListView list = (ListView) view.findViewById(R.id.list_answer);
			assertEquals(2, answerRows(list).size());
			assertEquals(viewer, 1, acceptButtons(answerRows(list)).size());
			assertEquals(viewer, "已采纳", acceptButtons(answerRows(list)).get(0));
			assertEquals(viewer, View.GONE, header(view, R.id.btn_additional).getVisibility());
		}
	}

	/**
	 * Unlike `MyQuestionTest.ask`, the status is set explicitly.
	 */
	private String ask(String title, String status) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("memberid", Backend.memberId(ASKER));
		values.put("title", title);
		values.put("content", title + "，请律师解答。");
		values.put("status", status);
		return Backend.insert("question", values).get("id");
	}

	/** Stores an answer of the member with this mobile; returns its id. */
	static String answer(String questionid, String mobile, String accept) {
		// The content includes the mobile, which lets `MyQuestionTest` tell whose answer a row
		// shows.
		Map<String, String> values = new HashMap<String, String>();
		values.put("questionid", questionid);
		values.put("memberid", Backend.memberId(mobile));
		values.put("content", "来自" + mobile + "的回答");
		values.put("accept", accept);
		return Backend.insert("answer", values).get("id");
	}

	private void signIn(String mobile) throws Exception {
		AppTest.signIn(context, mobile, "pass" + mobile);
	}

	/**
	 * Done once the list's adapter is a `HeaderViewListAdapter` whose wrapped adapter is set,
	 * which shows that the header and the answers have been bound.
	 */
	private static QuestionViewActivity open(String questionid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionViewActivity.class);
		intent.putExtra("questionid", questionid);
		QuestionViewActivity view = Robolectric.buildActivity(QuestionViewActivity.class, intent).setup().get();
		ListView list = (ListView) view.findViewById(R.id.list_answer);
		AppTest.waitFor("question/detail", () -> list.getAdapter() instanceof android.widget.HeaderViewListAdapter
				&& ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null);
		return view;
	}

	private static TextView header(QuestionViewActivity view, int id) {
		ListView list = (ListView) view.findViewById(R.id.list_answer);
		// The first header holds the title, the append button and the appended text.
		return (TextView) shadowOf(list).getHeaderViews().get(0).findViewById(id);
	}

	/** The answer rows on screen, after a layout pass. */
	static List<View> answerRows(ListView list) {
		return rows(list, R.id.answer_content);
	}

	/** The rows on screen that hold a view with this id, after a layout pass. */
	static List<View> rows(ListView list, int id) {
		// A ListView makes views only for rows that fit, so a 480×4000 layout is used to give
		// every row a child. Children without the id, such as the header, are skipped.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(id) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** The texts of the accept buttons that are shown. */
	static List<String> acceptButtons(List<View> rows) {
		List<String> shown = new ArrayList<String>();
		for (View row : rows) {
			// Every row passed in must hold `btn_accept` as a Button, or this fails.
			Button button = (Button) row.findViewById(R.id.btn_accept);
			if (button.getVisibility() == View.VISIBLE) {
				shown.add(button.getText().toString());
			}
		}
		return shown;
	}

	/**
	 * Used to build the 101-character title.
	 */
	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}
}
