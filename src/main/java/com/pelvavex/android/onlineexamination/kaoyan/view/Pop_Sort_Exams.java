/*
 * Keeps a private dialog built by the shared factory from the sort_exams_pop layout, and exposes
 * show but no dismiss.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 专项练习每次出题数量的选择框
 */
public class Pop_Sort_Exams {

	private Dialog mDialog;

	public Pop_Sort_Exams(Activity context) {
		mDialog = Pop_Question_Submit_ISnull.createDialog(context, R.layout.sort_exams_pop);
	}

	public void show() {
		mDialog.show();
	}
}
