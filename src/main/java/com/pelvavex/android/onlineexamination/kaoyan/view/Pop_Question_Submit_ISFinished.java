package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 还有试题未作答时交卷的确认框
 */
public class Pop_Question_Submit_ISFinished {

	public Dialog mDialog;

	public Pop_Question_Submit_ISFinished(Activity context) {
		mDialog = new Dialog(context, R.style.Setting_Question_Submit_Dialog_Style);
		mDialog.setContentView(R.layout.question_submit_isfinished);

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

	public void dismiss() {
		mDialog.dismiss();
	}
}
