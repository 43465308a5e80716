/*
 * Lays out two child views inside a relative layout, with sizes taken from a drawable bitmap. The
 * bitmap is decoded once, at construction, only to read its width and height. From the width it
 * derives a ring width. In onLayout, child 0 fills the whole layout, and child 1 is inset on every
 * side by the ring width minus a fixed stroke width. Both children must exist before layout runs,
 * because getChildAt(0) and getChildAt(1) are used without a check.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

public class MyCircleRelativeLayout extends RelativeLayout {

	private int imgWidth;
	private int imgHeight;
	private int ringWidth;
	private int progressStrokeWidth;

	public MyCircleRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MyCircleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyCircleRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Runs from every constructor, so the sizes are ready before the first layout. Multiplying
	 * before dividing keeps integer precision: an image 240 pixels wide gives 240*14 = 3360, and
	 * 3360/120 = 28.
	 */
	private void init(Context context) {
		Bitmap bt = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.qj);
		imgWidth = bt.getWidth();
		imgHeight = bt.getHeight();

		ringWidth = imgWidth * 14 / 120;

		// Stroke width in pixels, as returned by Tools.dipToPx for 3.
		progressStrokeWidth = Tools.dipToPx(context, 3);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// Both children get layout params sized to the bitmap, but the layout() calls below set
		// their actual bounds from this layout's own size.
		LayoutParams params = new LayoutParams(imgWidth, imgHeight);

		View onlyTextView = getChildAt(0);
		onlyTextView.setLayoutParams(params);
		// layout() takes coordinates relative to this parent, so the child spans 0..width and
		// 0..height rather than the absolute left..right.
		onlyTextView.layout(0, 0, right - left, bottom - top);

		View circleView = getChildAt(1);
		circleView.setLayoutParams(params);

		// Example: on a 300x300 layout with ringWidth 28 and a stroke of 9 pixels, dis is 19, so
		// child 1 is placed at (19,19)-(281,281).
		int dis = ringWidth - progressStrokeWidth;
		circleView.layout(dis, dis, right - left - dis, bottom - top - dis);

	}

}
