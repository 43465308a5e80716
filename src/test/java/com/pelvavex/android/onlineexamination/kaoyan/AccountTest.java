/*
 * Builds real activities with Robolectric, types into their fields and clicks views. It then polls
 * with waitFor until a background request shows up as a toast, a finishing activity or a dialog.
 * Each test checks both the UI and what the server inherited from ServerTest recorded. The login
 * helpers let other tests start logged in. The account screen is expected to launch the login
 * screen, and its result is handed back by hand.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

/** Logging in, finding a password, the account screen and changing the password, against the server. */
public class AccountTest extends ServerTest {

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the newest toast has this exact text; an older identical toast already satisfies
	 * it, so callers reset ShadowToast when that matters.
	 */
	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Fills the login screen a gate opened and waits until it closes; returns it. */
	static User_Login_Activity login(Intent gate, String name, String password) throws Exception {
		// gate may be null for a login screen opened directly; setup takes the activity through
		// create, start and resume.
		final User_Login_Activity login = Robolectric.buildActivity(User_Login_Activity.class, gate).setup().get();
		type(login, R.id.et_name_user_login, name);
		type(login, R.id.et_pwd_user_login, password);
		// Clearing toasts lets the wait below tell a fresh error toast from an earlier one.
		ShadowToast.reset();
		login.findViewById(R.id.tv_login_user_login).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Stops on either outcome: a successful login finishes the activity, and a refused
				// one leaves it open with a toast.
				return login.isFinishing() || ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return login;
	}

	/** Logs in through the account screen's gate, as a user does; returns the account screen. */
	static Setting_MyAccount_Activity loginThroughAccountScreen() throws Exception {
		Setting_MyAccount_Activity account = Robolectric.setupActivity(Setting_MyAccount_Activity.class);
		Intent gate = shadowOf(account).getNextStartedActivity();
		User_Login_Activity login = login(gate, "kaoyan", "123456");
		// Robolectric does not pass results between separately built activities, so the login's
		// result code is handed to the account screen here.
		shadowOf(account).receiveResult(gate, shadowOf(login).getResultCode(), null);
		return account;
	}

	@Test
	public void loginThroughTheGateShowsTheAccount() throws Exception {
		Setting_MyAccount_Activity account = loginThroughAccountScreen();
		SharedPreferences pref = account.getSharedPreferences("online", Context.MODE_PRIVATE);
		assertTrue(pref.getBoolean("login", false));
		// The session id the app now holds must map to user "1" on the server, and the login path
		// must have been seen over TLS.
		assertEquals("1", server.sessions.get(MyOnlineExamination_Application.getInstance().getSidNoMD5()));
		assertTrue(server.overTls.contains("/gwy/auth/login"));
		assertEquals("邮箱  :  kaoyan@exam.example", text(account, R.id.tv_myaccount_mail));
		assertEquals("手机  :  13800000000", text(account, R.id.tv_myaccount_phone));
	}

