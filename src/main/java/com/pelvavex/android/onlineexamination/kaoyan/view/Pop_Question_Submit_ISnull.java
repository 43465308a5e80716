/*
 * Holds one prompt dialog and owns createDialog, which Pop_Question_Get_Num,
 * Pop_Question_Submit_ISFinished and Pop_Sort_Exams also call. createDialog builds a dialog in the
 * shared style from a layout. It sets the width to a fraction of the display and gives the window
 * the toast animation.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 未作答任何试题时的提示框
 */
public class Pop_Question_Submit_ISnull {

	public Dialog mDialog;

	public Dialog getmDialog() {
		return mDialog;
	}

	public Pop_Question_Submit_ISnull(Activity context) {
		mDialog = createDialog(context, R.layout.question_submit_isnull);
	}

	/**
	 * 答题提示框共用的对话框: 宽为屏幕的0.85, 淡入
	 */
	static Dialog createDialog(Activity context, int layout) {
		Dialog mDialog = new Dialog(context, R.style.Setting_Question_Submit_Dialog_Style);
		mDialog.setContentView(layout);

		Window window = mDialog.getWindow();

		// 设置显示动画
		WindowManager wm = context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		WindowManager.LayoutParams p = window.getAttributes();
		// The width is read from the display once, at creation: a display 720 px wide gives
		// (int)(720 * 0.85) = 612.
		p.width = (int) (d.getWidth() * 0.85);
		window.setAttributes(p);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		window.setWindowAnimations(android.R.style.Animation_Toast);
		return mDialog;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
