package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 专项练习每次出题数量的选择框
 */
public class Pop_Sort_Exams {

	private Dialog mDialog;

	public Pop_Sort_Exams(Activity context) {
		mDialog = new Dialog(context, R.style.Setting_Question_Submit_Dialog_Style);
		mDialog.setContentView(R.layout.sort_exams_pop);

		Window window = mDialog.getWindow();

		// 设置显示动画
		WindowManager wm = (WindowManager) context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		WindowManager.LayoutParams p = window.getAttributes();
		p.width = (int) (d.getWidth() * 0.85);
		window.setAttributes(p);
		mDialog.setFeatureDrawableAlpha(0, 0);
		window.setWindowAnimations(android.R.anim.fade_in);
	}

	public void show() {
		mDialog.show();
	}
}
