/*
 * Login screen that checks both fields are non-empty, then posts the name, password, a session id
 * and a signature from a background task. On a JSON reply whose login flag is true, it stores that
 * flag and any returned profile fields in the "online" preferences, updates the application's
 * session id and returns RESULT_OK. Any other outcome shows a toast and keeps the screen open.
 * Backing out returns result code 10, so the caller can tell a cancel from a success.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登录
 */
public class User_Login_Activity extends BaseActivity implements View.OnClickListener {

	private ImageView ivBack;
	private TextView tvTitle, tvLogin, tvForgetPwd;
	private EditText etName, etPwd;
	/**
	 * The trimmed input is copied here on the UI thread, so the background task reads these values
	 * without touching the views.
	 */
	private String name, pwd;
	private MyOnlineExamination_Application app;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		app = MyOnlineExamination_Application.getInstance();
		// One toast is reused, so a new message replaces the previous one instead of queuing
		// behind it.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvTitle.setText("登录");
		etName = (EditText) findViewById(R.id.et_name_user_login);
		etPwd = (EditText) findViewById(R.id.et_pwd_user_login);
		tvLogin = (TextView) findViewById(R.id.tv_login_user_login);
		tvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd_user_login);
		ivBack.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		tvForgetPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			back();
			break;
		case R.id.tv_forget_pwd_user_login:
			startActivity(new Intent(this, User_Find_Password_Activity.class));
			break;
		case R.id.tv_login_user_login:
			name = etName.getText().toString().trim();
			pwd = etPwd.getText().toString().trim();
			if (Tools.isNull(name) || Tools.isNull(pwd)) {
				toast.setText("用户名和密码不能为空");
				toast.show();
			} else {
				// The button stays disabled until onPostExecute, so only one login request runs at
				// a time.
				tvLogin.setClickable(false);
				// An AsyncTask instance can run only once, so each attempt creates a new task.
				new GetDATA_Task().execute();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		setResult(10);
		finish();
	}

	class GetDATA_Task extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("name", name));
			nameValuePairs.add(new BasicNameValuePair("password", pwd));
			nameValuePairs.add(new BasicNameValuePair("sid", app.getSidNoMD5()));
			nameValuePairs.add(new BasicNameValuePair("key", app.getSign()));
			try {
				return HttpUtil.getData(User_Login_Activity.this, "https://exam-server.example/gwy/auth/login", nameValuePairs, 2);
			} catch (OffNetException e) {
				e.printStackTrace();
				// onPostExecute checks for this marker to show the network-failure message. Other
				// exceptions return an empty string, which fails JSON parsing and ends in the
				// generic failure toast.
				return "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Re-enabled first, so every outcome, including the early network-failure return, lets
			// the user try again.
			tvLogin.setClickable(true);
			if ("ConnectException".equals(result)) {
				toast.setText("网络连接失败，请检查一下网络设置！");
				toast.show();
				return;
			}
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.getBoolean("login")) {
					SharedPreferences.Editor editor = getSharedPreferences("online", MODE_PRIVATE).edit().putBoolean("login", true);
					// Only keys present in the reply are written, so a missing field keeps
					// whatever value was stored before.
					for (String key : new String[] { "email", "telephone", "IdCard", "nickname", "userId", "sid" }) {
						if (jo.has(key)) {
							editor.putString(key, jo.getString(key));
						}
					}
					editor.commit();
					if (jo.has("sid")) {
						app.setSid(jo.getString("sid"));
					}
					setResult(RESULT_OK);
					finish();
				} else {
					toast.setText("登录失败:" + jo.optString("error"));
					toast.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				toast.setText("登录失败");
				toast.show();
			}
		}
	}
}
