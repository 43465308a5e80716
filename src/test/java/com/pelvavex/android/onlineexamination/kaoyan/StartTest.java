/*
 * Checks the start of the application against the test server. It covers the session id the
 * application obtained and stores, and the activity and examType extra that each home entry
 * starts. It checks that home is laid out again in the night theme when it returns after settings
 * turned night mode on. It also checks that a destroyed activity drops out of the application's
 * activity list.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;

/** The start: the session id, the home screen's entries and its night theme. */
public class StartTest extends ServerTest {

	@Test
	public void applicationKeepsTheSessionIdTheServerIssued() throws Exception {
		MyOnlineExamination_Application app = sessionIdArrived();
		// The plain session id is the one kept in preferences and the one the server keyed its
		// session on; getSid extends it with "/key/" and more, the form request paths carry after
		// "/sid/".
		assertEquals(app.getSidNoMD5(), app.getSharedPreferences("online", Context.MODE_PRIVATE).getString("sid", null));
		assertTrue(server.sessions.containsKey(app.getSidNoMD5()));
		assertTrue(app.getSid().startsWith(app.getSidNoMD5() + "/key/"));
	}

	@Test
	public void homeEntriesOpenTheirScreens() {
		Index_Activity home = Robolectric.setupActivity(Index_Activity.class);
		int[] entries = { R.id.ll_zhuanxiang_index, R.id.ll_zhenti_index, R.id.ll_moni_index, R.id.ll_meiri_index,
				R.id.ll_kaohou_index, R.id.head_back, R.id.head_right };
		Class<?>[] screens = { Sort_Exams_Activity.class, Exam_List_Activity.class, Exam_List_Activity.class,
				Exam_List_Daily_Practice_Activity.class, Exam_Estimate_Activity.class, Setting_Index_Activity.class,
				User_Center_Activity.class };
		// examTypes runs parallel to entries; since 0 is also getIntExtra's default here, the zero
		// entries only prove that no other value is sent.
		int[] examTypes = { 0, 1, 2, 0, 0, 0, 0 };
		for (int i = 0; i < entries.length; i++) {
			home.findViewById(entries[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(examTypes[i], started.getIntExtra("examType", 0));
		}
		home.findViewById(R.id.ll_pinggu_index).performClick();
		assertEquals("尚未上线，敬请期待", ShadowToast.getTextOfLatestToast());
		// The entry that only toasts must start nothing, so the queue is empty.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void returningFromSettingsWithNightModeChangedRethemesHome() {
		ActivityController<Index_Activity> controller = Robolectric.buildActivity(Index_Activity.class).setup();
		Index_Activity home = controller.get();
		assertEquals(View.GONE, home.findViewById(R.id.iv_cover).getVisibility());
		View title = home.findViewById(R.id.head_title);

		// Home is paused and stopped while settings flips the flag, then brought back through
		// restart, start and resume, the order Android uses for an activity returning to the
		// front.
		controller.pause().stop();
		Setting_Index_Activity settings = Robolectric.setupActivity(Setting_Index_Activity.class);
		settings.findViewById(R.id.setting_index_yejian_mode).performClick();
		settings.finish();
		controller.restart().start().resume();

		View cover = home.findViewById(R.id.iv_cover);
		assertNotNull(cover);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertNotSame(title, home.findViewById(R.id.head_title)); // laid out again in the night theme
		TypedValue background = new TypedValue();
		home.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// 0xff000000 is opaque black in ARGB, the theme's background once night mode is on.
		assertEquals(0xff000000, background.data);
	}

	@Test
	public void aClosedScreenIsNoLongerHeldByTheApplication() throws Exception {
		ActivityController<Exam_List_Activity> list = Robolectric.buildActivity(Exam_List_Activity.class).setup();
		// mActivities is private, so it is read by reflection; renaming it fails this test at run
		// time, not at compile time.
		java.lang.reflect.Field held = MyOnlineExamination_Application.class.getDeclaredField("mActivities");
		held.setAccessible(true);
		java.util.List<?> activities = (java.util.List<?>) held.get(MyOnlineExamination_Application.getInstance());
		assertTrue(activities.contains(list.get()));
		list.pause().stop().destroy();
		assertFalse(activities.contains(list.get()));
	}
}
