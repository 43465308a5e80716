/*
 * Wraps a styled Dialog that shows a message and a confirm button. At construction the dialog's
 * width is set to 85% of the display width and the Toast window animation is applied. Tapping
 * confirm dismisses the dialog and then calls the supplied callback. Callers use setPopMsg, show
 * and dismiss, or take the Dialog itself through getmDialog.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;

public class Pop_Modify_Pwd {

	private Dialog mDialog;

	private TextView tvMsg, tvConfirm;

	public Dialog getmDialog() {
		return mDialog;
	}

	public void setmDialog(Dialog mDialog) {
		this.mDialog = mDialog;
	}

	/**
	 * The Activity is needed for its WindowManager, which supplies the display width.
	 */
	public Pop_Modify_Pwd(Activity context, final OnPopConfirmClick onPopConfirmClick) {
		mDialog = new Dialog(context, R.style.Setting_User_login_Ok_Dialog_Style);
		mDialog.setContentView(R.layout.setting_modify_pwd_pop);

		tvMsg = (TextView) mDialog.findViewById(R.id.tv_msg_setting_modify_pwd_pop);
		tvConfirm = (TextView) mDialog.findViewById(R.id.tv_confirm_setting_modify_pwd_pop);

		Window window = mDialog.getWindow();

		// 设置显示动画
		WindowManager wm = context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		WindowManager.LayoutParams p = window.getAttributes();
		// The cast truncates; a 1080-pixel display gives 918.
		p.width = (int) (d.getWidth() * 0.85);
		window.setAttributes(p);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		window.setWindowAnimations(android.R.style.Animation_Toast);

		tvConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is already dismissed when doClick runs.
				dismiss();
				onPopConfirmClick.doClick();
			}
		});

	}

	public void setPopMsg(String msg) {
		// The guard covers a layout without the message view, where findViewById returned null.
		if (tvMsg != null) {
			tvMsg.setText(msg);
		}
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	public interface OnPopConfirmClick{
		void doClick();
	}
}
