/*
 * Shows a grid of exam categories, all handled by the single onClick. Seven tiles write a type
 * code and a display name to the "online" preferences, set the same code on the application
 * singleton and open Index_Activity. The other seven tiles only show a centered toast and stay on
 * this screen.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Base_SelectCategory_Activity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout gonwuyuan, yinhang, kuaiji, shiyedanwei,
			zhengfaganjing, jiaoshi,gongxuan,junzhuangan,zhaojing,cunguan,xinyongshe,sanzhiyifu,ll_13,ll_14;
	private SharedPreferences pref;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_category_layout);

		initView();
		pref = getSharedPreferences("online", MODE_PRIVATE);
		// Created once and reused by every tile that is not yet open.
		toast = Toast.makeText(this, "此模块暂未开放", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	private void initView() {
		gonwuyuan = (LinearLayout) findViewById(R.id.select_category_gongwuyuan);
		yinhang = (LinearLayout) findViewById(R.id.select_category_yinhang);
		kuaiji = (LinearLayout) findViewById(R.id.select_category_kuaiji);
		shiyedanwei = (LinearLayout) findViewById(R.id.select_category_shiyedanwei);
		zhengfaganjing = (LinearLayout) findViewById(R.id.select_category_zhengfaganjing);
		jiaoshi = (LinearLayout) findViewById(R.id.select_category_jiaoshi);
		gongxuan = (LinearLayout) findViewById(R.id.select_category_gongxuan);
		junzhuangan = (LinearLayout) findViewById(R.id.select_category_junzhuanggan);
		zhaojing = (LinearLayout) findViewById(R.id.select_category_zhaojing);
		cunguan = (LinearLayout) findViewById(R.id.select_category_cunguan);
		xinyongshe = (LinearLayout) findViewById(R.id.select_category_xinyongshe);
		sanzhiyifu = (LinearLayout) findViewById(R.id.select_category_sanzhiyifu);
		ll_13 = (LinearLayout) findViewById(R.id.select_category_13);
		ll_14 = (LinearLayout) findViewById(R.id.select_category_14);

		gonwuyuan.setOnClickListener(this);
		yinhang.setOnClickListener(this);
		kuaiji.setOnClickListener(this);
		shiyedanwei.setOnClickListener(this);
		zhengfaganjing.setOnClickListener(this);
		jiaoshi.setOnClickListener(this);
		gongxuan.setOnClickListener(this);
		junzhuangan.setOnClickListener(this);
		zhaojing.setOnClickListener(this);
		cunguan.setOnClickListener(this);
		xinyongshe.setOnClickListener(this);
		sanzhiyifu.setOnClickListener(this);
		ll_13.setOnClickListener(this);
		ll_14.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Stays null for an id that no case matches; that path still reaches the end and opens
		// Index_Activity with a null type.
		String type=null;
		switch (v.getId()) {
		case R.id.select_category_gongwuyuan:
			type = "gwy";
			// commit writes synchronously, so the values are stored before the next screen is
			// started.
			pref.edit()
			.putString("type", "gwy")
			.putString("typeName", "公务员")
			.commit();
			break;
		// The stored code comes from each case's string literals rather than the field names; this
		// yinhang tile stores "sydw" with the name 事业单位.
		case R.id.select_category_yinhang:
			type = "sydw";
			pref.edit()
			.putString("type", "sydw")
			.putString("typeName", "事业单位")
			.commit();
			break;
		case R.id.select_category_kuaiji:
			type = "yinhang";
			pref.edit()
			.putString("type", "yinhang")
			.putString("typeName", "银行")
			.commit();
			break;
		case R.id.select_category_shiyedanwei:
			type = "kuaiji";
			pref.edit()
			.putString("type", "kuaiji")
			.putString("typeName", "会计")
			.commit();
			break;
		case R.id.select_category_zhengfaganjing:
			type = "xys";
			pref.edit()
			.putString("type", "xys")
			.putString("typeName", "信用社")
			.commit();
			break;
		case R.id.select_category_jiaoshi:
			type = "mba";
			pref.edit()
			.putString("type", "mba")
			.putString("typeName", "MBA")
			.commit();
			break;
		case R.id.select_category_gongxuan:
			type = "xds";
			pref.edit()
			.putString("type", "xds")
			.putString("typeName", "选调生")
			.commit();
			break;
		// Returning here skips both the preference write and the navigation below.
		case R.id.select_category_junzhuanggan:
			toast.show();
			return;
		case R.id.select_category_zhaojing:
			toast.show();
			return;
		case R.id.select_category_cunguan:
			toast.show();
			return;
		case R.id.select_category_xinyongshe:
			toast.show();
			return;
		case R.id.select_category_sanzhiyifu:
			toast.show();
			return;
		case R.id.select_category_13:
			toast.show();
			return;
		case R.id.select_category_14:
			toast.show();
			return;
			
		default:
			break;
		}
		// The chosen type is kept both in preferences and on the application singleton.
		MyOnlineExamination_Application.getInstance().setExam_type(type);
		Intent intent=new Intent(this,Index_Activity.class);
		startActivity(intent);
	}

}
