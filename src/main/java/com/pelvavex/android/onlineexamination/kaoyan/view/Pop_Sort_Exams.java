package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelvavex.android.onlineexamination.kaoyan.R;

/**
 * 专项练习每次出题数量的选择框
 */
public class Pop_Sort_Exams {

	private Dialog mDialog;

	private ImageView iv10, iv20, iv30;

	public Pop_Sort_Exams(Activity context) {
		mDialog = new Dialog(context, R.style.Setting_Question_Submit_Dialog_Style);
		mDialog.setContentView(R.layout.sort_exams_pop);

		iv10 = (ImageView) mDialog.findViewById(R.id.sort_exams_pop_10_img);
		iv20 = (ImageView) mDialog.findViewById(R.id.sort_exams_pop_20_img);
		iv30 = (ImageView) mDialog.findViewById(R.id.sort_exams_pop_30_img);

		Window window = mDialog.getWindow();

		// 设置显示动画
		WindowManager wm = (WindowManager) context.getWindowManager();
		Display d = wm.getDefaultDisplay();
		WindowManager.LayoutParams p = window.getAttributes();
		p.width = (int) (d.getWidth() * 0.85);
		window.setAttributes(p);
		mDialog.setFeatureDrawableAlpha(0, 0);
		window.setWindowAnimations(android.R.anim.fade_in);

		// 点击整行(图片所在的行)选中并关闭
		final ImageView[] imgs = { iv10, iv20, iv30 };
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ImageView img : imgs) {
					img.setSelected(img.getParent() == v);
				}
				dismiss();
			}
		};
		for (ImageView img : imgs) {
			((View) img.getParent()).setOnClickListener(listener);
		}
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
