/*
 * Home screen with settings and personal-centre icons in the header and six entry tiles, each sent
 * by onClick to its own activity, except one that only shows a toast. It stores the "night"
 * preference read at creation, and when the user comes back to this screen it rebuilds the layout
 * if that setting has changed in the meantime. Creation also calls LoadSDCardFile.loadSDCardfile.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.model.LoadSDCardFile;

/**
 * 首页
 */
public class Index_Activity extends BaseActivity implements View.OnClickListener {

	private TextView tvTitle;
	private ImageView ivSetting;
	private ImageView ivPersonal;
	private LinearLayout llzhuanxiang, llmoni, llmeiri, llkaohou, llzhenti,
			llpinggu;
	private SharedPreferences pref;
	private Toast toast;
	private LoadSDCardFile loadsdfile = null;
	private boolean isNightMode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "night" flag lives in the private "online" preferences and defaults to false.
		pref = getSharedPreferences("online",MODE_PRIVATE);
		isNightMode = pref.getBoolean("night", false);
		setContentView(R.layout.index_layout);
		initView();
		addLintener();
		loadsdfile = new LoadSDCardFile();
		loadsdfile.loadSDCardfile();

	}

	private void initView() {

		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvTitle.setText(getResources().getString(R.string.app_name));
		// The header's back slot is used as the settings button; both header icons are swapped for
		// this screen.
		ivSetting = (ImageView) findViewById(R.id.head_back);
		ivPersonal = (ImageView) findViewById(R.id.head_right);
		ivSetting.setImageResource(R.drawable.sg_icon3);
		ivPersonal.setImageResource(R.drawable.sg_icon2);

		// 练习
		llzhuanxiang = (LinearLayout) findViewById(R.id.ll_zhuanxiang_index);
		llmoni = (LinearLayout) findViewById(R.id.ll_moni_index);
		llmeiri = (LinearLayout) findViewById(R.id.ll_meiri_index);
		llkaohou = (LinearLayout) findViewById(R.id.ll_kaohou_index);
		llzhenti = (LinearLayout) findViewById(R.id.ll_zhenti_index);
		llpinggu = (LinearLayout) findViewById(R.id.ll_pinggu_index);
	}

	private void addLintener() {
		ivSetting.setOnClickListener(this);
		ivPersonal.setOnClickListener(this);
		llzhuanxiang.setOnClickListener(this);
		llmoni.setOnClickListener(this);
		llmeiri.setOnClickListener(this);
		llkaohou.setOnClickListener(this);
		llzhenti.setOnClickListener(this);
		llpinggu.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.head_back:// 跳到设置页面;
			intent.setClass(this, Setting_Index_Activity.class);
			startActivity(intent);
			break;
		case R.id.head_right:// 跳到个人中心
			intent.setClass(this, User_Center_Activity.class);
			startActivity(intent);
			break;
		case R.id.ll_zhuanxiang_index:
			intent.setClass(this, Sort_Exams_Activity.class);
			startActivity(intent);
			break;
		case R.id.ll_zhenti_index:
			// Both of these tiles open Exam_List_Activity; only the examType extra, 1 or 2,
			// differs.
			intent.setClass(this, Exam_List_Activity.class);
			intent.putExtra("examType", 1);
			startActivity(intent);
			break;
		case R.id.ll_moni_index:
			intent.setClass(this, Exam_List_Activity.class);
			intent.putExtra("examType", 2);
			startActivity(intent);
			break;
		case R.id.ll_meiri_index:
			intent.setClass(this, Exam_List_Daily_Practice_Activity.class);
			startActivity(intent);
			break;
		case R.id.ll_kaohou_index:
			intent.setClass(this, Exam_Estimate_Activity.class);
			startActivity(intent);
			break;
		case R.id.ll_pinggu_index:
			// This tile opens nothing and only shows a toast.
			toast.setText("尚未上线，敬请期待");
			toast.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The stored setting differs from the one read earlier, so the base theme setup runs
		// before the layout is inflated again. Views are looked up again and listeners bound again
		// because setContentView replaced the old views.
		if(isNightMode != pref.getBoolean("night", false)){
			super.setupTheme();
			setContentView(R.layout.index_layout);
			initView();
			addLintener();
			super.setCover();
			// Flips the flag to match the stored value: if it was false and the preference is now
			// true, it becomes true.
			isNightMode = !isNightMode?true:false;
		}
	}
	
}
