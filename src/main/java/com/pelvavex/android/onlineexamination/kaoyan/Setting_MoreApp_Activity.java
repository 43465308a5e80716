/*
 * Shows a list of other apps fetched from a remote service and lets the user open each app's
 * download link. onCreate builds the header and starts GetDATA_Task, which signs the request,
 * fetches a JSON array in the background, and then parses it into More_App entries on the UI
 * thread. setView inflates one row per entry and puts it into item_list. Each icon is first read
 * from the local image cache, and GetImgDATA_Task is started only when that read returns null. The
 * dialog shown in onCreate is dismissed when the list result arrives.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.entity.More_App;
import com.pelvavex.android.onlineexamination.kaoyan.model.File_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.model.Sign_Tool;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Setting_MoreApp_Activity extends BaseActivity
{
	/**
	 * Header container; the back button and title are looked up inside it rather than on the whole
	 * layout.
	 */
	private LinearLayout head = null;
	private LinearLayout item_list = null;
	private ImageView back = null;
	private ImageView download = null;
	private TextView title = null;
	/**
	 * Row views are stored in fields but reassigned for every row in setView, so after the loop
	 * they hold only the last row's views.
	 */
	private TextView item_name = null;
	private TextView item_v = null;
	private TextView item_infos = null;
	private String url = null;
	private String result = null;
	private HTTP_Tool http_tool = null;
	/**
	 * Filled by onPostExecute; stays null until the request has returned.
	 */
	private ArrayList<More_App> moreapplist = null;
	private ProgressDialog progressDialog;
	private ImageView ivLoading;
	/**
	 * Shown when the request fails or yields zero parsed entries.
	 */
	private TextView tvNoMoreApp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_moreapp);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		head = (LinearLayout) findViewById(R.id.s_a_head);
		back = (ImageView) head.findViewById(R.id.head_back);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		title = (TextView) head.findViewById(R.id.head_title);
		title.setText("更多应用");

		item_list = (LinearLayout) findViewById(R.id.setting_moreapp_itemlist);
		tvNoMoreApp = (TextView) findViewById(R.id.setting_moreapp_nomore);

		// The task runs off the UI thread, so the dialog shown next is what the user sees until
		// onPostExecute dismisses it.
		new GetDATA_Task().execute();

		progressDialog.show();
	}
	
	/*
	 * 
	 * 系统下载
	 * 
	 * */
	
	public void system_download_file(String fileurl,String title,String content){
		// Hands the URL to whichever installed app handles ACTION_VIEW for it, for example a
		// browser; title and content are not used here.
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(Uri.parse(fileurl));
		startActivity(it);
	}

	/**
	 * 更多应用内容
	 */
	class GetDATA_Task extends AsyncTask<String, Integer, String>
	{
		private String sign_str = "";
		private Sign_Tool sign;

		protected String doInBackground(String... params)
		{

			// The signed values are the same three query parameters that appear in the URL, in the
			// same order.
			sign = new Sign_Tool();
			ArrayList<String> vallist = new ArrayList<String>();
			vallist.add("1512");
			vallist.add("pelvavex_more_app");
			vallist.add("android");
			sign_str = sign.getSign(vallist);

			url = "http://api.exam-portal.example/phone_api/return_url2.php?app=1512&request_type=pelvavex_more_app&s=android&sign=" + sign_str;

			http_tool = new HTTP_Tool();
			// Blocking network call, allowed here only because doInBackground runs on a worker
			// thread.
			result = HTTP_Tool.getData(url);

			return result;
		}

		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();

			// A null, empty or literal "false" body means no data, so the list is never parsed and
			// only the empty-state text is shown.
			if (result == null || result.equals("") || result.equals("false"))
			{
				ivLoading.setVisibility(View.GONE);
				tvNoMoreApp.setVisibility(View.VISIBLE);
				return;
			}

			moreapplist = new ArrayList<More_App>();
			try
			{
				// Each item needs id, title, content, edition, size, icon and download keys; all
				// but id and size are URL-decoded as UTF-8.
				JSONArray jsonArray = new JSONArray(result);

				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject item = jsonArray.getJSONObject(i);
					More_App moreapp = new More_App();
					moreapp.setId(item.getString("id"));
					moreapp.setTitle(URLDecoder.decode(item.getString("title"), "UTF-8"));
					moreapp.setContent(URLDecoder.decode(item.getString("content"), "UTF-8"));
					moreapp.setEdition(URLDecoder.decode(item.getString("edition"), "UTF-8"));
					moreapp.setSize(item.getString("size"));
					moreapp.setIcon(URLDecoder.decode(item.getString("icon"), "UTF-8"));
					moreapp.setDownload(URLDecoder.decode(item.getString("download"), "UTF-8"));

					moreapplist.add(moreapp);
				}
			}
			catch (Exception e)
			{
			}

			ivLoading.setVisibility(View.GONE);
			// Also covers a valid but empty JSON array "[]".
			if (moreapplist.size() == 0) {
				tvNoMoreApp.setVisibility(View.VISIBLE);
			}
			setView(moreapplist);

		}

		public void setView(ArrayList<More_App> ss_p_lists)
		{

			for (final More_App more_app : ss_p_lists)
			{

				LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.setting_moreapp_item, null);

				item_name = (TextView) item.findViewById(R.id.setting_moreapp_item_name);
				item_name.setText(more_app.getTitle());
				TextPaint paint = item_name.getPaint();
				paint.setFakeBoldText(true);
				item_v = (TextView) item.findViewById(R.id.setting_moreapp_item_v);
				item_v.setText(more_app.getEdition() + " | " + more_app.getSize());
				
				item_infos = (TextView) item.findViewById(R.id.setting_moreapp_item_infos);
				item_infos.setText(more_app.getContent());

				ImageView icon = (ImageView) item.findViewById(R.id.setting_moreapp_item_icon);

				// The cache file name is derived from the icon URL, so the same URL maps to the
				// same cached file on later visits.
				String img_name = File_Tool.getUrlImageName(more_app.getIcon());

				Bitmap bm = new File_Tool().getDiskBitmap(img_name);

				if (bm != null)
				{
					icon.setImageBitmap(bm);
				}
				else
				{
					// Passes the URL and the target ImageView; the task sets the bitmap itself
					// once the file is on disk.
					GetImgDATA_Task task = new GetImgDATA_Task();
					task.execute(more_app.getIcon(), icon);
				}

				download = (ImageView) item.findViewById(R.id.setting_moreapp_item_download);

				// Rows with an empty or null download link get no click listener, so tapping their
				// download icon does nothing.
				if (more_app.getDownload() != null && !more_app.getDownload().equals(""))
				{
					download.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							system_download_file(more_app.getDownload(),more_app.getTitle(),more_app.getContent());
						}
					});
				}

				item_list.addView(item);
			}
		}
	}

	/**
	 * Downloads one icon into the local image cache and then shows it in the given ImageView.
	 */
	class GetImgDATA_Task extends AsyncTask<Object, Integer, String>
	{
		File_Tool file = new File_Tool();
		private String img_name;
		private ImageView iv;

		protected String doInBackground(Object... params)
		{
			String image_url = (String) params[0];
			iv = (ImageView) params[1];

			img_name = File_Tool.getUrlImageName(image_url);

			// Skips the download when the file already exists, for example when another row uses
			// the same icon URL.
			if (!file.checkFileExists("Image/" + img_name))
			{
				HTTP_Tool.readInputStreamFromInternet(image_url, img_name);
			}
			return image_url;

		}

		protected void onPostExecute(String result)
		{
			// If the download failed, the bitmap is null and the ImageView keeps its layout
			// default.
			Bitmap bm = file.getDiskBitmap(img_name);
			if (bm != null)
			{
				iv.setImageBitmap(bm);
			}
		}
	}

}
