/*
 * Drives the knowledge-point tree screen against the test server and checks the intro, practice
 * and report screens reached from it. Most tests log in through PapersTest, then open the tree
 * with tree(), which waits until the top-level points are inflated. Rows are found by their exact
 * title text, and a row's labels are read through resource ids built from the row's level. Deeper
 * levels are opened with expand, which clicks and then keeps running the main looper until the
 * child's title appears. Every wait goes through ServerTest.waitFor, so network replies can reach
 * the UI between checks.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import examserver.ExamServer;

/** Specialised practice: the knowledge-point tree, point intros, practising N questions and its report. */
public class PracticeTest extends ServerTest {

	/**
	 * Blocks until the server's top-level points are children of sort_exams_sort; waitFor throws
	 * an AssertionError after ten seconds if none arrive.
	 */
	static Sort_Exams_Activity tree() throws Exception {
		final Sort_Exams_Activity tree = Robolectric.setupActivity(Sort_Exams_Activity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) tree.findViewById(R.id.sort_exams_sort)).getChildCount() > 0;
			}
		});
		return tree;
	}

	/** The title of a point, at any level, or null. */
	static TextView title(View tree, String name) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches case-insensitive substrings, so "语法" also finds "词汇与语法";
		// the loop keeps only a view whose text equals the name exactly.
		tree.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(name)) return (TextView) v;
		}
		// Returning null lets expand keep polling until the child row has been inflated.
		return null;
	}

	/** The row showing a point's name, at any level. */
	static View row(View tree, String name) {
		TextView title = title(tree, name);
		if (title == null) throw new AssertionError("no row " + name);
		// The title's grandparent is taken as the row, so the title must stay two levels below the
		// row's root in the row layout.
		return (View) title.getParent().getParent();
	}

	static String text(View row, String level, String what) {
		// For level "a" and what "sum", this looks up the id named "s_e_s_a_sum"; the level letter
		// picks the row layout's own id set.
		int id = row.getResources().getIdentifier("s_e_s_" + level + "_" + what, "id", row.getContext().getPackageName());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks and waits until the tree has loaded what the click asked for. */
	static void expand(View tree, View clickable, final String child) throws Exception {
		final View root = tree;
		// The poll searches from the tree root, not the clicked view, because the new children are
		// added elsewhere in the tree.
		clickable.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title(root, child) != null;
			}
		});
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Message dialogs are read through the appupdate_ok_text view of the most recent dialog.
		return ((TextView) dialog.findViewById(R.id.appupdate_ok_text)).getText().toString();
	}

	@Test
	public void theTreeOpensLevelByLevelAndSwitchesCategory() throws Exception {
		PapersTest.logIn();
		Sort_Exams_Activity activity = tree();
		View tree = activity.findViewById(R.id.sort_exams_sort);
		assertEquals("考研英语", PapersTest.text(activity, R.id.tv_title_exam_list));
		View a = row(tree, "词汇与语法");
		assertEquals("0/9道", text(a, "a", "sum"));
		assertEquals("正确率 0%", text(a, "a", "lv"));
		// A top-level row opens from its right arrow, while a second-level row opens when the
		// whole row is clicked.
		expand(tree, a.findViewById(R.id.s_e_s_a_right), "语法");
		View b = row(tree, "语法");
		expand(tree, b, "时态");
		// Third-level rows use the "c" ids.
		assertEquals("0/3道", text(row(tree, "时态"), "c", "sum"));

		row(tree, "词汇").performClick(); // a leaf B row
		assertEquals("已是最终考点!", dialogText());

		// The title bar opens a popup whose content view holds the category list as its second
		// child; position 1 is the maths category.
		activity.findViewById(R.id.rl_title_exam_list).performClick();
		ListView tops = (ListView) ((ViewGroup) shadowOf(MyOnlineExamination_Application.getInstance()).getLatestPopupWindow()
				.getContentView()).getChildAt(1);
		tops.getAdapter().getView(1, null, tops).performClick();
		// Runs the work the click posted before the title is read.
		ShadowLooper.idleMainLooper();
		assertEquals("考研数学", PapersTest.text(activity, R.id.tv_title_exam_list));
		final View top = tree;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title(top, "高等数学") != null;
			}
		});
	}

	@Test
	public void aPointsIntro() throws Exception {
		PapersTest.logIn();
		Sort_Exams_Activity activity = tree();
		View tree = activity.findViewById(R.id.sort_exams_sort);
		expand(tree, row(tree, "词汇与语法").findViewById(R.id.s_e_s_a_right), "语法");
		// The point icon of a row starts the intro screen, passing the point's ids as the "stid"
		// and "zid" extras.
		row(tree, "词汇").findViewById(R.id.s_e_s_b_point).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("111", intent.getStringExtra("stid"));
		assertEquals("1", intent.getStringExtra("zid"));
		final Sort_Exams_Point_Activity intro = Robolectric.buildActivity(Sort_Exams_Point_Activity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PapersTest.text(intro, R.id.s_e_point_text).length() > 0;
			}
		});
		assertEquals("词汇题考查词义辨析与搭配。", PapersTest.text(intro, R.id.s_e_point_text).trim());

		// A top-level point with no intro text gets the placeholder text instead.
		row(tree, "词汇与语法").findViewById(R.id.s_e_s_a_point).performClick();
		final Sort_Exams_Point_Activity none = Robolectric.buildActivity(Sort_Exams_Point_Activity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "目前暂无考点介绍.".equals(PapersTest.text(none, R.id.s_e_point_text));
			}
		});
	}

	@Test
	public void practiseAPointSubmitAndTheTreeCountsIt() throws Exception {
		PapersTest.logIn();
		Sort_Exams_Activity activity = tree();
		View tree = activity.findViewById(R.id.sort_exams_sort);
		expand(tree, row(tree, "阅读理解").findViewById(R.id.s_e_s_a_right), "细节题");
		// The edit icon of a point without questions only shows a dialog.
		row(tree, "推理题").findViewById(R.id.s_e_s_b_edit).performClick();
		assertEquals("此考点暂无数据", dialogText());

		row(tree, "细节题").findViewById(R.id.s_e_s_b_edit).performClick();
		// Picking 10 in the count dialog starts practice; the intent carries the point's id path
		// and the requested count.
		ShadowDialog.getLatestDialog().findViewById(R.id.q_s_getnum_10).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("iszhuagnxiang", false));
		assertEquals("1_12_121", intent.getStringExtra("pid_id"));
		assertEquals(10, intent.getIntExtra("nums", 0));
		Question_Activity q = PapersTest.open(intent);
		assertEquals("1/3", PapersTest.text(q, R.id.q_footer_num)); // the point has three questions
		// The answer timer only starts once the window is reported visible; two seconds of looper
		// time then move it to at least one second.
		q.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE); // as the device shows the window
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(PapersTest.seconds(PapersTest.text(q, R.id.head_back_question_startorend_time)) >= 1); // counting up
		PapersTest.choose(q, "passage, which", "A");
		// Both A and C are chosen on the multiple-choice question, so it counts as answered.
		PapersTest.choose(q, "passage, which", "C");
		PapersTest.next(q);
		PapersTest.next(q);
		PapersTest.choose(q, "main idea", "A"); // wrong: the answer is B

		q.findViewById(R.id.head_submit).performClick();
		// Confirms the submit dialog, which starts the report screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.s_appupdate_ok_yes).performClick();
		Intent reportIntent = shadowOf(q).getNextStartedActivity();
		Answer_Report_ZhuanXiang_Activity report = Robolectric.buildActivity(Answer_Report_ZhuanXiang_Activity.class, reportIntent).setup().get();
		assertEquals("2", PapersTest.text(report, R.id.tv_circle_single_answer_report_1)); // the multiple choice and the question-answer one
		assertEquals(",共3道试题", PapersTest.text(report, R.id.tv_totalnum_single_answer_report));
		// The practice record reaches the server asynchronously, so the test polls until two
		// answers are stored under key "1".
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.practice.containsKey("1") && server.practice.get("1").size() == 2;
			}
		});
		assertTrue(server.wrong.get("1").contains("2002"));

		// a card cell returns to the questions in review at that question
		ViewGroup details = (ViewGroup) report.findViewById(R.id.ll_report_detail_answer_report);
		android.widget.GridView card = (android.widget.GridView) details.getChildAt(details.getChildCount() - 1)
				.findViewById(R.id.gv_body_answer_gridview);
		// Clicking card cell 2 finishes the report with result code 100; handing that result back
		// to the question screen switches it to review, hiding submit and paging to item 2.
		card.performItemClick(null, 2, 2);
		assertEquals(100, shadowOf(report).getResultCode());
		shadowOf(q).receiveResult(reportIntent, 100, shadowOf(report).getResultIntent());
		assertEquals(View.GONE, q.findViewById(R.id.head_submit).getVisibility());
		assertEquals(2, ((android.support.v4.view.ViewPager) q.findViewById(R.id.q_body)).getCurrentItem());

		Sort_Exams_Activity again = tree();
		View reopened = again.findViewById(R.id.sort_exams_sort);
		View a = row(reopened, "阅读理解");
		// One right answer out of two answered gives 50%, and two of the point's three questions
		// are counted as done.
		assertEquals("2/3道", text(a, "a", "sum"));
		assertEquals("正确率50%", text(a, "a", "lv"));
	}

	/**
	 * Runs without logging in.
	 */
	@Test
	public void aLevelThatFailedToLoadLoadsOnTheNextTap() throws Exception {
		View tree = tree().findViewById(R.id.sort_exams_sort);
		View open = row(tree, "词汇与语法").findViewById(R.id.s_e_s_a_right);
		server.stop();
		open.performClick();
		AccountTest.waitForToast("数据错误!");
		// The static field is reassigned so that ServerTest's freshServer stops this new instance
		// after the test.
		server = new ExamServer().start();
		// The same arrow that failed must load the level when it is tapped again.
		expand(tree, open, "语法");
	}

	@Test
	public void anExamTypeWithNoContentHasNoTree() throws Exception {
		// The server has no tree for this exam type, so only the error toast appears.
		MyOnlineExamination_Application.getInstance().setExam_type("mba");
		Robolectric.setupActivity(Sort_Exams_Activity.class);
		AccountTest.waitForToast(" 数据错误! ");
	}
}
