/*
 * Shows the answer report for a finished paper, built either from a question list passed in as
 * JSON (offline) or from a report fetched from the server in the background. Both paths turn the
 * per-section question lists into answer-card grids, and tapping a cell opens Question_Activity at
 * that question. The offline path also tallies question and correct totals and saves a dated
 * record to a history list through Tools. The online path fills the score texts, the per-topic
 * rows and the card from the "info", "kdinfo", "bodysto" and "bodystos" parts of the reply. The
 * back arrow, the back key and the redo button each close this screen with a result code for the
 * caller.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.adapter.CardAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Bodys;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Body;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Proinfo;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.view.NoScrollGridView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer_Report_Shijuan_Activity extends BaseActivity{

	private String tag = Answer_Report_Shijuan_Activity.class.getSimpleName();
	
	private MyOnlineExamination_Application app;
	
	private String testid;
	private String testpaper_id;
	private TextView tvTitle1;
	private TextView tvTitle1_content;
	private TextView tvReDo;
	private TextView tvTitle2;
	private TextView tvTitle2_content;
	private TextView tvCircle2;
	private TextView tvZhengQueLv2;
	private TextView tvZhengque2;
	private TextView tvCuowu2;
	private TextView tvPingjun2;
	private TextView tvRightAnswer;
	private LinearLayout llType1;
	private LinearLayout llType2;
	private ImageView back;
	private TextView title;
	private LinearLayout llDetails;
	private LinearLayout llZhuanXiang;
	private LinearLayout llDaTiKa;
	private Gson gson;
	private LayoutInflater inflater;
	/**
	 * Raw JSON of the question list from the launching intent, kept so it can be forwarded
	 * unchanged to Question_Activity.
	 */
	private String my_question_list_fromReport;
	private ArrayList<My_Bodys> my_question_list;
	private ProgressDialog progressDialog;
	private Toast toast;
	private String questionTitle;
	private boolean isFromList = false;
	private ExamPaperEntity examEntity;
	/**
	 * Running totals summed by getAllNumAndCorrectNum over every card built; they start at zero
	 * and are never reset.
	 */
	private int allNum;
	private int correctNum;
	
	/**
	 * Next sort id handed out by getQuestionListFromJsonArray; it starts at 1 and keeps counting
	 * across calls.
	 */
	private int sort_id_net = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_report_shijuan);
		app = MyOnlineExamination_Application.getInstance();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("数据加载中，请稍后      ");
		
		gson = new Gson();
		inflater = getLayoutInflater();
		
		Intent intent = getIntent();
		questionTitle = intent.getStringExtra("title");
		testid = intent.getStringExtra("testid");
		testpaper_id = intent.getStringExtra("paperid");
		isFromList = intent.getBooleanExtra("isFromList", false);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		examEntity = new ExamPaperEntity(testpaper_id, questionTitle+"  (手机)");
		examEntity.setTime(formatter.format(new Date()));
		
		my_question_list_fromReport = getIntent().getStringExtra("my_question_list");
		// Gson returns null for a null string, so a missing extra leaves the list null, which
		// setOffLineView checks.
		my_question_list = gson.fromJson(my_question_list_fromReport, new TypeToken<ArrayList<My_Bodys>>(){}.getType());
		
		boolean isOffLine = intent.getBooleanExtra("isOffLine", false);
		// Views must be found and listeners set before either path runs, since both write into
		// these views.
		initView();
		addListener();
		
		if (isOffLine) {
			setOffLineView();
		}else {
			// Dismissed in onPostExecute whether the fetch succeeded or failed.
			progressDialog.show();
			new GetDATA_Task().execute();
		}
	}


	private void setOffLineView() {
		if (my_question_list != null) {
			llType2.setVisibility(View.GONE);
			llZhuanXiang.setVisibility(View.GONE);
			// The offline time extra is shown as passed in, not run through format.
			tvTitle2_content.setText(getIntent().getStringExtra("time"));
			initCardView(my_question_list);
			// Runs after initCardView so the saved record carries the totals that the card build
			// just summed.
			writeToSdCard();
		}
	}
	
	private void writeToSdCard() {
		examEntity.setZnum(allNum+"");
		examEntity.setReal(correctNum+"");
		ArrayList<ExamPaperEntity> list = Tools.readObjectFromSdCard(this);
		if (list != null) {
			// Drops the oldest entries from the front until 50 remain, then removes any entry
			// equal to this one so a re-done paper moves to the end instead of appearing twice.
			// For example, 53 saved entries become 50; the list ends at 50 if an equal entry was
			// removed, otherwise at 51.
			while (list.size()>50) {
				list.remove(0);
			}
			if (list.contains(examEntity)) {
				list.remove(examEntity);
			}
			list.add(examEntity);
			
			Tools.writeObjectToSdCard(this, list);
		}else {
			// No saved list yet, so the history starts with only this record.
			list = new ArrayList<ExamPaperEntity>();
			list.add(examEntity);
			Tools.writeObjectToSdCard(this, list);
		}
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.head_back);
		title = (TextView) findViewById(R.id.head_title);
		title.setText("作答报告");
		
		tvTitle1 = (TextView) findViewById(R.id.tv_topic1_answer_report);
		tvTitle1.setText("作答试卷 :  ");
		tvTitle1_content = (TextView) findViewById(R.id.tv_topic1_content_answer_report);
		tvTitle1_content.setText(questionTitle);
		tvReDo = (TextView) findViewById(R.id.tv_redo_answer_report);
		tvTitle2 = (TextView) findViewById(R.id.tv_topic2_answer_report);
		tvTitle2_content = (TextView) findViewById(R.id.tv_topic2_content_answer_report);
		tvCircle2 = (TextView) findViewById(R.id.tv_circle_mutl_answer_report);
		tvZhengQueLv2 = (TextView) findViewById(R.id.tv_zhengquelv_mutl_answer_report);
		tvZhengque2 = (TextView) findViewById(R.id.tv_zhengque_mutl_answer_report);
		tvCuowu2 = (TextView) findViewById(R.id.tv_cuowu_mutl_answer_report);
		tvPingjun2 = (TextView) findViewById(R.id.tv_pingjun_multi_answer_report);
		tvRightAnswer = (TextView) findViewById(R.id.tv_show_rightanswer_answer_report);
		
		llType2 = (LinearLayout) findViewById(R.id.ll_type2_answer_report);
		llDetails = (LinearLayout) findViewById(R.id.ll_report_detail_answer_report);
		llZhuanXiang = (LinearLayout) findViewById(R.id.ll_up_gridview_report_detail_answer_report);
		llDaTiKa = (LinearLayout) findViewById(R.id.ll_datika_report_detail_answer_report);
		
		View cirlce = findViewById(R.id.circle_shijuan_report);
		View cirlce_ll = findViewById(R.id.circle_nearll_shijuan_report);
		// Measuring with unspecified specs gives the circle's natural height before layout, which
		// then becomes the neighbouring layout's minimum height so that layout is never shorter
		// than the circle.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		cirlce.measure(w, h);
		cirlce_ll.setMinimumHeight(cirlce.getMeasuredHeight());
	}

	private void initCardView(ArrayList<My_Bodys> my_question_list) {
		// Starts at 1 so cards are inserted after the container's first child, in list order;
		// skipped sections do not advance the index.
		int count = 1;
		for (int i = 0; i < my_question_list.size(); i++) {
			My_Bodys body = my_question_list.get(i);
			// Null or empty sections get no card and add nothing to the totals.
			if (body != null && body.getQuestion_list() != null && body.getQuestion_list().size()!= 0) {
				final ArrayList<My_QuestionInfo> myQuestionInfo = body.getQuestion_list();
				LinearLayout llcard = (LinearLayout) getLayoutInflater().inflate(R.layout.answer_card_gridview, null);
				TextView tvItemTitle = (TextView) llcard.findViewById(R.id.tv_title_answer_gridview);
				NoScrollGridView gridView = (NoScrollGridView) llcard.findViewById(R.id.gv_body_answer_gridview);
				
				tvItemTitle.setText(body.getTitle());
				final CardAdapter adapter = new CardAdapter(Answer_Report_Shijuan_Activity.this, myQuestionInfo, true);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						My_QuestionInfo info = adapter.getItem(position);
						toQuestionActivity(info.getSort_id());
					}
				});
				// Adds this section to the totals kept in allNum and correctNum.
				getAllNumAndCorrectNum(myQuestionInfo);
				llDaTiKa.addView(llcard, count++);
			}
		}
		// The show-answers button stays disabled from addListener until a card build finishes,
		// even when every section was skipped.
		tvRightAnswer.setClickable(true);
	}

	/**
	 * Questions of ttype 4 count as correct whatever was answered; the others need a non-empty
	 * user answer exactly equal to the answer string. For example, three questions (ttype 4,
	 * "A"/"A", ""/"B") add 3 to allNum and 2 to correctNum. An exception stops the loop, but
	 * allNum has already been increased by the full size.
	 */
	private void getAllNumAndCorrectNum(ArrayList<My_QuestionInfo> myQuestionInfo) {
		allNum = allNum+myQuestionInfo.size();
		try {
			for (int j = 0; j < myQuestionInfo.size(); j++) {
				My_QuestionInfo info = myQuestionInfo.get(j);
				if (4 == info.getTtype()) {
					correctNum++;
				}else {
					if (!Tools.isNull(info.getUser_answer()) && info.getUser_answer().equals(info.getAnswer())) {
						correctNum++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toBack();
			}
		});
		tvRightAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens at sort id "1", the first question, since both card builders number from
				// 1.
				toQuestionActivity("1");
			}
		});
		tvRightAnswer.setClickable(false);
		tvReDo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Answer_Report_Shijuan_Activity.this, Question_Activity.class);
				intent.putExtra("testpaper_id", testpaper_id);
				intent.putExtra("isxingce", true);
				// When launched from the list, waits for Question_Activity's result (request 123),
				// which onActivityResult passes on; otherwise it starts the paper and closes this
				// report at once.
				if (isFromList) {
					startActivityForResult(intent, 123);
				}else {
					startActivity(intent);
					toBack();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores the request code and data and passes the child's result code straight back to
		// this screen's caller.
		setResult(resultCode);
		finish();
	}
	
	private void toBack() {
		setResult(10);
		finish();
	}
	
	/**
	 * Reads the string as seconds and returns zero-padded minutes and seconds. For example, "125"
	 * gives m=2, s=5, which yields "02分05秒". Non-numeric input becomes 0 and a negative value is
	 * made positive.
	 */
	private String format(String timeStr){
		long time = 0;
		try {
			time = Long.parseLong(timeStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		time = Math.abs(time);
		
		long m = time/(60);
		String result;
		if (m <10) {
			result = "0"+m+"分"+formatSecond(time%(60))+"秒";
		}else {
			result = m+"分"+formatSecond(time%(60))+"秒";
		}
		return result;
	}
	
	private String formatSecond(long s){
		// Pads single digits to two characters, so 5 becomes "05".
		return s<10 ? "0"+s:s+"";
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean result;
		// Only the down event of the back key is taken over; other keys keep the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			toBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	
	private void toQuestionActivity(String sortid) {
		Intent intent = new Intent(Answer_Report_Shijuan_Activity.this, Question_Activity.class);
		intent.putExtra("sort_id", sortid);
		intent.putExtra("isFinished", true);
		intent.putExtra("isanswer", true);
		intent.putExtra("testpaper_id", testpaper_id);
		intent.putExtra("test_id", testid);
		// Forwards the intent's string even on the online path, where my_question_list was rebuilt
		// from the server reply.
		intent.putExtra("my_question_list_fromReport", my_question_list_fromReport);
		startActivity(intent);
	}

	class GetDATA_Task extends AsyncTask<String, Integer, String>{


		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// The report URL takes the test id, paper id and session id as path segments after the
			// host.
			String url = app.getUrl_host()+"/page/report/testid/"+testid+"/paperid/"+testpaper_id+"/sid/"+app.getSid();
			try {
				result = HttpUtil.getData(Answer_Report_Shijuan_Activity.this, url, null, 1);
			} catch (OffNetException e) {
				// A no-network failure is mapped to the "ConnectException" marker; other failures
				// return "", which makes the JSON parse in onPostExecute throw and show the
				// failure toast.
				result = "ConnectException";
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if ("ConnectException".equals(result)) {
				toast.setText("网络连接失败，请检查一下网络设置！");
				toast.show();
			}else {
				try {
					JSONObject jo = new JSONObject(result);
					// Steps run in this order. setInfo and setKdInfo catch their own errors, but a
					// missing "info", "kdinfo", "bodysto" or "bodystos" key throws here and skips
					// the steps after it.
					setInfo(jo.getJSONObject("info"));
					setKdInfo(jo.getJSONArray("kdinfo"));
					ArrayList<XingCe_Question_Body> bodytids = gson.fromJson(jo.getJSONArray("bodysto").toString(), new TypeToken<ArrayList<XingCe_Question_Body>>(){}.getType());
					setBodys(bodytids, jo.getJSONArray("bodystos"));
				} catch (Exception e) {
					e.printStackTrace();
					toast.setText("获取数据失败!");
					toast.show();
				}
			}
		}		
		
		private void setBodys(ArrayList<XingCe_Question_Body> bodytids,
					JSONArray jsonArray) {
				try {
					// Merges the "tid" maps from every entry into one lookup keyed by question id;
					// a later entry overwrites an earlier one with the same id.
					HashMap<String, XingCe_Question_Proinfo> proinfos = new HashMap<String, XingCe_Question_Proinfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						HashMap<String, XingCe_Question_Proinfo> infos = gson.fromJson(jo.getString("tid"), new TypeToken<HashMap<String, XingCe_Question_Proinfo>>(){}.getType());
						if (infos != null) {
							proinfos.putAll(infos);
						}
					}
					my_question_list = new ArrayList<My_Bodys>();
					// Numbered continuously across all sections from 1, so a question's sort id
					// matches its order on the card.
					int sortId = 1;
					for (int i = 0; i < bodytids.size(); i++) {
						My_Bodys my_Bodys = new My_Bodys();
						XingCe_Question_Body body = bodytids.get(i);
						my_Bodys.setBodyid(body.getBodyid());
						my_Bodys.setTitle(body.getTitle());
						ArrayList<My_QuestionInfo> question_list = new ArrayList<My_QuestionInfo>();
						my_Bodys.setQuestion_list(question_list);
						for (String tid : body.getTid()) {
							My_QuestionInfo questionInfo = new My_QuestionInfo();
							XingCe_Question_Proinfo info = proinfos.get(tid);
							questionInfo.setSort_id(sortId++ +"");
							questionInfo.setTid(tid);
							// A question id missing from the lookup gives a null info, and the
							// exception that follows is caught below, so no card is built.
							questionInfo.setAnswer(info.getAnswer());
							questionInfo.setUser_answer(info.getPanswers());
							questionInfo.setTtype(info.getTtype());
							question_list.add(questionInfo);
						}
						my_question_list.add(my_Bodys);
					}
					initCardView(my_question_list);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			
			private ArrayList<My_QuestionInfo> getQuestionListFromJsonArray(
					JSONArray jsonArray) throws JSONException {
				ArrayList<My_QuestionInfo> infos = new ArrayList<My_QuestionInfo>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					My_QuestionInfo info = new My_QuestionInfo();
					info.setTid(jo.getString("id"));
					info.setAnswer(jo.getString("answer"));
					info.setUser_answer(jo.getString("panswers"));
					info.setTtype(jo.getInt("ttype"));
					String s = sort_id_net++ +"";
					info.setSort_id(s);
					infos.add(info);
				}
				return infos;
			}
			
			private void setKdInfo(JSONArray jsonArray) {
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jo = jsonArray.getJSONObject(i);
						View view = inflater.inflate(R.layout.answer_card_textview, null);
						TextView tv1 = (TextView) view.findViewById(R.id.tv_title_answer_textview);
						TextView tv2 = (TextView) view.findViewById(R.id.tv_detail_answer_textview);
						
						tv1.setText(URLDecoder.decode(jo.getString("name"), "UTF-8"));
						String allNum = URLDecoder.decode(jo.getString("t"), "UTF-8");
						String rightNum = URLDecoder.decode(jo.getString("z"), "UTF-8");
						String rightLv = URLDecoder.decode(jo.getString("r"), "UTF-8");
						tv2.setText("共"+allNum+"道题，答对"+rightNum+"道，正确率"+rightLv+"%");
						// i+1 places each topic row after the container's first child, in array
						// order.
						llZhuanXiang.addView(view, i+1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			private void setInfo(JSONObject jsonObject) {
				try {
					tvCircle2.setText(URLDecoder.decode(jsonObject.getString("s"), "UTF-8"));
					String timeStr = URLDecoder.decode(jsonObject.getString("zs"), "UTF-8");
					tvTitle2_content.setText(format(timeStr));
					tvZhengQueLv2.setText("正确率  "+URLDecoder.decode(jsonObject.getString("r"), "UTF-8")+"%");
					tvZhengque2.setText("正确  "+URLDecoder.decode(jsonObject.getString("z"), "UTF-8")+"  道");
					String fangqi = URLDecoder.decode(jsonObject.getString("d"), "UTF-8");
					String err = "错误  "+URLDecoder.decode(jsonObject.getString("e"), "UTF-8")+"  道";
					try {
						// The skipped count is appended only when it parses to a non-negative
						// integer; for example, "e"=5 and "d"=2 give "错误  5  道，其中放弃 2 道".
						if (Integer.parseInt(fangqi) >= 0) {
							err += "，其中放弃 "+Integer.parseInt(fangqi)+" 道";
						}
					} catch (Exception e) {
						// non-numeric skipped count: leave the text without it
					}
					tvCuowu2.setText(err);
					tvPingjun2.setText("全站平均得分  "+URLDecoder.decode(jsonObject.getString("p"), "UTF-8")+"  分，（ 20分以下不计）");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
}
