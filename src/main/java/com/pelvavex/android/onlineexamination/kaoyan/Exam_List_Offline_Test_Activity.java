/*
 * Shows a paged list of offline exam papers for one subject, read from the local database through
 * DBManager ten rows per page, with a drop-down title for switching subject. loadData is the
 * single path that fetches a page: it appends the rows to allExams, which the ExamAdapter
 * displays, and keeps the latest page in examList so scrolling to the bottom can tell whether more
 * rows exist. Pull-down refresh, reaching the list end and picking another subject in the popup
 * each reset or advance page and then call loadData. The popup delivers its choice as a MSG_TITLE
 * message to the handler. The title bar is made unclickable before each load and clickable again
 * when the load finishes, and tapping a row opens Question_Activity for that paper.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.pelvavex.android.onlineexamination.kaoyan.utils.DBManager;
import com.pelvavex.android.onlineexamination.kaoyan.view.MyListView;
import com.pelvavex.android.onlineexamination.kaoyan.view.PopContentView;

import java.util.ArrayList;

/**
 * 试卷/练习列表
 */
public class Exam_List_Offline_Test_Activity extends BaseActivity implements
		View.OnClickListener {

	public static String tag = "Exam_List_Activity";
	/**
	 * Message code the popup is constructed with; the handler casts obj for this code to the
	 * chosen TypeEntity.
	 */
	public static final int MSG_TITLE = 0x01;
	public static final int MSG_LOAD_DATA = 0x02;

	// 返回按钮
	private ImageView ivBack;
	// 标题
	private TextView tvTitle;
	/**
	 * Subject picker, built on the first tap of the title and reused after that.
	 */
	private PopupWindow popTitle;
	private PopContentView titleContent;
	/**
	 * Arrow height taken from titleContent and used as a negative vertical offset when the popup
	 * is shown.
	 */
	private int arrawHeight;
	// loading
	private ImageView ivLoading;
	// 列表
	private MyListView lvContent;
	/**
	 * Footer row that appears as a loading indicator at the list bottom; it is removed when a load
	 * comes back empty and added again before reloading from page one.
	 */
	private RelativeLayout pb;
	// 顶部导航
	private RelativeLayout rlTitle;
	private RelativeLayout rlMainLayout; // 主布局
	private RelativeLayout rlBottomContent;
	private Toast toast;
	private ProgressDialog progressDialog;

	private ExamAdapter adapter;
	/**
	 * Replaced by every query, so after a load it holds only the last page; the bottom-scroll
	 * listener treats an empty one as the end of the data.
	 */
	private ArrayList<ExamEntity> examList; // 加载到的每页数据列表
	/**
	 * The list the adapter shows; each page is appended here and it is cleared only for a
	 * pull-down refresh or a subject change.
	 */
	private ArrayList<ExamEntity> allExams; // 在listview中显示的所有数据

	private MyOnlineExamination_Application app;

	/**********************/

	private ExamEntity currentExam; // 当前选中的item

	/**
	 * Next page to request, starting at 1; loadData increments it after every attempt, empty or
	 * not, so after the first load it is 2.
	 */
	private int page = 1;
	/**
	 * Set only by pull-down refresh; it makes loadData replace rows instead of appending them and
	 * end the refresh animation, then loadData resets it.
	 */
	private boolean isUpRefresh = false;
	private final int pageSize = 10;
	/**
	 * First visible position when the end was reached; 0 means the list is still at its top, so
	 * neither the footer spinner nor the no-more toast is shown.
	 */
	private int firstVisibleIt; // listview最上的item的position

	// 顶部切换列表
	private ArrayList<TypeEntity> typeTitles;
	/**
	 * Subject whose id is passed to the query; it starts as the first entry of typeTitles.
	 */
	private TypeEntity currentTitle;
	private Handler handler;

	private DBManager dbManager;
	private View attentionView;
	private TextView tvAttentionTitle;
	private TextView tvAttentionContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_list);
		app = MyOnlineExamination_Application.getInstance();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		initView();
		addListener();

		dbManager = new DBManager(this);
		// The handler must exist before initPopView, which passes it to PopContentView.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TITLE:
					// The old title is read before it is overwritten so that picking the same
					// subject again skips the reload.
					String preTitle = tvTitle.getText().toString();
					currentTitle = (TypeEntity) msg.obj;
					popTitle.dismiss();
					tvTitle.setText(currentTitle.getName());
					// 当选中的标题与之前的标题不相同时，重新加载数据
					if (!preTitle.equals(currentTitle.getName())) {
						updataView();
					}
					break;
				default:
					break;
				}
			}

			// Starts the new subject from page 1 with an empty list, the placeholder image and the
			// progress dialog showing until loadData finishes.
			private void updataView() {
				// 将所有view及与之相关的数据全部重置
				setNotClick();
				page = 1;
				
				allExams.clear();
				ivLoading.setVisibility(View.VISIBLE);
				lvContent.setVisibility(View.INVISIBLE);
				progressDialog.show();
				// An earlier empty load may have removed the footer; it is added again and the
				// adapter set again so the list includes the footer.
				if (lvContent.getFooterViewsCount() == 0) {
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				loadData();
			}

		};
		// The first page loads with the dialog up and the title locked; loadData's finally block
		// unlocks the title.
		initPopView();
		progressDialog.show();
		setNotClick();
		loadData();
	}

	private void initView() {
		findViewById(R.id.ll_select_exam_list).setVisibility(View.GONE);
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.tv_title_exam_list);

		ivLoading = (ImageView) findViewById(R.id.iv_loading);

		lvContent = (MyListView) findViewById(R.id.lv_exam_list_content);

		rlTitle = (RelativeLayout) findViewById(R.id.rl_title_exam_list);
		rlMainLayout = (RelativeLayout) findViewById(R.id.rl_mainlayout_exam_list);
		rlBottomContent = (RelativeLayout) findViewById(R.id.rl_bottom_content_exam_list);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");

		pb = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.coursea_class_addmore, null);
		pb.setOnClickListener(null);
		int pb_padding = getResources().getDimensionPixelSize(R.dimen.size_8dp);
		pb.setPadding(0, pb_padding, 0, 0);

		allExams = new ArrayList<ExamEntity>();
		examList = new ArrayList<ExamEntity>();
		adapter = new ExamAdapter(this, allExams, true);
		adapter.setExams(allExams);
		lvContent.addFooterView(pb);
		lvContent.setAdapter(adapter);
		pb.setVisibility(View.INVISIBLE);
	}

	// 初始化顶部切换列表
	private void initPopView() {
		typeTitles = new ArrayList<TypeEntity>();
		// Ids go to queryExamsFromDB; names are shown in the title and compared by the handler to
		// detect a change of subject.
		typeTitles.add(new TypeEntity("1513", "英语"));
		typeTitles.add(new TypeEntity("1514", "考研数学"));
		typeTitles.add(new TypeEntity("1515", "政治"));
		typeTitles.add(new TypeEntity("1516", "管理类联考数学"));
		typeTitles.add(new TypeEntity("1517", "逻辑"));
		typeTitles.add(new TypeEntity("1518", "经济类联考数学"));
		typeTitles.add(new TypeEntity("1770", "管理类联考综合"));
		typeTitles.add(new TypeEntity("1771", "经济类联考综合"));
		typeTitles.add(new TypeEntity("1519", "中文写作"));
		typeTitles.add(new TypeEntity("1761", "专业课"));
		titleContent = new PopContentView(this, typeTitles, handler,
				MSG_TITLE);
		currentTitle = typeTitles.get(0);
		tvTitle.setText(currentTitle.getName());
		rlTitle.setOnClickListener(this);
	}

	private void setCanClick() {
		rlTitle.setClickable(true);
	}

	/**
	 * Locks the subject popup while a page is loading; setCanClick undoes it when loadData ends.
	 */
	private void setNotClick() {
		rlTitle.setClickable(false);
	}

	private void addListener() {
		lvContent.setOnRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-down restarts at page 1 with isUpRefresh set, so loadData clears the list
				// before adding the first page.
				page = 1;
				isUpRefresh = true;
				setNotClick();
				if (lvContent.getFooterViewsCount() == 0) {
					lvContent.addFooterView(pb);
					lvContent.setAdapter(adapter);
				}
				loadData();
			}
		});
		lvContent.setOnBottomRefreshListener(new MyListView.OnBottomRefreshListener() {

			@Override
			public void onBottomRefresh(int firstVisibleItem,
					int visibleItemCount, int totalItemCount,
					int lastVisiblePosition) {
				if (allExams.size() != 0) {
					// Acts only once the last visible position is the final item in the list's
					// count and some rows are already shown.
					if (lastVisiblePosition + 1 == totalItemCount) {
						firstVisibleIt = firstVisibleItem;
						// An empty last page means there is nothing more, so the footer is only
						// hidden; otherwise the next page loads.
						if (examList.size() == 0) {
							pb.setVisibility(View.GONE);
						} else {
							if (firstVisibleIt != 0) {
								pb.setVisibility(View.VISIBLE);
							}
							setNotClick();
							loadData();
						}
					}
				}

			}
		});
		lvContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list or the placeholder closes the subject popup; returning false
				// lets the touch continue to normal handling.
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
				// List positions are one ahead of the adapter, so position 0 is ignored and
				// position 3 maps to adapter item 2.
				if (position >= 1) {
					try {
						currentExam = adapter.getItem(position - 1);
						startShenLunActivity(currentExam);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		ivBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// UNSPECIFIED specs let the arrow view report its natural size, which then sizes the
		// popup.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		switch (v.getId()) {
		case R.id.rl_title_exam_list:
			if (titleContent != null) {
				if (popTitle == null) {
					View view = titleContent.getArrowView();
					arrawHeight = titleContent.getArrowHeight();
					view.measure(w, h);
					// The popup is the content size plus 80dp in width and 20dp in height.
					int popWidth = view.getMeasuredWidth()
							+ getResources().getDimensionPixelSize(
									R.dimen.size_80dp);
					int popHeight = view.getMeasuredHeight()
							+ getResources().getDimensionPixelSize(
									R.dimen.size_20dp);
					popTitle = new PopupWindow(view, popWidth, popHeight);

					popTitle.setBackgroundDrawable(new ColorDrawable(
							Color.TRANSPARENT));
					titleContent.setCurrentType(currentTitle);
				}
				if (popTitle.isShowing()) {
					popTitle.dismiss();
				} else {
					// The x offset centres the popup under the title: for a 400 px popup and a 200
					// px title, -(400 - 200) / 2 = -100.
					popTitle.showAsDropDown(tvTitle,
							-(popTitle.getWidth() - (tvTitle.getMeasuredWidth())) / 2,
							-arrawHeight);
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
		if (popTitle != null) {
			if (popTitle.isShowing()) {
				popTitle.dismiss();
			}
		}
	}

	/**
	 * Runs a query for the current subject and page, merges the result into allExams, and picks
	 * one of three cases: an empty later page, an empty first page, or rows to show; each case
	 * passes through finally.
	 */
	private synchronized void loadData() {
		examList.clear();
		examList = dbManager.queryExamsFromDB(currentTitle.getId(), page,
				pageSize);

		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// For a pull-down refresh, the old rows are dropped before page 1 is appended.
			if (isUpRefresh) {
				allExams.clear();
			}
			allExams.addAll(examList);
			// A later page came back empty; the toast shows only when the list has rows and is
			// scrolled away from its top, and the return still runs finally, so page is
			// incremented anyway.
			if (page != 1 && examList.size() == 0) {
				toast.setText("已无更多数据");
				if (firstVisibleIt != 0 && allExams.size() != 0) {
					toast.show();
				}
				lvContent.removeFooterView(pb); // 防止已无更多数据的时候再上拉加载
				// 再拉动最后的布局会不断的往上跳
				ivLoading.setVisibility(View.INVISIBLE);
				return;
			} else if (page == 1 && examList.size() == 0
					&& allExams.size() == 0) {

				// First page is empty and nothing is listed, so the placeholder image stays
				// visible and the footer is removed.
				toast.setText("暂无数据");
				toast.show();
				adapter.notifyDataSetChanged();
				lvContent.removeFooterView(pb);
				ivLoading.setVisibility(View.VISIBLE);

				return;
			}
			adapter.notifyDataSetChanged();
			// Only the first page switches between the placeholder and the list; later pages only
			// refresh the adapter.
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
			// Runs on every path, including after the early returns and exceptions, so the refresh
			// animation ends, the spinner hides and the title unlocks.
			if (isUpRefresh) {
				lvContent.onRefreshComplete();
				isUpRefresh = false;
			}
			page++;
			pb.setVisibility(View.GONE);
			setCanClick();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is consumed and routed to toBack; repeated back events and
		// other keys return false.
		boolean back = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			toBack();
			return true;
		}
		return back;
	}

	private void toBack() {
		dismiss();
		// If attentionView is showing, back removes it and unlocks the title instead of closing
		// the screen.
		if (attentionView != null && attentionView.isShown()) {
			rlBottomContent.removeView(attentionView);
			rlTitle.setClickable(true);
		} else {
			finish();
		}

	}

	private void startShenLunActivity(ExamEntity currentExam) {
		try {
				if (currentTitle != null) {
					Intent intent = new Intent(this,
							Question_Activity.class);
					// Extras for Question_Activity: the paper id, and isxingce, which is always
					// true from this screen.
					intent.putExtra("testpaper_id", currentExam.getId());
					intent.putExtra("isxingce", true);
					startActivity(intent);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
