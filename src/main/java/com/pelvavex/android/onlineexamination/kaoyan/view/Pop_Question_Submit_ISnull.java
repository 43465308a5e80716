package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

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
		mDialog = new Dialog(context, R.style.Setting_Question_Submit_Dialog_Style);
		mDialog.setContentView(R.layout.question_submit_isnull);

		Window window = mDialog.getWindow();

		// 设置显示动画
		WindowManager wm = (WindowManager) context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		WindowManager.LayoutParams p = window.getAttributes();
		p.width = (int) (d.getWidth() * 0.85);
		window.setAttributes(p);
		mDialog.setFeatureDrawableAlpha(0, 0);
		window.setWindowAnimations(android.R.anim.fade_in);

		// 默认点击确定关闭,调用者可重新设置监听
		TextView yes = (TextView) mDialog.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
