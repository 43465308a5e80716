/*
 * Settings screen that opens a separate screen for each menu row and toggles night mode in place.
 * Night mode is a boolean stored under "night" in the "online" preferences. Toggling it writes the
 * new value, re-applies the theme through the base class and swaps the switch icon.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 系统设置
 */
public class Setting_Index_Activity extends BaseActivity implements View.OnClickListener {

	private ImageView ivNightMode;
	private TextView tvType;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_index_layout);
		pref = getSharedPreferences("online", MODE_PRIVATE);
		((TextView) findViewById(R.id.head_title)).setText(R.string.setting_index_xitongshezhi);
		ivNightMode = (ImageView) findViewById(R.id.ivNightMode);
		tvType = (TextView) findViewById(R.id.tv_type_setting_index);
		int[] ids = { R.id.head_back, R.id.setting_index_wodezhanghao, R.id.setting_index_yejian_xitoxiaoxi,
				R.id.setting_index_select_catetory, R.id.setting_index_dowoload, R.id.setting_index_yejian_mode,
				R.id.setting_index_yijianfankui, R.id.setting_index_more_app };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		showNightMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume so a category changed on another screen shows here on return;
		// falls back to 考研 when no type name is stored.
		tvType.setText(pref.getString("typeName", "考研"));
	}

	private void showNightMode() {
		ivNightMode.setImageResource(pref.getBoolean("night", false) ? R.drawable.sg_anniu1 : R.drawable.sg_anniu2);
	}

	@Override
	public void onClick(View v) {
		// Every registered id except back and night mode sets this before the intent is built;
		// those two return early.
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			return;
		case R.id.setting_index_yejian_mode:
			// The value is committed synchronously, so the stored preference is already updated
			// when the inherited setupTheme and setCover run next.
			pref.edit().putBoolean("night", !pref.getBoolean("night", false)).commit();
			setupTheme();
			setCover();
			showNightMode();
			return;
		case R.id.setting_index_wodezhanghao:
			target = Setting_MyAccount_Activity.class;
			break;
		case R.id.setting_index_yejian_xitoxiaoxi:
			target = Setting_Messages_Activity.class;
			break;
		case R.id.setting_index_select_catetory:
			target = Base_SelectCategory_Activity.class;
			break;
		case R.id.setting_index_dowoload:
			target = Setting_Download_Activity.class;
			break;
		case R.id.setting_index_yijianfankui:
			target = Setting_Proposal_Activity.class;
			break;
		case R.id.setting_index_more_app:
			target = Setting_MoreApp_Activity.class;
			break;
		}
		startActivity(new Intent(this, target));
	}
}
