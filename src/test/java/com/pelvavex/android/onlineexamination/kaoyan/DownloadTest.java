/*
 * Drives the offline download flow through Robolectric. Each test opens the queue screen from the
 * settings screen and ticks subjects on the subject screen, then hands that screen's result back.
 * It then builds the text download service by hand from the intent the application queued, and
 * runs each picture service that service queues in turn. The helpers share the application
 * singleton and its shadow's queue of started intents, so a test takes the started service right
 * after the click that starts it. Several tests stop and restart the server while the service is
 * paused, so that the step it resumes fails.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.DBManager;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import examserver.ExamServer;

/** Offline download: the queue screen, the download services against the server and the offline paper list. */
public class DownloadTest extends ServerTest {
	/**
	 * The titles the offline list should show once English is downloaded, written as
	 * ArrayList.toString renders them so that tests compare plain strings.
	 */
	static final String ENGLISH = "[2014年考研英语真题, 2013年考研英语真题, 考研英语模拟卷（一）, 每日练习：英语语法]";

	static MyOnlineExamination_Application app() {
		return MyOnlineExamination_Application.getInstance();
	}

	/** The download screen as the settings screen opens it. */
	static Setting_Download_Activity queue() {
		// setupActivity brings the settings screen to resumed, so its click handler can start the
		// download screen; that started intent is then taken from the shadow and the queue is
		// built from it, as the system would.
		Setting_Index_Activity settings = Robolectric.setupActivity(Setting_Index_Activity.class);
		settings.findViewById(R.id.setting_index_dowoload).performClick();
		return Robolectric.buildActivity(Setting_Download_Activity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	/** Ticks rows of the subject screen (0 英语, 1 考研数学, 2 政治) and goes back to the queue. */
	static Setting_Download_Activity choose(Setting_Download_Activity queue, int... rows) {
		queue.findViewById(R.id.tv_setdownload_setting_download).performClick();
		Intent intent = shadowOf(queue).getNextStartedActivity();
		Setting_Download_Set_Activity set = Robolectric.buildActivity(Setting_Download_Set_Activity.class, intent).setup().get();
		ListView subjects = (ListView) set.findViewById(R.id.lv_setting_download_main);
		// Each row is clicked with a null view and the row number as both position and id; a row
		// listed twice would be clicked twice.
		for (int row : rows) subjects.performItemClick(null, row, row);
		set.findViewById(R.id.head_back).performClick();
		// The subject screen's answer travels only in its result code; receiveResult passes it to
		// the queue with no data intent, as onActivityResult sees it on the way back.
		shadowOf(queue).receiveResult(intent, shadowOf(set).getResultCode(), null);
		return queue;
	}

	static ListView list(Setting_Download_Activity queue) {
		// Idling the main looper first lets queued adapter changes and layout run, so the children
		// read afterwards are the current rows.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) queue.findViewById(R.id.lv_setting_download_main);
	}

	/** The queue's rows as they read: each subject and the state its icon shows. */
	static String rows(Setting_Download_Activity queue) {
		ListView list = list(queue);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// The icon alone gives the state: no drawable reads as 完成, an AnimationDrawable as
			// 下载中, and any other drawable as 等待. Only rows laid out as children of the list are
			// read.
			Drawable icon = ((ImageView) list.getChildAt(i).findViewById(R.id.iv_wait_setting_download_set_item)).getDrawable();
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name_setting_download_set_item)).getText()
					+ (icon == null ? " 完成" : icon instanceof AnimationDrawable ? " 下载中" : " 等待"));
		}
		return rows.toString();
	}

	static void delete(Setting_Download_Activity queue, int row) {
		// The row is a child index of the laid-out list, not an adapter position; rows() after the
		// click shows that subject gone from the queue.
		list(queue).getChildAt(row).findViewById(R.id.iv_del_setting_download_set_item).performClick();
	}

	/** Creates the download service the screen started, as the system would. */
	static ServiceController<DownloadTextService> start() {
		// Takes the first service intent the application queued. The assert fails if anything
		// other than the text service was queued first, and startCommand passes flags 0 and start
		// id 1.
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(DownloadTextService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(DownloadTextService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the picture downloads the service starts until it stops itself and the pictures are cached; returns them. */
	static ArrayList<String> finish(final ServiceController<DownloadTextService> service) throws Exception {
		final ArrayList<String> pictures = new ArrayList<String>();
		// The stopped flag is read before draining the queue. A pass ends the wait only if the
		// service had already stopped when it began, and by then every picture intent it queued is
		// in the queue, so that pass runs all of them.
		waitFor(() -> {
			boolean stopped = shadowOf(service.get()).isStoppedBySelf();
			for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null;) {
				// Each picture intent carries its URLs in the "list" extra; they are gathered so
				// that the second wait can check the cache for each one.
				pictures.addAll(next.getStringArrayListExtra("list"));
				Robolectric.buildService(DownloadImageService.class, next).create().startCommand(0, 1);
			}
			return stopped;
		});
		service.destroy();
		waitFor(() -> {
			for (String url : pictures) {
				// A picture counts as cached once a file exists at the image path, plus the URL
				// mapped by changeUrl2Path, plus the suffix "img"; an empty list passes at once.
				if (!new File(app().getFile_image_path() + Tools.changeUrl2Path(url) + "img").isFile()) return false;
			}
			return true;
		});
		return pictures;
	}

	static ArrayList<String> stored(String subject) {
		// The ids the device stored under a subject id; after row 0 is downloaded, 1513 holds
		// [101, 102, 201, 301].
		return new DBManager(app()).queryInfoByAreaid(subject);
	}

	static Exam_List_Offline_Test_Activity offlineList(Setting_Download_Activity queue) {
		queue.findViewById(R.id.ll_setting_download_have_downloaded).performClick();
		Intent intent = shadowOf(queue).getNextStartedActivity();
		return Robolectric.buildActivity(Exam_List_Offline_Test_Activity.class, intent).setup().get();
	}

	/**
	 * With the network off, the start click shows the failure toast, queues no service and keeps
	 * the start label. The rows for 0 and 2 read 英语 and 政治, and deleting child 1 leaves English.
	 * The network info saved before it was cut is then restored, so the next click starts the
	 * service.
	 */
	@Test
	public void theQueueShowsEachSubjectsStateStartsOnlyOnlineAndFillsTheRing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		PapersTest.networkOff();
		final Setting_Download_Activity queue = choose(queue(), 0, 2);
		AccountTest.waitForToast("网络连接失败，请检查一下网络设置！");
		assertNull(shadowOf(app()).getNextStartedService());
		View button = queue.findViewById(R.id.tv_cancel_setting_download);
		assertEquals("开始下载", AccountTest.text(queue, R.id.tv_cancel_setting_download));
		assertEquals("[英语 等待, 政治 等待]", rows(queue));
		delete(queue, 1);
		assertEquals("[英语 等待]", rows(queue));

		shadowOf(cm).setActiveNetworkInfo(online);
		ServiceController<DownloadTextService> service;
		synchronized (server) { // the server holds its answers meanwhile
			button.performClick();
			service = start();
			waitFor(() -> "[英语 下载中]".equals(rows(queue)));
		}
		assertEquals("取消下载", AccountTest.text(queue, R.id.tv_cancel_setting_download));
		finish(service);
		assertEquals("[英语 完成]", rows(queue));
		// A bare Canvas records the view's drawing in its shadow; getDrawnArc(1) is the second
		// drawArc call, and a sweep of 360 is the full circle.
		Canvas canvas = new Canvas();
		queue.findViewById(R.id.circleProgressBar_myrelativelayout).draw(canvas);
		assertEquals(360f, shadowOf(canvas).getDrawnArc(1).sweepAngle, 0); // the ring drawn full
	}

	/**
	 * Each paper read back by queryExamsFromDB("1513", 1, 10) must carry today's date as
	 * yyyy-MM-dd. The three picture URLs must arrive in the order the picture services received
	 * them.
	 */
	@Test
	public void theSubjectsPapersAreStoredWithTodaysDateAndTheirPicturesCached() throws Exception {
		choose(queue(), 0);
		ArrayList<String> pictures = finish(start());
		assertEquals("[101, 102, 201, 301]", stored("1513").toString());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (ExamEntity paper : new DBManager(app()).queryExamsFromDB("1513", 1, 10)) {
			assertEquals(today, paper.getTime());
		}
		String images = "http://api.exam.example:7777/images/";
		assertEquals("[" + images + "m7.png, " + images + "q1002.png, " + images + "m7-inline.png]", pictures.toString());
	}

	/**
	 * The subject is downloaded fully, then deleted from the queue and chosen again. The second
	 * run asks for no pictures, and the store still holds four ids rather than eight.
	 */
	@Test
	public void aSecondDownloadOfTheSubjectFetchesNothingNew() throws Exception {
		Setting_Download_Activity queue = choose(queue(), 0);
		finish(start());
		delete(queue, 0);
		assertEquals("[]", rows(queue));
		choose(queue, 0);
		assertTrue(finish(start()).isEmpty()); // paper 101 was not fetched again: no pictures asked for
		assertEquals("[英语 完成]", rows(queue));
		assertEquals(4, stored("1513").size());
	}

	/**
	 * The click before the service is built pauses it, and notifyDownload turning true shows the
	 * service waiting with nothing stored. The second click resumes that same service, which
	 * finish then runs to the end.
	 */
	@Test
	public void aPausedDownloadResumes() throws Exception {
		Setting_Download_Activity queue = choose(queue(), 0);
		View button = queue.findViewById(R.id.tv_cancel_setting_download);
		button.performClick();
		assertEquals("开始下载", AccountTest.text(queue, R.id.tv_cancel_setting_download));
		ServiceController<DownloadTextService> service = start();
		waitFor(() -> app().notifyDownload); // the download has stopped at its first step
		assertEquals("[英语 等待]", rows(queue));
		assertTrue(stored("1513").isEmpty());

		button.performClick();
		assertEquals("取消下载", AccountTest.text(queue, R.id.tv_cancel_setting_download));
		finish(service);
		assertEquals("[英语 完成]", rows(queue));
		assertEquals(4, stored("1513").size());
	}

	/**
	 * Each click toggles the pause. The server is stopped while the service is paused, so the step
	 * it resumes fails, which pauses it again with the start label back. A new ExamServer is put
	 * in the field each time, because the synchronized blocks and the later stops use that field.
	 */
	@Test
	public void aStepTheServerFailsPausesTheDownloadAndIsDoneAgainOnResume() throws Exception {
		Setting_Download_Activity queue = choose(queue(), 0);
		View button = queue.findViewById(R.id.tv_cancel_setting_download);
		button.performClick();
		ServiceController<DownloadTextService> service = start();
		waitFor(() -> app().notifyDownload); // paused before the paper ids
		server.stop();
		button.performClick(); // the ids fail
		waitFor(() -> app().notifyDownload);
		assertEquals("[英语 等待]", rows(queue));
		assertEquals("开始下载", AccountTest.text(queue, R.id.tv_cancel_setting_download));
		server = new ExamServer().start();
		synchronized (server) { // the ids wait for the server meanwhile
			button.performClick();
			button.performClick(); // paused at the first paper
		}
		waitFor(() -> app().notifyDownload);
		server.stop();
		button.performClick(); // the first paper fails
		waitFor(() -> app().notifyDownload);
		assertEquals("[英语 等待]", rows(queue));
		assertTrue(stored("1513").isEmpty());
		server = new ExamServer().start();
		button.performClick();
		finish(service);
		assertEquals("[英语 完成]", rows(queue));
		assertEquals(4, stored("1513").size());
	}

	/**
	 * After a full download, the server is stopped and the network cut. The offline list hides its
	 * selector and shows the four English titles, and list position 1 opens in Question_Activity
	 * with its pictures read from the cache.
	 */
	@Test
	public void aDownloadedPaperOpensFromTheOfflineListAndIsAnsweredFromTheDevice() throws Exception {
		PapersTest.logIn();
		Setting_Download_Activity queue = choose(queue(), 0);
		finish(start());
		server.stop();
		PapersTest.networkOff();
		Exam_List_Offline_Test_Activity list = offlineList(queue);
		assertEquals(View.GONE, list.findViewById(R.id.ll_select_exam_list).getVisibility());
		assertEquals(ENGLISH, PapersTest.titles(list, R.id.lv_exam_list_content).toString());
		((ListView) list.findViewById(R.id.lv_exam_list_content)).performItemClick(null, 1, 1);
		Question_Activity q = PapersTest.open(shadowOf(list).getNextStartedActivity());
		assertEquals("1/6", PapersTest.text(q, R.id.q_footer_num));
		View first = PapersTest.page(q, "abandon");
		assertTrue(((ImageView) first.findViewById(R.id.q_j_info_img)).getDrawable() != null); // the material's picture, from the cache
		assertTrue(((ImageView) PapersTest.page(q, "tense").findViewById(R.id.q_j_text_img)).getDrawable() != null);
		PapersTest.choose(q, "abandon", "B");
		assertEquals("2/6", PapersTest.text(q, R.id.q_footer_num));
	}

	/**
	 * Rows 0 and 1 are both downloaded, and the list starts on English. Item 1 of the popup's
	 * subject list, the popup content's second child, switches the list to the single maths paper
	 * and retitles the header.
	 */
	@Test
	public void theOfflineListShowsTheChosenSubjectsPapers() throws Exception {
		Setting_Download_Activity queue = choose(queue(), 0, 1);
		finish(start());
		Exam_List_Offline_Test_Activity list = offlineList(queue);
		assertEquals(ENGLISH, PapersTest.titles(list, R.id.lv_exam_list_content).toString());
		list.findViewById(R.id.rl_title_exam_list).performClick();
		ListView subjects = (ListView) ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(1);
		subjects.getAdapter().getView(1, null, subjects).performClick();
		assertEquals("[2014年考研数学真题]", PapersTest.titles(list, R.id.lv_exam_list_content).toString());
		assertEquals("考研数学", PapersTest.text(list, R.id.tv_title_exam_list));
	}
}
