/*
 * Collects an email address, checks its format locally, then sends it with a signing key to the
 * server on a background task. The confirm button stays disabled while that task runs. On success
 * the input panel is swapped for a confirmation panel showing the address. Otherwise a single
 * shared toast reports the failure. The back arrow and the hardware back key both just finish the
 * activity.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for both the back arrow and the confirm button.
 */
public class User_Find_Password_Activity extends BaseActivity implements View.OnClickListener{


	private LinearLayout llfindPwd,llBeFound;
	private TextView tvConfirm,tvTitle,tvText1,tvMail;
	private ImageView ivBack;
	private EditText etEmail;
	private MyOnlineExamination_Application app;
	/**
	 * One Toast is reused, so each new message replaces the current text instead of queuing
	 * another toast.
	 */
	private Toast toast;
	private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_find_password);
		app=MyOnlineExamination_Application.getInstance();
		toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
		initView();
		addListener();
		
		inputMethodManager=(InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
		// The 200 ms delay lets the layout appear before the soft keyboard is toggled for the
		// email field.
		new Handler().postDelayed(new Runnable(){  
		    public void run() {  
		        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		    }  
		}, 200);
	}
	
	private void initView() {
		ivBack=(ImageView) findViewById(R.id.head_back);
		tvTitle=(TextView) findViewById(R.id.head_title);
		tvTitle.setText("找回密码");
		tvConfirm=(TextView) findViewById(R.id.tv_confirm_user_find_password);
		tvText1=(TextView) findViewById(R.id.tv_find_password_text1);
		tvText1.setText("\"找回密码\"邮件已发送到");
		tvMail=(TextView) findViewById(R.id.tv_mail_find_password_text2);
		etEmail=(EditText) findViewById(R.id.et_email_find_password);
		llfindPwd=(LinearLayout) findViewById(R.id.ll_find_password_user);
		// These are the input form and the confirmation panel, which are swapped only on success.
		llBeFound=(LinearLayout) findViewById(R.id.ll_beFound_password_user);
	}
	
	private void addListener() {
		ivBack.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.head_back:
			toBack();
			break;
		case R.id.tv_confirm_user_find_password:
			findPassword();
			break;
		}
	}
	
	private void findPassword(){
		String email=etEmail.getText().toString().trim();
		if(Tools.isNull(email)){//验证是否为空
			toast.setText("邮箱不能为空");
			toast.show();
		}else if(!checkEmail(email)){//验证邮箱格式
			toast.setText("邮箱格式不正确，请重新输入");
			toast.show();
		}else{
			// Blocks repeat taps from starting a second request; onPostExecute re-enables the
			// button on every outcome.
			tvConfirm.setClickable(false);
			new GetDATA_Task().execute(email);
		}
	}
	
	//正则表达式验证邮箱地址
	public boolean checkEmail(String email){
	    String check = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
	    Pattern regex = Pattern.compile(check);
	    Matcher matcher = regex.matcher(email);
	    return matcher.matches();
	}
	
	
	class GetDATA_Task extends AsyncTask<String, Integer, String>{
		
		/**
		 * email is kept so the success panel can display it; err holds the server's error text.
		 */
		String email="",err;
		boolean ok=false;
		@Override
		protected String doInBackground(String... params) {
			email=params[0];
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("key",app.getSignNoSid()));
			String result=null;
			try {
				result=HttpUtil.getData(User_Find_Password_Activity.this, "https://ti.exam-portal.example/gwy/auth/Forpassword",nameValuePairs,2);
			} catch (OffNetException e) {
				e.printStackTrace();
				// Being offline maps to a sentinel string that onPostExecute checks for; any other
				// exception leaves result null.
				result="ConnectException";
			}catch (Exception e) {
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
			}else{
				// Any failure while parsing or reading keys leaves ok false, so control falls into
				// the failure branch with err possibly unset.
				try {
					JSONObject jo = new JSONObject(result);
					ok = jo.getBoolean("false");
					err = jo.getString("error");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(ok){
					inputMethodManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
					llfindPwd.setVisibility(View.INVISIBLE);
					llBeFound.setVisibility(View.VISIBLE);
					tvMail.setText(email);
				}else{
					// The server's message is appended only when one was read.
					err=Tools.isNull(err)?"找回密码失败":"找回密码失败:"+err;
					toast.setText(err);
					toast.show();
				}
			}
		}
		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through toBack, like the arrow, and consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			toBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	private void toBack(){
		this.finish();
	}
}
