/*
 * Shows the questions a logged-in user has collected, one per page in a ViewPager, and loads them
 * from the server ten at a time. onCreate either starts the login screen or calls init. init
 * starts Get_Collect_DATA_Task, which merges each fetched page into `question`. setView then
 * rebuilds tid_list and my_question_list, and setupViewPager installs a new adapter. The adapter
 * builds each page through getType, which picks a layout builder by question type and restores any
 * stored answer. Instantiating the last loaded page starts the next fetch. The fields num (current
 * page), sum (loaded count) and question_sum (server total) are shared by navigation, the adapter
 * and the page listener, and the header button toggles the current question's collected state
 * through Put_Head_Collect_Task.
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
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Bodys;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Question_Number;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Baseinfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Body;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Proinfo;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.utils.BitmapUtils;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.utils.URLImageParser;
import com.pelvavex.android.onlineexamination.kaoyan.utils.URLImageParser.OnLoadOkListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every page and panel here is built from data held in memory; the only persistence is the cached
 * image files under app_data's image path.
 */
public class Collect_Question_Activity extends BaseActivity {
	/**
	 * Letter labels A to J: index i is both the display prefix and the view tag of option i, so a
	 * page can label at most ten options.
	 */
	private ArrayList<String> sort_en = new ArrayList<String>();
	private MyOnlineExamination_Application app_data;
	private ProgressDialog progressDialog;
	/**
	 * One Toast is reused, so a new message replaces the current text instead of queueing another
	 * toast.
	 */
	private Toast toast;

	/**
	 * handler runs nextQustionTask 100 ms after a single-choice click, which advances to the next
	 * page on its own.
	 */
	private Handler handler;
	private Runnable nextQustionTask;

	/**
	 * Letters of the options on the page being built or clicked; it is cleared and refilled each
	 * time, so it never holds options from more than one page.
	 */
	private ArrayList<String> item_list = new ArrayList<String>();
	/**
	 * Scratch list for multi-choice toggling, rebuilt from the stored answer string on every
	 * click.
	 */
	private ArrayList<String> more_item = new ArrayList<String>();
	/**
	 * Answer records grouped per body, in the same order as question.getBodys(); they are reached
	 * through a tid_list entry's bodys_id and list_id.
	 */
	private ArrayList<My_Bodys> my_question_list = new ArrayList<My_Bodys>();

	// 获取当前tid的信息
	private ArrayList<My_Question_Number> tid_list = new ArrayList<My_Question_Number>();

	/**
	 * Replaced by a fresh instance on every fetch, so getCount always reflects the current sum.
	 */
	private XingCePagerAdapter adapter;
	/**
	 * Merged result of every fetched page: bodies hold tid lists, proinfos are keyed by tid, and
	 * baseinfo is keyed by base id.
	 */
	private XingCe_Question question;

	private TextView q_footer_num;
	private ViewPager vpContent;

	private ImageView head_back;
	private ImageView head_back_question_collect_img;

	long starttime = 0;

	/**
	 * 已加载题目数量
	 */
	private int sum = 0;

	/**
	 * 当前第几道题
	 */
	private int num = 0;

	/**
	 * 收藏列表数量
	 */
	private int question_sum;

	/**
	 * Next page number to request; it only increments when a page brought at least one tid.
	 */
	private int url_page = 1;

	/**
	 * When true, option clicks are ignored and an answer panel is appended under each question.
	 */
	private boolean isanswer = false;
	private boolean iscollect_exams = false;

	private boolean isLogin;
	private boolean isFirstLoad;

	private String pid_id;
	private String bg_notSelect;
	private String bg_selected;

	private Gson gson = new Gson();

	/**
	 * Cleared when a page is short, when the loaded count reaches the server total, or when a
	 * response cannot be parsed as JSON.
	 */
	private boolean hasMore = true;

	/**
	 * Screen width minus the 12dp padding on both sides; URLImageParser uses it to size images
	 * inside the shared material.
	 */
	private int containerWidth;

