/*
 * Shows a paged list of system messages fetched from the server and marks the ones the user has
 * opened as read. onCreate loads the saved read-id list, builds the list with a loading footer and
 * starts GetExamsTask for page 1. Pull-down refresh resets page to 1, and scrolling to the bottom
 * increments it. Each task fills examList in the background, and onPostExecute appends it to
 * allExams, which the adapter displays. Tapping a message that has content stores its id in
 * currentId; onRestart then adds that id to readIds and saves it, so later parsing flags the
 * message as read.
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.adapter.SettingMessageAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.MessageEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.view.MyListView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息界面
 */
public class Setting_Messages_Activity extends BaseActivity {

	private MyOnlineExamination_Application app;
	private ProgressDialog progressDialog;
	private Toast toast;// 弹出框
	/**
	 * Backing list handed to the adapter; it is only cleared or appended to, never replaced, so
	 * the adapter keeps seeing the same list.
	 */
	private ArrayList<MessageEntity> allExams;	// 所有消息的集合
	/**
	 * Holds only the most recent fetch. It is cleared at the start of each task and then read by
	 * the bottom-scroll listener to decide whether another page may exist.
	 */
	private ArrayList<MessageEntity> examList;	// 单页集合
	private SettingMessageAdapter adapter;
	
	private ImageView ivBack, ivLoading, ivNothing;
	private TextView tvTitle, tvNothing;
	private MyListView lvContent;
	private RelativeLayout pb, rlNothing;
	
	/**
	 * 1-based page number appended to the request URL; the empty-state views are switched only
	 * when it is 1.
	 */
	private int page = 1;
	/**
	 * First visible row at the last bottom scroll; 0 means the whole list fits on screen, and then
	 * the footer and the no-more-data toast stay hidden.
	 */
	private int firstVisibleIt;
	/**
	 * Set by pull-down refresh so the next onPostExecute clears allExams before adding page 1
	 * again.
	 */
	private boolean isUpRefresh = false;
	private String currentId;	// 查看消息内容的id
	private final String FILE_NAME = "readids";		// 已读消息id存储文件
	private ArrayList<String> readIds;	// 已读消息集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.exam_estimate);
		
		app = MyOnlineExamination_Application.getInstance();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// The cast assumes the stored object is the string list written in onRestart; a null
		// result is replaced by an empty list.
		Object reader_obj = Tools.readObjectFromSdCard(Setting_Messages_Activity.this, FILE_NAME);
		readIds = (ArrayList<String>) reader_obj;
		if (readIds == null) {
			readIds = new ArrayList<String>();
		}
		
		initView();
		addListener();
		
