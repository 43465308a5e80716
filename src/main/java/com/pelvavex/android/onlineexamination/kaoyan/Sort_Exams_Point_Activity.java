/*
 * Shows the introduction text for one exam point. onCreate reads the title, stid and zid extras,
 * sets up the header, and starts GetDATA_Task behind a progress dialog. The task puts zid, stid
 * and the application's sid into a URL path and reads the "kdcont" field from the JSON reply. The
 * result is rendered as HTML, or a fixed no-content message is shown.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Sort_Exams_Point_Activity extends BaseActivity{
	private ProgressDialog progressDialog;
	private MyOnlineExamination_Application app_data;
	
	private ImageView head_back;
	private TextView head_title;
	private TextView title_view;
	private TextView text_view;
	private String zid;
	private String stid;
	private String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_data = (MyOnlineExamination_Application) getApplicationContext();
		// The title, stid and zid extras must all be supplied by the caller.
		Bundle extras = getIntent().getExtras();
		
		title = extras.getString("title");
		stid = extras.getString("stid");
		zid = extras.getString("zid");
		
		
		
		setContentView(R.layout.sort_exams_point);
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("考点介绍");
		title_view = (TextView)findViewById(R.id.s_e_point_title);
		title_view.setText(title);
		text_view = (TextView)findViewById(R.id.s_e_point_text);
		
		head_back = (ImageView) findViewById(R.id.head_back);
		head_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();
		GetDATA_Task task = new GetDATA_Task();
		task.execute();
	}
	
	
	class GetDATA_Task extends AsyncTask<String, Integer, String>
	{	
		private String url;
		/**
		 * Set only after a successful parse; it stays null on a JSON error, and onPostExecute
		 * treats that as no content.
		 */
		private String kdcont;
		private String result;
		
		
		protected String doInBackground(String... params) {
			// Every parameter is placed in the path as /name/value pairs; the sid comes from the
			// application object.
			url = app_data.getUrl_host()+"/kaodian/index/zid/"+zid+"/stid/"+stid+"/sid/"+app_data.getSid();
			result = HTTP_Tool.getData(url);
			try {
				JSONTokener jsonParser = new JSONTokener(result);
				JSONObject person = (JSONObject) jsonParser.nextValue();
				kdcont = person.getString("kdcont");
			} catch (JSONException e) {
				e.printStackTrace();
			}  
			return result;
		}
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// A null, empty or literal "null" value all show the fallback text; anything else is
			// rendered as HTML.
			if(kdcont != null && !"".equals(kdcont) && !"null".equals(kdcont)){
				text_view.setText(Html.fromHtml(kdcont));
			}else{
				text_view.setText("目前暂无考点介绍.");
			}
		}
	}
}