	// 新试题的id
	private String new_question_id = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once with an empty text; callers set the text before each show().
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		app_data = (MyOnlineExamination_Application) getApplicationContext();
		handler = new Handler();
		nextQustionTask = new Runnable() {
			public void run() {
				next_Question();
			}
		};
		// Both flags come from the launching Intent and default to false; without iscollect_exams,
		// init never starts a fetch.
		isanswer = getIntent().getBooleanExtra("isanswer", false);
		iscollect_exams = getIntent().getBooleanExtra("iscollect_exams",
				false);
		sort_en.add("A");
		sort_en.add("B");
		sort_en.add("C");
		sort_en.add("D");
		sort_en.add("E");
		sort_en.add("F");
		sort_en.add("G");
		sort_en.add("H");
		sort_en.add("I");
		sort_en.add("J");
		setContentView(R.layout.question);
		// The "login" flag in the "online" preferences decides the path. Logged-out users get the
		// login screen for a result, and init waits until onActivityResult receives RESULT_OK.
		SharedPreferences settings = getSharedPreferences("online", MODE_PRIVATE);
		isLogin = settings.getBoolean("login", false);
		if (!isLogin) {
			Intent intent = new Intent(this, User_Login_Activity.class);
			startActivityForResult(intent, 0);
		} else {
			init();
		}

	}

	/**
	 * sort_id arrives as a 1-based string, so "3" selects page index 2; the vpContent check covers
	 * results that arrive before init has found the pager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			init();
		} else if (resultCode == 10) {
			finish();
		} else if (resultCode == 100) {
			// Code 100 also switches on answer mode before jumping; code 123 only jumps.
			isanswer = true;
			num = Integer.parseInt(data.getStringExtra("sort_id")) - 1;
			if (vpContent != null)
				vpContent.setCurrentItem(num);
		} else if (resultCode == 123) {
			num = Integer.parseInt(data.getStringExtra("sort_id")) - 1;
			if (vpContent != null)
				vpContent.setCurrentItem(num);
		}
	}

	private void init() {
		SharedPreferences settings = getSharedPreferences("online", MODE_PRIVATE);
		// Night mode chooses the pair of background colours used for unselected and selected
		// option rows.
		boolean isNight = settings.getBoolean("night", false);
		bg_notSelect = isNight ? "#1d1d1d" : "#f5f5f5";
		bg_selected = isNight ? "#353535" : "#e8e8e8";

		int padding = getResources().getDimensionPixelSize(
				R.dimen.size_12dp);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Example: a 1080 px display with 36 px padding gives 1080 - 72 = 1008.
		containerWidth = wm.getDefaultDisplay().getWidth() - padding * 2;
		isFirstLoad = true;
		vpContent = (ViewPager) findViewById(R.id.q_body);
		head_back = (ImageView) findViewById(R.id.head_back);
		head_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finishActivity();
			}
		});

		// The dialog is dismissed in the finally block of Get_Collect_DATA_Task.onPostExecute,
		// once for each fetch that reaches it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();

		// pid_id is read here and put into every page request URL.
		if (iscollect_exams) {
			pid_id = getIntent().getStringExtra("pid_id");

			new Get_Collect_DATA_Task().execute();
		}
	}

	private void finishActivity() {
		finish();
	}

	protected void onResume() {
		super.onResume();
		// This only turns isFirstLoad off after the first resume while logged in.
		if (isLogin && isFirstLoad) {
			isFirstLoad = false;
		}
	}

	/**
	 * 整理题目数据
	 */
	private void getUserUseQuestionData() {
		// Rebuilds the flat page index (tid_list) and the answer records from `question`. sort_id
		// counts from 1 across all bodies, while list_id restarts at 0 in each body. A record that
		// already exists at the same (bodys_id, list_id) is reused, so answers and collect flags
		// survive a new page being appended. For example, if body 0 grows from 10 to 20 tids,
		// slots 0 to 9 keep their records and slots 10 to 19 get new ones.
		int bodys_id = 0;
		int list_id;
		int sort_id = 1;
		tid_list.clear();
		ArrayList<My_Bodys> old_list = new ArrayList<My_Bodys>(my_question_list); // 已有的作答记录
		my_question_list.clear();
		for (XingCe_Question_Body bodys : question.getBodys()) {
			list_id = 0;
			ArrayList<My_QuestionInfo> question_list = new ArrayList<My_QuestionInfo>();
			for (String tid : bodys.getTid()) {
				My_Question_Number q_num = new My_Question_Number();
				q_num.setBodys_id(bodys_id);
				q_num.setList_id(list_id);
				q_num.setTid(tid);
				tid_list.add(q_num);

				My_QuestionInfo my_question_answer_list = bodys_id < old_list.size()
						&& list_id < old_list.get(bodys_id).getQuestion_list().size() ? old_list
						.get(bodys_id).getQuestion_list().get(list_id) : new My_QuestionInfo();
				my_question_answer_list.setSort_id(sort_id + "");
				my_question_answer_list.setTid(tid);
				// A tid with no proinfo throws here; the exception is swallowed and that record's
				// ttype stays unchanged.
				try {
					my_question_answer_list.setTtype(question.getProinfos()
							.get(tid).getTtype());
				} catch (Exception e) {
				}
				question_list.add(my_question_answer_list);
				sort_id++;
				list_id++;
			}
			My_Bodys my_question = new My_Bodys();
			my_question.setBodyid(bodys.getBodyid());
			my_question.setTitle(bodys.getTitle());
			my_question.setQuestion_list(question_list);
			my_question_list.add(my_question);

			bodys_id++;
		}

	}

	/**
	 * 设置view 
	 */
	private void setView() {
		// Must run after `question` is set, since getUserUseQuestionData reads it; sum then equals
		// the number of pages the adapter will show.
		starttime = System.currentTimeMillis();

		getUserUseQuestionData();

		sum = tid_list.size();
		// question_sum is the server's total, which can be larger than sum while more pages remain
		// to load.
		if (iscollect_exams)
			question_sum = question.getNum();

		// head
		RelativeLayout head_collect = (RelativeLayout) findViewById(R.id.head_collect);
		head_back_question_collect_img = (ImageView) head_collect
				.findViewById(R.id.head_back_question_collect_img);
		// Each click starts a new task that acts on the page that is current at that moment (num).
		head_collect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new Put_Head_Collect_Task().execute();
			}
		});
		if (iscollect_exams) {
			head_collect.setVisibility(View.VISIBLE);
			head_back_question_collect_img.setBackgroundResource(R.drawable.tx_scs);
		}

		// footer
		q_footer_num = (TextView) findViewById(R.id.q_footer_num);

		ImageView q_footer_up = (ImageView) findViewById(R.id.q_footer_up);
		q_footer_up.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				up_Question();
			}
		});

		ImageView q_footer_next = (ImageView) findViewById(R.id.q_footer_next);
		q_footer_next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				next_Question();
			}
		});
	}

	/**
	 * Appends the answer panel for choice questions: the stored user answer, the correct answer,
	 * the analysis and proinfos.getKd(). The user answer is shown green only when it equals the
	 * correct answer string exactly, and red otherwise, including when no answer was given.
	 */
	private void setView_Item_Answer(LinearLayout radiogroup_ll,
			XingCe_Question_Proinfo proinfos, int position) {
		RelativeLayout question_answer = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.question_answer, null);
		TextView my_answer = (TextView) question_answer
				.findViewById(R.id.q_a_nda);
		TextView answer = (TextView) question_answer.findViewById(R.id.q_a_da);
		TextView q_a_jx_text = (TextView) question_answer
				.findViewById(R.id.q_a_jx_text);
		TextView q_a_kd_text = (TextView) question_answer
				.findViewById(R.id.q_a_kd_text);

		my_answer.setText(my_question_list
				.get(tid_list.get(position).getBodys_id()).getQuestion_list()
				.get(tid_list.get(position).getList_id()).getUser_answer());
		answer.setText(proinfos.getAnswer());
		if (proinfos.getAnalysis() != null
				&& !"".equals(proinfos.getAnalysis())) {
			// Concatenating the Spanned from Html.fromHtml with a String yields plain text, so
			// tags are stripped and no styling remains.
			q_a_jx_text
					.setText("    " + Html.fromHtml(proinfos.getAnalysis()));
		}
		q_a_kd_text.setText(proinfos.getKd());

		if (proinfos.getAnswer() != null
				&& proinfos
						.getAnswer()
						.equals(my_question_list
								.get(tid_list.get(position).getBodys_id())
								.getQuestion_list()
								.get(tid_list.get(position).getList_id())
								.getUser_answer())) {
			my_answer.setTextColor(Color.parseColor("#619916"));
		} else {
			my_answer.setTextColor(Color.parseColor("#c31f28"));
		}

		radiogroup_ll.addView(question_answer);
	}

	/**
	 * Answer panel for fill-in and essay questions. It hides the user-answer/correct-answer row
	 * and shows proinfos.getContent() in the analysis slot, next to proinfos.getKd().
	 */
	private void setView_Item_Answer_Fro_QA(LinearLayout radiogroup_ll,
			XingCe_Question_Proinfo proinfos, int position) {
		RelativeLayout question_answer = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.question_answer, null);

		TextView q_a_jx_text = (TextView) question_answer
				.findViewById(R.id.q_a_jx_text);
		TextView q_a_kd_text = (TextView) question_answer
				.findViewById(R.id.q_a_kd_text);

		((LinearLayout) question_answer.findViewById(R.id.q_a_daan)).setVisibility(View.GONE);

		if (proinfos.getContent() != null
				&& !"".equals(proinfos.getContent())) {
			q_a_jx_text
					.setText("    " + Html.fromHtml(proinfos.getContent()));
		}
		q_a_kd_text.setText(proinfos.getKd());

		radiogroup_ll.addView(question_answer);
	}

	/**
	 * 下一题
	 */
	private void next_Question() {
		// Moves forward only while num is below both question_sum - 1 and sum - 1. Example: with
		// question_sum 25, sum 20 and num 19, the first test passes and the second fails, so
		// nothing moves until more pages load. Once num reaches question_sum - 1, it is clamped
		// there and a toast is shown.
		if (adapter != null) {
			if (num < question_sum - 1) {
				if (num < sum - 1) {
					num++;
					vpContent.setCurrentItem(num);
				}
			} else {
				num = question_sum - 1;
				toast.setText("已经是最后一题了.");
				toast.show();
			}
		}
	}

	/**
	 * 上一题
	 */
	private void up_Question() {
		// Before the first load, adapter is null, so both navigation buttons do nothing.
		if (adapter != null) {
			if (num > 0) {
				num--;
				vpContent.setCurrentItem(num);
			} else {
				num = 0;
				toast.setText("这是第一题.");
				toast.show();
			}
		}
	}

	/**
	 * Chooses a builder by ttype: 1 single choice, 2 true/false, 3 fill-in, 4 essay, 5 multiple
	 * choice. All five use the question_judgment layout. A missing proinfo or any other ttype
	 * returns null, and the adapter then shows an empty View.
	 */
	private View getType(int position) {
		View view = null;
		XingCe_Question_Proinfo proinfos = getCurrentProinfos(position);
		View question_judgment = null;
		if (proinfos != null) {
			switch (proinfos.getTtype()) {
			case 1:// 1: 单选题
				question_judgment = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.question_judgment, null);
				LinearLayout radiogroup_ll = set_Single_Item(question_judgment,
						proinfos, position);
				if (isanswer)
					setView_Item_Answer(radiogroup_ll, proinfos, position);
				break;
			case 2:// 2: 判断题
				question_judgment = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.question_judgment, null);
				LinearLayout radiogroup_ll2 = set_Judgment_Item(
						question_judgment, proinfos, position);
				if (isanswer)
					setView_Item_Answer(radiogroup_ll2, proinfos, position);
				break;
			case 3:// 3: 填空题
				question_judgment = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.question_judgment, null);
				LinearLayout radiogroup_ll3 =set_QA_Item(question_judgment, proinfos, position);
				if (isanswer)
					setView_Item_Answer_Fro_QA(radiogroup_ll3, proinfos,
							position);
				break;
			case 4:// 4: 问答题
				question_judgment = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.question_judgment, null);
				LinearLayout radiogroup_ll4 =set_QA_Item1(question_judgment, proinfos, position);
				if (isanswer)
					setView_Item_Answer_Fro_QA(radiogroup_ll4, proinfos,
							position);
				break;
			case 5:// 5: 多选题
				question_judgment = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.question_judgment, null);
				LinearLayout radiogroup_ll5 =set_More_Item(question_judgment, proinfos, position);
				if (isanswer)
					setView_Item_Answer(radiogroup_ll5, proinfos, position);
				break;
			}
			view = question_judgment;
		}
		return view;
	}

	/**
	 * Sets up a fill-in page: the labelled title, an optional title image and optional shared
	 * material. It returns the option container, which holds no options here but receives the
	 * answer panel.
	 */
	private LinearLayout set_QA_Item(View question_judgment,
			XingCe_Question_Proinfo proinfos, int position) {
		TextView q_j_text = (TextView) question_judgment
				.findViewById(R.id.q_j_text);
		if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
			q_j_text.setText("[ 填空题 ] " + Html.fromHtml(proinfos.getTitle()));
		} else {
			q_j_text.setText("[ 填空题 ] ");
		}

		ImageView q_j_text_img = (ImageView) question_judgment
				.findViewById(R.id.q_j_text_img);
		// getTitles() holds an image URL. The cached file is the image path plus
		// Tools.changeUrl2Path(url) plus "img". On a cache miss, GetImgDATA_Task downloads the
		// image, saves it to that path and calls setImage again.
		if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {

			if (!setImage(app_data.getFile_image_path()
					+ Tools.changeUrl2Path(proinfos.getTitles()) + "img",
					q_j_text_img)) {
				new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
			}

		} else {
			q_j_text_img.setBackgroundDrawable(null);
		}

		// A base id of null, "" or "0" means the question has no shared material, and the q_j_info
		// block keeps its layout default.
		if ((proinfos.getBaseid() != null
				&& !"".equals(proinfos.getBaseid()) && !"0"
				.equals(proinfos.getBaseid()))) {
			setBaseInfos(question_judgment, proinfos.getBaseid());
		}
		// 其实 是 答题布局
		LinearLayout radiogroup_ll = (LinearLayout) question_judgment
				.findViewById(R.id.q_j_radiogroup);

		return radiogroup_ll;
	}
	
	/**
	 * Same steps as set_QA_Item, except for the essay label.
	 */
	private LinearLayout set_QA_Item1(View question_judgment,
			XingCe_Question_Proinfo proinfos, int position) {
		TextView q_j_text = (TextView) question_judgment
				.findViewById(R.id.q_j_text);
		if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
			q_j_text.setText("[ 问答题 ] " + Html.fromHtml(proinfos.getTitle()));
		} else {
			q_j_text.setText("[ 问答题 ] ");
		}

		ImageView q_j_text_img = (ImageView) question_judgment
				.findViewById(R.id.q_j_text_img);
		if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {

			if (!setImage(app_data.getFile_image_path()
					+ Tools.changeUrl2Path(proinfos.getTitles()) + "img",
					q_j_text_img)) {
				new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
			}

		} else {
			q_j_text_img.setBackgroundDrawable(null);
		}

		if (proinfos.getBaseid() != null
				&& !"".equals(proinfos.getBaseid())
				&& !"0".equals(proinfos.getBaseid())) {
			setBaseInfos(question_judgment, proinfos.getBaseid());
		}
		
		// 其实 是 答题布局
		LinearLayout radiogroup_ll = (LinearLayout) question_judgment
				.findViewById(R.id.q_j_radiogroup);

		return radiogroup_ll;
	}

	/**
	 * Fills the q_j_info block with the shared material for baseinfoid. HTML content goes through
	 * URLImageParser, and its load callback sets the text again so embedded images appear once
	 * fetched. An unknown id leaves the block untouched.
	 */
	private void setBaseInfos(View question_judgment, String baseinfoid) {
		LinearLayout baseinfo_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_info);
		final TextView text = (TextView) baseinfo_ll.findViewById(R.id.q_j_info_text);
		ImageView image = (ImageView) baseinfo_ll.findViewById(R.id.q_j_info_img);

		if (question.getBaseinfo().get(baseinfoid) != null) {
			final XingCe_Question_Baseinfo baseinfo = question.getBaseinfo()
					.get(baseinfoid);

			if (baseinfo != null) {
				baseinfo_ll.setVisibility(View.VISIBLE);
				if (baseinfo.getContent() != null
						&& !"".equals(baseinfo.getContent())) {
					// `text` and `p` are final because the callback sets the text again from
					// inside the listener.
					final URLImageParser p = new URLImageParser(text, this, containerWidth);
					p.setOnLoadOkListener(new OnLoadOkListener() {
						@Override
						public void invalidate() {
							text.setText(Html.fromHtml(baseinfo.getContent(), p, null));
						}
					});
					text.setText(Html.fromHtml(baseinfo.getContent(),p, null));
				} else {
					text.setVisibility(View.GONE);
				}

				// The material's image uses the same file cache and download fallback as a
				// question title image.
				if (baseinfo.getTitles() != null
						&& !"".equals(baseinfo.getTitles())) {

					if (!setImage(app_data.getFile_image_path()
							+ Tools.changeUrl2Path(baseinfo.getTitles())
							+ "img", image)) {
						new GetImgDATA_Task().execute(baseinfo.getTitles(),
								image);
					}

				} else {
					image.setBackgroundDrawable(null);
					image.setVisibility(View.GONE);
				}
			}

		}
	}

	/**
	 * 单选题
	 * 
	 * @param question_judgment
	 * @param position
	 * @return
	 */
	private LinearLayout set_Single_Item(View question_judgment,
			final XingCe_Question_Proinfo proinfos, final int position) {
		// When the question has a title image, the labels omit ". " (for example "A" instead of
		// "A. ").
		Boolean ISIMAGES = false;
		TextView q_j_text = (TextView) question_judgment
				.findViewById(R.id.q_j_text);
		if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
			q_j_text.setText("[ 单选题 ] " + Html.fromHtml(proinfos.getTitle()));
		} else {
			q_j_text.setText("[ 单选题 ] ");
		}

		ImageView q_j_text_img = (ImageView) question_judgment
				.findViewById(R.id.q_j_text_img);
		if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
			ISIMAGES = true;
			if (!setImage(app_data.getFile_image_path()
					+ Tools.changeUrl2Path(proinfos.getTitles()) + "img",
					q_j_text_img)) {
				new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
			}

		} else {
			q_j_text_img.setBackgroundDrawable(null);
		}

		if (proinfos.getBaseid() != null
				&& !"".equals(proinfos.getBaseid())
				&& !"0".equals(proinfos.getBaseid())) {
			setBaseInfos(question_judgment, proinfos.getBaseid());
		}

		final LinearLayout radiogroup_ll = (LinearLayout) question_judgment
				.findViewById(R.id.q_j_radiogroup);

		item_list.clear();
		// Options are separated by "&&", and optionnum, parsed from a string, sets how many rows
		// are built. Example: option "x&&y" with optionnum "3" gives "A. x", "B. y" and a bare "C.
		// ".
		String[] option = proinfos.getOption().split("\\&\\&");
		int optionnum = Integer.parseInt(proinfos.getOptionnum());
		for (int i = 0; i < optionnum; i++) {
			RelativeLayout j_radiobutton = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.question_judgment_item, null);

			String q_j_r_tag = "";
			if (ISIMAGES) {
				q_j_r_tag = sort_en.get(i);
			} else {
				q_j_r_tag = sort_en.get(i) + ". ";
			}
			if (option.length > i) {
				q_j_r_tag += option[i];
			}

			TextView j_item_text = (TextView) j_radiobutton
					.findViewById(R.id.q_j_i_text);
			j_item_text.setText(Html.fromHtml(q_j_r_tag));

			// The letter tag is how click handlers and restores find this row again through
			// findViewWithTag.
			j_radiobutton.setTag(sort_en.get(i));
			j_radiobutton.setOnClickListener(new OnClickListener() {
				// This uses the five-argument overload with isSingleItem true, so a click saves
				// the answer and then schedules the move to the next page.
				public void onClick(View v) {
					// 是否可点击
					if (!isanswer)
						onClickListener_Judgment(proinfos, radiogroup_ll,
								(String) v.getTag(), true, position);
				}
			});

			radiogroup_ll.addView(j_radiobutton);

			item_list.add(sort_en.get(i));
		}

		// 恢复上次作答的选项
		String user_answer = my_question_list
				.get(tid_list.get(position).getBodys_id()).getQuestion_list()
				.get(tid_list.get(position).getList_id()).getUser_answer();
		if (user_answer != null && !"".equals(user_answer))
			onClickListener_Judgment(proinfos, radiogroup_ll, user_answer,
					position);

		return radiogroup_ll;
	}

	/**
	 * 判断题（false,true）
	 * 
	 * @param question_judgment
	 * @param position
	 * @return
	 */
	private LinearLayout set_Judgment_Item(View question_judgment,
			final XingCe_Question_Proinfo proinfos, final int position) {

		// True/false pages always have exactly two rows, A and B, with fixed text. Their clicks
		// use the four-argument overload, so choosing an answer does not advance.
		TextView q_j_text = (TextView) question_judgment
				.findViewById(R.id.q_j_text);
		if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
			q_j_text.setText("[ 判断题 ] " + Html.fromHtml(proinfos.getTitle()));
		} else {
			q_j_text.setText("[ 判断题 ] ");
		}

		ImageView q_j_text_img = (ImageView) question_judgment
				.findViewById(R.id.q_j_text_img);
		if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {

			if (!setImage(app_data.getFile_image_path()
					+ Tools.changeUrl2Path(proinfos.getTitles()) + "img",
					q_j_text_img)) {
				new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
			}

		} else {
			q_j_text_img.setBackgroundDrawable(null);
		}

		if ((proinfos.getBaseid() != null
				&& !"".equals(proinfos.getBaseid()) && !"0"
				.equals(proinfos.getBaseid()))) {
			setBaseInfos(question_judgment, proinfos.getBaseid());
		}

		final LinearLayout radiogroup_ll = (LinearLayout) question_judgment
				.findViewById(R.id.q_j_radiogroup);

		item_list.clear();

		RelativeLayout j_radiobutton_a = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.question_judgment_item, null);

		TextView j_item_text_a = (TextView) j_radiobutton_a
				.findViewById(R.id.q_j_i_text);
		j_item_text_a.setText("A. 正确");
		j_radiobutton_a.setTag("A");
		j_radiobutton_a.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isanswer) {
					onClickListener_Judgment(proinfos, radiogroup_ll,
							(String) v.getTag(), position);
				}
			}
		});
		radiogroup_ll.addView(j_radiobutton_a);
		item_list.add("A");

		RelativeLayout j_radiobutton_b = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.question_judgment_item, null);

		TextView j_item_text_b = (TextView) j_radiobutton_b
				.findViewById(R.id.q_j_i_text);
		j_item_text_b.setText("B. 错误");
		j_radiobutton_b.setTag("B");
		j_radiobutton_b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isanswer) {
					onClickListener_Judgment(proinfos, radiogroup_ll,
							(String) v.getTag(), position);
				}
			}
		});
		radiogroup_ll.addView(j_radiobutton_b);
		item_list.add("B");

		// 恢复上次作答的选项
		String user_answer = my_question_list
				.get(tid_list.get(position).getBodys_id()).getQuestion_list()
				.get(tid_list.get(position).getList_id()).getUser_answer();
		if (user_answer != null && !"".equals(user_answer))
			onClickListener_Judgment(proinfos, radiogroup_ll, user_answer,
					position);

		return radiogroup_ll;
	}

	/**
	 * 多选题
	 * 
	 * @param question_judgment
	 * @param position
	 * @return
	 */
	private LinearLayout set_More_Item(View question_judgment,
			final XingCe_Question_Proinfo proinfos, final int position) {

		// Same layout steps as set_Single_Item, but the rows use question_more_item and clicks
		// toggle instead of replacing.
		Boolean ISIMAGES = false;
		TextView q_j_text = (TextView) question_judgment
				.findViewById(R.id.q_j_text);
		if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
			q_j_text.setText("[ 多选题 ] " + Html.fromHtml(proinfos.getTitle()));
		} else {
			q_j_text.setText("[ 多选题 ] ");
		}

		ImageView q_j_text_img = (ImageView) question_judgment
				.findViewById(R.id.q_j_text_img);
		if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
			ISIMAGES = true;
			if (!setImage(app_data.getFile_image_path()
					+ Tools.changeUrl2Path(proinfos.getTitles()) + "img",
					q_j_text_img)) {
				new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
			}

		} else {
			q_j_text_img.setBackgroundDrawable(null);
		}

		if ((proinfos.getBaseid() != null
				&& !"".equals(proinfos.getBaseid()) && !"0"
				.equals(proinfos.getBaseid()))) {
			setBaseInfos(question_judgment, proinfos.getBaseid());
		}

		final LinearLayout radiogroup_ll = (LinearLayout) question_judgment
				.findViewById(R.id.q_j_radiogroup);

		item_list.clear();
		String[] option = proinfos.getOption().split("\\&\\&");
		int optionnum = Integer.parseInt(proinfos.getOptionnum());
		for (int i = 0; i < optionnum; i++) {
			RelativeLayout j_radiobutton = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.question_more_item, null);

			String q_j_r_tag = "";
			if (ISIMAGES) {
				q_j_r_tag = sort_en.get(i);
			} else {
				q_j_r_tag = sort_en.get(i) + ". ";
			}

			if (option.length > i) {
				q_j_r_tag += option[i];
			}

			TextView j_item_text = (TextView) j_radiobutton
					.findViewById(R.id.q_j_i_text);
			j_item_text.setText(Html.fromHtml(q_j_r_tag));
			// The tag is the letter alone, which is what onClickListener_More and
			// onClickListener_More_NoAdd look up.
			j_radiobutton.setTag(sort_en.get(i));
			j_radiobutton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!isanswer)
						onClickListener_More(proinfos, (String) v.getTag(),
								position, radiogroup_ll);
				}
			});
			radiogroup_ll.addView(j_radiobutton);

			item_list.add(sort_en.get(i));
		}

		// 恢复上次作答的选项
		String user_answer = my_question_list
				.get(tid_list.get(position).getBodys_id()).getQuestion_list()
				.get(tid_list.get(position).getList_id()).getUser_answer();

		// A stored answer such as "A,C" is split on commas, and each letter is marked visually
		// without writing the answer again.
		if (user_answer != null && !"".equals(user_answer)) {
			for (String string : user_answer.split("\\,"))
				onClickListener_More_NoAdd(radiogroup_ll, string);
		}

		return radiogroup_ll;
	}

	/**
	 * 多选题点击事件
	 * 
	 * @param proinfos
	 * @param vtag
	 * @param position
	 * @param radiogroup_ll
	 */
	private void onClickListener_More(XingCe_Question_Proinfo proinfos,
			String vtag, int position, LinearLayout radiogroup_ll) {
		// Toggles one letter in the stored comma-joined answer and writes the result back. Letters
		// keep the order they were picked in: from "A,C", clicking B gives "A,C,B", and clicking C
		// gives "A". Clearing every letter saves "", which the restore step treats as no answer.
		RelativeLayout j_rb = (RelativeLayout) radiogroup_ll
				.findViewWithTag(vtag);
		ImageView j_item_icon = (ImageView) j_rb
				.findViewById(R.id.q_j_i_icon);
		String current = my_question_list
				.get(tid_list.get(position).getBodys_id()).getQuestion_list()
				.get(tid_list.get(position).getList_id()).getUser_answer();
		// It is rebuilt from the stored answer rather than kept between clicks, because more_item
		// is shared by every page.
		more_item.clear(); // 本题已选的选项
		if (current != null && !"".equals(current))
			more_item.addAll(Arrays.asList(current.split("\\,")));
		if (more_item.contains(vtag)) {
			// 是否包含 如果有则 移除
			more_item.remove(vtag);
			j_item_icon.setImageResource(R.drawable.tx_fw);
			j_rb.setBackgroundColor(Color.parseColor(bg_notSelect));
		} else {
			// 不包含 则添加
			more_item.add(vtag);
			j_item_icon.setImageResource(R.drawable.tx_fd);
			j_rb.setBackgroundColor(Color.parseColor(bg_selected));
		}

		// Joins the letters with commas and no spaces, the same format the restore step splits.
		String my_answer = "";
		int i = 0;
		for (String item : more_item) {
			if (i == 0) {
				my_answer = item;
			} else {
				my_answer = my_answer + "," + item;
			}
			i++;
		}
		add_My_Answer(proinfos, my_answer, position);
	}

	/**
	 * Only marks the row as selected; nothing is stored, since the answer already holds this
	 * letter.
	 */
	private void onClickListener_More_NoAdd(LinearLayout radiogroup_ll,
			String vtag) {
		RelativeLayout j_rb = (RelativeLayout) radiogroup_ll
				.findViewWithTag(vtag);
		ImageView j_item_icon = (ImageView) j_rb
				.findViewById(R.id.q_j_i_icon);

		j_item_icon.setImageResource(R.drawable.tx_fd);
		j_rb.setBackgroundColor(Color.parseColor(bg_selected));
	}

	/**
	 * 单选题点击
	 * 
	 * @param vtag
	 */
	private void onClickListener_Judgment(XingCe_Question_Proinfo proinfos,
			LinearLayout radiogroup_ll, String vtag, int position) {
		// Counts this page's options by probing tags A, B, C and so on until one is missing; for
		// example, three rows give [A, B, C]. The row matching vtag gets the selected icon and
		// colour, and its letter is saved. Every other row is reset. If vtag matches no row,
		// nothing is saved.
		item_list.clear(); // 本页的选项
		for (int i = 0; i < sort_en.size()
				&& radiogroup_ll.findViewWithTag(sort_en.get(i)) != null; i++)
			item_list.add(sort_en.get(i));
		for (String q_j_r_tag : item_list) {
			if (q_j_r_tag.equals(vtag)) {
				RelativeLayout j_rb = (RelativeLayout) radiogroup_ll
						.findViewWithTag(q_j_r_tag);
				ImageView j_item_icon = (ImageView) j_rb
						.findViewById(R.id.q_j_i_icon);
				j_item_icon.setImageResource(R.drawable.tx_xz);
				j_rb.setBackgroundColor(Color.parseColor(bg_selected));
				add_My_Answer(proinfos, q_j_r_tag, position);
			} else {
				RelativeLayout j_rb = (RelativeLayout) radiogroup_ll
						.findViewWithTag(q_j_r_tag);
				ImageView j_item_icon = (ImageView) j_rb
						.findViewById(R.id.q_j_i_icon);
				j_item_icon.setImageResource(R.drawable.tx_mr);
				j_rb.setBackgroundColor(Color.parseColor(bg_notSelect));
			}
		}
	}

	/**
	 * 单选题点击
	 * 
	 * @param vtag
	 * @param isSingleItem
	 */
	private void onClickListener_Judgment(XingCe_Question_Proinfo proinfos,
			LinearLayout radiogroup_ll, String vtag, boolean isSingleItem,
			int position) {
		// 内容选项
		item_list.clear(); // 本页的选项
		// Same marking and saving as the four-argument overload. When isSingleItem is true, the
		// move to the next page is posted after 100 ms.
		for (int i = 0; i < sort_en.size()
				&& radiogroup_ll.findViewWithTag(sort_en.get(i)) != null; i++)
			item_list.add(sort_en.get(i));

		for (String q_j_r_tag : item_list) {
			if (q_j_r_tag.equals(vtag)) {
				RelativeLayout j_rb = (RelativeLayout) radiogroup_ll
						.findViewWithTag(q_j_r_tag);
				ImageView j_item_icon = (ImageView) j_rb
						.findViewById(R.id.q_j_i_icon);
				j_item_icon.setImageResource(R.drawable.tx_xz);
				j_rb.setBackgroundColor(Color.parseColor(bg_selected));
				add_My_Answer(proinfos, q_j_r_tag, position);
			} else {
				RelativeLayout j_rb = (RelativeLayout) radiogroup_ll
						.findViewWithTag(q_j_r_tag);
				ImageView j_item_icon = (ImageView) j_rb
						.findViewById(R.id.q_j_i_icon);
				j_item_icon.setImageResource(R.drawable.tx_mr);
				j_rb.setBackgroundColor(Color.parseColor(bg_notSelect));
			}
		}

		if (isSingleItem) {
			handler.postDelayed(nextQustionTask, 100);
		}

	}

	/**
	 * 添加用户做答
	 * 
	 * @param proinfos
	 * @param q_j_r_tag
	 * @param position
	 */
	private void add_My_Answer(XingCe_Question_Proinfo proinfos,
			String q_j_r_tag, int position) {
		// Writes both the user's answer and the correct answer into the record for this page.
		// setView_Item_Answer and the restore steps read this record.
		My_QuestionInfo q_info = my_question_list
				.get(tid_list.get(position).getBodys_id()).getQuestion_list()
				.get(tid_list.get(position).getList_id());

		q_info.setUser_answer(q_j_r_tag);
		q_info.setAnswer(proinfos.getAnswer());
	}

	/**
	 * 设置图片
	 * 
	 * @param path
	 * @param iv
	 * @return
	 */
	private boolean setImage(String path, ImageView iv) {
		// Decodes the cached file at a width of the screen minus 24dp. On success, the image is
		// shown, and tapping it passes the bitmap through app_data to Exam_ShowPic_Activity. It
		// returns false when there is no usable file, which callers take as a cue to download.
		final Bitmap bm = BitmapUtils.getBitmap(path, getWindowManager()
				.getDefaultDisplay().getWidth()
				- getResources().getDimensionPixelSize(R.dimen.size_24dp));
		if (bm != null) {
			iv.setImageBitmap(bm);
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					app_data.setToShowPic(bm);
					Intent intent = new Intent(Collect_Question_Activity.this,
							Exam_ShowPic_Activity.class);
					startActivity(intent);
				}
			});
			return true;
		}
		return false;
	}

	private class XingCePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Counts only the pages loaded so far, not question_sum.
			return sum;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Any exception while building the page is logged, and a blank View is added so the
			// pager still gets an item.
			View view = null;

			try {
				// question
				view = getType(position);

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (view == null) {
				view = new View(Collect_Question_Activity.this);
			}

			// Reaching the last loaded page starts the next fetch. The ViewPager also creates
			// neighbouring pages ahead of time, so this can fire before that page is actually
			// shown.
			if (iscollect_exams && getCount() == position + 1 && hasMore) {
				new Get_Collect_DATA_Task().execute();
			}
			container.addView(view);
			return view;
		}
	}

	/**
	 * Runs after every fetch, so each new page count gets a new adapter.
	 */
	private void setupViewPager() {

		adapter = new XingCePagerAdapter();
		vpContent.setAdapter(adapter);
		vpContent.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps num, the footer "position/total", new_question_id and the collect icon in
				// step with the page in view. An iscollect of null, "" or "0" shows the
				// uncollected icon.
				num = position;
				q_footer_num.setText((position + 1) + "/" + question_sum);
				new_question_id = tid_list.get(num).getTid();

				String iscollect = my_question_list
						.get(tid_list.get(num).getBodys_id())
						.getQuestion_list().get(tid_list.get(num).getList_id())
						.getIscollect();

				if (iscollect != null && !"".equals(iscollect)
						&& !iscollect.equals("0")) {
					head_back_question_collect_img.setBackgroundResource(R.drawable.tx_scs);
				} else {
					head_back_question_collect_img.setBackgroundResource(R.drawable.tx_sc);

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * Returns null when the tid has no entry in proinfos.
	 */
	private XingCe_Question_Proinfo getCurrentProinfos(int position) {
		String tid = tid_list.get(position).getTid();
		return question.getProinfos().get(tid);
	}

	class GetImgDATA_Task extends AsyncTask<Object, Integer, String> {

		private String image_url;
		private ImageView iv;

		@Override
		protected String doInBackground(Object... params) {
			// params[0] is the image URL and params[1] is the ImageView to fill once the file is
			// saved.
			image_url = (String) params[0];
			iv = (ImageView) params[1];
			HttpEntity entity;
			try {
				entity = HttpUtil.getEntity(image_url, null, 1);
				// Decodes the whole response body with factor 1 and saves it under the same cache
				// path that setImage reads.
				Bitmap bm = BitmapUtils.getBitmap(EntityUtils.toByteArray(entity), 1);
				BitmapUtils.save(
						bm,
						app_data.getFile_image_path()
								+ Tools.changeUrl2Path(image_url) + "img");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return image_url;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can set the ImageView directly.
			setImage(app_data.getFile_image_path()
					+ Tools.changeUrl2Path(image_url) + "img", iv);
		}

	}

	/**
	 * Fetches one page of collected questions and merges it into `question`. Only body 0 is read
	 * and extended, so every loaded tid lives in the first body.
	 */
	class Get_Collect_DATA_Task extends AsyncTask<String, Integer, String> {
		private String url;
		private String result;
		private String error;
		private XingCe_Question new_question;

		@Override
		protected String doInBackground(String... params) {

			// Once hasMore is false, no request is made and new_question stays null.
			if (hasMore) {
				url = app_data.getUrl_host() + "/user/storeques/pid_id/"
						+ pid_id + "/page/" + url_page + "/sid/"
						+ app_data.getSid();
				result = HTTP_Tool.getData(url);
				try {

					new_question = gson.fromJson(result, XingCe_Question.class);
					if (new_question.getBodys().get(0).getTid().size() != 0) {
						// The first successful page becomes `question` itself; later pages append
						// their tids and add their proinfo and baseinfo entries.
						if (question != null) {
							question.getBodys().get(0).getTid()
									.addAll(new_question.getBodys().get(0).getTid());
							question.getProinfos().putAll(new_question.getProinfos());
							question.getBaseinfo().putAll(new_question.getBaseinfo());
						} else {
							question = new_question;
						}
						url_page++;
					}
					// Pages hold 10 tids, so loading stops after a page that is not exactly 10 or
					// once the loaded count reaches getNum(). Example: a total of 25 arrives as
					// 10, 10 and 5, and the short third page stops it. A total of 20 stops after
					// page 2, because 20 >= 20.
					if (new_question.getBodys().get(0).getTid().size() != 10
							|| question.getBodys().get(0).getTid().size() >= question.getNum()) {
						hasMore = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// A body that parses as JSON but not as a question is read for an "error"
					// message for the toast. A body that is not JSON at all also stops further
					// fetches.
					try {
						JSONObject jobj = new JSONObject(result);
						error = jobj.getString("error");
					} catch (JSONException e1) {
						hasMore = false;
						e1.printStackTrace();
					}

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// This branch also runs when hasMore was already false, because no new_question
				// exists in that case.
				if (new_question == null
						|| new_question.getBodys().get(0).getTid() == null
						|| new_question.getBodys().get(0).getTid().size() == 0) {

					toast.setText("获取数据失败!" + error);
					toast.show();
					return;
				}
				// Rebuilds the index and records, which also resets the footer and header
				// listeners.
				setView();

				// Records with no collect flag are set to "1", since every question in this list
				// is already collected. A question the user uncollected keeps its "0".
				for (My_QuestionInfo info : my_question_list.get(0).getQuestion_list()) {
					if (info.getIscollect() == null)
						info.setIscollect("1");
				}
				q_footer_num.setText((num + 1) + "/" + question_sum);
				new_question_id = tid_list.get(num).getTid();
				setupViewPager();
				// Restores the page in view after the new adapter is installed.
				vpContent.setCurrentItem(num);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progressDialog.dismiss();
			}

		}

	}

	/**
	 * Collects or uncollects the current question. q_info is taken from num when the task is
	 * created on the UI thread, so a page change during the request does not change which record
	 * gets updated.
	 */
	class Put_Head_Collect_Task extends AsyncTask<Object, Integer, String> {
		private String url;
		private String result;
		private int insert = 0;

		private boolean iscollect = false;
		private boolean delete = false;

		private My_QuestionInfo q_info = my_question_list
				.get(tid_list.get(num).getBodys_id()).getQuestion_list()
				.get(tid_list.get(num).getList_id());

		@Override
		protected String doInBackground(Object... params) {

			// A flag of null, "" or "0" means the question is not collected, so an insert request
			// is sent; otherwise a delete request is sent, and both use new_question_id.
			if (q_info.getIscollect() == null
					|| "".equals(q_info.getIscollect())
					|| "0".equals(q_info.getIscollect())) {

				iscollect = true;
				url = app_data.getUrl_host() + "/user/insert/sid/"
						+ app_data.getSid() + "/id/" + new_question_id;
				result = HTTP_Tool.getData(url);
				try {
					JSONObject jobj = new JSONObject(result);
					// The returned "insert" number becomes the collect flag, and a non-zero value
					// counts as success.
					insert = jobj.getInt("insert");
					q_info.setIscollect(insert+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				iscollect = false;

				url = app_data.getUrl_host() + "/user/deletepaper/sid/"
						+ app_data.getSid() + "/id/" + new_question_id;
				result = HTTP_Tool.getData(url);
				try {
					JSONObject jobj = new JSONObject(result);
					// The flag is reset to "0" only when the server reports true for "delete".
					delete = jobj.getBoolean("delete");
					if (delete) {
						q_info.setIscollect("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Shows a toast and sets the header icon for the path taken; a failed request leaves
			// the icon as it was.
			if (iscollect) {
				if (insert != 0) {
					toast.setText("收藏成功!");
					toast.show();
					head_back_question_collect_img.setBackgroundResource(R.drawable.tx_scs);
				} else {
					toast.setText("收藏失败!");
					toast.show();
				}
			} else {
				if (delete) {
					toast.setText("取消收藏!");
					toast.show();
					head_back_question_collect_img.setBackgroundResource(R.drawable.tx_sc);
				} else {
					toast.setText("取消收藏失败!");
					toast.show();
				}
			}
		}

	}

}
