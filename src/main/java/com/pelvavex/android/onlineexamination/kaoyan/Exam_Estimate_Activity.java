/*
 * Shows a paged list of post-exam score-estimate papers and opens the tapped one in
 * Question_Activity. Every load runs GetExamsTask, which requests the current page in the
 * background, parses its paperinfo array and hands the result back on the UI thread. Pull-down
 * refresh restarts at page 1 and replaces the rows. Reaching the bottom requests the next page and
 * appends it. allExams holds every row shown, while examList holds the last page fetched and
 * decides whether paging continues.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.adapter.ExamEstimateAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.view.MyListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exam_Estimate_Activity extends BaseActivity{
	private ImageView ivLoading, ivBack;
	private TextView tvTitle;
	private MyListView lvContent;
	private RelativeLayout rlNothing, pb;
	private ProgressDialog progressDialog;
	private MyOnlineExamination_Application app;
	/**
	 * page is the next page to request, starting at 1. firstVisibleIt is the first visible row at
	 * the last bottom event. The footer and the "no more" toast appear only when it is not 0.
	 */
	private int page = 1 , firstVisibleIt ;
	/**
	 * Set by pull-down refresh so the next result clears allExams before its rows are added.
	 */
	private boolean isUpRefresh = false;
	private ExamEstimateAdapter adapter;
	private ArrayList<ExamEntity> allExams, examList;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_estimate);
		app = MyOnlineExamination_Application.getInstance();
		MyOnlineExamination_Application.getInstance().addmActivities(this);//管理activity
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		initView();
		addListener();
		progressDialog.show();
		new GetExamsTask().execute();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.head_back);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvTitle.setText("考后估分");
		lvContent = (MyListView) findViewById(R.id.lv_content_exam_estimate);
		rlNothing = (RelativeLayout) findViewById(R.id.rl_nothing_exam_estimate);
		progressDialog = new ProgressDialog(Exam_Estimate_Activity.this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		// Footer row shown while the next page loads. It starts invisible and is removed once a
		// later page comes back empty.
		pb = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.coursea_class_addmore, null);
		pb.setOnClickListener(null);
		int pb_padding = getResources().getDimensionPixelSize(R.dimen.size_8dp);
		pb.setPadding(0, pb_padding, 0, 0);
		allExams = new ArrayList<ExamEntity>();
		examList = new ArrayList<ExamEntity>();
		adapter = new ExamEstimateAdapter(this, allExams);
		adapter.setExams(allExams);
		// The footer is added before setAdapter, the order older ListView versions require. The
		// refresh listener repeats that order when it re-adds the footer.
		lvContent.addFooterView(pb);
		lvContent.setAdapter(adapter);
		pb.setVisibility(View.INVISIBLE);
	}

	private void addListener() {
		// 返回键
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lvContent.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				isUpRefresh = true;
				// The footer may have been removed when a page came back empty. Re-adding it lets
				// paging work again after the refresh.
				if (lvContent.getFooterViewsCount() == 0) {
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				new GetExamsTask().execute();
			}
		});
		lvContent.setOnBottomRefreshListener(new MyListView.OnBottomRefreshListener() {
					@Override
					public void onBottomRefresh(int firstVisibleItem,
							int visibleItemCount, int totalItemCount,
							int lastVisiblePosition) {
						// Acts only when the list has rows and its last row is visible.
						if (allExams.size() != 0 && (lastVisiblePosition + 1 == totalItemCount)) {
							firstVisibleIt = firstVisibleItem ; 
							// An empty last page means there is nothing more, so no request is
							// made.
							if (examList.size() == 0) {
								pb.setVisibility(View.GONE);
							} else {
								if(firstVisibleIt != 0){
									pb.setVisibility(View.VISIBLE);
								}
								page++;
								new GetExamsTask().execute();
							}
						}
					}
				});
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the pull-down header, so adapter positions are one lower. For example,
				// tapping row 3 opens adapter item 2.
				if (position < 1) {
					// 下拉箭头不算
					return;
				}
				ExamEntity estimate = adapter.getItem(position-1);
				parseSortid(estimate);
				Intent intent = new Intent(Exam_Estimate_Activity.this, Question_Activity.class);
				intent.putExtra("testpaper_id", estimate.getId());
				intent.putExtra("isxingce", true);//考后估分的isxingce也传true
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Returns the third underscore-separated part of the sort ID; for example, "a_b_c" gives "c".
	 * A null ID, or one with fewer than three parts, gives an empty string.
	 */
	private String parseSortid(ExamEntity estimate){
		String s = "";
		try {
			s = estimate.getSortId().split("_")[2];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item exits the whole program through the application.
		MyOnlineExamination_Application.getInstance().exitProgram(this);
		return true;
	}
	class GetExamsTask extends AsyncTask<String, String, String> {
		private String url;
		/**
		 * Each task fills its own list, and onPostExecute makes that list the new examList.
		 */
		private ArrayList<ExamEntity> exams = new ArrayList<ExamEntity>();

		@Override
		protected void onPreExecute() {
			// Empties the previous task's page. A bottom event during loading then sees an empty
			// page and starts no second request.
			examList.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			// page is read when the background step runs, so the value set by the listeners just
			// before execute is used.
			url = app.getUrl_host() + "/gufen/list/sid/" + app.getSid()+ "/page/" + page;
			String result ;
			try {
				result = HttpUtil.getData(Exam_Estimate_Activity.this, url, null, 1);
				JSONObject jo = new JSONObject(result);
				parseEstimageExams(jo.getJSONArray("paperinfo"));
			} catch (OffNetException e) {
				e.printStackTrace();
				// Sentinels replace the reply: ConnectException for lost connectivity, and no_data
				// for any other failure, including a missing paperinfo array.
				result = "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
				result = "no_data";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			examList = exams;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Clearing only now, after the new page arrives, keeps the old rows on screen while a
			// refresh loads.
			if(isUpRefresh ){
				allExams.clear();
				lvContent.onRefreshComplete();
				isUpRefresh = false ; 
			}
			// Branch order matters. For example, a failed parse on page 3 gives no_data with an
			// empty list, and it is reported as no more data rather than as no data.
			if ("ConnectException".equals(result)) {
				adapter.notifyDataSetChanged();
				toast.setText("网络连接失败，请检查一下网络设置！");
				toast.show();
			} else if (page != 1 && examList.size() == 0) {
				toast.setText("已无更多数据");
				if(firstVisibleIt != 0){
					toast.show();
				}
				// Removing the footer ends paging until a pull-down refresh puts it back.
				lvContent.removeFooterView(pb);
			} else if ("no_data".equals(result)) {
				toast.setText("暂无数据");
				toast.show();
				adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
			} else{
				allExams.addAll(examList);
				adapter.notifyDataSetChanged();
				// Only page 1 chooses between showing the list and the empty view.
				if(page == 1 && allExams.size() != 0){
					ivLoading.setVisibility(View.GONE);
					lvContent.setVisibility(View.VISIBLE);
					rlNothing.setVisibility(View.GONE);
				}else if(page == 1 && allExams.size() == 0){
					ivLoading.setVisibility(View.GONE);
					lvContent.setVisibility(View.GONE);
					rlNothing.setVisibility(View.VISIBLE);
				}
			}
		}
		/**
		 * 解析服务器获取的考后估分试卷数据，封装好放进List
		 * @param ja 服务器获得的数据
		 * @throws JSONException
		 * @throws UnsupportedEncodingException
		 */
		private void parseEstimageExams(JSONArray ja) throws JSONException,UnsupportedEncodingException {
			// Every field is URL-decoded as UTF-8. A missing key throws and stops parsing, leaving
			// the entries already parsed in exams.
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				ExamEntity exam = new ExamEntity();
				exam.setId(URLDecoder.decode(jo.getString("testpaper_id"),"UTF-8"));
				exam.setTitle(URLDecoder.decode(jo.getString("title"),"UTF-8"));
				exam.setSortId(URLDecoder.decode(jo.getString("sortid"),"UTF-8"));
				exams.add(exam);
			}
		}
	}
}
