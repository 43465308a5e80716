/*
 * Exercises the paper screens against the test server. Helpers log in, cut the network, wait for a
 * list's titles, find a question page by its text, tick options, and open the question, answer
 * card and report screens from the intents each screen starts. Requests are answered on other
 * threads, so most checks poll through waitFor. Some tests hold the server's monitor so that a
 * request blocks on it, act on the screen meanwhile, and then let go so that two answers arrive
 * together. Results are read from the rendered text, the server's records and wrong-question map,
 * and what DBManager and Tools read back from the device.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.DBManager;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

/** Paper lists, answering a timed paper, the answer card, submitting and the report. */
public class PapersTest extends ServerTest {

	static void logIn() throws Exception {
		// Logs in as kaoyan with password 123456 through AccountTest, passing null where a login
		// started from a gate passes that gate's intent.
		AccountTest.login(null, "kaoyan", "123456");
	}

	static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) MyOnlineExamination_Application.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the screens read as offline; they then show the network
		// failure toast the tests wait for.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static String text(Activity activity, int id) {
		return AccountTest.text(activity, id);
	}

	/** The titles a list shows once it has loaded. */
	static ArrayList<String> titles(Activity activity, int id) throws Exception {
		// The wait needs more adapter items than header and footer views together, so at least one
		// real row is loaded. The loop then skips the headers at the front and the footers at the
		// end. For example, with one header, two papers and a loading footer, getCount is 4 and
		// positions 1 and 2 are read. Each of those items must be an ExamEntity.
		final ListView list = (ListView) activity.findViewById(id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && list.getAdapter() != null
						&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
		ArrayList<String> titles = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(((ExamEntity) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/** Pulls the list down past its header and lets go, as a finger does to refresh it. */
	static void pull(ListView list) {
		// Every event shares one down time and x stays at 10, while y goes 10, 20, 600, 600. The
		// finger thus travels 590 pixels down before it lifts.
		long now = SystemClock.uptimeMillis();
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 20 }, { MotionEvent.ACTION_MOVE, 600 },
				{ MotionEvent.ACTION_UP, 600 } };
		for (int[] move : moves) list.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], 10, move[1], 0));
	}

	/** Waits, while the caller holds the server, until a call waits for it: the page asked for is on its way. */
	static void waitForAHeldCall() throws Exception {
		// dumpAllThreads(true, false) includes locked monitors. A thread whose lock info has the
		// identity hash of the server object is blocked on the monitor the caller holds, so that
		// thread's request has reached the server.
		waitFor(() -> {
			for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
				if (thread.getLockInfo() != null && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(server)) return true;
			return false;
		});
	}

	/** Pulls the list to refresh it with the network off and checks that no row showing the title is left. */
	static void refreshWithoutNetworkLeavesNo(ListView lv, String title) throws Exception {
		// Clears earlier toasts, so that the toast awaited below comes from this refresh.
		ShadowToast.reset();
		pull(lv);
		AccountTest.waitForToast("网络连接失败，请检查一下网络设置！");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // laid out again
		ArrayList<View> rows = new ArrayList<View>();
		// Any view under the list whose text contains the title counts, so zero means no row of
		// the list shown before the refresh is left.
		lv.findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(0, rows.size());
	}

	static Exam_List_Activity paperList(int examType) {
		// examType chooses the list: 1 shows the two English past papers and 2 the mock paper, as
		// the tests assert.
		return Robolectric.buildActivity(Exam_List_Activity.class, new Intent().putExtra("examType", examType)).setup().get();
	}

	/** The page of the question whose text holds the given words. */
	static View page(Activity activity, String words) {
		// Only the pager's current children are searched. A page without the question text view is
		// passed over, and the first page whose text contains the words is returned.
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.q_body);
		for (int i = 0; i < pager.getChildCount(); i++) {
			TextView text = (TextView) pager.getChildAt(i).findViewById(R.id.q_j_text);
			if (text != null && text.getText().toString().contains(words)) return pager.getChildAt(i);
		}
		throw new AssertionError("no page shows " + words);
	}

	static void choose(Activity activity, String words, String option) {
		// Options are found by a tag equal to the option letter. The 200 ms idle lets the delayed
		// move after a single choice run, as the step from 1/6 to 2/6 in answerPaper shows.
		page(activity, words).findViewWithTag(option).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	static void next(Question_Activity activity) {
		activity.findViewById(R.id.q_footer_next).performClick();
		// Idling runs what the next button posted, so the pager has moved before the caller reads
		// it.
		ShadowLooper.idleMainLooper();
	}

	static Question_Activity open(Intent intent) throws Exception {
		// The pager gains children only once the paper has loaded, so a first child means the
		// questions are on screen.
		final Question_Activity activity = Robolectric.buildActivity(Question_Activity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) activity.findViewById(R.id.q_body)).getChildCount() > 0;
			}
		});
		return activity;
	}

	static Question_Activity openPaper(String id) throws Exception {
		// isxingce true matches what the estimate list puts in the intent it starts for a paper.
		return open(new Intent().putExtra("testpaper_id", id).putExtra("isxingce", true));
	}

	/** Answers paper 101's first four questions (multiple choice as given) and leaves the rest. */
	static Question_Activity answerPaper(String multiple) throws Exception {
		Question_Activity q = openPaper("101");
		assertEquals("1/6", text(q, R.id.q_footer_num));
		choose(q, "abandon", "B"); // a single choice moves on by itself
		assertEquals("2/6", text(q, R.id.q_footer_num));
		choose(q, "tense", "C");
		choose(q, "Which", "A");
		next(q);
		// The multiple-choice letters come comma separated; for example "C,A" ticks C and then A
		// on the page whose text holds "passage, which".
		for (String option : multiple.split(",")) {
			choose(q, "passage, which", option);
		}
		return q;
	}

	/** Answers paper 101's second and third questions right, leaving the first unanswered. */
	static Question_Activity answerSecondAndThird() throws Exception {
		Question_Activity q = openPaper("101");
		// Steps off the first question without answering it.
		next(q);
		choose(q, "tense", "C");
		choose(q, "Which", "A");
		return q;
	}

	static Intent started(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent queued, so the get below removes the same intent the
				// wait saw.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	static void confirmSubmit(Question_Activity q) {
		// With questions unanswered, submitting shows a two-button confirm, whose text is checked;
		// its yes button goes on to hand the paper in.
		q.findViewById(R.id.head_submit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("还有试题未作答，确定交卷吗？", ((TextView) confirm.findViewById(R.id.appupdate_ok_text)).getText().toString());
		confirm.findViewById(R.id.s_appupdate_ok_yes).performClick();
	}

	static Answer_Report_Shijuan_Activity report(Intent intent) throws Exception {
		final Answer_Report_Shijuan_Activity report = Robolectric.buildActivity(Answer_Report_Shijuan_Activity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The report fills its correct-count text only after the graded result arrives, so
				// non-empty text marks it ready.
				return text(report, R.id.tv_zhengque_mutl_answer_report).length() > 0;
			}
		});
		return report;
	}

	/**
	 * The list must first page to the end, which the footer disappearing shows. The area popup's
	 * first list has three entries, and item 2 sets the label to 北京. Confirming then reloads the
	 * list down to the one paper of that area, and examType 2 shows the mock paper alone.
	 */
	@Test
	public void pastPapersOfTheSubjectFilteredByAreaAndPagedToTheEnd() throws Exception {
		logIn();
		Exam_List_Activity list = paperList(1);
		assertEquals("[2014年考研英语真题, 2013年考研英语真题]", titles(list, R.id.lv_exam_list_content).toString());
		assertEquals("英语", text(list, R.id.tv_title_exam_list));
		final ListView lv = (ListView) list.findViewById(R.id.lv_exam_list_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getFooterViewsCount() == 0; // the next page was empty: no more to load
			}
		});

		list.findViewById(R.id.rl_diqu_exam_list).performClick();
		ListView zones = (ListView) ((ViewGroup) shadowOf(MyOnlineExamination_Application.getInstance()).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertEquals(3, zones.getAdapter().getCount()); // 全部, 全国, 北京
		zones.getAdapter().getView(2, null, zones).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("北京", text(list, R.id.tv_diqu_exam_list));
		list.findViewById(R.id.rl_queding_exam_list).performClick();
		assertEquals("[2013年考研英语真题]", titles(list, R.id.lv_exam_list_content).toString());

		assertEquals("[考研英语模拟卷（一）]", titles(paperList(2), R.id.lv_exam_list_content).toString());
	}

	/**
	 * The estimate paper at position 1 has id 401, and tapping it starts a paper intent with
	 * isxingce true. With the network off, setting up each screen again must show the failure
	 * toast.
	 */
	@Test
	public void dailyPracticeAndEstimateListsAndNoNetwork() throws Exception {
		logIn();
		assertEquals("[每日练习：英语语法]", titles(Robolectric.setupActivity(Exam_List_Daily_Practice_Activity.class),
				R.id.lv_exam_list_content).toString());
		Exam_Estimate_Activity estimate = Robolectric.setupActivity(Exam_Estimate_Activity.class);
		ListView lv = (ListView) estimate.findViewById(R.id.lv_content_exam_estimate);
		titles(estimate, R.id.lv_content_exam_estimate);
		assertEquals("2015考研政治估分", ((ExamEntity) lv.getAdapter().getItem(1)).getTitle());
		lv.performItemClick(null, 1, 1);
		Intent paper = shadowOf(estimate).getNextStartedActivity();
		assertEquals("401", paper.getStringExtra("testpaper_id"));
		assertTrue(paper.getBooleanExtra("isxingce", false));

		networkOff();
		for (Class<? extends Activity> screen : new Class[] { Exam_List_Daily_Practice_Activity.class, Exam_Estimate_Activity.class }) {
			ShadowToast.reset();
			Robolectric.setupActivity(screen);
			AccountTest.waitForToast("网络连接失败，请检查一下网络设置！");
		}
	}

	@Test
	public void aRefreshWithoutNetworkLeavesNoRowOfTheOldList() throws Exception {
		logIn();
		Activity[] screens = { paperList(1), Robolectric.setupActivity(Exam_List_Daily_Practice_Activity.class),
				Robolectric.setupActivity(Exam_Estimate_Activity.class) };
		int[] lists = { R.id.lv_exam_list_content, R.id.lv_exam_list_content, R.id.lv_content_exam_estimate };
		String[] firsts = new String[screens.length];
		for (int i = 0; i < screens.length; i++) {
			firsts[i] = titles(screens[i], lists[i]).get(0);
			final ListView lv = (ListView) screens[i].findViewById(lists[i]);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return lv.getFooterViewsCount() == 0; // the next page was empty
				}
			});
		}
		networkOff();
		for (int i = 0; i < screens.length; i++) {
			refreshWithoutNetworkLeavesNo((ListView) screens[i].findViewById(lists[i]), firsts[i]);
		}
	}

	/**
	 * The first page loads before the window is shown. Making it visible lays the list out, which
	 * asks for the next page, and that call blocks on the held server. The area change is chosen
	 * and confirmed while it waits, so letting go releases both answers together; the list must
	 * then hold the Beijing paper once. The estimate list repeats this with a pull to refresh in
	 * place of the area change.
	 */
	@Test
	public void aListReloadedWhileItsNextPageLoadsShowsEachPaperOnce() throws Exception {
		logIn();
		// brought up short of its window, so that the next page is asked for only once the list is laid out
		ActivityController<Exam_List_Activity> papers = Robolectric.buildActivity(Exam_List_Activity.class,
				new Intent().putExtra("examType", 1)).create().start().resume();
		titles(papers.get(), R.id.lv_exam_list_content);
		synchronized (server) { // the server holds the next page meanwhile
			papers.visible();
			ShadowLooper.idleMainLooper();
			waitForAHeldCall();
			papers.get().findViewById(R.id.rl_diqu_exam_list).performClick();
			ListView zones = (ListView) ((ViewGroup) shadowOf(MyOnlineExamination_Application.getInstance()).getLatestPopupWindow().getContentView()).getChildAt(0);
			zones.getAdapter().getView(2, null, zones).performClick(); // 北京
			ShadowLooper.idleMainLooper();
			papers.get().findViewById(R.id.rl_queding_exam_list).performClick();
		}
		Thread.sleep(1000); // both answers arrive before the screen handles either
		assertEquals("[2013年考研英语真题]", titles(papers.get(), R.id.lv_exam_list_content).toString());

		ActivityController<Exam_Estimate_Activity> estimate = Robolectric.buildActivity(Exam_Estimate_Activity.class).create().start().resume();
		titles(estimate.get(), R.id.lv_content_exam_estimate);
		synchronized (server) {
			estimate.visible();
			ShadowLooper.idleMainLooper();
			waitForAHeldCall();
			pull((ListView) estimate.get().findViewById(R.id.lv_content_exam_estimate));
		}
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals("[2015考研政治估分]", titles(estimate.get(), R.id.lv_content_exam_estimate).toString());
	}

	/**
	 * Tapping a paper while logged out starts the login screen. Once its result comes back, the
	 * list shows a reloading dialog, and after the dialog closes the same tap starts
	 * Question_Activity for paper 101.
	 */
	@Test
	public void aPaperTappedLoggedOutAsksForLoginThenTheListReloads() throws Exception {
		// not laid out, so that no page beyond the first is asked for while the list reloads
		Exam_List_Activity list = Robolectric.buildActivity(Exam_List_Activity.class, new Intent().putExtra("examType", 1))
				.create().start().resume().get();
		titles(list, R.id.lv_exam_list_content);
		ListView lv = (ListView) list.findViewById(R.id.lv_exam_list_content);
		lv.performItemClick(null, 1, 1);
		Intent gate = shadowOf(list).getNextStartedActivity();
		assertEquals(User_Login_Activity.class.getName(), gate.getComponent().getClassName());
		User_Login_Activity login = AccountTest.login(gate, "kaoyan", "123456");
		shadowOf(list).receiveResult(gate, shadowOf(login).getResultCode(), null);
		final Dialog reloading = ShadowDialog.getLatestDialog();
		assertTrue(reloading.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !reloading.isShowing();
			}
		});
		lv.performItemClick(null, 1, 1);
		Intent paper = shadowOf(list).getNextStartedActivity();
		assertEquals(Question_Activity.class.getName(), paper.getComponent().getClassName());
		assertEquals("101", paper.getStringExtra("testpaper_id"));
	}

	/**
	 * Four of the six questions are answered right and two are left, so the report shows 4 of 6,
	 * 66.7, as 67, with both wrong ones counted as skipped. The list then marks the paper done
	 * with T "1", and tapping it opens a report with the same testid. The review shows B both as
	 * my answer and as the right one.
	 */
	@Test
	public void answerSubmitAndReadTheGradedReport() throws Exception {
		logIn();
		Question_Activity q = answerPaper("C,A");
		confirmSubmit(q);
		Intent reportIntent = started(q);
		assertEquals(Answer_Report_Shijuan_Activity.class.getName(), reportIntent.getComponent().getClassName());
		Answer_Report_Shijuan_Activity report = report(reportIntent);
		assertEquals("67", text(report, R.id.tv_circle_mutl_answer_report));
		assertEquals("正确率  67%", text(report, R.id.tv_zhengquelv_mutl_answer_report));
		assertEquals("错误  2  道，其中放弃 2 道", text(report, R.id.tv_cuowu_mutl_answer_report));
		assertEquals("全站平均得分  67  分，（ 20分以下不计）", text(report, R.id.tv_pingjun_multi_answer_report));

		// the list shows the paper done, and a tap opens this report
		Exam_List_Activity list = paperList(1);
		titles(list, R.id.lv_exam_list_content);
		ListView lv = (ListView) list.findViewById(R.id.lv_exam_list_content);
		assertEquals("1", ((ExamEntity) lv.getAdapter().getItem(1)).getT());
		lv.performItemClick(null, 1, 1);
		assertEquals(reportIntent.getStringExtra("testid"), shadowOf(list).getNextStartedActivity().getStringExtra("testid"));

		// review: the report's "show right answer" opens the paper with my answers beside the right ones
		report.findViewById(R.id.tv_show_rightanswer_answer_report).performClick();
		Question_Activity review = open(shadowOf(report).getNextStartedActivity());
		View first = page(review, "abandon");
		assertEquals("B", ((TextView) first.findViewById(R.id.q_a_nda)).getText().toString());
		assertEquals("B", ((TextView) first.findViewById(R.id.q_a_da)).getText().toString());
	}

	/**
	 * Ticking only A on the multiple-choice question leaves three right, and the server's wrong
	 * map under key "1" then holds [1004].
	 */
	@Test
	public void aWrongMultipleChoiceCountsWrongAndBecomesAWrongQuestion() throws Exception {
		logIn();
		Question_Activity q = answerPaper("A");
		confirmSubmit(q);
		Answer_Report_Shijuan_Activity report = report(started(q));
		assertEquals("正确  3  道", text(report, R.id.tv_zhengque_mutl_answer_report));
		assertEquals("[1004]", server.wrong.get("1").toString());
	}

	/**
	 * The card's first group is content child 1, and its grid shows B as the answer to question
	 * one. Tapping grid item 1 sets result code 123, and handing that back moves the pager to item
	 * 1. The group without questions is put first in the JSON extra: substring(1) drops the
	 * leading '[', so it becomes the first element of the same array. Handing in from the card
	 * must still count four right.
	 */
	@Test
	public void theAnswerCardMarksAnswersJumpsBackAndSubmits() throws Exception {
		logIn();
		Question_Activity q = answerPaper("A,C");
		q.findViewById(R.id.head_answercard).performClick();
		Intent cardIntent = shadowOf(q).getNextStartedActivity();
		Answer_Card_Activity card = Robolectric.buildActivity(Answer_Card_Activity.class, cardIntent).setup().get();
		ViewGroup content = (ViewGroup) card.findViewById(R.id.ll_content_answer_card);
		android.widget.GridView first = (android.widget.GridView) content.getChildAt(1).findViewById(R.id.gv_body_answer_gridview);
		assertEquals("B", ((com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo) first.getAdapter().getItem(0)).getUser_answer());
		first.performItemClick(null, 1, 1);
		assertEquals(123, shadowOf(card).getResultCode());
		shadowOf(q).receiveResult(cardIntent, 123, shadowOf(card).getResultIntent());
		assertEquals(1, ((android.support.v4.view.ViewPager) q.findViewById(R.id.q_body)).getCurrentItem());

		// a group without a question list, which the card leaves out, is passed over on handing in too
		String groups = cardIntent.getStringExtra("my_question_list");
		cardIntent.putExtra("my_question_list", "[{\"bodyid\":\"9\",\"title\":\"三、\"}," + groups.substring(1));
		card = Robolectric.buildActivity(Answer_Card_Activity.class, cardIntent).setup().get();
		card.findViewById(R.id.tv_show_rightanswer_answer_report).performClick();
		Answer_Report_Shijuan_Activity report = report(started(card));
		assertEquals("正确  4  道", text(report, R.id.tv_zhengque_mutl_answer_report));
	}

	/**
	 * Paper 201 with nothing answered: submitting shows a notice with no cancel button, and the
	 * server receives no record.
	 */
	@Test
	public void nothingAnsweredIsNotSubmitted() throws Exception {
		logIn();
		Question_Activity q = openPaper("201");
		q.findViewById(R.id.head_submit).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertTrue(notice.findViewById(R.id.s_appupdate_ok_no) == null); // the one-button notice
		assertTrue(server.records.isEmpty());
	}

	/**
	 * isInfoByTestpaperid is false after the first opening. With the server stopped, the second
	 * opening still shows 1/2 and the page holding "Vivid".
	 */
	@Test
	public void theSecondOpeningReadsThePaperFromTheDevice() throws Exception {
		logIn();
		openPaper("102");
		assertFalse(new DBManager(q().getApplicationContext()).isInfoByTestpaperid("102"));
		server.stop();
		Question_Activity again = openPaper("102");
		assertEquals("1/2", text(again, R.id.q_footer_num));
		page(again, "Vivid");
	}

	static Context q() {
		return MyOnlineExamination_Application.getInstance();
	}

	/**
	 * The report intent carries isOffLine, and readObjectFromSdCard returns the paper kept on the
	 * device. The four answered questions plus the question-answer one give 5 right of 6, and the
	 * server gets no record.
	 */
	@Test
	public void offlineSubmitBuildsTheReportOnTheDeviceAndKeepsThePaper() throws Exception {
		logIn();
		Question_Activity q = answerPaper("C,A"); // ticked C then A: kept as A,C, so the device grades it right
		networkOff();
		confirmSubmit(q);
		Intent intent = started(q);
		assertTrue(intent.getBooleanExtra("isOffLine", false));
		Answer_Report_Shijuan_Activity report = Robolectric.buildActivity(Answer_Report_Shijuan_Activity.class, intent).setup().get();
		ExamPaperEntity kept = Tools.readObjectFromSdCard(report).get(0);
		assertEquals("101", kept.getTestpaper_id());
		assertEquals("5", kept.getReal()); // the question-answer one counts right
		assertEquals("6", kept.getZnum());
		assertTrue(server.records.isEmpty());
	}

	/**
	 * The first question is left unanswered, and the counting must go on past it to reach 3.
	 */
	@Test
	public void theOfflineReportCountsPastAnUnansweredQuestion() throws Exception {
		logIn();
		Question_Activity q = answerSecondAndThird();
		networkOff();
		confirmSubmit(q);
		Answer_Report_Shijuan_Activity report = Robolectric.buildActivity(Answer_Report_Shijuan_Activity.class, started(q)).setup().get();
		assertEquals("3", Tools.readObjectFromSdCard(report).get(0).getReal()); // the second, third and question-answer ones
	}

	/**
	 * For each list type, the paper at position 1 is opened, option A on its first page is ticked
	 * and the paper handed in. Result code 10 from the report goes to the question screen, and
	 * that screen's own result goes to the list, which reloads. Once paging has ended and no
	 * dialog is showing, the titles must equal those shown before.
	 */
	@Test
	public void theListsShowTheirPapersAgainAfterAPaperIsHandedIn() throws Exception {
		logIn();
		for (Class<? extends Activity> screen : new Class[] { Exam_List_Activity.class, Exam_List_Daily_Practice_Activity.class }) {
			// set up to its visible window, so that the list is laid out as on the device
			Activity list = Robolectric.buildActivity(screen, new Intent().putExtra("examType", 1)).setup().get();
			ArrayList<String> shown = titles(list, R.id.lv_exam_list_content);
			final ListView lv = (ListView) list.findViewById(R.id.lv_exam_list_content);
			lv.performItemClick(null, 1, 1);
			Intent paper = shadowOf(list).getNextStartedActivity();
			Question_Activity q = open(paper);
			((ViewGroup) q.findViewById(R.id.q_body)).getChildAt(0).findViewWithTag("A").performClick();
			confirmSubmit(q);
			shadowOf(q).receiveResult(started(q), 10, null); // back from the report
			shadowOf(list).receiveResult(paper, shadowOf(q).getResultCode(), null);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return lv.getFooterViewsCount() == 0 && !ShadowDialog.getLatestDialog().isShowing();
				}
			});
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertEquals(shown, titles(list, R.id.lv_exam_list_content));
		}
	}

	/**
	 * Parses countdown text of the form minutes 分 seconds 秒; for example "59分57秒" gives 59 × 60 +
	 * 57 = 3597. The pause label has neither mark, so it is only compared as text.
	 */
	static int seconds(String time) {
		return Integer.parseInt(time.substring(0, time.indexOf("分"))) * 60
				+ Integer.parseInt(time.substring(time.indexOf("分") + 1, time.indexOf("秒")));
	}

	/**
	 * After 3 idle seconds, at most 3597 of the 3600 seconds are left. A tap shows the pause label
	 * through 5 more idle seconds. After the resume and one more second, the time must be below
	 * the earlier reading and at most 2 under it.
	 */
	@Test
	public void theCountdownPausesAndResumesOnATap() throws Exception {
		logIn();
		Question_Activity q = openPaper("201");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		View timer = q.findViewById(R.id.head_startorend);
		int before = seconds(text(q, R.id.head_back_question_startorend_time));
		assertTrue(before <= 3600 - 3);
		timer.performClick();
		assertEquals("暂停", text(q, R.id.head_back_question_startorend_time));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("暂停", text(q, R.id.head_back_question_startorend_time));
		timer.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		int after = seconds(text(q, R.id.head_back_question_startorend_time));
		assertTrue(after < before && after >= before - 2); // the paused seconds were not counted
	}
}
