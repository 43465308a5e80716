/*
 * Shows a paged list of practice papers fetched from the host's "/lianxi/index" endpoint, with a
 * popup for picking a paper type, pull-to-refresh, load-more at the bottom, and opening a paper on
 * tap. Every load path follows the same order: it sets page and the refresh flags, disables the
 * title click, and starts a GetExamsTask. That task's onPostExecute merges the fetched page into
 * allExams and re-enables clicks. The fields page, isUpRefresh, examList, allExams, typeTitles and
 * currentTitle are shared between the listeners, the handler, onActivityResult and the task.
 * Tapping a paper first checks a login flag in SharedPreferences, then opens the question or
 * report screen chosen by the paper's "t" value.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.adapter.ExamAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.TypeEntity;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.JsonUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.view.MyListView;
import com.pelvavex.android.onlineexamination.kaoyan.view.PopContentView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 考卷列表界面
 * 
 */
public class Exam_List_Daily_Practice_Activity extends BaseActivity implements
		View.OnClickListener {

	private ImageView ivBack, ivLoading;
	private TextView tvTitle;
	private MyListView lvContent;
	private ExamAdapter adapter; 
	private RelativeLayout rlBottomContent, rlTitle, pb, rlMainLayout;
	/**
	 * Holds only the page returned by the latest request; allExams is the accumulated list the
	 * adapter shows.
	 */
	private ArrayList<ExamEntity> examList;
	private ArrayList<ExamEntity> allExams;
	// 弹出窗体
	private PopupWindow popTitle;
	// popwindow的布局界面
	private PopContentView titleContent;
	// 专业类型数据
	private ArrayList<TypeEntity> typeTitles;
	/**
	 * Selected paper type; its id is sent as "sortid", and it is set to the first type once the
	 * first response has arrived.
	 */
	private TypeEntity currentTitle;
	private ProgressDialog progressDialog;
	/**
	 * One-based page number sent in the URL; refresh, type change and return from a paper reset it
	 * to 1, and load-more increments it.
	 */
	private int page = 1;
	/**
	 * When true, onPostExecute clears allExams before adding the new page and ends the
	 * pull-to-refresh animation.
	 */
	private boolean isUpRefresh =false;
	private Toast toast;
	private ExamEntity currentExam;
	// 底部弹出arraw的高度，用来移动popupwindow
	private int arrawHeight;
	/**
	 * First visible position at the moment the bottom was reached; when it is 0, the footer
	 * spinner and the "no more data" toast are not shown.
	 */
	private int firstVisibleIt;
	/**
	 * False while a reload runs, so stale rows cannot be tapped; the task's finally block sets it
	 * back to true.
	 */
	private boolean isListViewItemCanClick=true;
	private boolean isFirstLoad = true;
	private MyOnlineExamination_Application app;
	public static String tag = Exam_List_Daily_Practice_Activity.class
			.getSimpleName();

	/**
	 * Passed to PopContentView so its selection messages reach the handler; this handler acts only
	 * on MSG_TITLE, and other values fall to default.
	 */
	public static final int MSG_TITLE = 1;
	public static final int MSG_CATE = 2;
	public static final int MSG_ZONE = 3;
	public static final int MSG_YEAR = 4;

	/**
	 * Receives the type chosen in the popup; it is created after initView because updataView uses
	 * the views and dialog built there.
	 */
	private Handler handler;
	Handler handler2 = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_list);
		app = MyOnlineExamination_Application.getInstance();
		MyOnlineExamination_Application.getInstance().addmActivities(this);
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		initView();
		addListener();
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case MSG_TITLE:
					// The old title is read before it is overwritten, so picking the
					// already-selected type only closes the popup without reloading.
					String preTitle = tvTitle.getText().toString();
					currentTitle = (TypeEntity) msg.obj;
					popTitle.dismiss();
					tvTitle.setText(currentTitle.getName());
					if(!preTitle.equals(currentTitle.getName())){
						updataView();
					}
					break;
				default:
					break;
				}
			};
			/**
			 * 修改数据时的界面修改
			 */
			private void updataView() {
				setNotClick();
				page=1;
				allExams.clear();
				adapter.notifyDataSetChanged();
				isListViewItemCanClick=false;
				ivLoading.setVisibility(View.VISIBLE);
				lvContent.setVisibility(View.INVISIBLE);
				progressDialog.show();
				// The footer is removed when a load-more returns nothing. Older Android versions
				// only accept addFooterView before setAdapter, so the adapter is set again after
				// the footer is re-added.
				if(lvContent.getFooterViewsCount()==0){
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				new GetExamsTask().execute();
			}
		};
		// First load; progressDialog must already exist, which initView guarantees.
		progressDialog.show();
		setNotClick();
		new GetExamsTask().execute();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.tv_title_exam_list);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		lvContent = (MyListView) findViewById(R.id.lv_exam_list_content);
		rlTitle = (RelativeLayout) findViewById(R.id.rl_title_exam_list);
		rlMainLayout = (RelativeLayout) findViewById(R.id.rl_mainlayout_exam_list);
		rlBottomContent = (RelativeLayout) findViewById(R.id.rl_bottom_content_exam_list);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		// 加载更多的底部布局，parent设为null
		pb = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.coursea_class_addmore, null);
		pb.setOnClickListener(null);
		int pb_padding=getResources().getDimensionPixelSize(R.dimen.size_8dp);
		pb.setPadding(0, pb_padding, 0, 0);
		allExams = new ArrayList<ExamEntity>();
		examList = new ArrayList<ExamEntity>();
		// The adapter is given allExams itself, so clearing or adding to that list followed by
		// notifyDataSetChanged updates the rows.
		adapter = new ExamAdapter(this, allExams);
		adapter.setExams(allExams);
		lvContent.addFooterView(pb);
		lvContent.setAdapter(adapter);
		pb.setVisibility(View.INVISIBLE);
		ivLoading.setVisibility(View.VISIBLE);
		lvContent.setVisibility(View.INVISIBLE);
	}

	private void initPopView() {
		// Called only once types have been parsed; until then rlTitle has no click listener, so
		// tapping the title does nothing.
		titleContent = new PopContentView(this, typeTitles, handler,
				MSG_TITLE);
		rlTitle.setOnClickListener(this);
	}

	private void setCanClick() {
		rlTitle.setClickable(true);
	}

	private void setNotClick() {
		rlTitle.setClickable(false);
	}

	private void addListener() {
		lvContent.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Old rows are not cleared here; onPostExecute clears them when isUpRefresh is
				// set, so the list stays filled while the request runs.
				page = 1;
				isUpRefresh = true;
				setNotClick();
				if(lvContent.getFooterViewsCount()==0){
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
				if (allExams.size() == 0) {
				} else {
					if (lastVisiblePosition + 1 == totalItemCount) {
						firstVisibleIt = firstVisibleItem;
						// onPreExecute empties examList, so a scroll to the bottom during a
						// running request, or after a page came back empty, starts no new request.
						// For example, if page 3 returned nothing, a further scroll only hides the
						// footer.
						if (examList.size() == 0) {
							pb.setVisibility(View.GONE);
						} else {
							if (firstVisibleIt != 0) {
								pb.setVisibility(View.VISIBLE);
							}
							page = page + 1;
							setNotClick();
							new GetExamsTask().execute();
						}
					}
				}
			}
		});
		lvContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list closes the type popup; returning false lets the list still
				// handle the touch.
				dismiss();
				return false;
			}
		});
		ivLoading.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isListViewItemCanClick){
					// List positions are one ahead of adapter indexes: position 0 is ignored, and
					// position p maps to adapter item p-1.
					if(position>=1){
						try {
							currentExam=adapter.getItem(position-1);
							startShenLunActivity();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		ivBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// UNSPECIFIED specs let the popup content measure at its natural size before the popup's
		// fixed size is computed.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		switch (v.getId()) {
		case R.id.rl_title_exam_list:
			if (titleContent != null) {
				// The popup is built once, at its measured size plus 80dp of width and 20dp of
				// height.
				if (popTitle == null) {
					View view = titleContent.getArrowView();
					arrawHeight=titleContent.getArrowHeight();
					view.measure(w, h);
					int width = view.getMeasuredWidth()
							+ getResources().getDimensionPixelSize(
									R.dimen.size_80dp);
					int height = view.getMeasuredHeight()
							+ getResources().getDimensionPixelSize(
									R.dimen.size_20dp);
					popTitle = new PopupWindow(view, width, height);
					popTitle.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					titleContent.setCurrentType(currentTitle);
				}
				if (popTitle.isShowing())
					popTitle.dismiss();
				else {
					// Centres the popup under the title and lifts it by the arrow height. For
					// example, a popup 300px wide under a 100px title gets an x offset of
					// -(300-100)/2 = -100.
					popTitle.showAsDropDown(tvTitle, -(popTitle.getWidth() - tvTitle
							.getMeasuredWidth()) / 2, -arrawHeight);
				}
			}
			break;
		case R.id.head_back:
			toBack();
			break;
		default:
			break;
		}
	}

	private void dismiss() {
		if (popTitle != null && popTitle.isShowing()) {
			popTitle.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back-key event is consumed, and it closes the popup before finishing; all
		// other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			ret = true;
			toBack();
		}
		return ret;
	}

	private void toBack() {
		dismiss();
		finish();
	}

	/**
	 * 未登录时跳转登录，否则按考卷状态启动答题或答题报告界面
	 */
	private void startShenLunActivity() {
		// The login state is the boolean "login" in the "online" preferences. Request code 0 marks
		// a return from login, and 123 a return from a paper.
		SharedPreferences spf=getSharedPreferences("online", Context.MODE_PRIVATE);
		boolean isLogin=spf.getBoolean("login",false);
		if (isLogin==false) {
			Intent intent=new Intent(Exam_List_Daily_Practice_Activity.this,User_Login_Activity.class);
			startActivityForResult(intent, 0);
		} else {
			try {
				// Nothing opens until a type has been set by the first load. "0" opens
				// Question_Activity, "1" opens the report with the paper's answer id, "2" opens
				// Question_Activity flagged unfinished, and any other value opens nothing.
				if (currentTitle != null) {
					Intent intent = new Intent();
					intent.putExtra("testpaper_id", currentExam.getId());
					intent.putExtra("paperid", currentExam.getId());
					intent.putExtra("isxingce", true);
					intent.putExtra("title", currentExam.getTitle());
					if("0".equals(currentExam.getT())){
						intent.setClass(Exam_List_Daily_Practice_Activity.this, Question_Activity.class);
						startActivityForResult(intent, 123);
					}else if("1".equals(currentExam.getT())){
						intent.putExtra("testid", currentExam.getTestanswerid());
						intent.putExtra("isFromList", true);
						intent.setClass(Exam_List_Daily_Practice_Activity.this, Answer_Report_Shijuan_Activity.class);
						startActivityForResult(intent, 123);
					}else if("2".equals(currentExam.getT())){
						intent.putExtra("isunfinished", true);
						intent.setClass(Exam_List_Daily_Practice_Activity.this,
								Question_Activity.class);
						startActivityForResult(intent, 123);
					}
					
					
					
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from a paper reloads page 1, except for result codes 10001 and 10.
		if(requestCode==123&&resultCode!=10001&&resultCode!=10){
			page=1;
			isUpRefresh=true;
			allExams.clear(); // 列表为空时底部刷新不加载下一页，只由这次重新加载填充
			adapter.notifyDataSetChanged();
			setNotClick();
			isListViewItemCanClick=false;
			progressDialog.show();
			if(lvContent.getFooterViewsCount()==0){
				lvContent.addFooterView(pb);
				lvContent.setAdapter(adapter);
			}
			new GetExamsTask().execute();
		}
		// After a successful login, page 1 is reloaded with the adapter switched to logged-in
		// mode; isUpRefresh makes onPostExecute replace the old rows.
		if(requestCode==0&&resultCode==RESULT_OK){
			page=1;
			isUpRefresh=true;
			setNotClick();
			isListViewItemCanClick=false;
			progressDialog.show();
			adapter.setLogin(true);
			if(lvContent.getFooterViewsCount()==0){
				lvContent.addFooterView(pb);
				lvContent.setAdapter(adapter);
			}
			new GetExamsTask().execute();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item exits the whole program.
		MyOnlineExamination_Application.getInstance().exitProgram(this);
		return true;
	}

	/**
	 * 使用异步任务 获取数据
	 */
	class GetExamsTask extends AsyncTask<String, String, String> {
		private String url;
		/**
		 * Starts empty and stays empty when the request or parsing fails, so onPostExecute then
		 * sees an empty page.
		 */
		private ArrayList<ExamEntity> exams = new ArrayList<ExamEntity>();

		@Override
		protected void onPreExecute() {
			examList.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			// Returns the raw response on success, "ConnectException" when HttpUtil throws
			// OffNetException, and "no_data" on any other failure, including a missing "paperinfo"
			// array. Types are read from "km" only while none are known yet.
			url = spliceUrl(app.getUrl_host() + "/lianxi/index");
			try {
				String returnStr = HttpUtil.getData(
						Exam_List_Daily_Practice_Activity.this, url, null, 1);
				JSONObject jo=new JSONObject(returnStr);
				exams=JsonUtil.parseExams(jo.getJSONArray("paperinfo"));
				if(typeTitles==null||typeTitles.size()==0){
					typeTitles=JsonUtil.parseExamType(jo.getJSONArray("km"));
				}
				return returnStr;
			} catch (OffNetException e) {
				e.printStackTrace();
				return "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "no_data";
		}

		protected void onPostExecute(String result){
			// The fetched page replaces examList whatever the outcome, which the bottom-refresh
			// check relies on.
			examList = exams;
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				if (isUpRefresh) {
					isUpRefresh=false;
					allExams.clear();
					lvContent.onRefreshComplete();
				}
				if ("ConnectException".equals(result)) {
					adapter.notifyDataSetChanged();
					toast.setText("网络连接失败，请检查一下网络设置！");
					toast.show();
					return;
				}
				// The first request has no currentTitle, so it carries no sortid; its response
				// then sets the first type as current.
				if (isFirstLoad&&typeTitles!=null&&typeTitles.size()!=0) {
					currentTitle = typeTitles.get(0);
					tvTitle.setText(currentTitle.getName());
					isFirstLoad = false;
				}
				// An empty load-more ends paging by removing the footer; page stays at the empty
				// page's number until a reload resets it.
				if (page != 1 && examList.size() == 0) {
					toast.setText("已无更多数据");
					if (firstVisibleIt != 0) {
						toast.show();
					}
					lvContent.removeFooterView(pb);
					return;
				}

				// On a failed parse or request, a page-1 load shows the loading image with a
				// toast. A page above 1 has already returned at the previous check, because its
				// examList is empty.
				if ("no_data".equals(result)) {
					toast.setText("暂无数据");
					toast.show();
					adapter.notifyDataSetChanged();
					pb.setVisibility(View.GONE);
					ivLoading.setVisibility(View.VISIBLE);
					return;
				}
				if (typeTitles!=null&&typeTitles.size()!=0 && titleContent == null) {
					initPopView();
				}
				allExams.addAll(examList);
				adapter.notifyDataSetChanged();
				// Only page-1 loads decide between showing the list and showing the placeholder
				// image.
				if (page == 1 && allExams.size() != 0) {
					ivLoading.setVisibility(View.GONE);
					lvContent.setVisibility(View.VISIBLE);
				} else if (page == 1 && allExams.size() == 0) {
					ivLoading.setVisibility(View.VISIBLE);
					lvContent.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The finally block also runs after the early returns, so every outcome, including
				// a network failure, hides the footer and re-enables clicks.
				pb.setVisibility(View.GONE);
				setCanClick();
				isListViewItemCanClick=true;
			}
		};

		/**
		 * For example, type id 5 on page 2 gives host + "/lianxi/index/sortid/5/page/2/sid/"
		 * followed by app.getSid(). Without a type id the sortid segment is left out.
		 */
		private String spliceUrl(String url) {
			if (currentTitle != null && currentTitle.getId() != null) {
				url += "/sortid/" + currentTitle.getId();
			}
			url += "/page/" + page;
			url += "/sid/" + app.getSid();
			return url;
		}
	}
}
