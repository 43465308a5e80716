/*
 * Drives three screens under Robolectric with the ServerTest runner. The settings rows must each
 * start their own activity, and the night-mode row must flip the stored flag and the cover view
 * together. The download-set list must hand its selection back, keep it in the application and
 * write it to storage. The login screen must refuse an empty field and leave with result code 10
 * when backed out of.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

/** The settings screen, the download-set screen and the login screen's own checks. */
@RunWith(ServerTest.Runner.class)
public class SettingsTest {

	@Test
	public void settingsRowsOpenTheirScreensAndNightModeToggles() {
		Setting_Index_Activity activity = Robolectric.setupActivity(Setting_Index_Activity.class);
		// Rows and screens are parallel arrays: the row at index i must start the screen at the
		// same index, so a new row needs its screen added at the same place.
		int[] rows = { R.id.setting_index_wodezhanghao, R.id.setting_index_yejian_xitoxiaoxi, R.id.setting_index_select_catetory,
				R.id.setting_index_dowoload, R.id.setting_index_yijianfankui, R.id.setting_index_more_app };
		Class<?>[] screens = { Setting_MyAccount_Activity.class, Setting_Messages_Activity.class, Base_SelectCategory_Activity.class,
				Setting_Download_Activity.class, Setting_Proposal_Activity.class, Setting_MoreApp_Activity.class };
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(rows[i]).performClick();
			// getNextStartedActivity takes the intent off Robolectric's queue, so each click is
			// compared with the one activity it started and not with an earlier one.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		View cover = activity.findViewById(R.id.iv_cover);
		assertEquals(View.GONE, cover.getVisibility());
		activity.findViewById(R.id.setting_index_yejian_mode).performClick();
		assertTrue(Tools.isNightModeOpen(activity));
		assertEquals(View.VISIBLE, cover.getVisibility());
		// The second click must undo the first, which also leaves night mode off again.
		activity.findViewById(R.id.setting_index_yejian_mode).performClick();
		assertFalse(Tools.isNightModeOpen(activity));
		assertEquals(View.GONE, cover.getVisibility());
	}

	@Test
	public void downloadSelectionIsHandedOnAndKeptOnTheDevice() {
		Setting_Download_Set_Activity activity = Robolectric.setupActivity(Setting_Download_Set_Activity.class);
		ListView list = (ListView) activity.findViewById(R.id.lv_setting_download_main);
		assertEquals(10, list.getAdapter().getCount());
		// Taps position 0 once and position 2 twice, so only position 0 stays selected; its entity
		// id, 1513, is what both lists below must hold.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		list.performItemClick(null, 2, 2); // a second tap clears it again
		activity.findViewById(R.id.head_back).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		MyOnlineExamination_Application app = MyOnlineExamination_Application.getInstance();
		assertEquals(10, app.getData().size());
		assertEquals("[1513]", ids(app.getDataSelected()));
		// what a restart reads back
		assertEquals("[1513]", ids((ArrayList<?>) Tools.readObjectFromSdCard(app, "download_select")));

		// select all, then back with the key
		activity = Robolectric.setupActivity(Setting_Download_Set_Activity.class);
		// A fresh screen, with the select-all row tapped and the hardware back key used instead of
		// the head button, must commit all 10 rows as well.
		activity.findViewById(R.id.ll_select_all_setting_download_set).performClick();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(10, app.getDataSelected().size());
	}

	/**
	 * Renders the ids of a list of DownloadEntity through ArrayList.toString, so one entity with
	 * id 1513 gives "[1513]" and an empty list gives "[]"; any other element type throws
	 * ClassCastException.
	 */
	private static String ids(ArrayList<?> list) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Object o : list) {
			ids.add(((DownloadEntity) o).getId());
		}
		return ids.toString();
	}

	@Test
	public void loginWithAnEmptyFieldSendsNothing() {
		User_Login_Activity activity = Robolectric.setupActivity(User_Login_Activity.class);
		((EditText) activity.findViewById(R.id.et_name_user_login)).setText("kaoyan");
		View login = activity.findViewById(R.id.tv_login_user_login);
		// Only the name is filled, so the password is empty and the click must stop at the toast:
		// the button stays clickable and the screen stays open.
		login.performClick();
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isClickable());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.head_back).performClick();
		// Backing out of login sets result code 10, the code UserCentreTest feeds the user centre
		// as a refused login.
		assertEquals(10, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
