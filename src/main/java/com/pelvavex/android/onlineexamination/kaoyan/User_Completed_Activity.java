/*
 * Lists the user's finished or unfinished exam papers, chosen by the "isfinished" extra, with
 * pull-to-refresh and page-by-page loading at the bottom of the list. onCreate picks the server
 * path for the mode. In finished mode it first adds papers stored on the SD card, then starts
 * GetExamsTask for page 1. Each GetExamsTask fetches one page, parses its "tpaper" array with
 * Gson, and in onPostExecute appends it to allExams, the list given to the adapter. page,
 * isUpRefresh, examList and firstVisibleIt are shared between the listeners and the task, and they
 * decide what the next load does.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.adapter.ExamPaperAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.view.MyListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class User_Completed_Activity extends BaseActivity {
	// 日志标签
	private static String tag = "User_Completed_Activity";
	// 进度条
	private ProgressDialog progressDialog;

	// 试卷列表
	private MyListView lvContent;
	// 试卷列表适配器
	private ExamPaperAdapter adapter;
	// 返回
	private ImageView ivBack;
	private TextView tvTitle;
	// 加载更多的布局
	private RelativeLayout pb;
	// 加载失败的图片
	private ImageView ivLoading;
	// 列表第一个可见项
	private int firstVisibleIt;
	// 当前页码
	private int page = 1;
	// 接口
	private String url;
	// 是否是完成试券
	private boolean isFinished;
	/**
	 * Locally stored finished papers, kept so a refresh can put them back at the front after
	 * clearing.
	 */
	private ArrayList<ExamPaperEntity> examFromSD;
	// 是否下拉刷新
	private boolean isUpRefresh = false;
	/**
	 * Rows currently shown: local papers first, then server pages in load order.
	 */
	private ArrayList<ExamPaperEntity> allExams;
	/**
	 * Last page returned by the server; an empty list stops bottom loading.
	 */
	private ArrayList<ExamPaperEntity> examList;
	private MyOnlineExamination_Application app;
	private Gson gson = new Gson();
	/**
	 * The anonymous TypeToken subclass keeps the generic type, so Gson builds a List of
	 * ExamPaperEntity.
	 */
	private Type listType = new TypeToken<List<ExamPaperEntity>>() {
	}.getType();
	/**
	 * One Toast is reused and only its text changes, so messages replace each other instead of
	 * queueing.
	 */
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_finish_unfinish_paper);
		app = MyOnlineExamination_Application.getInstance();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// intent传过来的值为是否是完成试卷
		isFinished = getIntent().getBooleanExtra("isfinished", false);
		// 初始化textview，listview,imageview
		initView();
		// 监听
		addListener();
		// Only finished mode merges SD-card papers; the "/page/n" suffix is added per request in
		// GetExamsTask.
		if (isFinished) {
			url = app.getUrl_host() + "/user/repaper/sid/" + app.getSid();
			addSdCardExam();
		} else {
			url = app.getUrl_host() + "/user/alpaper/sid/" + app.getSid();
		}
		progressDialog.show();
		// 异步加载试卷信息
		new GetExamsTask().execute();
	}

	/**
	 * Must run after initView, which creates allExams and ivLoading.
	 */
	private void addSdCardExam() {
		examFromSD = Tools.readObjectFromSdCard(User_Completed_Activity.this);
		if (examFromSD != null) {
			// 反转
			Collections.reverse(examFromSD);
			allExams.addAll(examFromSD);
			if (allExams.size() > 0) {
				ivLoading.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * 初始化textview，listview,imageview
	 */
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.head_title);
		lvContent = (MyListView) findViewById(R.id.lv_exam_list_content);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		// isFinished is read before initView is called, so the title matches the mode.
		tvTitle.setText(isFinished ? "已完成试卷" : "未完成试卷");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		pb = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.coursea_class_addmore, null);
		pb.setOnClickListener(null);
		int pb_padding = getResources()
				.getDimensionPixelSize(R.dimen.size_8dp);
		pb.setPadding(0, pb_padding, 0, 0);
		// The adapter is handed allExams; later code changes this list in place and then calls
		// notifyDataSetChanged.
		allExams = new ArrayList<ExamPaperEntity>();
		examList = new ArrayList<ExamPaperEntity>();
		adapter = new ExamPaperAdapter(this, allExams, isFinished);
		adapter.setExams(allExams);
		// The footer starts invisible and is shown only while a later page loads.
		lvContent.addFooterView(pb);
		lvContent.setAdapter(adapter);
		pb.setVisibility(View.INVISIBLE);
	}

	/**
	 * 监听
	 */
	private void addListener() {
		// 下拉刷新监听
		lvContent.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 回到第一页
				page = 1;
				// 是否更新
				isUpRefresh = true;
				// A footer removed after the last page is re-added, and setAdapter is called again
				// after adding it.
				if (lvContent.getFooterViewsCount() == 0) {
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				// 异步加载试卷
				new GetExamsTask().execute();
			}
		});
		// 监听一个刷新，一般用于当ListView下拉到最底部时，自动刷新
		lvContent
				.setOnBottomRefreshListener(new MyListView.OnBottomRefreshListener() {
					/*
					 * 当前显示的第一个条目index,当前界面可见条目数量,总共条目
					 * 数量，listview中最后一个可见项的position,当加载到最后一条数据的时候，在下面再加一个view，来实现
					 * loadmore
					 */
					@Override
					public void onBottomRefresh(int firstVisibleItem,
							int visibleItemCount, int totalItemCount,
							int lastVisiblePosition) {
						// Nothing has loaded yet, so there is no paging.
						if (allExams.size() == 0) {
							return;
						}
						// Fires only when the last position is visible, e.g. totalItemCount 12
						// with lastVisiblePosition 11.
						if (lastVisiblePosition + 1 == totalItemCount) {
							firstVisibleIt = firstVisibleItem;
							// examList is emptied in onPreExecute, so this branch also skips a new
							// request while one is in flight; otherwise empty means the previous
							// page was the last.
							if (examList.size() == 0) {
								pb.setVisibility(View.GONE);
							} else {
								// firstVisibleIt 0 means the list has not scrolled, so the spinner
								// stays hidden.
								if (firstVisibleIt != 0) {
									pb.setVisibility(View.VISIBLE);
								}
								page++;
								new GetExamsTask().execute();
							}
						}
					}
				});
		// 试卷点击事件
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private ScrollView svBody;

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is skipped, and later positions are one above the adapter index, so
				// position 1 opens item 0.
				if (position < 1)
					return;
				ExamPaperEntity currentExam = adapter.getItem(position - 1);
				Intent intent = new Intent();
				if (isFinished) {
					intent.putExtra("testpaper_id",
							currentExam.getTestpaper_id());
					// The same paper id is sent under both "testpaper_id" and "paperid".
					intent.putExtra("paperid", currentExam.getTestpaper_id());
					intent.putExtra("isxingce", true);
					intent.putExtra("title", currentExam.getTitle());
					intent.putExtra("testid", currentExam.getId());
					intent.putExtra("isFromList", true);
					intent.setClass(User_Completed_Activity.this,
							Answer_Report_Shijuan_Activity.class);
				} else {
					intent.putExtra("isunfinished", true);
					intent.putExtra("isxingce", true);
					intent.putExtra("testpaper_id", currentExam.getTestpaper_id());
					intent.setClass(User_Completed_Activity.this,
							Question_Activity.class);
				}
				startActivity(intent);
				// 跳转到答题报告或者答题
			}

		});
		// 返回监听
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * ClassName: GetExamsTask 
	 * @Description: Exam界面中纯粹对于数据层面的操作 
	 *
	 */
	class GetExamsTask extends AsyncTask<String, String, String> {
		/**
		 * Starts empty so a failed request gives onPostExecute an empty page rather than null.
		 */
		private ArrayList<ExamPaperEntity> exams = new ArrayList<ExamPaperEntity>();

		@Override
		protected void onPreExecute() {
			examList.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			try {
				// For page 3 this requests url + "/page/3".
				result = HttpUtil.getData(User_Completed_Activity.this, url
						+ "/page/" + page, null, 1);
				JSONObject jo = new JSONObject(result);
				exams = gson.fromJson(jo.getJSONArray("tpaper").toString(),
						listType);
			} catch (OffNetException e) {
				e.printStackTrace();
				// The result strings act as flags: "ConnectException" for no network, "no_data"
				// for any other failure, such as a missing "tpaper"; otherwise the raw response is
				// returned.
				result = "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
				result = "no_data";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Replaces the list object; the one cleared in onPreExecute is dropped.
			examList = exams;
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// 是否刷新试卷
			if (isUpRefresh) {
				// 清空列表，保留本地试卷
				allExams.clear();
				// A refresh restarts at page 1, so earlier server rows are discarded while local
				// papers stay.
				if (examFromSD != null) {
					allExams.addAll(examFromSD);
				}
				// 停止刷新
				lvContent.onRefreshComplete();
				isUpRefresh = false;
			}

			// 处理异步操作数据
			if ("ConnectException".equals(result)) {
				adapter.notifyDataSetChanged();
				toast.setText("网络连接失败，请检查一下网络设置！");
				toast.show();
			} else if (page != 1 && examList.size() == 0) {
				toast.setText("已无更多数据");
				if (firstVisibleIt != 0) {
					toast.show();
				}
				lvContent.removeFooterView(pb);
			} else if ("no_data".equals(result) && allExams.size() == 0) {
				toast.setText("暂无数据");
				toast.show();
				adapter.notifyDataSetChanged();
				pb.setVisibility(View.GONE);
				ivLoading.setVisibility(View.VISIBLE);
				lvContent.setVisibility(View.GONE);
			} else {
				// A successful page, or a page-1 failure while SD papers exist, in which case the
				// empty examList adds nothing.
				allExams.addAll(examList);
				adapter.notifyDataSetChanged();
				if (allExams.size() != 0) {
					ivLoading.setVisibility(View.GONE);
					lvContent.setVisibility(View.VISIBLE);
				} else if (allExams.size() == 0) {
					ivLoading.setVisibility(View.VISIBLE);
					lvContent.setVisibility(View.GONE);
				}
			}
		}
	}
}
