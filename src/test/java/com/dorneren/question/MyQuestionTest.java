/*
 * Robolectric tests for the signed-in member's own questions list, its swipe-row buttons, and the
 * member's own answers list. Each test writes question and answer rows straight into Backend with
 * `ask` and `QuestionAnswerTest.answer`. Then `myQuestions` signs in and builds the activity, and
 * `AppTest.waitFor` polls until the named request has settled. The tests drive views by click or
 * swipe and check both the screen and the Backend rows. Rows must be seeded before the activity is
 * built, because the list is loaded as part of `setup()`.
 */
package com.dorneren.question;

import static com.dorneren.question.QuestionAnswerTest.answer;
import static com.dorneren.testing.AppTest.swipe;
import static com.dorneren.testing.AppTest.text;
import static com.dorneren.testing.AppTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorneren.app.R;
import com.dorneren.glide.QuestionAdapter;
import com.dorneren.member.MyAnswerActivity;
import com.dorneren.member.MyQuestionActivity;
import com.dorneren.member.QuestionEditActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

/** My questions with their swipe rows (manage, delete), and my answers. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionTest {

	/**
	 * Each mobile number is also the login name, and its password is always "pass" plus the
	 * number, as `setUp` and `myQuestions` assume.
	 */
	private static final String ASKER = "13900001021";
	private static final String ANSWERER = "13900001022";
	private static final String OTHER = "13900001023";

	@Before
	public void setUp() {
		// Registers all three members before every test so that `Backend.memberId` resolves for
		// `ask` and `answer`.
		for (String mobile : new String[] { ASKER, ANSWERER, OTHER }) {
			AppTest.member(mobile, "pass" + mobile);
		}
	}

	@Test
	public void myQuestionsSwipeRowOpensItsAnswersToAppendAndAccept() throws Exception {
		// The nanoTime suffix keeps the title unique among rows left by other tests, so `row(list,
		// title)` finds only this question.
		String title = "公司拖欠工资怎么办" + System.nanoTime();
		String questionid = ask(title);
		// Two answers make the row's count show "2"; `chosen` keeps the id of OTHER's answer,
		// which is accepted later.
		answer(questionid, ANSWERER, "0");
		String chosen = answer(questionid, OTHER, "0");
		// A second question puts another row in the list, so the row under test must be picked by
		// title.
		ask("另一个问题" + System.nanoTime());

		MyQuestionActivity mine = myQuestions(ASKER);
		ListView list = (ListView) mine.findViewById(R.id.list_myquestion);
		View row = row(list, title);
		assertEquals("2", text(row, R.id.qa_answercount));
		// A swipe scrolls the row sideways to uncover its buttons and records it in
		// `QuestionAdapter.itemDelete` as the open row.
		swipe(list, row);
		assertTrue(row.getScrollX() > 0);
		assertSame(row, QuestionAdapter.itemDelete);
		// The edit button scrolls the row shut before it starts `QuestionEditActivity` with the
		// question's id.
		row.findViewById(R.id.btn_question_edit).performClick();
		assertEquals(0, row.getScrollX());
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(QuestionEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(questionid, edit.getStringExtra("questionid"));

		// Built from the captured intent so the activity gets the `questionid` extra.
		QuestionEditActivity view = Robolectric.buildActivity(QuestionEditActivity.class, edit).setup().get();
		ListView answers = (ListView) view.findViewById(R.id.list_answer);
		// Polls until the detail request has filled both answer rows.
		AppTest.waitFor("question/detail", () -> QuestionAnswerTest.answerRows(answers).size() == 2);
		View header = shadowOf(answers).getHeaderViews().get(0);
		assertEquals(title, text(header, R.id.qa_title));
		// The asker's append button uncovers the send bar, and what is sent there is saved as the
		// question's `additional` text.
		header.findViewById(R.id.btn_additional).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.layout_sendmsg).getVisibility());
		type(view, R.id.edit_content, "已经三个月没发了。");
		view.findViewById(R.id.send_msg_btn).performClick();
		AppTest.waitFor("question/additional", () -> header.findViewById(R.id.layout_additional).getVisibility() == View.VISIBLE);
		assertEquals("已经三个月没发了。", Backend.row("question", questionid).get("additional"));
		assertEquals("已经三个月没发了。", text(header, R.id.qa_additional));

		List<View> rows = QuestionAnswerTest.answerRows(answers);
		assertEquals(2, QuestionAnswerTest.acceptButtons(rows).size());
		// Row order is not fixed, so the row is found by its content, which
		// `QuestionAnswerTest.answer` builds from the answerer's mobile.
		View other = text(rows.get(0), R.id.answer_content).contains(OTHER) ? rows.get(0) : rows.get(1);
		other.findViewById(R.id.btn_accept).performClick();
		AppTest.waitFor("question/accept", () -> "采纳成功".equals(ShadowToast.getTextOfLatestToast()));
		// "99" on the question and "1" on the answer are what Backend holds after an accept.
		assertEquals("99", Backend.row("question", questionid).get("status"));
		assertEquals("1", Backend.row("answer", chosen).get("accept"));
		// Rows are read again after the accept, and only one accept button is left visible.
		List<String> shown = QuestionAnswerTest.acceptButtons(QuestionAnswerTest.answerRows(answers));
		assertEquals(1, shown.size());
		assertEquals("已采纳", shown.get(0));
	}

	@Test
	public void deleteAQuestionFromItsSwipeRow() throws Exception {
		String title = "这个问题要删除" + System.nanoTime();
		String questionid = ask(title);
		answer(questionid, ANSWERER, "0");
		MyQuestionActivity mine = myQuestions(ASKER);
		ListView list = (ListView) mine.findViewById(R.id.list_myquestion);
		View row = row(list, title);
		swipe(list, row);
		// Delete asks first; nothing is removed until the dialog's positive button is clicked.
		row.findViewById(R.id.btn_question_del).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除这个问题吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("question/del", () -> "问题已删除".equals(ShadowToast.getTextOfLatestToast()));
		// Deleting removes the question together with every answer that points at it.
		assertNull(Backend.row("question", questionid));
		assertTrue(Backend.rows("answer", "questionid", questionid).isEmpty());
		// `row` returns null once the reloaded list no longer shows the title.
		assertNull(row(list, title));
	}

	@Test
	public void myAnswersMarkTheAcceptedOnesAndOpenTheQuestion() throws Exception {
		// A fresh answerer whose only answers are the three below, so the list holds exactly 3
		// rows.
		String answerer = "13900001024";
		AppTest.member(answerer, "pass" + answerer);
		String waiting = ask("未采纳的" + System.nanoTime());
		answer(waiting, answerer, "0");
		answer(ask("也未采纳的" + System.nanoTime()), answerer, "0");
		String accepted = ask("被采纳的" + System.nanoTime());
		// `ask` sets no status, so the accepted question's status is set to "99" here, apart from
		// the answer's accept flag.
		answer(accepted, answerer, "1");
		Backend.set("question", accepted, "status", "99");

		MyQuestionActivity questions = myQuestions(answerer);
		// Switching to my answers finishes this activity and starts `MyAnswerActivity`.
		questions.findViewById(R.id.btn_question_answer).performClick();
		assertTrue(questions.isFinishing());
		Intent next = shadowOf(questions).getNextStartedActivity();
		assertEquals(MyAnswerActivity.class.getName(), next.getComponent().getClassName());

		MyAnswerActivity answers = Robolectric.buildActivity(MyAnswerActivity.class, next).setup().get();
		ListView list = (ListView) answers.findViewById(R.id.list_myanswer);
		AppTest.waitFor("question/answer", () -> list.getFooterViewsCount() == 0);
		List<View> rows = QuestionAnswerTest.rows(list, R.id.qa_title);
		assertEquals(3, rows.size());
		// The accepted question comes first with its accept badge visible; the unaccepted rows
		// hide it.
		assertEquals(Backend.row("question", accepted).get("title"), text(rows.get(0), R.id.qa_title));
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.btn_accept).getVisibility());
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.btn_accept).getVisibility());
		list.performItemClick(rows.get(0), 0, 0);
		Intent open = shadowOf(answers).getNextStartedActivity();
		assertEquals(QuestionViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(accepted, open.getStringExtra("questionid"));

		// Scrolled down on a short screen, the accepted row's view is used again for the last row.
		int height = rows.get(0).getHeight();
		// The list is shrunk to one row's height, and the loop scrolls half a row at a time, at
		// most 10 times, until position 2 is visible. This forces the list to reuse views it has
		// scrolled off.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < 2; i++) {
			list.scrollListBy(height / 2);
		}
		// The bottom row now shows the `waiting` question; its badge must be GONE even if the view
		// came from the accepted row.
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals(Backend.row("question", waiting).get("title"), text(last, R.id.qa_title));
		assertEquals(View.GONE, last.findViewById(R.id.btn_accept).getVisibility());
	}

	/**
	 * Signs in before building, so the activity loads this member's data; `app_loading` going GONE
	 * marks the end of the question/user load.
	 */
	private MyQuestionActivity myQuestions(String mobile) throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass" + mobile);
		MyQuestionActivity mine = Robolectric.buildActivity(MyQuestionActivity.class).setup().get();
		AppTest.waitFor("question/user", () -> mine.findViewById(R.id.app_loading).getVisibility() == View.GONE);
		return mine;
	}

	/**
	 * Always asks as ASKER and sets no status.
	 */
	private String ask(String title) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("memberid", Backend.memberId(ASKER));
		values.put("title", title);
		values.put("content", title + "，请帮忙。");
		return Backend.insert("question", values).get("id");
	}

	/**
	 * Returns null when no row shows the title; `rows` lays the list out 4000 px tall so every row
	 * gets a view.
	 */
	private static View row(ListView list, String title) {
		for (View row : QuestionAnswerTest.rows(list, R.id.qa_title)) {
			if (text(row, R.id.qa_title).equals(title)) {
				return row;
			}
		}
		return null;
	}
}
