/*
 * Draws a ring progress indicator: a grey full circle, then a blue arc on top of it. The arc
 * starts at twelve o'clock and sweeps clockwise in proportion to a progress value from 0 to 100.
 * Both setters clamp the value before scheduling a redraw.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {

	private static final int MAX_PROGRESS = 100;

	/**
	 * volatile because setProgressNotInUiThread writes it off the UI thread while onDraw reads it
	 * on the UI thread.
	 */
	private volatile int progress = 0;

	// 与MyCircleRelativeLayout中的progressStrokeWidth一致(3dp)
	private int progressStrokeWidth;

	private RectF oval;

	private Paint paint;

	public CircleProgressBar(Context context) {
		super(context);
		init(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// 3 dip rounded to the nearest pixel, e.g. 5 px at density 1.5.
		progressStrokeWidth = (int) (3 * density + 0.5f);
		oval = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(progressStrokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int size = Math.min(width, height);
		float half = progressStrokeWidth / 2f;
		// The oval is inset by half the stroke on every side so the stroke stays inside the view.
		// In a 100 by 80 view with a 4 px stroke, size is 80 and the oval spans from 12,2 to
		// 88,78.
		float left = (width - size) / 2f + half;
		float top = (height - size) / 2f + half;
		oval.set(left, top, left + size - progressStrokeWidth, top + size - progressStrokeWidth);

		// 灰色底圆
		paint.setColor(Color.rgb(0xdd, 0xdd, 0xdd));
		canvas.drawArc(oval, -90, 360, false, paint);

		// 进度圆弧
		paint.setColor(Color.rgb(0x3a, 0xa5, 0xe3));
		canvas.drawArc(oval, -90, ((float) progress / MAX_PROGRESS) * 360, false, paint);
	}

	public void setProgress(int progress) {
		this.progress = check(progress);
		invalidate();
	}

	/**
	 * 非UI线程中更新进度
	 */
	public void setProgressNotInUiThread(int progress) {
		this.progress = check(progress);
		postInvalidate();
	}

	private int check(int progress) {
		if (progress < 0) {
			return 0;
		}
		if (progress > MAX_PROGRESS) {
			return MAX_PROGRESS;
		}
		return progress;
	}
}
