/*
 * Shows an exam's questions, each with a collapsible answer, and for sort ids other than "1003"
 * adds a second tab of materials. onCreate checks a login flag in shared preferences and either
 * opens the login screen for a result or calls init directly. init builds the request URL and
 * starts GetDATA_Task, which fetches JSON in the background and parses it with Gson. On the UI
 * thread, initViewFromObject then fills the left scroll view with questions and, when needed, a
 * right scroll view with materials. Question images load through AsyncImageLoader, whose callback
 * finds each ImageView by its path tag and sizes it with setIvToFitScreen.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvavex.android.onlineexamination.kaoyan.entity.JieXiEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Baseinfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Body;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Info;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Proinfo;
import com.pelvavex.android.onlineexamination.kaoyan.utils.AsyncImageLoader;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.utils.URLImageParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The layout holds a title bar, an optional two-tab header and llBody, which shows one scroll view
 * at a time.
 */
public class Exam_List_Cailiao_Activity extends BaseActivity {

	private static final String tag = "Exam_List_Cailiao_Activity";
	private TextView tvCailiao;
	private TextView tvJiexi;
	private TextView tvTitle;

	private LinearLayout llJiexi;
	private LinearLayout llCailiao;

	private MyOnlineExamination_Application app;
	private LinearLayout llBody;
	private LayoutInflater inflater;
	private ViewGroup.LayoutParams params;
	private ViewGroup.LayoutParams layoutParams;
	private ScrollView scrollViewLeft;
	private ScrollView scrollViewRight;
	/**
	 * Target width in pixels for question images and for HTML images inside the text views: the
	 * display width minus the left and right padding.
	 */
	private int containerWidth;
	private int bgLeftBlueRes;
	private int bgLeftWhiteRes;
	private int bgRightBlueRes;
	private int bgRightWhiteRes;
	private ProgressDialog progressDialog;
	private LinearLayout llRightTitle;
	private String url;
	private String title;
	private ImageView ivBack;
	/**
	 * Keeps its default of false unless the sort id is "1003", so any unknown sort id is handled
	 * like "1002" and gets the materials tab.
	 */
	private boolean isMianshi;
	private ArrayList<JieXiEntity> jiexiData;
	private ArrayList<String> cailiaoData;
	private ImageView ivLoading;
	/**
	 * Filled in by init before initView runs, because initView subtracts it twice from the screen
	 * width.
	 */
	private int padding;
	private String examTitle;
	private AsyncImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_list_cailiao_mianshi);
		// The screen needs a logged-in user, so without the "login" flag it waits for the login
		// activity's result before building anything.
		SharedPreferences prefer = getSharedPreferences("online", MODE_PRIVATE);
		boolean isLogin = prefer.getBoolean("login", false);
		if (!isLogin) {
			Intent intent = new Intent(this, User_Login_Activity.class);
			startActivityForResult(intent, 0);
		} else {
			init();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any RESULT_OK result runs init. Any other result
		// closes the screen, so cancelling the login also leaves it.
		if (resultCode == RESULT_OK) {
			init();
		} else {
			finish();
		}
	}

	private void init() {
		app = MyOnlineExamination_Application.getInstance();
		// view初始化
		inflater = getLayoutInflater();
		layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Must come before initView. For example, a 1080 px wide display with 36 px padding gives
		// containerWidth = 1080 - 72 = 1008.
		padding = getResources().getDimensionPixelSize(R.dimen.size_12dp);
		initView();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");

		// The lookup only searches scrollViewLeft. That works because tagged ImageViews are only
		// created in initJieXiView, which adds them under llJiexi inside that scroll view.
		imageLoader = new AsyncImageLoader(this, new AsyncImageLoader.Callback() {
			@Override
			public void imageLoaded(String path, Bitmap bitmap) {
				if (bitmap != null) {
					ImageView iv = (ImageView) scrollViewLeft.findViewWithTag(path);
					setIvToFitScreen(iv, bitmap);
				}
			}
		});

		// URL获取
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		StringBuffer sb2 = new StringBuffer();
		// The result has the form <host>/page/doanswer/id/<id>/sid/<sid>, using the id extra
		// passed in by the caller.
		url = sb2.append(app.getUrl_host()).append("/page/doanswer/id/")
				.append(id).append("/sid/").append(app.getSid()).toString();
		// The dialog stays up until GetDATA_Task.onPostExecute dismisses it.
		progressDialog.show();
		new GetDATA_Task().execute();
	}

	private void initView() {
		params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		containerWidth = wm.getDefaultDisplay().getWidth() - padding * 2;
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvJiexi = (TextView) findViewById(R.id.tv_jiexi_exam_list_cailiao_mianshi);
		tvCailiao = (TextView) findViewById(R.id.tv_cailiao_exam_list_cailiao_mianshi);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		llRightTitle = (LinearLayout) findViewById(R.id.ll_cailiao_jiexi_exam_list_cailiao_mianshi);
		llBody = (LinearLayout) findViewById(R.id.ll_body_exam_list_cailiao_mianshi);
		// The left (analysis) panel is always created here. The right panel exists only after
		// setupCaiLiao runs.
		scrollViewLeft = new ScrollView(this);
		scrollViewLeft.setLayoutParams(params);
		llJiexi = new LinearLayout(this);
		llJiexi.setLayoutParams(params);
		llJiexi.setOrientation(LinearLayout.VERTICAL);
		llJiexi.setPadding(padding, padding, padding, padding);
		scrollViewLeft.addView(llJiexi);
		addMianShiListener();
	}

	/**
	 * 申论，行测页设置监听
	 */
	private void addShenlunListener() {
		// Each tab replaces all of llBody's content with its own scroll view and restyles both tab
		// labels.
		tvJiexi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setLeftSelectBackground();
				llBody.removeAllViews();
				llBody.addView(scrollViewLeft);
			}
		});
		tvCailiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRightSelectBackground();
				llBody.removeAllViews();
				llBody.addView(scrollViewRight);
			}
		});
	}

	/**
	 * 面试页面设置监听
	 */
	private void addMianShiListener() {
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops the image loader before leaving, so later callbacks do not reach this
				// closed screen.
				if (imageLoader != null) {
					imageLoader.quit();
				}
				finish();
			}
		});
	}

	/**
	 * 左侧显示选中背景
	 */
	private void setLeftSelectBackground() {
		// The resource ids used here are zero until initRightTitleBgRes runs. setupCaiLiao calls
		// it before these listeners are attached.
		tvJiexi.setBackgroundResource(bgLeftWhiteRes);
		tvCailiao.setBackgroundResource(bgRightBlueRes);
		tvJiexi.setTextColor(Color.parseColor("#333333"));
		tvCailiao.setTextColor(Color.WHITE);
	}

	/**
	 * 右侧显示选中背景
	 */
	private void setRightSelectBackground() {
		tvJiexi.setBackgroundResource(bgLeftBlueRes);
		tvCailiao.setBackgroundResource(bgRightWhiteRes);
		tvJiexi.setTextColor(Color.WHITE);
		tvCailiao.setTextColor(Color.parseColor("#333333"));
	}

	/**
	 * 初始化右上角标记背景资源
	 */
	private void initRightTitleBgRes() {
		bgLeftBlueRes = R.drawable.bg_jiexi_left_blue_216cad;
		bgLeftWhiteRes = R.drawable.bg_jiexi_left_white;
		bgRightBlueRes = R.drawable.bg_jiexi_right_blue_216cad;
		bgRightWhiteRes = R.drawable.bg_jiexi_right_white;
	}

	/**
	 * Checks the data in order: missing info, then the data each mode requires. Next it builds the
	 * materials panel, sets the title, and fills both panels. Finally it shows the left panel.
	 */
	private void initViewFromObject(final XingCe_Question xingce) {
		XingCe_Question_Info info = xingce.getInfo();
		ArrayList<XingCe_Question_Body> bodys = xingce.getBodys();
		Map<String, XingCe_Question_Proinfo> proinfo = xingce.getProinfos();
		Map<String, XingCe_Question_Baseinfo> baseinfo = xingce.getBaseinfo();
		if (info == null) {
			Tools.showInfo(Exam_List_Cailiao_Activity.this, "暂无数据");
			return;
		}

		if ("1002".equals(info.getSortid())) {
			isMianshi = false;
		} else if ("1003".equals(info.getSortid())) {
			tvTitle.setText("面试");
			isMianshi = true;
		}

		if (isMianshi) {
			if (proinfo == null || bodys == null) {
				Tools.showInfo(Exam_List_Cailiao_Activity.this, "暂无数据");
				return;
			}
		} else {
			// Non-interview exams need the question bodies with their details, or the materials
			// map, or both.
			if ((proinfo == null || bodys == null) && baseinfo == null) {
				Tools.showInfo(Exam_List_Cailiao_Activity.this, "暂无数据");
				return;
			}
			// Must run before initCaiLiaoView, which adds to the llCailiao created here.
			setupCaiLiao();
		}

		// 设置标题
		examTitle = info.getTitle();
		// 初始化解析
		if (bodys != null && proinfo != null)
			initJieXiView(bodys, proinfo);
		// 初始化材料
		if (!isMianshi && baseinfo != null) {
			initCaiLiaoView(baseinfo);
		}
		// The analysis tab is shown first. This matches the state before any tab is clicked.
		llBody.addView(scrollViewLeft);
	}

	private void setupCaiLiao() {
		scrollViewRight = new ScrollView(this);
		scrollViewRight.setLayoutParams(params);
		llCailiao = new LinearLayout(this);
		llCailiao.setLayoutParams(params);
		llCailiao.setOrientation(LinearLayout.VERTICAL);
		llCailiao.setPadding(padding, padding, padding, padding);
		scrollViewRight.addView(llCailiao);
		llRightTitle.setVisibility(View.VISIBLE);
		initRightTitleBgRes();
		addShenlunListener();
	}

	/**
	 * Builds a bold heading from examTitle. The text is white when night mode is on and dark grey
	 * otherwise.
	 */
	private TextView creatExamTitle() {
		TextView tvTitleExam = new TextView(this);
		tvTitleExam.setLayoutParams(params);
		tvTitleExam.setPadding(0, 0, 0, padding);
		tvTitleExam.getPaint().setFakeBoldText(true);
		tvTitleExam.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.size_14dp));
		if (Tools.isNightModeOpen(this)) {
			tvTitleExam.setTextColor(Color.WHITE);
		} else {
			tvTitleExam.setTextColor(Color.parseColor("#333333"));
		}
		tvTitleExam.setText(examTitle);
		return tvTitleExam;
	}

	/**
	 * Entries are numbered in the map's key iteration order, and null entries are skipped without
	 * using up a number. For example, with values null, A, B the labels are 材料1 for A and 材料2 for
	 * B.
	 */
	private void initCaiLiaoView(final Map<String, XingCe_Question_Baseinfo> baseinfo) {
		llCailiao.addView(creatExamTitle());
		Iterator<String> iterator = baseinfo.keySet().iterator();
		int i = 1;
		while (iterator.hasNext()) {
			final XingCe_Question_Baseinfo base = baseinfo.get(iterator.next());
			if (base != null) {
				LinearLayout view = (LinearLayout) inflater.inflate(
						R.layout.exam_list_cailiao_mianshi_item, null);
				TextView tvQusNum = (TextView) view
						.findViewById(R.id.tv_questionNum_examlist_cailaiomianshi_item);
				final TextView tvQus = (TextView) view
						.findViewById(R.id.tv_question_examlist_cailaiomianshi_item);
				tvQusNum.setText("材料" + i);
				final URLImageParser p = new URLImageParser(tvQus, Exam_List_Cailiao_Activity.this, containerWidth);
				// Renders the HTML again once the parser reports its images have loaded, so they
				// show in place of the first render.
				p.setOnLoadOkListener(new URLImageParser.OnLoadOkListener() {
					@Override
					public void invalidate() {
						tvQus.setText(Html.fromHtml(base.getContent(), p, null));
					}
				});
				tvQus.setText(Html.fromHtml(base.getContent(),
						p, null));
				llCailiao.addView(view);
				i++;
			}
		}
	}

	/**
	 * 初始化解析页面
	 */
	private void initJieXiView(ArrayList<XingCe_Question_Body> bodys,
			Map<String, XingCe_Question_Proinfo> proinfo) {
		// The heading is added before the early return. A panel with more than one child therefore
		// has at least one real item, which is what onPostExecute checks.
		llJiexi.addView(creatExamTitle());
		XingCe_Question_Body body = bodys.isEmpty() ? null : bodys.get(0);
		if (body == null || body.getTid() == null
				|| body.getTid().size() == 0) {
			return;
		}
		List<String> bodyTids = body.getTid();
		for (int i = 0; i < bodyTids.size(); i++) {
			XingCe_Question_Proinfo pro = proinfo.get(bodyTids.get(i));
			if (pro == null) {
				continue;
			}
			LinearLayout view = (LinearLayout) inflater.inflate(
					R.layout.exam_list_cailiao_mianshi_item, null);
			TextView tvQusNum = (TextView) view
					.findViewById(R.id.tv_questionNum_examlist_cailaiomianshi_item);
			final TextView tvQus = (TextView) view
					.findViewById(R.id.tv_question_examlist_cailaiomianshi_item);
			TextView tvAns = (TextView) view
					.findViewById(R.id.tv_answer_examlist_cailaiomianshi_item);
			LinearLayout llshowAns = (LinearLayout) view
					.findViewById(R.id.ll_showAnswer_examlist_cailaiomianshi_item);
			final LinearLayout llAns = (LinearLayout) view
					.findViewById(R.id.ll_answer_examlist_cailaiomianshi_item);
			tvQusNum.setText("题目" + (i + 1));
			if (!Tools.isNull(pro.getTitle())) {
				URLImageParser pTitle = new URLImageParser(tvQus, this, containerWidth);
				tvQus.setText(Html.fromHtml(pro.getTitle(), pTitle, null));
			} else {
				tvQus.setVisibility(View.GONE);
			}
			if (!Tools.isNull(pro.getTitles())) {
				String path = Tools.replaceSpace(pro.getTitles());
				ImageView iv = new ImageView(this);
				iv.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.size_10dp));
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				// The tag is the path. This is how the image loader callback finds the view once
				// the bitmap arrives.
				iv.setTag(path);
				// If a bitmap comes back right away it is sized here. Otherwise the view keeps no
				// image until the loader's callback sizes it.
				Bitmap bm = imageLoader.loadImage(path);
				if (bm != null) {
					setIvToFitScreen(iv, bm);
				}
				// Inserts the picture at child index 2 of the inflated item instead of appending
				// it at the end.
				view.addView(iv, 2);
			}
			if (!Tools.isNull(pro.getContent())) {
				tvAns.setText(Html.fromHtml(pro.getContent()));
				tvAns.setVisibility(View.VISIBLE);
			}

			if (!Tools.isNull(pro.getAskpic())) {
				String path = Tools.replaceSpace(pro.getAskpic());
				ImageView iv = new ImageView(this);
				iv.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.size_10dp));
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setTag(path);
				Bitmap bm = imageLoader.loadImage(path);
				if (bm != null) {
					setIvToFitScreen(iv, bm);
				}
				// The answer image goes inside llAns, so it hides and shows together with the
				// answer text.
				llAns.addView(iv);
			}
			llshowAns.setVisibility(View.VISIBLE);
			llshowAns.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the row switches the answer block between GONE and VISIBLE.
					if (llAns.getVisibility() == View.GONE) {
						llAns.setVisibility(View.VISIBLE);
					} else {
						llAns.setVisibility(View.GONE);
					}
				}
			});
			llJiexi.addView(view);
		}
	}

	/**
	 * Scales the view to containerWidth and keeps the bitmap's aspect ratio. For example, a
	 * 500×250 bitmap with containerWidth 1000 gets a height of 1000 × 250 / 500 = 500. A bitmap of
	 * width zero keeps its existing layout params.
	 */
	private void setIvToFitScreen(ImageView iv, final Bitmap bm) {
		iv.setImageBitmap(bm);
		int newHeight = -1;
		if (bm.getWidth() != 0) {
			newHeight = (containerWidth * bm.getHeight()) / bm.getWidth();
			iv.setLayoutParams(new LinearLayout.LayoutParams(containerWidth, newHeight));
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bm != null) {
					// The full-size viewer gets the bitmap from the application object, not
					// through the Intent.
					app.setToShowPic(bm);
					Intent intent = new Intent(Exam_List_Cailiao_Activity.this, Exam_ShowPic_Activity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Runs the network request and parsing off the UI thread. The parsed object is kept in a field
	 * and read by onPostExecute.
	 */
	class GetDATA_Task extends AsyncTask<String, Integer, String> {

		private XingCe_Question xingce;

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = HttpUtil.getData(Exam_List_Cailiao_Activity.this, url,
						null, 1);

				Gson gson = new Gson();
				xingce = gson.fromJson(result, XingCe_Question.class);

			} catch (OffNetException e) {
				e.printStackTrace();
				// This marker string separates a network failure from other errors. Other
				// exceptions leave xingce null, and onPostExecute then shows 暂无数据.
				result = "ConnectException";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Skips all UI work if the screen is already closing when the request finishes.
			if (!Exam_List_Cailiao_Activity.this.isFinishing()) {
				progressDialog.dismiss();
				if ("ConnectException".equals(result)) {
					Toast.makeText(Exam_List_Cailiao_Activity.this, "网络连接失败，请检查一下网络设置！",
							Toast.LENGTH_SHORT).show();
				} else if (xingce == null) {
					Tools.showInfo(Exam_List_Cailiao_Activity.this, "暂无数据");
				} else {
					try {
						initViewFromObject(xingce);
						// Hides the loading image only when a panel has more than its heading,
						// meaning at least one question or material was shown.
						if ((llJiexi != null && llJiexi.getChildCount() > 1)
								|| (llCailiao != null && llCailiao.getChildCount() > 1)) {
							ivLoading.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// Any error while building the views ends in the same 暂无数据 message as
						// missing data.
						e.printStackTrace();
						Tools.showInfo(Exam_List_Cailiao_Activity.this, "暂无数据");
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// init may never have run if the login was cancelled, so the loader can still be null
		// here.
		if (imageLoader != null) {
			imageLoader.quit();
		}
	}
}
