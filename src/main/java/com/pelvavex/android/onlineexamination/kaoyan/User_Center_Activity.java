/*
 * Shows the personal center for a logged-in user: counts and entry rows for favorite papers, the
 * wrong-question bank, finished and unfinished papers, plus three web links. onCreate reads the
 * "login" flag from the "online" preferences. Without it, the login screen is started for a
 * result, and init runs only once that returns RESULT_OK. init finds the views, shows a progress
 * dialog and starts Get_Data, which fetches one JSON summary off the main thread. Its
 * onPostExecute closes the dialog, then fills the counts and the click targets whose URLs come
 * from the server.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @Description: 个人中心 
 *
 */
public class User_Center_Activity extends BaseActivity implements View.OnClickListener {
	/**
	 * Application object, cast from getApplicationContext; it supplies the host URL and sid for
	 * the request.
	 */
	private MyOnlineExamination_Application app_data;
	// 个人中心title
	private TextView head_titiel;
	// 收藏试卷
	private LinearLayout stsc;
	// 已完成试卷
	private LinearLayout ywcsj;
	// 未完成试卷
	private LinearLayout wwcsj;
	// 错题库
	private LinearLayout ctk;
	// 返回
	private ImageView head_back;
	// 外部资讯、图书、课程入口
	private LinearLayout gdkszx;
	private LinearLayout wygmts;
	private LinearLayout wyxkbb;
	// 收藏试卷数量
	private TextView u_c_i_stsc_num;
	// 错题库数量
	private TextView u_c_i_ctk_num;
	// 已完成试卷
	private TextView u_c_i_ywcsj_num;
	// 未完成试卷
	private TextView u_c_i_wwcsj_num;
	// 进度条
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the application class is MyOnlineExamination_Application; the next call
		// registers this activity with it.
		app_data = (MyOnlineExamination_Application) getApplicationContext();
		app_data.addmActivities(this);
		setContentView(R.layout.user_center_index);
		SharedPreferences sharedPreferences = getSharedPreferences("online",
				Activity.MODE_PRIVATE);
		// Defaults to false, so a missing flag is treated as logged out.
		boolean isLogin = sharedPreferences.getBoolean("login", false);
		// 没有登录跳转到登陆界面
		if (!isLogin) {
			Intent intent = new Intent(this, User_Login_Activity.class);
			// Request code 0 is never checked; onActivityResult looks only at resultCode.
			this.startActivityForResult(intent, 0);
		}else {
			// 如果登录初始化页面并获取页面数据
			init();
		}
	}

	/**
	 * @param requestCode
	 * @param resultCode
	 * @param data  登录回调函数用于处理用户登陆后的回调事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including backing out of login, closes this screen, so the center is
		// not shown without a login.
		if (resultCode == RESULT_OK) {
			// 登录成功初始化页面
			init();
		} else {
			//不登陆退回
			finish();
		}
	}

	/**
	 * 初始 
	 */
	private void init() {
		// initView must run first because addLintenter and Get_Data use the fields it fills; the
		// dialog it shows is dismissed only in Get_Data.onPostExecute.
		initView();
		addLintenter();
		// 异步加载个人中心数据
		new Get_Data().execute();
	}

	/**
	 * 页面上所有控件的初始化 
	 */
	private void initView() {
		head_titiel = (TextView) findViewById(R.id.head_title);
		head_titiel.setText("个人中心");
		u_c_i_stsc_num = (TextView) findViewById(R.id.u_c_i_stsc_num);
		u_c_i_ctk_num = (TextView) findViewById(R.id.u_c_i_ctk_num);
		u_c_i_ywcsj_num = (TextView) findViewById(R.id.u_c_i_ywcsj_num);
		u_c_i_wwcsj_num = (TextView) findViewById(R.id.u_c_i_wwcsj_num);
		head_back = (ImageView) findViewById(R.id.head_back);
		ywcsj = (LinearLayout) findViewById(R.id.u_c_i_ywcsj);
		wwcsj = (LinearLayout) findViewById(R.id.u_c_i_wwcsj);
		gdkszx = (LinearLayout) findViewById(R.id.u_c_i_gdkszx);
		wygmts = (LinearLayout) findViewById(R.id.u_c_i_wygmts);
		wyxkbb = (LinearLayout) findViewById(R.id.u_c_i_wyxkbb);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();
	}

	/**
	 * 每个控件的添加监听事件
	 */
	private void addLintenter() {
		head_back.setOnClickListener(this);
		ywcsj.setOnClickListener(this);
		wwcsj.setOnClickListener(this);
		gdkszx.setOnClickListener(this);
		wygmts.setOnClickListener(this);
		wyxkbb.setOnClickListener(this);
	}

	/**
	 * OnClick
	 */
	@Override
	public void onClick(View v) {
		// The matching case fills this intent, and it is launched once after the switch.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			// Returns instead of breaking, so the empty intent is not started after finishing.
			return;
		case R.id.u_c_i_ywcsj:
			intent.setClass(this, User_Completed_Activity.class);
			intent.putExtra("isfinished", true);
			break;
		case R.id.u_c_i_wwcsj:
			intent.setClass(this, User_Completed_Activity.class);
			intent.putExtra("isfinished", false);
			break;
		case R.id.u_c_i_wyxkbb:
			intent.setClass(this, WebView_Activity.class);
			intent.putExtra("url", "http://courses.example/");
			intent.putExtra("title", "我要选课报班");
			break;
		case R.id.u_c_i_wygmts:
			intent.setClass(this, WebView_Activity.class);
			intent.putExtra("url", "http://books.example/");
			intent.putExtra("title", "我要购买图书");
			break;
		case R.id.u_c_i_gdkszx:
			// Implicit intent: the system picks an app to show the page, unlike the two cases
			// above, which open inside WebView_Activity.
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("http://portal.example");
			intent.setData(uri);
			break;
		}
		startActivity(intent);
	}

	/**
	 * 设置收藏试卷的url和num
	 * @param stsc_num
	 * @param stsc_url
	 */
	private void setView_stsc(String stsc_num, final String stsc_url) {
		u_c_i_stsc_num.setText(stsc_num);
		// The favorites row gets its listener only here, after data loads, because its target URL
		// comes from the server; until then tapping it does nothing.
		stsc = (LinearLayout) findViewById(R.id.u_c_i_stsc);
		// 为收藏试卷的LinearLayout添加监听事件
		stsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(User_Center_Activity.this,
						Collect_Exams_Activity.class);
				intent.putExtra("url", stsc_url);
				startActivity(intent);
			}
		});
	}

	/**
	 * 设置错题库的url和num
	 * @param ctk_num
	 * @param ctk_url
	 */
	private void setView_ctk(String ctk_num, final String ctk_url) {
		u_c_i_ctk_num.setText(ctk_num);
		// Same late binding as the favorites row: the wrong-question list opens only after a
		// successful load.
		ctk = (LinearLayout) findViewById(R.id.u_c_i_ctk);
		ctk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(User_Center_Activity.this,
						Wrong_Question_List_Activity.class);
				intent.putExtra("url", ctk_url);
				startActivity(intent);
			}
		});
	}

	/**
	 * 设置已完成套数和未完成套数
	 * @param ywcsj_num
	 * @param wwcsj_num
	 */
	private void setView_ywcsj_num_wwcsj_num(String ywcsj_num, String wwcsj_num) {
		// Both values already carry the "套" suffix added in Get_Data.
		u_c_i_ywcsj_num.setText(ywcsj_num);
		u_c_i_wwcsj_num.setText(wwcsj_num);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 退出程序
		MyOnlineExamination_Application.getInstance().exitProgram(this);
		return true;
	}

	// 异步处理（获取数据）
	class Get_Data extends AsyncTask<String, Integer, String> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
		 * the main thread.
		 */
		private String url = null;
		private String result = null;
		private String stsc_num;
		private String ctk_num;
		private String ywcsj_num;
		private String wwcsj_num;
		private String stsc_url;
		private String ctk_url;

		// 进行网络请求和数据处理
		@Override
		protected String doInBackground(String... params) {
			// With host "H" and sid "S" this gives "H/user/index/sid/S".
			url = app_data.getUrl_host() + "/user/index/sid/"
					+ app_data.getSid();
			result = HTTP_Tool.getData(url);
			try {
				JSONTokener jsonParser = new JSONTokener(result);
				// Expects a top-level JSON object; a missing key or a wrong type in any of the
				// lookups below throws JSONException into the catch.
				JSONObject person = (JSONObject) jsonParser.nextValue();
				// A num of 12 becomes the display text "12道".
				stsc_num = person.getJSONObject("store_program").getInt("num")
						+ "道";
				stsc_url = person.getJSONObject("store_program").getString("url");
				// The server sends the URL encoded, so it is decoded before being passed to the
				// next screen.
				stsc_url = URLDecoder.decode(stsc_url);
				ctk_num = person.getJSONObject("wrong_progra").getInt("num")
						+ "道";
				ctk_url = person.getJSONObject("wrong_progra").getString("url");
				ctk_url = URLDecoder.decode(ctk_url);
				ywcsj_num = person.getJSONObject("yzw_counum").getInt("num")
						+ "套";
				wwcsj_num = person.getJSONObject("wzw_counum").getInt("num")
						+ "套";
			} catch (JSONException ex) {
				// "false" is the value onPostExecute checks; fields set before the failure are
				// left but not used.
				result = "false";
			}
			return result;
		}
		// 获取网络数据后用于接受返回值处理数据
		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On failure the dialog still closes, but the counts and the two server-driven row
			// listeners stay unset.
			if (result != null && !result.equals("false")) {
				setView_stsc(stsc_num, stsc_url);
				setView_ctk(ctk_num, ctk_url);
				setView_ywcsj_num_wwcsj_num(ywcsj_num, wwcsj_num);
			}
		}
	}
}
