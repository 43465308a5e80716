/*
 * Collects feedback text and an optional contact number, then submits them to the remote feedback
 * service. The submit handler checks that the message is not empty, percent-encodes both fields,
 * shows a progress dialog, disables the button and starts GetDATA_Task. The task signs the app
 * code, contact, request type, platform, text and app version, then sends them as a GET query.
 * onPostExecute enables the button again, closes the screen when the body is exactly "true", and
 * otherwise shows a failure toast.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.model.Sign_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class Setting_Proposal_Activity extends BaseActivity
{
	private LinearLayout head = null;
	private LinearLayout submit = null;
	private ImageView back = null;
	private TextView title = null;
	private EditText etMessage;
	private Toast toast;
	private String text = null;
	private String phone = null;
	private ProgressDialog progressDialog;

	/**
	 * Not read anywhere in this class.
	 */
	private int submit_type = 1;
	
	private EditText etPhone;
	private String url;
	private HTTP_Tool http_tool;
	private String result;
	private String sign_str;
	private Sign_Tool sign;
	private ArrayList<String> vallist;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/**
		 * 设置夜间模式
		 */
		int checkedColor = Tools.isNightModeOpen(this) ? R.color.bg_night : R.color.color_f5f5f5;
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(checkedColor)));
		
		setContentView(R.layout.setting_proposal);
		head = (LinearLayout) findViewById(R.id.s_a_head);
		back = (ImageView) head.findViewById(R.id.head_back);
		etMessage = (EditText) findViewById(R.id.setting_proposal_text_edittext);
		etPhone = (EditText) findViewById(R.id.et_phonenum_setting_proposal);
		title = (TextView) head.findViewById(R.id.head_title);
		title.setText("意见反馈");
		// One Toast is reused for all messages, so a new message replaces the current text instead
		// of stacking toasts.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交      ");
		
		sign = new Sign_Tool();

		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		submit = (LinearLayout) findViewById(R.id.setting_proposal_submit);
		submit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				
				text = etMessage.getText().toString().trim();
				phone = etPhone.getText().toString().trim();
				// 非空校验
				if(Tools.isNull(text)){
					toast.setText("请填写反馈内容");
					toast.show();
				}else{
					try {
						text = URLEncoder.encode(text, "utf-8");
						// URLEncoder turns spaces into "+", so they are rewritten as "%20"; for
						// example "a b" becomes "a+b" and then "a%20b".
						text = text.replaceAll("\\+", "%20");
						phone = URLEncoder.encode(phone, "utf-8");
						phone = phone.replaceAll("\\+", "%20");
						//加载进度对话框
						progressDialog.show();
						GetDATA_Task task = new GetDATA_Task();
						task.execute();
						// Stops repeat taps from sending duplicate submissions while the request
						// is running.
						submit.setClickable(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	 
		/**
		 * 获取当前版本信息
		 * @return
		 */
		private String getVersionName()
		{
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = null;
			try
			{
				packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			String version = packInfo.versionName;
			return version;
		}
	
	class GetDATA_Task extends AsyncTask<ArrayList<NameValuePair>, Integer, String>
	{
		protected String doInBackground(ArrayList<NameValuePair>... arraylists)
		{
			sign = new Sign_Tool();
			// The signed values follow the order of the query parameters in the URL; they use the
			// already-encoded text and phone.
			ArrayList<String> vallist = new ArrayList<String>();
			vallist.add("1512");
			vallist.add(phone);
			vallist.add("pelvavex_app_feedback");
			vallist.add("android");
			vallist.add(text);
			vallist.add(getVersionName());
			sign_str = sign.getSign(vallist);
			url = "https://api.exam-portal.example/phone_api/return_url2.php?app=1512&contact=" + phone + "&request_type=pelvavex_app_feedback&s=android&textinfo=" + text + "&v=" + getVersionName() + "&sign=" + sign_str;
			http_tool = new HTTP_Tool();
			result = HTTP_Tool.getData(url);
			return result;
		}

		protected void onPostExecute(String result)
		{
			submit.setClickable(true);
			progressDialog.dismiss();
			// Only the exact body "true" counts as success; null, an empty body or any other text
			// shows the failure toast.
			if ("true".equals(result))
			{
				toast.setText("提交成功");
				toast.show();
				finish();
			}
			else
			{
				toast.setText("提交失败");
				toast.show();
			}
		}

	}

}
