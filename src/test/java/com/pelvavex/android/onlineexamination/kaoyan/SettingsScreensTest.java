/*
 * Checks the screens opened from the settings screen against the test server: exam category
 * choice, system messages, feedback and the app list. fromSettings clicks a settings row and
 * builds the target screen from the intent settings started, so each screen receives the extras
 * the app itself passes. messages reads the loaded list rows and marks unread ones with "*" from
 * their fake-bold paint. openMessage clicks a row and returns the intent that row started.
 * Server-side effects are checked through fields of the shared server object.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** The screens the settings screen opens: exam category, system messages, feedback and more apps. */
public class SettingsScreensTest extends ServerTest {

	/** The screen a settings row opens, started as the app starts it. */
	static <T extends Activity> T fromSettings(Class<T> screen, int row) {
		Setting_Index_Activity settings = Robolectric.setupActivity(Setting_Index_Activity.class);
		settings.findViewById(row).performClick();
		// getNextStartedActivity takes the intent the row click recorded, and the screen is built
		// and set up from it.
		return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
	}

	static String text(Activity activity, int id) {
		return AccountTest.text(activity, id);
	}

	@Test
	public void anOpenCategorySwitchesTheExamTypeAndSettingsShowsIt() throws Exception {
		// A controller is kept so the settings screen can be stopped and restarted around the
		// category choice.
		ActivityController<Setting_Index_Activity> controller = Robolectric.buildActivity(Setting_Index_Activity.class).setup();
		Setting_Index_Activity settings = controller.get();
		assertEquals("考研", text(settings, R.id.tv_type_setting_index)); // the category until another is chosen
		settings.findViewById(R.id.setting_index_select_catetory).performClick();
		Base_SelectCategory_Activity select = Robolectric.buildActivity(Base_SelectCategory_Activity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// Settings is paused and stopped as it would be while covered by the category screen.
		controller.pause().stop();
		select.findViewById(R.id.select_category_kuaiji).performClick(); // the 银行 tile
		assertEquals(Index_Activity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		// The choice is stored as "yinhang" under "type" in the "online" preferences.
		assertEquals("yinhang", settings.getSharedPreferences("online", Context.MODE_PRIVATE).getString("type", null));
		// Restarting and resuming settings makes it show the newly stored category.
		controller.restart().start().resume();
		assertEquals("银行", text(settings, R.id.tv_type_setting_index));

		// later calls ask the server for 银行's papers, of which it has none
		final Exam_Estimate_Activity estimate = Robolectric.setupActivity(Exam_Estimate_Activity.class);
		// The empty-state view becomes visible once the server's empty paper list arrives.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return estimate.findViewById(R.id.rl_nothing_exam_estimate).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void aClosedCategoryIsRefused() {
		Base_SelectCategory_Activity select = fromSettings(Base_SelectCategory_Activity.class, R.id.setting_index_select_catetory);
		select.findViewById(R.id.select_category_junzhuanggan).performClick();
		assertEquals("此模块暂未开放", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(select).getNextStartedActivity());
		// Nothing is written under "type" when the category is closed.
		assertNull(select.getSharedPreferences("online", Context.MODE_PRIVATE).getString("type", null));
	}

	/** The message rows once loaded, each title marked * while unread (bold). */
	static ArrayList<String> messages(Activity activity) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.lv_content_exam_estimate);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE;
			}
		});
		ArrayList<String> rows = new ArrayList<String>();
		// The adapter count includes header and footer rows, so the loop skips them; with 1
		// header, 3 messages and 1 footer the count is 5 and i runs from 1 to 3.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name_exam_estimate_item);
			// Rows are built fresh from the adapter, so the bold flag shows the read state the
			// adapter holds at this moment.
			rows.add((title.getPaint().isFakeBoldText() ? "*" : "") + title.getText());
		}
		return rows;
	}

	static Intent openMessage(Activity messages, int row) {
		((ListView) messages.findViewById(R.id.lv_content_exam_estimate)).performItemClick(null, row, row);
		return shadowOf(messages).getNextStartedActivity();
	}

	@Test
	public void systemMessagesListAndOpenWithTheirPictures() throws Exception {
		Setting_Messages_Activity messages = fromSettings(Setting_Messages_Activity.class, R.id.setting_index_yejian_xitoxiaoxi);
		// The "*" marks are removed so this test ignores read state.
		assertEquals("[欢迎使用考研在线考试, 新增2014年真题, 系统维护通知]", messages(messages).toString().replace("*", ""));
		Setting_Messages_Content_Activity content = Robolectric.buildActivity(Setting_Messages_Content_Activity.class,
				openMessage(messages, 2)).setup().get();
		final TextView text = (TextView) content.findViewById(R.id.tv_content_setting_message);
		// Each inline image appears in the text as U+FFFC, which is stripped before the words are
		// compared.
		assertEquals("2014年英语、数学真题已上线。", text.getText().toString().replace("\uFFFC", "").trim());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Spanned html = (Spanned) text.getText();
				// The picture has loaded once the first ImageSpan's drawable has a nonzero width.
				return html.getSpans(0, html.length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0;
			}
		});
	}

	@Test
	public void aRefreshWithoutNetworkTellsTheListItsMessagesAreGone() throws Exception {
		Setting_Messages_Activity messages = Robolectric.setupActivity(Setting_Messages_Activity.class);
		messages(messages);
		PapersTest.networkOff();
		final ListView list = (ListView) messages.findViewById(R.id.lv_content_exam_estimate);
		// A one-element array lets the observer write the count; -1 means the adapter never
		// reported a change.
		final int[] told = { -1 };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// Records how many message rows the adapter reports when it notifies the list.
				told[0] = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
			}
		});
		PapersTest.pull(list);
		AccountTest.waitForToast("网络连接失败，请检查一下网络设置！");
		assertEquals(0, told[0]); // else the list lays out rows its adapter no longer has
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // bold is drawn by the real Paint
	public void unreadMessagesAreBoldAndAReadOneStaysReadAfterARestart() throws Exception {
		ActivityController<Setting_Messages_Activity> controller = Robolectric.buildActivity(Setting_Messages_Activity.class).setup();
		assertEquals("[*欢迎使用考研在线考试, *新增2014年真题, *系统维护通知]", messages(controller.get()).toString());
		openMessage(controller.get(), 1);
		// A full stop and restart of the same instance must show the read state.
		controller.pause().stop().restart().start().resume();
		assertEquals("[欢迎使用考研在线考试, *新增2014年真题, *系统维护通知]", messages(controller.get()).toString());
		controller.pause().stop().destroy();

		Setting_Messages_Activity again = Robolectric.setupActivity(Setting_Messages_Activity.class);
		// A new instance must keep the read state too, so it is stored beyond the first screen's
		// life.
		assertEquals("[欢迎使用考研在线考试, *新增2014年真题, *系统维护通知]", messages(again).toString());
	}

	@Test
	public void feedbackIsSentWithTheOptionalPhone() throws Exception {
		Setting_Proposal_Activity proposal = fromSettings(Setting_Proposal_Activity.class, R.id.setting_index_yijianfankui);
		AccountTest.type(proposal, R.id.setting_proposal_text_edittext, "希望增加 2015年真题+解析");
		AccountTest.type(proposal, R.id.et_phonenum_setting_proposal, "13800000000");
		proposal.findViewById(R.id.setting_proposal_submit).performClick();
		AccountTest.waitForToast("提交成功");
		assertTrue(proposal.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress is closed with the screen
		// The feedback request reached the server over TLS at this path.
		assertTrue(server.overTls.contains("/phone_api/return_url2.php"));
		// The server stored one entry holding the phone number, the text exactly as typed, and a
		// "v" field.
		assertEquals("[{\"contact\":\"13800000000\",\"textinfo\":\"希望增加 2015年真题+解析\",\"v\":\"1.0\"}]",
				server.feedback.toString());
	}

	@Test
	public void emptyFeedbackIsRefused() {
		Setting_Proposal_Activity proposal = fromSettings(Setting_Proposal_Activity.class, R.id.setting_index_yijianfankui);
		// Only the phone number is filled in, so the screen refuses the submit before anything
		// reaches the server.
		AccountTest.type(proposal, R.id.et_phonenum_setting_proposal, "13800000000");
		proposal.findViewById(R.id.setting_proposal_submit).performClick();
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(proposal.isFinishing());
		assertTrue(server.feedback.isEmpty());
	}

	@Test
	public void moreAppsListTheServersAppsAndHandTheDownloadToTheSystem() throws Exception {
		Setting_MoreApp_Activity more = fromSettings(Setting_MoreApp_Activity.class, R.id.setting_index_more_app);
		final ViewGroup list = (ViewGroup) more.findViewById(R.id.setting_moreapp_itemlist);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both app rows and for the first row's icon to finish loading.
				return list.getChildCount() == 2
						&& ((ImageView) list.getChildAt(0).findViewById(R.id.setting_moreapp_item_icon)).getDrawable() != null;
			}
		});
		View first = list.getChildAt(0);
		assertEquals("公务员在线考试", ((TextView) first.findViewById(R.id.setting_moreapp_item_name)).getText().toString());
		// The version and the package size are joined with " | ".
		assertEquals("2.1 | 5.2M", ((TextView) first.findViewById(R.id.setting_moreapp_item_v)).getText().toString());
		assertEquals("公务员考试题库", ((TextView) first.findViewById(R.id.setting_moreapp_item_infos)).getText().toString());
		assertEquals(View.GONE, more.findViewById(R.id.setting_moreapp_nomore).getVisibility());
		first.findViewById(R.id.setting_moreapp_item_download).performClick();
		Intent download = shadowOf(more).getNextStartedActivity();
		// The download is handed to the system as a VIEW intent; the browser registered in
		// ServerTest is what resolves it.
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://api.exam-portal.example/apps/gwy.apk", download.getDataString());
	}
}
