package com.pelvavex.android.onlineexamination.kaoyan;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The host's part of the start (README): Robolectric stands for the device. With the exam server's
 * replacement running, it launches the activity the manifest marks LAUNCHER under the application the
 * manifest names, and prints what the home screen shows and the session id the application fetched.
 */
public class AppHost extends ServerTest {

	@Test
	public void start() throws Exception {
		final MyOnlineExamination_Application app = MyOnlineExamination_Application.getInstance();
		// The LAUNCHER activity is resolved through the package manager from the manifest, so a
		// change of launcher class in the manifest needs no change here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// The session id printed at the end is read only after this returns.
		sessionIdArrived();
		System.out.println("home screen: " + ((TextView) home.findViewById(R.id.head_title)).getText());
		int[] entries = { R.id.ll_zhuanxiang_index, R.id.ll_zhenti_index, R.id.ll_moni_index, R.id.ll_meiri_index,
				R.id.ll_kaohou_index, R.id.ll_pinggu_index };
		for (int id : entries) {
			// Each home entry must be a LinearLayout whose first child is the TextView with its
			// label, or the casts fail.
			System.out.println("  entry: " + ((TextView) ((LinearLayout) home.findViewById(id)).getChildAt(0)).getText());
		}
		System.out.println("session id: " + app.getSidNoMD5());
	}
}
