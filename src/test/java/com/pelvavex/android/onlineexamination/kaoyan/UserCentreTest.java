/*
 * Exercises the user centre and the screens it opens against the test server. Each test shapes the
 * server's state either through the app (logging in, submitting or saving a paper) or by writing
 * the server's maps and seed directly. The helpers chain together: submitPaper leaves one record
 * and one wrong question, and collect fills the collected set. papers and tree open a list screen
 * and wait for its first load. answerAcrossTheList answers questions on both sides of a
 * second-page load.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import examserver.ExamServer;

/** The user centre: counters, finished and unfinished papers, collected and wrong questions, web entries. */
public class UserCentreTest extends ServerTest {

	/** Submits paper 101 with a wrong multiple choice: one record, one wrong question (1004). */
	static void submitPaper() throws Exception {
		// Goes through page/subAnswer, which grades each answer, stores a record numbered from 1
		// and adds each wrongly answered question to the owner's wrong set; the counters, the
		// finished list and the wrong-question tests read those.
		Question_Activity q = PapersTest.answerPaper("A");
		PapersTest.confirmSubmit(q);
		PapersTest.started(q);
	}

	static void collect(String... tids) {
		// Replaces the collected set of owner "1", taken here to be the logged-in user's id,
		// outright, so anything collected before is dropped.
		server.collected.put("1", new LinkedHashSet<String>(Arrays.asList(tids)));
	}

