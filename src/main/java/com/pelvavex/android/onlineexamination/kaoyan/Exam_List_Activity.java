/*
 * Shows a paged list of mock exam papers and lets the user filter it by subject, region and year.
 * GetExamsTask builds a request URL from the current filters, the page number and the app's sid,
 * fetches JSON, and appends each page to allExams, which the adapter shows. The dropdown popups
 * report each pick back through the Handler. Every full reload follows the same order: reset page
 * to 1, lock the filter bars and item taps, then start a task whose onPostExecute unlocks them in
 * its finally block. Tapping a paper checks the login flag in SharedPreferences, then opens the
 * question screen or the report screen; returning from either reloads the list.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 模拟考试：模拟考场
 */
public class Exam_List_Activity extends BaseActivity implements
		View.OnClickListener {
	public static String tag = "Exam_List_Activity";

	/**
	 * Message "what" codes that each PopContentView sends with the chosen TypeEntity in msg.obj;
	 * handleMessage switches on them.
	 */
	public static final int MSG_TITLE = 1;
	public static final int MSG_CATE = 2;
	public static final int MSG_ZONE = 3;
	public static final int MSG_YEAR = 4;

	private MyOnlineExamination_Application app;

	/**
	 * Page number sent as /page/ in the URL, counting from 1; every full reload sets it back to 1
	 * and bottom refresh increments it.
	 */
	private int page = 1;
	/**
	 * When true, onPostExecute clears allExams before appending, so a refresh replaces the list
	 * instead of extending it; onPostExecute resets it.
	 */
	private boolean isUpRefresh = false;

	/**
	 * Accumulated rows; the adapter was built on this same list, so it is only changed in place
	 * with clear and addAll, never reassigned.
	 */
	private ArrayList<ExamEntity> allExams;
	/**
	 * Items from the latest request only: onPreExecute empties it and onPostExecute replaces it
	 * with the task's result. Bottom refresh reads its size to decide whether another page exists.
	 */
	private ArrayList<ExamEntity> examList;

	/**
	 * Current filter picks; null means no filter, and spliceUrl also skips a pick whose id is
	 * null.
	 */
	private TypeEntity currentTitle;
	private TypeEntity currentCate;
	private TypeEntity currentZone;
	private TypeEntity currentYear;

	/**
	 * Filter options, parsed from the first response that carries them and kept afterwards; zone
	 * and year get a leading "全部" entry with a null id.
	 */
	private ArrayList<TypeEntity> typeTitles;
	private ArrayList<TypeEntity> typeZones;
	private ArrayList<TypeEntity> typeYears;
	//考试类型
	private int examType;

	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvCate;
	private TextView tvZone;
	private TextView tvYear;
	private ImageView ivLoading;

	private MyListView lvContent;
	private RelativeLayout pb;

	private RelativeLayout rlTitle;
	private RelativeLayout rlCate;
	private RelativeLayout rlZone;
	private RelativeLayout rlYear;
	private RelativeLayout rlConfirm;
	private RelativeLayout rlMainLayout;
	private RelativeLayout rlBottomContent;

	private Toast toast;
	private ExamAdapter adapter;
	private ExamEntity currentExam;

	private PopupWindow popTitle;
	private PopupWindow popCate;
	private PopupWindow popZone;
	private PopupWindow popYear;

	private PopContentView titleContent;
	private PopContentView cateContent;
	private PopContentView zoneContent;
	private PopContentView yearContent;

	private ProgressDialog progressDialog;

	/**
	 * Height of the title popup's arrow, used as a negative vertical offset so the popup sits up
	 * against the title.
	 */
	private int arrawHeight;
	/**
	 * First visible position recorded at the last bottom refresh; 0 means the list is not
	 * scrolled, so the footer spinner and the "no more data" toast stay hidden.
	 */
	private int firstVisibleIt;

	private Handler handler;
	/**
	 * Set to false while a reload has cleared the list, so taps cannot index stale rows; the
	 * finally block in onPostExecute sets it back to true.
	 */
	private boolean isListViewItemCanClick = true;

	Handler handler2 = new Handler();
	/**
	 * Stays true until a response delivers the subject list; at that point the first subject
	 * becomes currentTitle.
	 */
	private boolean isFirstLoad = true;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_list);
		app = MyOnlineExamination_Application.getInstance();
		
		MyOnlineExamination_Application.getInstance().addmActivities(this);
		toast = Toast.makeText(Exam_List_Activity.this, "", Toast.LENGTH_SHORT);
		// 接收Intent传递的信息（试卷类型）
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing; sent as /fication/ on every request.
		examType = intent.getIntExtra("examType", 0);

		// initView has to run first: it creates progressDialog, the adapter and the footer that
		// the handler and the first load below use.
		initView();
		addListener();

		// 处理下拉列表的选择
		 handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 	// A title pick triggers an immediate reload, but only if its name differs from the
			 	// text already shown. Category, region and year picks only store the choice and
			 	// update the label; they take effect when the confirm bar is tapped.
			 	switch (msg.what) {
					case MSG_TITLE:
						String preTitle = tvTitle.getText().toString();
						currentTitle = (TypeEntity) msg.obj;
						popTitle.dismiss();
						tvTitle.setText(currentTitle.getName());
						if (!preTitle.equals(currentTitle.getName())) {
							updataView();
						}
						break;
					case MSG_CATE:
						currentCate = (TypeEntity) msg.obj;
						popCate.dismiss();
						tvCate.setText(currentCate.getName());
						break;
					case MSG_ZONE:
						currentZone = (TypeEntity) msg.obj;
						popZone.dismiss();
						tvZone.setText(currentZone.getName());
						break;
					case MSG_YEAR:
						currentYear = (TypeEntity) msg.obj;
						popYear.dismiss();
						tvYear.setText(currentYear.getName());
						break;
				}
			}

			// Changing the subject resets region and year to unfiltered, then reloads page 1 with
			// the list hidden behind the loading image.
			private void updataView() {
				setNotClick();
				tvZone.setText("地区");
				tvYear.setText("年份");

				currentZone = null;
				currentYear = null;

				page = 1;
				allExams.clear();
				adapter.notifyDataSetChanged();
				isListViewItemCanClick = false;
				ivLoading.setVisibility(View.VISIBLE);
				lvContent.setVisibility(View.INVISIBLE);
				progressDialog.show();
				// The footer may have been removed after an empty page; when it is re-added, the
				// adapter is set again so the list picks up the footer.
				if (lvContent.getFooterViewsCount() == 0) {
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				new GetExamsTask().execute();
			}
		};
		
		// First load: the UI stays locked until onPostExecute's finally calls setCanClick.
		progressDialog.show();
		// 禁止点击
		setNotClick();
		// 获取试卷列表信息
		new GetExamsTask().execute();
		}

	// 初始化控件
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.tv_title_exam_list);
		tvCate = (TextView) findViewById(R.id.tv_leixing_exam_list);
		tvZone = (TextView) findViewById(R.id.tv_diqu_exam_list);
		tvYear = (TextView) findViewById(R.id.tv_nianfen_exam_list);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		View selectItems = findViewById(R.id.ll_select_exam_list);
		selectItems.setVisibility(View.VISIBLE);

		lvContent = (MyListView) findViewById(R.id.lv_exam_list_content);

		rlTitle = (RelativeLayout) findViewById(R.id.rl_title_exam_list);
		rlCate = (RelativeLayout) findViewById(R.id.rl_leixing_exam_list);
		rlZone = (RelativeLayout) findViewById(R.id.rl_diqu_exam_list);
		rlYear = (RelativeLayout) findViewById(R.id.rl_nianfen_exam_list);
		rlConfirm = (RelativeLayout) findViewById(R.id.rl_queding_exam_list);
		rlMainLayout = (RelativeLayout) findViewById(R.id.rl_mainlayout_exam_list);
		rlBottomContent = (RelativeLayout) findViewById(R.id.rl_bottom_content_exam_list);

		progressDialog = new ProgressDialog(Exam_List_Activity.this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		// Footer row shown while a further page loads; it starts invisible and onPostExecute
		// always hides it again.
		pb = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.coursea_class_addmore, null);
		pb.setOnClickListener(null);
		int pb_padding = getResources().getDimensionPixelSize(R.dimen.size_8dp);
		pb.setPadding(0, pb_padding, 0, 0);
		// 初始化lvContent和其适配器
		allExams = new ArrayList<ExamEntity>();
		examList = new ArrayList<ExamEntity>();
		adapter = new ExamAdapter(this, allExams);
		lvContent.addFooterView(pb);
		lvContent.setAdapter(adapter);
		pb.setVisibility(View.INVISIBLE);
	}

	// 初始化下拉式列表
	private void initPopView() {
		// Called from onPostExecute once all three option lists are non-empty. The filter bars get
		// their click listener only here, so they do nothing before the options arrive.
		titleContent = new PopContentView(this, typeTitles, handler, MSG_TITLE);
		zoneContent = new PopContentView(this, typeZones, handler, MSG_ZONE);
		yearContent = new PopContentView(this, typeYears, handler, MSG_YEAR);
		rlTitle.setOnClickListener(this);
		rlCate.setOnClickListener(this);
		rlZone.setOnClickListener(this);
		rlYear.setOnClickListener(this);
		rlConfirm.setOnClickListener(this);
	}

	// 设置各按钮可点击
	private void setCanClick() {
		rlTitle.setClickable(true);
		rlZone.setClickable(true);
		rlYear.setClickable(true);
		rlConfirm.setClickable(true);
	}

	// 设置各按钮禁止点击
	private void setNotClick() {
		rlTitle.setClickable(false);
		rlZone.setClickable(false);
		rlYear.setClickable(false);
		rlConfirm.setClickable(false);
	}

	// 添加监听器
	private void addListener() {
		// 下拉刷新
		lvContent.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh keeps the current rows visible; isUpRefresh makes onPostExecute
				// clear them when the new page 1 arrives.
				page = 1;
				isUpRefresh = true;
				setNotClick();
				if (lvContent.getFooterViewsCount() == 0) {
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				new GetExamsTask().execute();
			}
		});
		// 底部刷新
		lvContent
				.setOnBottomRefreshListener(new MyListView.OnBottomRefreshListener() {
					@Override
					public void onBottomRefresh(int firstVisibleItem,
							int visibleItemCount, int totalItemCount,
							int lastVisiblePosition) {
						if (allExams.size() == 0) {
							return;// 列表为空时不加载下一页
						}
						// Loads more only when the last visible row is the final row, counting the
						// footer. For example, with totalItemCount 12 it proceeds only at
						// lastVisiblePosition 11.
						if (lastVisiblePosition + 1 != totalItemCount) {
							return;
						}

						firstVisibleIt = firstVisibleItem;
						// An empty examList means the last page returned nothing. It is also empty
						// while a request is in flight, because onPreExecute clears it, so
						// repeated scroll events cannot start a second request.
						if (examList.size() == 0) {
							pb.setVisibility(View.GONE);
						} else if (examList.size() != 0) {
							if (firstVisibleIt != 0)
								pb.setVisibility(View.VISIBLE);
							page++;
							setNotClick();
							new GetExamsTask().execute();
						}
					}
				});
		// 触摸列表时关闭下拉列表
		lvContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still handle the touch after the popups close.
				dismiss();
				return false;
			}
		});
		// 触摸加载图时关闭下拉列表
		ivLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		
		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isListViewItemCanClick == false)
					return;
				// Position 0 is skipped and the rest are shifted down by one to index the adapter;
				// the catch covers any failure from getItem or from starting the next screen.
				if (position >= 1) {
					try {
						currentExam = adapter.getItem(position - 1);
						startShenLunActivity();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
				
		
		
		// 返回按钮的监听
		ivBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// 获取测量参数
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		switch (v.getId()) {
		// 点击了标题
		case R.id.rl_title_exam_list:
			if (titleContent != null) {
				// The title popup is built once, on the first tap: its width is the measured
				// content plus 80dp and its height the content plus 20dp.
				if (popTitle == null) {
					View view = titleContent.getArrowView();
					arrawHeight = titleContent.getArrowHeight();
					view.measure(w, h);
					int popWidth = view.getMeasuredWidth()
							+ getResources().getDimensionPixelSize(
									R.dimen.size_80dp);
					int popHeight = view.getMeasuredHeight()
							+ getResources().getDimensionPixelSize(
									R.dimen.size_20dp);
					popTitle = new PopupWindow(view, popWidth, popHeight);
					popTitle.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					// 更新视图
					titleContent.setCurrentType(currentTitle);
				}
				// 关闭其他列表
				dismiss(popCate);
				dismiss(popZone);
				dismiss(popYear);
				// 关闭标题列表
				if (popTitle.isShowing()) {
					popTitle.dismiss();
				} else {
					// The x offset centres the popup under the title. For example, a 300px popup
					// under a 100px title is shifted by -100px.
					popTitle.showAsDropDown(tvTitle,
							-(popTitle.getWidth() - tvTitle.getMeasuredWidth())
									/ 2, -arrawHeight);
				}
			}
			break;
		// 点击了类型
		case R.id.rl_leixing_exam_list:
			if (cateContent != null) {
				if (popCate == null) {
					View cate = cateContent.getGeneralView();
					cate.measure(w, h);
					// Category, region and year popups take the width of their bar and the height
					// of their measured content.
					popCate = new PopupWindow(cate, rlCate.getMeasuredWidth(),
							cate.getMeasuredHeight());
					popCate.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					cateContent.setCurrentType(currentCate);
				}
				dismiss(popTitle);
				dismiss(popZone);
				dismiss(popYear);
				if (popCate.isShowing()) {
					popCate.dismiss();
				} else {
					popCate.showAsDropDown(rlCate);
				}
			}
			break;
		// 点击了地区
		case R.id.rl_diqu_exam_list:
			if (zoneContent != null) {
				if (popZone == null) {
					View zone = zoneContent.getGeneralView();
					zone.measure(w, h);
					popZone = new PopupWindow(zone, rlZone.getMeasuredWidth(),
							zone.getMeasuredHeight());
					popZone.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					zoneContent.setCurrentType(currentZone);
				}
				dismiss(popCate);
				dismiss(popTitle);
				dismiss(popYear);

				if (popZone.isShowing()) {
					popZone.dismiss();
				} else {
					popZone.showAsDropDown(rlZone);
				}
			}
			break;
		// 点击了年份
		case R.id.rl_nianfen_exam_list:
			if (yearContent != null) {
				if (popYear == null) {
					View year = yearContent.getGeneralView();
					year.measure(w, h);
					popYear = new PopupWindow(year, rlYear.getMeasuredWidth(),
							year.getMeasuredHeight());
					popYear.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					yearContent.setCurrentType(currentYear);
				}
				dismiss(popCate);
				dismiss(popZone);
				dismiss(popTitle);
				if (popYear.isShowing()) {
					popYear.dismiss();
				} else {
					popYear.showAsDropDown(rlYear);
				}
			}
			break;
		// 点击了确定
		case R.id.rl_queding_exam_list:
			// Applies whatever filters were picked: restart at page 1, empty the list, and lock
			// the UI until the task finishes.
			page = 1;
			allExams.clear();
			adapter.notifyDataSetChanged();
			dismiss();
			progressDialog.show();
			setNotClick();
			isListViewItemCanClick = false;
			ivLoading.setVisibility(View.VISIBLE);
			lvContent.setVisibility(View.INVISIBLE);
			if (lvContent.getFooterViewsCount() == 0) {
				lvContent.addFooterView(pb);
				lvContent.setAdapter(adapter);
			}
			new GetExamsTask().execute();
			break;
		// 点击了返回按钮
		case R.id.head_back:
			toBack();
			break;
		}
	}

	/**
	 * Closes every popup that is showing; used on list touches, on confirm and on leaving the
	 * screen.
	 */
	private void dismiss() {
		if (popTitle != null && popTitle.isShowing()) {
			popTitle.dismiss();
		}
		if (popCate != null && popCate.isShowing()) {
			popCate.dismiss();
		}
		if (popZone != null && popZone.isShowing()) {
			popZone.dismiss();
		}
		if (popYear != null && popYear.isShowing()) {
			popYear.dismiss();
		}
	}

	private void dismiss(PopupWindow pop) {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	}

	/**
	 * 获取按下的键值
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Acts only on the first press of Back, not on key repeats, and returns true to consume
		// it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			toBack();
			result = true;
		}
		return result;
	}

	private void toBack() {
		dismiss();
		finish();
	}
	
	/**
	 * 跳转到答题界面
	 */
	private void startShenLunActivity() {
		// Login state is the "login" flag in the private "online" preferences. Request code 0 is
		// the login screen, and onActivityResult reloads the list when it returns RESULT_OK.
		SharedPreferences sp = getSharedPreferences("online", Activity.MODE_PRIVATE);
		boolean isLogin = sp.getBoolean("login", false); // 获取登录信息
		if (!isLogin) { // 没登录转到登录界面
			Intent intent = new Intent(this, User_Login_Activity.class);
			startActivityForResult(intent, 0);
		} else {
			try {
				// Nothing opens until currentTitle is set, which first happens when a response
				// delivers the subject list.
				if (this.currentTitle != null) {
					Intent intent = new Intent();
					intent.putExtra("testpaper_id", currentExam.getId());
					intent.putExtra("paperid", currentExam.getId());
					intent.putExtra("isxingce", true);
					intent.putExtra("title", currentExam.getTitle());

					// The paper's t value selects the screen: "0" starts a new attempt, "1" opens
					// its report, "2" resumes it, and any other value does nothing. Request code
					// 123 makes onActivityResult reload the list.
					if ("0".equals(currentExam.getT())) { // 进入模拟答题
						intent.setClass(this, Question_Activity.class);
						startActivityForResult(intent, 123);
					} else if ("1".equals(currentExam.getT())) {// 点击查看报告
						intent.putExtra("testid", currentExam.getTestanswerid());
						intent.putExtra("isFromList", true);
						intent.setClass(this, Answer_Report_Shijuan_Activity.class);
						startActivityForResult(intent, 123);
					} else if ("2".equals(currentExam.getT())) {// 点击继续答题
						intent.putExtra("isunfinished", true);
						intent.setClass(this, Question_Activity.class);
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
		// Returning from a paper screen reloads page 1, unless the result code is 10001 or 10.
		if ((requestCode == 123) && (resultCode != 10001) && (resultCode != 10)) {
			page = 1;
			isUpRefresh = true;
			allExams.clear(); // 列表为空时底部刷新不加载下一页，只由这次重新加载填充
			adapter.notifyDataSetChanged();
			setNotClick();
			isListViewItemCanClick = false;
			progressDialog.show();
			if (lvContent.getFooterViewsCount() == 0) {
				lvContent.addFooterView(pb);
				lvContent.setAdapter(adapter);
			}
			new GetExamsTask().execute();
		} else if ((requestCode == 0) && (resultCode == RESULT_OK)) {
			// After a successful login, the old rows stay visible until the reload arrives,
			// because isUpRefresh clears them only then; the adapter is switched to its logged-in
			// mode first.
			page = 1;
			isUpRefresh = true;
			setNotClick();
			isListViewItemCanClick = false;
			adapter.setLogin(true);
			progressDialog.show();
			if (lvContent.getFooterViewsCount() == 0) {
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
		// Every menu item exits the whole program.
		MyOnlineExamination_Application.getInstance().exitProgram(
				Exam_List_Activity.this);
		return true;
	}

	// 异步获取试卷列表信息
	class GetExamsTask extends AsyncTask<String, String, String> {
		private String url;
		/**
		 * Starts empty, so a failed request leaves examList empty in onPostExecute.
		 */
		private ArrayList<ExamEntity> exams = new ArrayList<ExamEntity>();

		@Override
		protected void onPreExecute() {
			examList.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			// The URL is built on the background thread from the filter fields as they stand when
			// the task starts.
			url = spliceUrl(app.getUrl_host() + "/moni/index");
			String info = null;
			JSONObject jo;
			try {
				// The returned string is the raw JSON on success, "ConnectException" when HttpUtil
				// throws OffNetException, and "no_data" for any other failure, including a missing
				// "paperinfo" array.
				info = HttpUtil.getData(Exam_List_Activity.this, url, null, 1);
				jo = new JSONObject(info);
				exams = JsonUtil.parseExams(jo.getJSONArray("paperinfo"));
			} catch (OffNetException e) {
				try {
					e.printStackTrace();
					info = "ConnectException";
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return info;
			} catch (Exception e) {
				try {
					e.printStackTrace();
					info = "no_data";
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return info;
			}

			// 筛选条件解析失败时仍返回已获取的数据
			try {
				// Each option list is parsed only while it is still empty; if parsing fails, the
				// next response tries again.
				if (typeTitles == null || typeTitles.size() == 0) {
					typeTitles = JsonUtil
							.parseExamType(jo.getJSONArray("km"));
				}
				if (typeZones == null || typeZones.size() == 0) {
					typeZones = JsonUtil.parseExamType(jo
							.getJSONArray("area"));
					// The leading "全部" entry has a null id, so picking it removes that filter from
					// the URL.
					typeZones.add(0, new TypeEntity(null, "全部"));
				}
				if (typeYears == null || typeYears.size() == 0) {
					typeYears = JsonUtil.parseExamYear(jo.getString("years"));
					typeYears.add(0, new TypeEntity(null, "全部"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return info;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs even on failure, so examList then becomes the empty list from the task.
			examList = exams;
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (isUpRefresh) {
					isUpRefresh = false;
					allExams.clear();
					lvContent.onRefreshComplete();
				}
				// On a network failure the loading image replaces the list, and the rows already
				// cleared stay cleared.
				if ("ConnectException".equals(result)) {
					adapter.notifyDataSetChanged();
					toast.setText("网络连接失败，请检查一下网络设置！");
					toast.show();
					lvContent.setVisibility(View.INVISIBLE);
					ivLoading.setVisibility(View.VISIBLE);
					return;
				}
				// 第一次加载时默认显示第一个科目
				if (isFirstLoad) {
					if (typeTitles != null && typeTitles.size() != 0) {
						currentTitle = typeTitles.get(0);
						tvTitle.setText(currentTitle.getName());
						isFirstLoad = false;
					}
				}

				// An empty page after the first one ends paging: the footer is removed, and only a
				// full reload adds it back.
				if (page != 1 && examList.size() == 0) {
					toast.setText("已无更多数据");
					if (firstVisibleIt != 0)
						toast.show();
					lvContent.removeFooterView(pb);
					return;
				}

				// "no_data" is reached only on page 1, since an empty later page returned above.
				if ("no_data".equals(result)) {
					toast.setText("暂无数据");
					toast.show();
					adapter.notifyDataSetChanged();
					lvContent.removeFooterView(pb);
					lvContent.setVisibility(View.INVISIBLE);
					ivLoading.setVisibility(View.VISIBLE);
					return;
				}
				// Builds the popups once all three option lists exist, and only while any popup
				// content is still unset.
				if (typeTitles != null && typeTitles.size() != 0
						&& typeZones != null && typeZones.size() != 0
						&& typeYears != null && typeYears.size() != 0
						&& (titleContent == null || cateContent == null
								|| zoneContent == null || yearContent == null)) {
					initPopView();
				}
				allExams.addAll(examList);
				adapter.notifyDataSetChanged();
					// Only page 1 switches between the list and the loading image; later pages
					// just append rows.
					if (page == 1 && allExams.size() != 0) {
						ivLoading.setVisibility(View.GONE);
						lvContent.setVisibility(View.VISIBLE);
					} else if (page == 1 && allExams.size() == 0) {
						ivLoading.setVisibility(View.VISIBLE);
						lvContent.setVisibility(View.GONE);
					}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit path, including the early returns, so the UI is never left
				// locked.
				pb.setVisibility(View.GONE);
				setCanClick();
				isListViewItemCanClick = true;
			}

		}

		/**
		 * Appends each set filter, then the type, page and sid. For example, subject id 5,
		 * examType 2, no region or year, page 1 and sid abc give
		 * host/moni/index/sortid/5/fication/2/page/1/sid/abc.
		 */
		private String spliceUrl(String url) {
			// 拼接筛选条件-科目
			if (currentTitle != null && currentTitle.getId() != null)
				url += "/sortid/" + currentTitle.getId();
			url += "/fication/" + examType;
			// 拼接筛选条件-地区
			if (currentZone != null && currentZone.getId() != null)
				url += "/areaid/" + currentZone.getId();
			// 拼接筛选条件-年份
			if (currentYear != null && currentYear.getId() != null)
				url += "/year/" + currentYear.getId();
			// 拼接筛选条件-页码
			url += "/page/" + page;
			// 拼接用户id
			url += "/sid/" + app.getSid();
			return url;
		}
	}
}