	@Test
	public void aLoginBeforeTheSessionIdArrivesWaitsForIt() throws Exception {
		final MyOnlineExamination_Application app = sessionIdArrived();
		User_Login_Activity login = Robolectric.setupActivity(User_Login_Activity.class);
		type(login, R.id.et_name_user_login, "kaoyan");
		type(login, R.id.et_pwd_user_login, "123456");
		// Inside the lock the sid is cleared and a new fetch is started before the click, so the
		// click happens with no session id; the sleep keeps the lock held for 500 ms after it.
		synchronized (server) { // the server is slow to answer: the first launch's session id has not arrived yet
			app.setSid(null);
			app.getSidFromNet();
			login.findViewById(R.id.tv_login_user_login).performClick();
			Thread.sleep(500);
		}
		waitFor(login::isFinishing);
		// Passing means the login waited for the new session id and bound it, rather than failing
		// without one.
		assertEquals("1", server.sessions.get(app.getSidNoMD5()));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
		User_Login_Activity login = login(null, "kaoyan", "654321");
		assertEquals("登录失败:密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(login.getSharedPreferences("online", Context.MODE_PRIVATE).getBoolean("login", false));
	}

	@Test
	public void aClosedLoginClosesTheGatedScreen() {
		Setting_MyAccount_Activity account = Robolectric.setupActivity(Setting_MyAccount_Activity.class);
		Intent gate = shadowOf(account).getNextStartedActivity();
		assertEquals(User_Login_Activity.class.getName(), gate.getComponent().getClassName());
		// Returning result code 10, with no login done, must make the account screen finish.
		shadowOf(account).receiveResult(gate, 10, null);
		assertTrue(account.isFinishing());
	}

	@Test
	public void findPassword() throws Exception {
		User_Login_Activity login = Robolectric.setupActivity(User_Login_Activity.class);
		login.findViewById(R.id.tv_forget_pwd_user_login).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		User_Find_Password_Activity find = Robolectric.buildActivity(User_Find_Password_Activity.class, started).setup().get();

		// The empty and the malformed address are both answered before any request, so their
		// toasts are checked without waiting.
		find.findViewById(R.id.tv_confirm_user_find_password).performClick();
		assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_email_find_password, "kaoyan@");
		find.findViewById(R.id.tv_confirm_user_find_password).performClick();
		assertEquals("邮箱格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());

		type(find, R.id.et_email_find_password, "nobody@exam.example");
		find.findViewById(R.id.tv_confirm_user_find_password).performClick();
		waitForToast("找回密码失败:该邮箱未注册");
		assertEquals(View.GONE, find.findViewById(R.id.ll_beFound_password_user).getVisibility());

		type(find, R.id.et_email_find_password, "kaoyan@exam.example");
		find.findViewById(R.id.tv_confirm_user_find_password).performClick();
		final View found = find.findViewById(R.id.ll_beFound_password_user);
		// The success panel turns visible only after the server replies, so the test polls for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return found.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("kaoyan@exam.example", text(find, R.id.tv_mail_find_password_text2));
		assertTrue(server.overTls.contains("/gwy/auth/Forpassword"));
	}

	@Test
	public void logoutForgetsTheAccountAndTheDevicesRecords() throws Exception {
		Setting_MyAccount_Activity account = loginThroughAccountScreen();
		final MyOnlineExamination_Application app = MyOnlineExamination_Application.getInstance();
		// The old session id is kept so the test can wait for the new one that logout is expected
		// to fetch.
		final String oldSid = app.getSidNoMD5();
		// A finished paper and a selected subject are stored first so the test can see logout
		// clear both the serialized list and the application's selection.
		ArrayList<ExamPaperEntity> finished = new ArrayList<ExamPaperEntity>();
		finished.add(new ExamPaperEntity("101", "2014年考研英语真题  (手机)"));
		Tools.writeObjectToSdCard(app, finished);
		ArrayList<DownloadEntity> selected = new ArrayList<DownloadEntity>();
		selected.add(new DownloadEntity("1513", "英语"));
		app.setDataSelected(selected);

		account.findViewById(R.id.tv_myaccount_update_password).performClick();
		assertEquals(Setting_Modefy_Pwd_Activity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

		account.findViewById(R.id.tv_myaccount_exit).performClick();
		assertTrue(account.isFinishing());
		SharedPreferences pref = account.getSharedPreferences("online", Context.MODE_PRIVATE);
		assertFalse(pref.getBoolean("login", true));
		assertEquals(null, pref.getString("email", null));
		// readObjectFromSdCard must return an empty list, not null, so the finished-papers file
		// must still exist after logout.
		assertTrue(Tools.readObjectFromSdCard(app).isEmpty());
		assertTrue(app.getDataSelected().isEmpty());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !oldSid.equals(app.getSidNoMD5());
			}
		});
		assertEquals(null, server.sessions.get(app.getSidNoMD5()));
	}

	/**
	 * Submits the three password fields on a newly set up screen without waiting; checks that need
	 * the server's answer must poll.
	 */
	static Setting_Modefy_Pwd_Activity changePassword(String old, String password, String repeat) {
		Setting_Modefy_Pwd_Activity screen = Robolectric.setupActivity(Setting_Modefy_Pwd_Activity.class);
		type(screen, R.id.setting_user_updatepwd_oldpwd, old);
		type(screen, R.id.setting_user_updatepwd_newpwd, password);
		type(screen, R.id.setting_user_updatepwd_repwd, repeat);
		screen.findViewById(R.id.setting_user_updatepwd_ok).performClick();
		return screen;
	}

	static void waitForPop(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog pop = ShadowDialog.getLatestDialog();
				// Reads the message view of the newest dialog, so each expected text must differ
				// from the previous pop's text to be told apart.
				return pop != null && message.equals(((TextView) pop.findViewById(R.id.tv_msg_setting_modify_pwd_pop)).getText().toString());
			}
		});
	}

	@Test
	public void changingThePasswordChecksTheOldOneAndTakesTheNewOne() throws Exception {
		loginThroughAccountScreen();
		changePassword("123456", "abc", "abc");
		// Length and match failures are answered with toasts at once, before any wait is needed.
		assertEquals("密码需大于6位，小于12位，请重新输入", ShadowToast.getTextOfLatestToast());
		changePassword("123456", "abcdefg", "abcdefh");
		assertEquals("两次密码输入不一致,请重新输入", ShadowToast.getTextOfLatestToast());

		Setting_Modefy_Pwd_Activity wrong = changePassword("000000", "abcdefg", "abcdefg");
		waitForPop("修改失败:原密码错误");
		changePassword("123456", "abcdefg", "abcdefg");
		waitForPop("修改成功");
		assertTrue(server.overTls.contains("/gwy/auth/password"));
		assertFalse(wrong.isFinishing());

		// Afterwards the old password must be refused and the new one accepted, which shows the
		// server stored the change.
		assertFalse(login(null, "kaoyan", "123456").isFinishing());
		assertTrue(login(null, "kaoyan", "abcdefg").isFinishing());
	}
}