	static void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			// The condition reads the view's text afresh on every call; the parameters are final
			// because the anonymous Callable captures them.
			public Boolean call() {
				return text.equals(PapersTest.text(activity, id));
			}
		});
	}

	@Test
	public void theCentreCountsTheUsersRecordsAndOpensItsEntries() throws Exception {
		User_Center_Activity centre = Robolectric.setupActivity(User_Center_Activity.class);
		Intent gate = shadowOf(centre).getNextStartedActivity();
		// A new centre first starts the login gate; delivering the result code that the login
		// screen finished with lets the centre go on as logged in.
		shadowOf(centre).receiveResult(gate, shadowOf(AccountTest.login(gate, "kaoyan", "123456")).getResultCode(), null);
		submitPaper();
		collect("1001", "1002");
		// A second centre is opened only after the submit and collect, so its counters load with
		// that state: user/index gives 2 collected, 1 wrong, 1 finished record and 0 saved papers.
		centre = Robolectric.setupActivity(User_Center_Activity.class);
		// Waiting on one counter is enough because user/index returns all four counts in one
		// answer.
		waitForText(centre, R.id.u_c_i_ctk_num, "1道");
		assertEquals("2道", PapersTest.text(centre, R.id.u_c_i_stsc_num));
		assertEquals("1套", PapersTest.text(centre, R.id.u_c_i_ywcsj_num));
		assertEquals("0套", PapersTest.text(centre, R.id.u_c_i_wwcsj_num));

		int[] entries = { R.id.u_c_i_stsc, R.id.u_c_i_ctk, R.id.u_c_i_ywcsj, R.id.u_c_i_wyxkbb };
		Class<?>[] screens = { Collect_Exams_Activity.class, Wrong_Question_List_Activity.class, User_Completed_Activity.class,
				WebView_Activity.class };
		for (int i = 0; i < entries.length; i++) {
			centre.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}
		centre.findViewById(R.id.u_c_i_gdkszx).performClick();
		Intent browser = shadowOf(centre).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://portal.example", browser.getDataString());

		// The menu item with id action_settings closes the centre: the screen finishes and a
		// home-category intent is started.
		shadowOf(centre).clickMenuItem(R.id.action_settings); // 退出
		assertTrue(centre.isFinishing());
		assertTrue(shadowOf(centre).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void theCentreIsClosedWhenLoginIsRefused() {
		User_Center_Activity centre = Robolectric.setupActivity(User_Center_Activity.class);
		Intent gate = shadowOf(centre).getNextStartedActivity();
		assertEquals(User_Login_Activity.class.getName(), gate.getComponent().getClassName());
		// Result code 10 is what the login screen sets when backed out of, which the centre treats
		// as a refusal.
		shadowOf(centre).receiveResult(gate, 10, null);
		assertTrue(centre.isFinishing());
	}

	static ListView papers(boolean finished) throws Exception {
		// Builds the list only up to resume, passing isfinished to pick finished records or saved
		// papers, then waits for the loading dialog to close before handing the list back.
		final User_Completed_Activity list = Robolectric.buildActivity(User_Completed_Activity.class,
				new Intent().putExtra("isfinished", finished)).create().start().resume().get();
		final ListView lv = (ListView) list.findViewById(R.id.lv_exam_list_content);
		waitForLoaded();
		return lv;
	}

	@Test
	public void finishedPapersListTheServersAndTheDevicesAndOpenTheirReports() throws Exception {
		PapersTest.logIn();
		submitPaper();
		ArrayList<ExamPaperEntity> offline = new ArrayList<ExamPaperEntity>();
		offline.add(new ExamPaperEntity("102", "2013年考研英语真题  (手机)"));
		Tools.writeObjectToSdCard(MyOnlineExamination_Application.getInstance(), offline);
		ListView lv = papers(true);
		// With headers and footers left out, one device row and one server row remain; rows start
		// at position 1.
		assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		assertEquals("2013年考研英语真题  (手机)", ((ExamPaperEntity) lv.getAdapter().getItem(1)).getTitle());
		ExamPaperEntity record = (ExamPaperEntity) lv.getAdapter().getItem(2);
		assertEquals("101", record.getTestpaper_id());
		// real is the record's count of right answers, 3 for the paper that submitPaper hands in.
		assertEquals("3", record.getReal());
		lv.performItemClick(null, 2, 2);
		Intent report = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
		assertEquals(Answer_Report_Shijuan_Activity.class.getName(), report.getComponent().getClassName());
		// testid carries the record id the server assigned, "1" for the first submission, not the
		// paper id 101.
		assertEquals(record.getId(), report.getStringExtra("testid"));
	}

	static void toBottom(ListView lv) {
		// Scrolls by 200 pixels until the last row shows, at most 20 times, so a list that never
		// reaches its end cannot keep the test looping.
		for (int i = 0; i < 20 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) lv.scrollListBy(200);
	}

	@Test
	public void finishedPapersAskForTheNextPageOnceWhileItLoads() throws Exception {
		PapersTest.logIn();
		MyOnlineExamination_Application app = MyOnlineExamination_Application.getInstance();
		ArrayList<String> expected = new ArrayList<String>();
		// Each pass submits paper 101 with an empty answers field straight over HTTP, creating
		// records 1 to 25. The server lists them newest first, ten a page, so the pages hold
		// 25..16, 15..6 and 5..1. expected ends as 25 down to 6: the first two pages.
		for (int i = 1; i <= 25; i++) { // 25 hand-ins: three pages, newest first
			HttpUtil.getData(app, app.getUrl_host() + "/page/subAnswer/id/101/starttime/60/sid/" + app.getSid() + "?answers=", null, 1);
			if (i > 5) expected.add(0, "" + i);
		}
		final ListView lv = (ListView) Robolectric.buildActivity(User_Completed_Activity.class,
				new Intent().putExtra("isfinished", true)).setup().get().findViewById(R.id.lv_exam_list_content);
		waitForLoaded();
		toBottom(lv); // asks for the second page
		Thread.sleep(1000); // which arrives before the screen handles it
		lv.scrollListBy(-100);
		toBottom(lv); // the bottom again meanwhile
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		ArrayList<String> shown = new ArrayList<String>();
		// Starts at 1 to pass the header and stops before the footers, so only paper rows are
		// read.
		for (int i = 1; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			shown.add(((ExamPaperEntity) lv.getAdapter().getItem(i)).getId());
		}
		// A second request for page 2 would show 15 to 6 twice, and one for page 3 would add 5 to
		// 1, so only a single request makes shown equal expected.
		assertEquals(expected, shown);

		PapersTest.networkOff();
		PapersTest.refreshWithoutNetworkLeavesNo(lv, "2014年考研英语真题");
	}

	@Test
	public void anUnfinishedPaperResumesFromTheList() throws Exception {
		PapersTest.logIn();
		AnswersTest.saveAndLeave(PapersTest.answerPaper("A"));
		ListView lv = papers(false);
		// The server lists unfinished papers from its saved map, which the save filled.
		assertEquals("2014年考研英语真题", ((ExamPaperEntity) lv.getAdapter().getItem(1)).getTitle());
		lv.performItemClick(null, 1, 1);
		Question_Activity resumed = PapersTest.open(shadowOf((Activity) lv.getContext()).getNextStartedActivity());
		assertEquals("5/6", PapersTest.text(resumed, R.id.q_footer_num));
		// Handing it in also drops the saved answers, as the server's submit removes the owner's
		// entry for that paper.
		PapersTest.confirmSubmit(resumed); // and it can be handed in
		assertEquals(Answer_Report_Shijuan_Activity.class.getName(), PapersTest.started(resumed).getComponent().getClassName());
	}

	static View tree(Class<? extends Activity> screen) throws Exception {
		// Callers look rows up right away, so this waits until the tree's top level has at least
		// one child view.
		final Activity activity = Robolectric.setupActivity(screen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.view.ViewGroup) activity.findViewById(R.id.sort_exams_sort)).getChildCount() > 0;
			}
		});
		return activity.findViewById(R.id.sort_exams_sort);
	}

	@Test
	public void collectedQuestionsByPointUncollectAndRecollect() throws Exception {
		PapersTest.logIn();
		collect("1001", "1004");
		View tree = tree(Collect_Exams_Activity.class);
		View a = PracticeTest.row(tree, "阅读理解");
		assertEquals("1道试题", PracticeTest.text(a, "a", "sum"));
		a.findViewById(R.id.s_e_s_a_edit).performClick();
		Intent intent = shadowOf((Activity) tree.getContext()).getNextStartedActivity();
		// pid_id is the path of node ids from the top joined by "_", here node 12 under node 1.
		assertEquals("1_12", intent.getStringExtra("pid_id"));
		final Collect_Question_Activity questions = Robolectric.buildActivity(Collect_Question_Activity.class, intent).setup().get();
		waitForText(questions, R.id.q_footer_num, "1/1");
		// The question opens collected, so the first tap removes 1004 and the second adds it back.
		questions.findViewById(R.id.head_collect).performClick();
		AccountTest.waitForToast("取消收藏!");
		assertEquals("[1001]", server.collected.get("1").toString());
		questions.findViewById(R.id.head_collect).performClick();
		AccountTest.waitForToast("收藏成功!");
		assertTrue(server.collected.get("1").contains("1004"));
	}

	@Test
	public void anEmptyCollectionHasNothingToPractise() throws Exception {
		PapersTest.logIn();
		View tree = tree(Collect_Exams_Activity.class);
		View a = PracticeTest.row(tree, "词汇与语法");
		assertEquals("0道试题", PracticeTest.text(a, "a", "sum"));
		a.findViewById(R.id.s_e_s_a_edit).performClick();
		assertEquals("此考点暂无数据", PracticeTest.dialogText());
		assertEquals(null, shadowOf((Activity) tree.getContext()).getNextStartedActivity());
	}

	@Test
	public void wrongQuestionsByPointWithTheirAnswersAndRedone() throws Exception {
		PapersTest.logIn();
		submitPaper();
		View tree = tree(Wrong_Question_List_Activity.class);
		Activity list = (Activity) tree.getContext();
		View a = PracticeTest.row(tree, "阅读理解");
		// s_e_s_a_select opens the wrong questions to read; s_e_s_a_edit below asks for a count
		// and starts a redo.
		a.findViewById(R.id.s_e_s_a_select).performClick();
		final Wrong_Question_Activity wrong = Robolectric.buildActivity(Wrong_Question_Activity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		waitForText(wrong, R.id.q_footer_num, "1/1");
		View page = ((android.view.ViewGroup) wrong.findViewById(R.id.q_body)).getChildAt(0);
		assertEquals("A,C", ((TextView) page.findViewById(R.id.q_a_da)).getText().toString());

		a.findViewById(R.id.s_e_s_a_edit).performClick();
		// Choosing 10 asks the server for a set of at most ten questions; with one wrong question
		// under the node the set holds one, hence "1/1".
		ShadowDialog.getLatestDialog().findViewById(R.id.q_s_getnum_10).performClick();
		Intent redo = shadowOf(list).getNextStartedActivity();
		assertTrue(redo.getBooleanExtra("iswrong_question", false));
		Question_Activity q = PapersTest.open(redo);
		assertEquals("1/1", PapersTest.text(q, R.id.q_footer_num));
		PapersTest.page(q, "passage, which");
		q.findViewById(R.id.head_collect).performClick(); // the first question shown can be collected
		AccountTest.waitForToast("收藏成功!");
		assertEquals("[1004]", server.collected.get("1").toString());
		assertFalse(server.sets.isEmpty());
	}

	@Test
	public void aWrongQuestionRedoIsHandedInToTheDevicesReport() throws Exception {
		PapersTest.logIn();
		submitPaper();
		View tree = tree(Wrong_Question_List_Activity.class);
		PracticeTest.row(tree, "阅读理解").findViewById(R.id.s_e_s_a_edit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.q_s_getnum_10).performClick();
		Question_Activity q = PapersTest.open(shadowOf((Activity) tree.getContext()).getNextStartedActivity());
		PapersTest.choose(q, "passage, which", "A");
		PapersTest.choose(q, "passage, which", "C");
		q.findViewById(R.id.head_submit).performClick();
		Answer_Report_ZhuanXiang_Activity report = Robolectric.buildActivity(Answer_Report_ZhuanXiang_Activity.class,
				shadowOf(q).getNextStartedActivity()).setup().get();
		assertEquals("1", PapersTest.text(report, R.id.tv_circle_single_answer_report_1));

		q.findViewById(R.id.head_answercard).performClick();
		Answer_Card_Activity card = Robolectric.buildActivity(Answer_Card_Activity.class, shadowOf(q).getNextStartedActivity()).setup().get();
		card.findViewById(R.id.tv_show_rightanswer_answer_report).performClick();
		assertEquals(Answer_Report_ZhuanXiang_Activity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.practice.isEmpty()); // nothing is sent for a redo
	}

	/** 考研英语's twelve questions and 4002: two pages of a list. */
	static final String[] ENGLISH = { "1001", "1002", "1003", "1004", "1005", "1006", "1011", "1012", "2001", "2002", "3001",
			"3002", "4002" };

	/** Files 4002, a multiple choice, under 推理题 on this test's server, so that 考研英语 holds a second one. */
	static void secondMultipleChoice() throws Exception {
		// seed is package-private in ExamServer, so it is reached by reflection; the change lives
		// only in this server instance, as each new ExamServer parses seed.json again.
		java.lang.reflect.Field seed = ExamServer.class.getDeclaredField("seed");
		seed.setAccessible(true);
		((JsonObject) seed.get(server)).getAsJsonObject("types").getAsJsonObject("kaoyan").getAsJsonObject("proinfos")
				.getAsJsonObject("4002").addProperty("point", "122");
	}

	/** Answers questions of 考研英语 as listed, opened for answering, before and after its second page loads. */
	static void answerAcrossTheList(Activity questions) throws Exception {
		final ViewPager pager = (ViewPager) questions.findViewById(R.id.q_body);
		PapersTest.choose(questions, "abandon", "B"); // a single choice moves on by itself
		PapersTest.choose(questions, "tense", "C"); // the judgment page after it is built by now
		assertTrue(AnswersTest.marked(PapersTest.page(questions, "tense"), "C"));
		PapersTest.choose(questions, "Which", "A"); // the four-option page after it is built by now
		assertTrue(AnswersTest.marked(PapersTest.page(questions, "Which"), "A"));
		// Index 3 is 1004 in the server's sorted order, the first multiple choice.
		pager.setCurrentItem(3);
		PapersTest.choose(questions, "passage, which", "A");
		// Index 9 is 2002, the tenth question and the last of the server's first page of 10.
		pager.setCurrentItem(9); // the last question loaded fetches the next page
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() > 10;
			}
		});
		// After the load the last index is 12, question 4002, the second multiple choice.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		PapersTest.choose(questions, "唯物辩证法", "A"); // the other multiple choice's A is not this one's
		assertTrue(AnswersTest.marked(PapersTest.page(questions, "唯物辩证法"), "A"));
		pager.setCurrentItem(0);
		assertTrue(AnswersTest.marked(PapersTest.page(questions, "abandon"), "B")); // answers outlive the load
	}

	@Test
	public void collectedQuestionsAnsweredAcrossTheListKeepTheirAnswersAndMarks() throws Exception {
		PapersTest.logIn();
		secondMultipleChoice();
		collect(ENGLISH);
		Collect_Question_Activity questions = Robolectric.buildActivity(Collect_Question_Activity.class,
				new Intent().putExtra("iscollect_exams", true).putExtra("pid_id", "1")).setup().get();
		// The footer's 13 is the num the server sends with the first page, the size of the whole
		// list, while only 10 questions are loaded.
		waitForText(questions, R.id.q_footer_num, "1/13");
		// Every question starts collected, so this first tap removes the current one.
		questions.findViewById(R.id.head_collect).performClick();
		AccountTest.waitForToast("取消收藏!");
		answerAcrossTheList(questions);
		questions.findViewById(R.id.head_collect).performClick(); // still not collected after the load
		AccountTest.waitForToast("收藏成功!");
	}

	@Test
	public void wrongQuestionsAnsweredAcrossTheListKeepTheirAnswers() throws Exception {
		PapersTest.logIn();
		secondMultipleChoice();
		// The wrong set is written directly with all thirteen instead of being built through
		// submissions.
		server.wrong.put("1", new LinkedHashSet<String>(Arrays.asList(ENGLISH)));
		Wrong_Question_Activity questions = Robolectric.buildActivity(Wrong_Question_Activity.class,
				new Intent().putExtra("iswrong_question", true).putExtra("pid_id", "1")).setup().get();
		waitForText(questions, R.id.q_footer_num, "1/13");
		answerAcrossTheList(questions);
	}

	/** Waits until the screen's loading dialog is closed. */
	static void waitForLoaded() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reads whichever dialog ShadowDialog saw last, so it must be called after the
				// screen has shown its loading dialog.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	@Test
	public void aLevelThatFailedToLoadLoadsOnTheNextTap() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(Collect_Exams_Activity.class, Wrong_Question_List_Activity.class)) {
			View tree = tree(screen);
			View open = PracticeTest.row(tree, "词汇与语法").findViewById(R.id.s_e_s_a_right);
			server.stop();
			// Clearing toasts first keeps an earlier toast from satisfying the wait.
			ShadowToast.reset();
			open.performClick();
			AccountTest.waitForToast("数据错误!");
			// A fresh server with state rebuilt from the seed replaces the stopped one in the
			// shared field, so the expand that follows retries against it.
			server = new ExamServer().start();
			PracticeTest.expand(tree, open, "语法");
		}
	}

	@Test
	public void anExamTypeWithNoContentHasNoTrees() throws Exception {
		// The seed holds no content for mba, so the server answers the tree request with an empty
		// array and each screen must show its error toast.
		MyOnlineExamination_Application.getInstance().setExam_type("mba");
		for (Class<? extends Activity> screen : Arrays.asList(Collect_Exams_Activity.class, Wrong_Question_List_Activity.class)) {
			ShadowToast.reset();
			Robolectric.setupActivity(screen);
			AccountTest.waitForToast("数据错误!");
		}
	}

	@Test
	public void theCollectedTreeKeepsItsCategoryWhenAQuestionScreenReturns() throws Exception {
		PapersTest.logIn();
		collect("1021");
		View tree = tree(Collect_Exams_Activity.class);
		Activity list = (Activity) tree.getContext();
		list.findViewById(R.id.rl_title_exam_list).performClick();
		// The title opens a popup whose content holds the category list as its second child;
		// building row 1 with getView and clicking it picks the second top category, so the click
		// must be wired on the row itself.
		ListView tops = (ListView) ((ViewGroup) shadowOf(MyOnlineExamination_Application.getInstance()).getLatestPopupWindow()
				.getContentView()).getChildAt(1);
		tops.getAdapter().getView(1, null, tops).performClick();
		waitForLoaded();
		for (boolean online : new boolean[] { true, false }) { // the reload succeeds, then fails and keeps the tree
			PracticeTest.row(tree, "高等数学").findViewById(R.id.s_e_s_a_edit).performClick();
			Intent questions = shadowOf(list).getNextStartedActivity();
			if (!online) server.stop();
			// RESULT_OK from the question screen is what makes the tree reload.
			shadowOf(list).receiveResult(questions, Activity.RESULT_OK, null);
			waitForLoaded();
			assertEquals("考研数学", PapersTest.text(list, R.id.tv_title_exam_list));
			assertEquals("1道试题", PracticeTest.text(PracticeTest.row(tree, "高等数学"), "a", "sum"));
		}
		PracticeTest.row(tree, "高等数学").findViewById(R.id.s_e_s_a_right).performClick(); // the kept tree still asks for its levels
		AccountTest.waitForToast("数据错误!");
	}
}