		// progressDialog is created in initView, so initView must run before this.
		progressDialog.show();
		new GetExamsTask().execute();
	}

	// 初始化布局文件
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.head_back);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		ivNothing = (ImageView) findViewById(R.id.iv_nothing_exam_estimate);
		ivNothing.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvTitle.setText("系统消息");
		tvNothing = (TextView) findViewById(R.id.tv_zanwu_shijuan);
		tvNothing.setText("暂无消息");
		
		lvContent = (MyListView) findViewById(R.id.lv_content_exam_estimate);
		rlNothing = (RelativeLayout) findViewById(R.id.rl_nothing_exam_estimate);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		// Footer row shown while the next page loads; it is added before setAdapter and kept
		// invisible until a bottom scroll asks for more.
		pb = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.coursea_class_addmore, null);
		pb.setOnClickListener(null);
		int pb_padding = getResources().getDimensionPixelSize(R.dimen.size_8dp);
		pb.setPadding(0, pb_padding, 0, 0);
		allExams = new ArrayList<MessageEntity>();
		examList = new ArrayList<MessageEntity>();
		adapter = new SettingMessageAdapter(this, allExams);
		adapter.setExams(allExams);
		lvContent.addFooterView(pb);
		lvContent.setAdapter(adapter);
		pb.setVisibility(View.INVISIBLE);
	}

	// 添加监听器
	private void addListener() {
		
		// 返回按钮监听器
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 下拉刷新监听器
		lvContent.setOnRefreshListener(new MyListView.OnRefreshListener() {
			// 当下拉刷新时触发方法
			@Override
			public void onRefresh() {
				page = 1;
				isUpRefresh = true;
				// The footer is removed once a later page comes back empty, so refresh adds it
				// back and sets the adapter again.
				if(lvContent.getFooterViewsCount() == 0){
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				new GetExamsTask().execute();
			}
		});
		
		// 上拉加载更多监听器
		lvContent.setOnBottomRefreshListener(new MyListView.OnBottomRefreshListener() {
			// 滑动到底部时触发方法
			@Override
			public void onBottomRefresh(int first, int currentPage, int total, int currentLast) {
				// Ignore bottom events until the first page has loaded.
				if(allExams.size() == 0)	return;
				// Acts only when the last visible row is the last row; for example, total 11 with
				// currentLast 10 triggers a load.
				if ((currentLast + 1) == total) {
					firstVisibleIt = first;
					// An empty previous fetch means there are no more pages, so no request is
					// made.
					if (examList.size() == 0) {
						pb.setVisibility(View.GONE);
					} else {
						if (firstVisibleIt != 0) {
							pb.setVisibility(View.VISIBLE);
						}
						page++;
						new GetExamsTask().execute();
					}
				}
			}
		});
		
		// 条目点击监听器
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// 跳转到详情页面
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted by one, so position 1 maps to adapter item 0.
				if(position >= 1){
					MessageEntity estimate = adapter.getItem(position - 1);
					String content = estimate.getContent();
					// Messages without content open nothing and are not marked read.
					if(!Tools.isNull(content)){
						currentId = estimate.getId();
						// Marks the entity in place so its row shows as read at once; the id is
						// saved to the file only in onRestart.
						estimate.setRead(true);
						Intent intent = new Intent(Setting_Messages_Activity.this, Setting_Messages_Content_Activity.class);
						intent.putExtra("content", content);
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// currentId is not reset, so each later restart adds the same id to readIds again.
		if(currentId != null){
			readIds.add(currentId);
			Tools.writeObjectToSdCard(Setting_Messages_Activity.this, FILE_NAME, readIds);
			adapter.notifyDataSetChanged();
		}
	}
	
	// 向服务器获取消息
	class GetExamsTask extends AsyncTask<String, String, String> {

		private String url;

		@Override
		protected String doInBackground(String... params) {
			// The URL is built from page when the task runs, so page must be set before execute.
			url = "http://exam-server.example:7777/gwy/call/index/page/" + page;
			// Clearing here means a failed request leaves examList empty.
			examList.clear();
			String result = "";
			try {
				// Any request or parse failure becomes "no_data", which onPostExecute handles like
				// an empty page; only OffNetException leads to the network toast.
				result = HttpUtil.getData(Setting_Messages_Activity.this, url, null, 1);
				JSONObject jo = new JSONObject(result);
				parseEstimageExams(jo.getJSONArray("list"));
			} catch (OffNetException e) {
				e.printStackTrace();
				result = "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
				result = "no_data";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Clearing after the fetch rather than before keeps the old rows visible while the
			// refresh runs.
			if(isUpRefresh){
				isUpRefresh = false;
				lvContent.onRefreshComplete();
				allExams.clear();
				adapter.notifyDataSetChanged();
			}
			if ("ConnectException".equals(result)) {
				toast.setText("网络连接失败，请检查一下网络设置！");
				toast.show();
			} else {
				// An empty later page ends paging: the footer is dropped, and the toast shows only
				// if the list had scrolled.
				if (page != 1 && examList.size() == 0) {
					toast.setText("已无更多数据");
					if (firstVisibleIt != 0) {
						toast.show();
					}
					lvContent.removeFooterView(pb);
				} else {
					allExams.addAll(examList);
					adapter.notifyDataSetChanged();
					
					// A failed page 1 also reaches this point with allExams empty, so it shows the
					// no-messages view.
					if (page == 1 && allExams.size() != 0) {
						ivLoading.setVisibility(View.GONE);
						lvContent.setVisibility(View.VISIBLE);
						rlNothing.setVisibility(View.GONE);
					}else if(page == 1 && allExams.size() == 0) {
						ivLoading.setVisibility(View.GONE);
						lvContent.setVisibility(View.GONE);
						rlNothing.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// 解析消息
		private void parseEstimageExams(JSONArray ja) throws JSONException, UnsupportedEncodingException {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				MessageEntity exam = new MessageEntity();
				String id = URLDecoder.decode(jo.getString("id"), "UTF-8");
				exam.setId(id);
				exam.setTitle(URLDecoder.decode(jo.getString("title"), "UTF-8"));
				try {
					// Content that fails URL decoding, such as raw text with a stray '%', is kept
					// undecoded.
					exam.setContent(URLDecoder.decode(jo.getString("content"), "UTF-8"));
				} catch (Exception e) {
					exam.setContent(jo.getString("content"));
				}
				// Ids saved from earlier visits mark the message as read when it is parsed.
				if(readIds.contains(id)){
					exam.setRead(true);
				}
				examList.add(exam);
			}
		}
	}
}
