/*
 * Runs the answering screens end to end against the server inherited from ServerTest. It uses the
 * PapersTest helpers to log in, open paper 101, answer, step through pages and submit. Checks read
 * view state, such as marked option backgrounds, the footer counter, the pager position and text
 * colours. They also read what the server stored in its saved, texts and collected maps. The last
 * test stops the shared server and binds its own HttpServer on the same port, so it controls what
 * the analysis viewer receives and when a picture arrives.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.model.File_Tool;
import com.sun.net.httpserver.HttpServer;

/** Saving and resuming a paper, review, fill-in answers, collecting, pictures and the analysis viewer. */
public class AnswersTest extends ServerTest {

	/**
	 * An option counts as chosen only when the view tagged with its letter has a ColorDrawable
	 * background of #e8e8e8; any other drawable type reads as unmarked.
	 */
	static boolean marked(View page, String option) {
		android.graphics.drawable.Drawable background = page.findViewWithTag(option).getBackground();
		return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.parseColor("#e8e8e8");
	}

	@Test
	public void aSavedPaperResumesWithItsAnswersAtTheFirstUnanswered() throws Exception {
		PapersTest.logIn();
		Question_Activity q = PapersTest.answerPaper("C,A");
		q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("是否保存作答记录 ?", ((TextView) ask.findViewById(R.id.appupdate_ok_text)).getText().toString());
		ask.findViewById(R.id.s_appupdate_ok_yes).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The save must reach both the server, under key "1/101", and the device file
				// isunfinished101 before the list is opened.
				return server.saved.containsKey("1/101") && new File_Tool().readFileSdcardFile("isunfinished101") != null;
			}
		});

		Exam_List_Activity list = PapersTest.paperList(1);
		PapersTest.titles(list, R.id.lv_exam_list_content);
		ListView lv = (ListView) list.findViewById(R.id.lv_exam_list_content);
		// The second list item must carry T "2" after the save; clicking that item is what reopens
		// the paper in resume mode.
		assertEquals("2", ((ExamEntity) lv.getAdapter().getItem(1)).getT());
		lv.performItemClick(null, 1, 1);
		Question_Activity resumed = PapersTest.open(shadowOf(list).getNextStartedActivity());
		assertEquals("5/6", PapersTest.text(resumed, R.id.q_footer_num)); // each question once, at the first unanswered
		View multiple = PapersTest.page(resumed, "passage, which");
		assertTrue(marked(multiple, "A") && marked(multiple, "C") && !marked(multiple, "B"));

		// the device's copy serves when the server has nothing
		server.saved.clear();
		resumed = PapersTest.open(new Intent().putExtra("testpaper_id", "101").putExtra("isunfinished", true));
		assertTrue(marked(PapersTest.page(resumed, "passage, which"), "C"));
	}

	/** Leaves paper 101 with back, saving its answers, and waits until the server has them. */
	static void saveAndLeave(Question_Activity q) throws Exception {
		q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.s_appupdate_ok_yes).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.saved.containsKey("1/101");
			}
		});
	}

	@Test
	public void aPaperWhoseFirstQuestionIsUnansweredResumesThere() throws Exception {
		PapersTest.logIn();
		// answerSecondAndThird leaves the first question blank, so the resumed paper must open at
		// 1/6 rather than after the answered questions.
		saveAndLeave(PapersTest.answerSecondAndThird());
		Question_Activity resumed = PapersTest.open(new Intent().putExtra("testpaper_id", "101").putExtra("isxingce", true)
				.putExtra("isunfinished", true)); // as the paper list opens it
		assertEquals("1/6", PapersTest.text(resumed, R.id.q_footer_num));
	}

	@Test
	public void aReportCardCellOpensTheReviewAtThatQuestion() throws Exception {
		PapersTest.logIn();
		Question_Activity q = PapersTest.answerPaper("A");
		PapersTest.confirmSubmit(q);
		Answer_Report_Shijuan_Activity report = PapersTest.report(PapersTest.started(q));
		ViewGroup card = (ViewGroup) report.findViewById(R.id.ll_datika_report_detail_answer_report);
		// Child 3 of the report card holds the multiple-choice grid, and its first cell must open
		// the review at pager index 3.
		android.widget.GridView multiple = (android.widget.GridView) card.getChildAt(3).findViewById(R.id.gv_body_answer_gridview);
		multiple.performItemClick(null, 0, 0);
		Question_Activity review = PapersTest.open(shadowOf(report).getNextStartedActivity());
		assertEquals(3, ((android.support.v4.view.ViewPager) review.findViewById(R.id.q_body)).getCurrentItem());
		View page = PapersTest.page(review, "passage, which");
		assertEquals("A", ((TextView) page.findViewById(R.id.q_a_nda)).getText().toString());
		// The user's A is shown against the reference A,C, and the user's answer must be coloured
		// #c31f28.
		assertEquals("A,C", ((TextView) page.findViewById(R.id.q_a_da)).getText().toString());
		assertEquals(Color.parseColor("#c31f28"), ((TextView) page.findViewById(R.id.q_a_nda)).getCurrentTextColor());
	}

	/**
	 * Four next steps move from the first page to the fill-in question, whose page is found by its
	 * text "opposite"; the answer is typed into it and submitted.
	 */
	static View fillIn(Question_Activity q, String answer) {
		PapersTest.next(q);
		PapersTest.next(q);
		PapersTest.next(q);
		PapersTest.next(q);
		View page = PapersTest.page(q, "opposite");
		((EditText) page.findViewById(R.id.q_q_i_editText)).setText(answer);
		page.findViewById(R.id.q_q_i_submit).performClick();
		return page;
	}

	@Test
	public void aFillInAnswerIsStoredAndTheReferenceShown() throws Exception {
		PapersTest.logIn();
		final View page = fillIn(PapersTest.openPaper("101"), "modern");
		AccountTest.waitForToast("提交成功!");
		assertEquals("modern", ((TextView) page.findViewById(R.id.q_a_my_jx_text)).getText().toString());
		assertEquals("词汇", ((TextView) page.findViewById(R.id.q_a_kd_text)).getText().toString());
		assertEquals("modern", server.texts.get("1/1005"));

		ShadowToast.reset();
		// An empty answer on a newly opened paper must be refused; the toast reset keeps the
		// earlier success toast from matching.
		fillIn(PapersTest.openPaper("101"), "");
		AccountTest.waitForToast("提交失败!");
	}

	@Test
	public void aFillInSentWithoutNetworkKeepsTheInput() throws Exception {
		PapersTest.logIn();
		Question_Activity q = PapersTest.openPaper("101");
		// Networking is cut after the paper has loaded, so only the fill-in submit meets the
		// offline path, and the typed text must survive it.
		PapersTest.networkOff();
		View page = fillIn(q, "modern");
		AccountTest.waitForToast("网络连接失败，请检查一下网络设置！");
		assertEquals("modern", ((EditText) page.findViewById(R.id.q_q_i_editText)).getText().toString());
		assertTrue(server.texts.isEmpty());
	}

	@Test
	public void collectAndUncollectTheQuestionShown() throws Exception {
		PapersTest.logIn();
		Question_Activity q = PapersTest.openPaper("101");
		q.findViewById(R.id.head_collect).performClick();
		AccountTest.waitForToast("收藏成功!");
		// The first tap must record question 1001 for user "1" and the second must remove it,
		// leaving an empty collection.
		assertEquals("[1001]", server.collected.get("1").toString());
		q.findViewById(R.id.head_collect).performClick();
		AccountTest.waitForToast("取消收藏!");
		assertTrue(server.collected.get("1").isEmpty());
	}

	@Test
	public void aQuestionsPictureOpensFullScreenAndATapClosesIt() throws Exception {
		PapersTest.logIn();
		final Question_Activity q = PapersTest.openPaper("101");
		final ImageView picture = (ImageView) PapersTest.page(q, "tense").findViewById(R.id.q_j_text_img);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() != null; // downloaded, kept in the image cache, shown
			}
		});
		picture.performClick();
		// The tap must start the full-screen viewer and leave the picture in the application for
		// that viewer to read.
		Intent show = shadowOf(q).getNextStartedActivity();
		assertEquals(Exam_ShowPic_Activity.class.getName(), show.getComponent().getClassName());
		assertNotNull(MyOnlineExamination_Application.getInstance().getToShowPic());

		Exam_ShowPic_Activity full = Robolectric.buildActivity(Exam_ShowPic_Activity.class, show).setup().get();
		View image = ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		// The image view sits two levels below the content root.
		image = ((ViewGroup) image).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at one point 50 ms apart, with one pointer and no movement, form a tap;
		// idling the main looper lets any posted close run.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(full.isFinishing());
	}

	@Test
	public void theAnalysisViewerShowsAnswersOnATapAndTheMaterial() throws Exception {
		PapersTest.logIn();
		final Exam_List_Cailiao_Activity viewer = Robolectric.buildActivity(Exam_List_Cailiao_Activity.class,
				new Intent().putExtra("id", "501")).setup().get();
		final ViewGroup body = (ViewGroup) viewer.findViewById(R.id.ll_body_exam_list_cailiao_mianshi);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return body.getChildCount() > 0;
			}
		});
		// The questions sit in the first child of the body's first child, after a title text view.
		ViewGroup questions = (ViewGroup) ((ViewGroup) body.getChildAt(0)).getChildAt(0);
		assertEquals("写作材料分析", ((TextView) questions.getChildAt(0)).getText().toString());
		View first = questions.getChildAt(1);
		assertEquals("题目1", ((TextView) first.findViewById(R.id.tv_questionNum_examlist_cailaiomianshi_item)).getText().toString());
		View answer = first.findViewById(R.id.ll_answer_examlist_cailaiomianshi_item);
		assertEquals(View.GONE, answer.getVisibility());
		first.findViewById(R.id.ll_showAnswer_examlist_cailaiomianshi_item).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals("阅读面越广，词汇积累越多。", ((TextView) first.findViewById(R.id.tv_answer_examlist_cailaiomianshi_item)).getText().toString().trim());
		// Pictures are found by their URL tag, which is the image source itself.
		final ImageView picture = (ImageView) first.findViewWithTag("http://api.exam.example:7777/images/q5001.png");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() != null;
			}
		});

		viewer.findViewById(R.id.tv_cailiao_exam_list_cailiao_mianshi).performClick();
		// After the material tab is tapped, the same slot must hold material entries headed 材料1.
		ViewGroup material = (ViewGroup) ((ViewGroup) body.getChildAt(0)).getChildAt(0);
		assertEquals("材料1", ((TextView) material.getChildAt(1).findViewById(R.id.tv_questionNum_examlist_cailaiomianshi_item)).getText().toString());
	}

	@Test
	public void theAnalysisViewerShowsOnlyMaterialOrOnlyQuestionsAndAPictureComingLate() throws Exception {
		PapersTest.logIn();
		// The shared server is stopped so the local HttpServer can bind port 7777 on 127.0.0.1.
		server.stop();
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		String picture = "http://api.exam.example:7777/images/late.png", paper = "{\"info\":{\"title\":\"写作\",\"sortid\":\"1002\"},";
		for (String reply : new String[] { paper + "\"bodys\":null,\"baseinfo\":{\"7\":{\"content\":\"材料\"}}}", paper + "\"baseinfo\":null,"
				+ "\"bodys\":[{\"bodyid\":\"1\",\"tid\":[\"5001\"]}],\"proinfos\":{\"5001\":{\"title\":\"题目\",\"titles\":\"" + picture + "\"}}}" }) {
			final byte[] answer = reply.getBytes("UTF-8");
			// The latch holds the picture's response until the material view is showing, or for at
			// most 10 seconds.
			final CountDownLatch materialShown = new CountDownLatch(1);
			HttpServer alone = HttpServer.create(new InetSocketAddress("127.0.0.1", 7777), 0); // the paper, and its picture once the material shows
			alone.createContext("/", exchange -> {
				byte[] body = answer;
				// Image paths receive the 4 by 4 PNG; every other path receives the paper JSON.
				if (exchange.getRequestURI().getPath().startsWith("/images/")) {
					try {
						materialShown.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					body = png.toByteArray();
				}
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			alone.start();
			try {
				Exam_List_Cailiao_Activity viewer = Robolectric.buildActivity(Exam_List_Cailiao_Activity.class,
						new Intent().putExtra("id", "501")).setup().get();
				UserCentreTest.waitForLoaded();
				ViewGroup body = (ViewGroup) viewer.findViewById(R.id.ll_body_exam_list_cailiao_mianshi);
				// Each reply must produce exactly one section in the body, whichever half of the
				// paper it lacks.
				assertEquals(1, body.getChildCount());
				final ImageView late = (ImageView) body.findViewWithTag(picture);
				if (late != null) { // the second paper's picture arrives while its material shows
					// Switching to the material before the latch is released makes the picture
					// arrive while the material is shown; the wait proves the load still reaches
					// its view.
					viewer.findViewById(R.id.tv_cailiao_exam_list_cailiao_mianshi).performClick();
					materialShown.countDown();
					waitFor(new Callable<Boolean>() {
						public Boolean call() {
							return late.getDrawable() != null;
						}
					});
				}
			} finally {
				// Counting down again frees a handler still waiting, so stop(0) does not hang; a
				// countDown on a latch already at zero does nothing.
				materialShown.countDown();
				alone.stop(0);
			}
		}
	}
}
