/*
 * Shows the signed-in user's account details and handles logout. onCreate checks the "login" flag
 * in the "online" preferences: if it is not set, the login screen is opened for a result, and this
 * screen is built only if that returns RESULT_OK. Otherwise it finishes. init must run before any
 * view or listener code, because it sets the layout, pref and app that the other methods use.
 * Logout tells the server, clears the stored user fields and local caches, signs out of QQ, and
 * then closes.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.tencent.connect.auth.QQAuth;

import java.util.ArrayList;

/**
 * @Description: 我的账号
 */
public class Setting_MyAccount_Activity extends BaseActivity{
	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvQuit;
	private LinearLayout llChangePassword;
	private TextView tvMail;
	private TextView tvPhone;
	private TextView tvId;
	private MyOnlineExamination_Application app;
	private SharedPreferences pref;
	
	/**
	 * 腾讯登录对象
	 */
    public static QQAuth mQQAuth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local variable that shadows the pref field; the field is assigned only later, in init.
		SharedPreferences pref = getSharedPreferences("online", MODE_PRIVATE);
		boolean isLogin = pref.getBoolean("login", false);
		if (!isLogin)
		{
			// 未登录
			Intent intent = new Intent(this, User_Login_Activity.class);
			// The request code is not checked in onActivityResult; only resultCode decides between
			// building the screen and finishing.
			startActivityForResult(intent, 0);
		}else{
			// 已登录
			init();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling or backing out of login returns a result other than RESULT_OK, which closes
		// this screen without showing account data.
		if (resultCode == RESULT_OK)
		{
			init();
		}else{
			finish();
		}
	}
	
	private void init(){
		// The content view is set here rather than in onCreate, so nothing is drawn while the
		// login screen is in front.
		setContentView(R.layout.setting_myaccount);
		app = MyOnlineExamination_Application.getInstance();
	    pref = getSharedPreferences("online", MODE_PRIVATE);
		mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());//实例化qqauth对象
		initView();
		addListener();
	}
	
	private void initView(){
		ivBack = (ImageView)findViewById(R.id.head_back);
		tvTitle = (TextView)findViewById(R.id.head_title);
		tvTitle.setText("我的账号");
		
		tvMail = (TextView)findViewById(R.id.tv_myaccount_mail);
		tvPhone = (TextView)findViewById(R.id.tv_myaccount_phone);
		tvId = (TextView)findViewById(R.id.tv_myaccount_id);

		tvQuit = (TextView)findViewById(R.id.tv_myaccount_exit);
		String nickName = pref.getString("nickname", null);
		// A stored nickname marks a third-party sign-in: only the nickname is shown and the phone
		// and ID rows are hidden.
		if (TextUtils.isEmpty(nickName))
		{
			normalLogin();
		}else{
			tvMail.setText("昵称  :  "+nickName);
			tvPhone.setVisibility(View.GONE);
			tvId.setVisibility(View.GONE);
		}
		
		llChangePassword = (LinearLayout)findViewById(R.id.tv_myaccount_update_password);
	}

	/**
	 * Fills email, phone and identity rows, showing a default label wherever Tools.isNull rejects
	 * the stored value.
	 */
	private void normalLogin() {
		if(!Tools.isNull(pref.getString("email", null))){
			tvMail.setText("邮箱  :  "+pref.getString("email", null));
		}else{
			tvMail.setText("邮箱  :  "+"暂无");
		}
		if(!Tools.isNull(pref.getString("telephone", null))){
			tvPhone.setText("手机  :  "+pref.getString("telephone", null));
		}else{
			tvPhone.setText("手机  :  "+"暂无");
		}
		if(!Tools.isNull(pref.getString("IdCard", null))){
			tvId.setText("身份  :  "+pref.getString("IdCard", null));
		}else{
			tvId.setText("身份  :  "+"普通用户");
		}
	}
	
	private void addListener(){
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		llChangePassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting_MyAccount_Activity.this,Setting_Modefy_Pwd_Activity.class);
				startActivity(intent);
			}
		});
		
		// 退出
		tvQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 通知服务器退出登录
				GetDATA_Task task = new GetDATA_Task();
				// The logout request builds its URL from app.getUrl_host() and not from pref, so
				// clearing pref right after does not affect it.
				task.execute();
				// 清除登录信息
				pref.edit().putBoolean("login", false).putString("email", null).putString("telephone", null)
				.putString("IdCard", null).putString("sid", null).putString("nickname", null).putString("userId", null).commit();
				// 重新给application赋值
	        	app.getSidFromNet();
	        	// 清除保存到本地的试卷缓存
				ArrayList<ExamPaperEntity> listHasResult = new ArrayList<ExamPaperEntity>();
				// Overwrites the saved exam-paper cache with an empty list.
				Tools.writeObjectToSdCard(Setting_MyAccount_Activity.this, listHasResult);
	        	/**
	        	 * 清除下载选择项的缓存
	        	 */
	        	ArrayList<DownloadEntity> list = new ArrayList<DownloadEntity>();
	        	Tools.writeObjectToSdCard(Setting_MyAccount_Activity.this, "download_select", list);
	        	// Keeps the in-memory download selection in step with the emptied file written on
	        	// the line above.
	        	app.setDataSelected(list);
	        	// 退出qq
	        	if (mQQAuth != null && mQQAuth.isSessionValid()) {
	        		mQQAuth.logout(Setting_MyAccount_Activity.this);
	        	}
				finish();
			}
		});
	}
	
	/**
	 * 通知服务器退出登录
	 */
	class GetDATA_Task extends AsyncTask<String, Integer, String>
	{
		/**
		 * The response is ignored; logout still goes ahead locally whatever the server returns.
		 */
		protected String doInBackground(String... params)
		{
			/**
			 * 请求路径的组装
			 */
			String url = app.getUrl_host() + "/kaodian/logout";
			HTTP_Tool.getData(url);
			return "";
		}

		protected void onPostExecute(String result)
		{
		}
	}
}
