/*
 * Holds one dialog built by the shared factory from the question_submit_isfinished layout. show
 * and dismiss forward to it, and the public mDialog exposes it to callers.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 还有试题未作答时交卷的确认框
 */
public class Pop_Question_Submit_ISFinished {

	public Dialog mDialog;

	public Pop_Question_Submit_ISFinished(Activity context) {
		mDialog = Pop_Question_Submit_ISnull.createDialog(context, R.layout.question_submit_isfinished);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
