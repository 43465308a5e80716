/*
 * Shows the report for a finished topic practice. onCreate reads a title, type, time and a JSON
 * list of question groups from the launching Intent, and keeps only the first group. It fills a
 * header with the title, the time and the number of questions scored correct, then adds one answer
 * card grid for that group. Tapping a card cell or the show-right-answer view returns result code
 * 100 with a "sort_id" extra and finishes, while the back button and the back key return result
 * code 10. initView must run before addListener, setViewValue and initCardView, because those use
 * the views it looks up.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.adapter.CardAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Bodys;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.view.NoScrollGridView;

import java.util.ArrayList;

public class Answer_Report_ZhuanXiang_Activity extends BaseActivity {

	private String tag = "Answer_Report_ZhuanXiang_Activity";
	
	/**
	 * Parsed by Gson from the "my_question_list" extra; it stays null when Gson is given no JSON.
	 */
	private ArrayList<My_Bodys> my_question_list;
	/**
	 * First group of the list, or null when the list is null or empty; setViewValue and
	 * initCardView check it and then draw nothing.
	 */
	private My_Bodys body;
	private Gson gson;
	
	private TextView title;
	private ImageView back;
	
	private String questionTitle,type,time;
	private TextView tvTitle1, tvTitle1_content, tvTitle2,
			tvTitle2_content, tvCircle1,  tvTotalNum1, tvRightAnswer;
	private LinearLayout llDetails;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_report_zhuanxiang);
		Intent intent = getIntent();
		gson = new Gson();
		
		questionTitle = intent.getStringExtra("title");
		type = intent.getStringExtra("type");
		time = intent.getStringExtra("time");
		
		// The TypeToken gives Gson the generic type ArrayList<My_Bodys>, which a plain class
		// literal cannot carry.
		my_question_list = gson.fromJson(intent.getStringExtra("my_question_list"), new TypeToken<ArrayList<My_Bodys>>(){}.getType());
		if(my_question_list!=null){
			if(my_question_list.size()!=0){
				body = my_question_list.get(0);
			}
		}
		
		initView();

		addListener();

		setViewValue();

		initCardView();
	}

	/**
	 * Each title row and its content view are hidden together when Tools.isNull reports the value
	 * as missing.
	 */
	private void setViewValue() {

		if(body!=null){
			if (Tools.isNull(questionTitle)) {
				tvTitle1.setVisibility(View.GONE);
				tvTitle1_content.setVisibility(View.GONE);
			} else {
				tvTitle1.setText("专项练习 :  ");
				tvTitle1_content.setText(questionTitle);
			}

			if (Tools.isNull(time)) {
				tvTitle2.setVisibility(View.GONE);
				tvTitle2_content.setVisibility(View.GONE);
			} else {
				tvTitle2_content.setText(time);
			}

			setCircleValue();
		}
		
	}

	/**
	 * Every question with ttype 4 counts as correct whatever was answered; any other counts only
	 * when its user answer is non-empty and equals its answer string exactly. Example: a type-4
	 * question, one answered "A" with answer "A", and one unanswered give 2.
	 */
	private void setCircleValue() {

		int i = 0;
		ArrayList<My_QuestionInfo> infos = body.getQuestion_list();
		if(infos!=null){
			if(infos.size()!=0){
				// The total uses the list size, so null entries are counted here even though the
				// loop below skips them.
				tvTotalNum1.setText(",共" + body.getQuestion_list().size() + "道试题");

				int chooseTrueNum = 0;
				for (i = 0; i < infos.size(); i++) {
					My_QuestionInfo info = infos.get(i);
					if (info != null) {
						if (4 == info.getTtype()) {
							chooseTrueNum++;
						} else if (!Tools.isNull(info.getUser_answer())) {
							if(info.getUser_answer().equals(info.getAnswer())
									){
								chooseTrueNum++;
							}
						}
					}
				}
				tvCircle1.setText(chooseTrueNum + "");
			}
		}
		
	}

	/**
	 * Builds a single card from answer_card_gridview, titled with the group's title, and appends
	 * it to llDetails.
	 */
	private void initCardView() {

		if (body != null) {
			LinearLayout llcard = (LinearLayout) getLayoutInflater().inflate(
					R.layout.answer_card_gridview, null);
			TextView tvItemTitle = (TextView) llcard
					.findViewById(R.id.tv_title_answer_gridview);
			// 获得该答题卡的GridView
			NoScrollGridView gridView = (NoScrollGridView) llcard
					.findViewById(R.id.gv_body_answer_gridview);
			tvItemTitle.setText(body.getTitle());
			final CardAdapter adapter = new CardAdapter(
					Answer_Report_ZhuanXiang_Activity.this, body
							.getQuestion_list(),true);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The adapter item at the tapped position supplies the sort_id handed back to
					// the caller.
					My_QuestionInfo info = adapter.getItem(position);

					Intent data = new Intent();
					data.putExtra("sort_id", info.getSort_id());
					Answer_Report_ZhuanXiang_Activity.this.setResult(100, data);
					finish();
				}
			});
			llDetails.addView(llcard);
		}
	}

	private void initView() {

		back = (ImageView) findViewById(R.id.head_back);

		
		title = (TextView) findViewById(R.id.head_title);
		title.setText("作答报告");

		tvTitle1 = (TextView) findViewById(R.id.tv_topic1_answer_report);
		tvTitle1_content = (TextView) findViewById(R.id.tv_topic1_content_answer_report);

		tvCircle1 = (TextView) findViewById(R.id.tv_circle_single_answer_report_1);

		tvTotalNum1 = (TextView) findViewById(R.id.tv_totalnum_single_answer_report);

		tvTitle2 = (TextView) findViewById(R.id.tv_topic2_answer_report);

		tvTitle2_content = (TextView) findViewById(R.id.tv_topic2_content_answer_report);

		tvRightAnswer = (TextView) findViewById(R.id.tv_show_rightanswer_answer_report);

		llDetails = (LinearLayout) findViewById(R.id.ll_report_detail_answer_report);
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
				Intent data = new Intent();
				// A fixed sort_id of "1" goes back with the same result code 100 that a card tap
				// uses.
				data.putExtra("sort_id", "1");
				Answer_Report_ZhuanXiang_Activity.this.setResult(100, data);
				finish();
			}
		});
	}

	

	/**
	 * Result code 10 marks a plain back exit, which the caller can tell apart from the code 100
	 * results.
	 */
	private void toBack() {

		Answer_Report_ZhuanXiang_Activity.this.setResult(10);
		// 关闭当前的activity
		finish();
	}

	/**
	 * Only the ACTION_DOWN event of the back key is consumed; every other key event goes to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			toBack();
			// 此处遮盖了系统原生的回退按钮功能，需要手动返回给系统
			flag = true;
		} else {

			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
