/*
 * Full-screen viewer for a bitmap handed over through the application singleton: it is scaled with
 * the screen width, shown in a DragImageView, and the view is given the usable screen size once
 * layout reveals the status bar height. A single touch closes the viewer, and the bitmap is
 * recycled both on that close and in onDestroy.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvavex.android.onlineexamination.kaoyan.utils.BitmapUtils;
import com.pelvavex.android.onlineexamination.kaoyan.view.DragImageView;

public class Exam_ShowPic_Activity extends Activity {

	private DragImageView iv;
	private ViewTreeObserver viewTreeObserver;
	private Bitmap bm;
	private int window_width, window_height;// 屏幕宽高
	private int state_height;// 状态栏的高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.bm = MyOnlineExamination_Application.getInstance()
				.getToShowPic();
		LinearLayout body = new LinearLayout(this);

		body.setGravity(Gravity.CENTER);
		body.setOrientation(LinearLayout.VERTICAL);
		iv = new DragImageView(this);
		body.addView(iv);
		setContentView(body);

		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setAdjustViewBounds(true);
		iv.setmActivity(this);
		int padding = getResources().getDimensionPixelSize(R.dimen.size_20dp);
		iv.setPadding(0, padding, 0, padding);
		WindowManager manager = getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		if (bm != null) {
			bm = BitmapUtils.getBitmap(bm, window_width);
		}

		iv.setImageBitmap(bm);
		viewTreeObserver = iv.getViewTreeObserver();
		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The status bar height is known only after layout; it is the top of the
						// visible frame, and the view gets the screen height minus it, e.g. 1920 -
						// 72 = 1848. The check runs again while the value stays 0.
						if (state_height == 0) {
							// 获取状况栏高度
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							state_height = frame.top;

							iv.setScreen_H(window_height - state_height);
							iv.setScreen_W(window_width);
						}

					}
				});

		iv.setOnSingleTouchListener(new DragImageView.OnSingleTouchListener() {

			@Override
			public void onSingleTouch() {
				quit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bm != null) {
			bm.recycle();
		}

	}

	private void quit() {
		if (bm != null) {
			// The image is detached before recycling so that the view is left without the recycled
			// bitmap.
			iv.setImageBitmap(null);
			bm.recycle();
		}

		finish();
	}
}
