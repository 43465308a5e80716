/*
 * Wraps one dialog built by the shared factory from the sort_getnum layout. show and dismiss
 * forward to it, and callers may also reach it through the public mDialog.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 选择出题数量(10道/20道/30道)
 */
public class Pop_Question_Get_Num {

	public Dialog mDialog;

	public Pop_Question_Get_Num(Activity context) {
		mDialog = Pop_Question_Submit_ISnull.createDialog(context, R.layout.sort_getnum);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
