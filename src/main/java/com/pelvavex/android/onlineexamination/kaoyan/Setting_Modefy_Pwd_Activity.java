/*
 * Lets the user change their password: three fields are checked locally, then GetDATA_Task posts
 * the old, new and repeated values with the session id and sign taken from the application object.
 * The reply's "password" boolean is stored in modefy_ok and reported in a Pop_Modify_Pwd popup.
 * Confirming that popup closes the screen on success; on failure it clears the fields and
 * refocuses the old-password field. The confirm button stays unclickable while a request runs.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Modify_Pwd;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Setting_Modefy_Pwd_Activity  extends  BaseActivity implements View.OnClickListener{

	
	private ImageView ivBack;
	private TextView tvTitle, tvCancel, tvConfirm;
	
	private EditText oldpwd=null,newpwd=null,repwd=null;
	private String oldpwd_text=null,newpwd_text=null,repwd_text=null;
	private Pop_Modify_Pwd  popDialog;
	private MyOnlineExamination_Application app;
	private Toast  toast;
	/**
	 * Decides what the popup's confirm does; it changes only when a reply's "password" value
	 * parses.
	 */
	private boolean modefy_ok;							//密码是否修改成功
	private InputMethodManager inputMethodManager;		//控制键盘显示隐藏工具

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_modify_pwd);
		
		initView();
		addListener();
		
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	
		
		// The keyboard is toggled after a short delay so it opens once the screen is shown;
		// toggleSoftInput flips the current state rather than forcing it open.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);	
			}
		}, 200);	
	}

	// 初始化布局文件
	private void initView(){
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvTitle.setText("修改密码");
		tvCancel = (TextView) findViewById(R.id.setting_user_updatepwd_quit);
		tvConfirm = (TextView) findViewById(R.id.setting_user_updatepwd_ok);
		oldpwd=(EditText)findViewById(R.id.setting_user_updatepwd_oldpwd);
		newpwd=(EditText)findViewById(R.id.setting_user_updatepwd_newpwd);
		repwd=(EditText)findViewById(R.id.setting_user_updatepwd_repwd);
		app = MyOnlineExamination_Application.getInstance();
		
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		popDialog = new Pop_Modify_Pwd(Setting_Modefy_Pwd_Activity.this,new Pop_Modify_Pwd.OnPopConfirmClick() {
			@Override
			public void doClick() {
				if (modefy_ok) {
					finish();
				} else {
					// On failure all three fields are reset, so the user retypes from the start.
					oldpwd.getText().clear();
					newpwd.getText().clear();
					repwd.getText().clear();
					oldpwd.requestFocus();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);	
						}
					}, 200);	
				}
			}
		});
	}
	
	// 点击事件处理
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
			case R.id.setting_user_updatepwd_quit:
				finish();
				break;
			case R.id.setting_user_updatepwd_ok:
				
				updataPwd();
				break;
		}
	}
	
	// 修改密码提交
	private void updataPwd() {
		// Trimmed values are kept in fields because the background task reads them instead of the
		// views.
		oldpwd_text = oldpwd.getText().toString().trim();
		newpwd_text = newpwd.getText().toString().trim();
		repwd_text = repwd.getText().toString().trim();
			if (Tools.isNull(oldpwd_text)) {
				toast.setText("原密码不能为空");
				toast.show();
			} else if (Tools.isNull(newpwd_text)) {
				toast.setText("新密码不能为空");
				toast.show();
			} else if (newpwd_text.length()< 6 || newpwd_text.length() >= 12 ) {
				toast.setText("密码需大于6位，小于12位，请重新输入");
				toast.show();
			} else if (!newpwd_text.equals(repwd_text)) {
				toast.setText("两次密码输入不一致,请重新输入");
				toast.show();
			} else {
				// Blocks a second submit until onPostExecute makes the button clickable again.
				tvConfirm.setClickable(false);
				new GetDATA_Task().execute();
			}
		}
	
	class GetDATA_Task extends AsyncTask<String, Integer, String> {
		String result,url;
		String err=null;
		@Override
		protected String doInBackground(String... arg0) {	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The parameter names must match the server's form fields; "passwording" carries the
			// old password.
			nameValuePairs.add(new BasicNameValuePair("passwording", oldpwd_text));
			nameValuePairs.add(new BasicNameValuePair("password",newpwd_text));
			nameValuePairs.add(new BasicNameValuePair("repassword", repwd_text));
			nameValuePairs.add(new BasicNameValuePair("sid", app.getSidNoMD5()));
			nameValuePairs.add(new BasicNameValuePair("key",app.getSign()));
			url = "https://exam-server.example/gwy/auth/password";
			try {
				result = HttpUtil.getData(Setting_Modefy_Pwd_Activity.this, url, nameValuePairs, 2);
			} catch (OffNetException e) {
				e.printStackTrace();
				return "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			tvConfirm.setClickable(true);
			if("ConnectException".equals(result)){
				toast.setText("网络连接失败，请检查一下网络设置！");
				toast.show();
			}else {
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject person = (JSONObject) jsonParser.nextValue();
					// getBoolean throws if "password" is missing or not a boolean, which sends
					// control to the catch below.
					modefy_ok=person.getBoolean("password");
					if(modefy_ok){
						inputMethodManager.hideSoftInputFromWindow(repwd.getWindowToken(), 0);			//隐藏键盘
						popDialog.setPopMsg("修改成功");
						popDialog.show();
					}else {
						err=person.getString("error");
						// An empty error gives "修改失败"; otherwise the server text follows after a
						// colon.
						err= Tools.isNull(err)?"修改失败":"修改失败:"+err;
						popDialog.setPopMsg(err);
						popDialog.show();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// A failed parse shows the generic message unless modefy_ok is already true
					// from an earlier reply.
					if(!modefy_ok){
						popDialog.setPopMsg("修改失败");
						popDialog.show();
					}
				}
			}
		}
	}
	
	//监听器
	private void addListener() {
		// All three clicks go to this activity's onClick, which switches on the view id.
		ivBack.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
	}
}
