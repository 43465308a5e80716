/*
 * Moves and resizes the view by calling layout directly. onTouchEvent tracks a one-finger drag or
 * a two-finger pinch in mode: drag steps go to moveTo and pinch ratios go to zoom. moveTo then
 * applies limit on each axis. The first touch-down after layout records the current size as the
 * minimum and three times it as the maximum. Screen size comes from the setters or, while left at
 * 0, from the activity's display.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 单指拖动、双指缩放的ImageView,单击时回调OnSingleTouchListener
 */
public class DragImageView extends ImageView {

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private static final float MAX_SCALE = 3f;

	private Activity mActivity;

	private int screen_W, screen_H;// 可见区域宽高

	private int min_W, min_H, max_W, max_H;// 缩放范围

	private int mode = MODE_NONE;

	private float downX, downY;// 按下时的坐标
	private float lastX, lastY;// 上次移动的坐标

	private float beforeLength;// 双指上次的距离

	private boolean moved;// 是否移动超过touchSlop
	private boolean multiTouch;// 是否有过第二个手指

	private int touchSlop;

	private OnSingleTouchListener onSingleTouchListener;

	public DragImageView(Context context) {
		super(context);
		init(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Bounds are captured once, on the first down after layout; a 200 by 100 view may then
			// zoom between 200x100 and 600x300.
			if (min_W == 0 && getWidth() > 0) {
				min_W = getWidth();
				min_H = getHeight();
				max_W = (int) (min_W * MAX_SCALE);
				max_H = (int) (min_H * MAX_SCALE);
			}
			mode = MODE_DRAG;
			moved = false;
			multiTouch = false;
			downX = lastX = event.getRawX();
			downY = lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			// Only the second finger starts a pinch; a third finger sets multiTouch but does not
			// reset beforeLength.
			if (event.getPointerCount() == 2) {
				mode = MODE_ZOOM;
				beforeLength = spacing(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging starts only once the pointer has left a touchSlop square around the down
			// point, so small jitter still counts as a tap.
			if (!moved && (Math.abs(event.getRawX() - downX) > touchSlop
					|| Math.abs(event.getRawY() - downY) > touchSlop)) {
				moved = true;
			}
			if (mode == MODE_DRAG && moved) {
				int dx = (int) (event.getRawX() - lastX);
				int dy = (int) (event.getRawY() - lastY);
				lastX = event.getRawX();
				lastY = event.getRawY();
				moveTo(getLeft() + dx, getTop() + dy, getWidth(), getHeight());
			} else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
				float afterLength = spacing(event);
				// Changes of 5 px or less are skipped, and beforeLength moves only when a step is
				// applied, so each scale is measured from the last applied spacing.
				if (beforeLength > 0 && Math.abs(afterLength - beforeLength) > 5f) {
					zoom(afterLength / beforeLength);
					beforeLength = afterLength;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一个手指后不再拖动,避免跳动
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_UP:
			// A single touch is an up with no move past the slop and no second finger at any point
			// in the gesture.
			if (!moved && !multiTouch && onSingleTouchListener != null) {
				onSingleTouchListener.onSingleTouch();
			}
			mode = MODE_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = MODE_NONE;
			break;
		default:
			break;
		}
		return true;
	}

	/** 两指间距离 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** 以中心点缩放 */
	private void zoom(float scale) {
		int w = getWidth();
		int h = getHeight();
		int newW = (int) (w * scale);
		int newH = (int) (h * scale);
		if (min_W > 0) {
			// Going below either minimum snaps to the full minimum size, and going past either
			// maximum snaps to the maximum size; while min_W is 0 the size is not clamped.
			if (newW < min_W || newH < min_H) {
				newW = min_W;
				newH = min_H;
			} else if (newW > max_W || newH > max_H) {
				newW = max_W;
				newH = max_H;
			}
		}
		if (newW == w && newH == h) {
			return;
		}
		// Subtracting half the growth keeps the centre fixed, e.g. 200 wide growing to 240 moves
		// left by 20.
		int left = getLeft() - (newW - w) / 2;
		int top = getTop() - (newH - h) / 2;
		moveTo(left, top, newW, newH);
	}

	/** 移动到(left, top),宽高为w,h,并限制在屏幕范围内 */
	private void moveTo(int left, int top, int w, int h) {
		int sw = getScreenW();
		int sh = getScreenH();
		if (sw > 0) {
			left = limit(left, w, sw);
		}
		if (sh > 0) {
			top = limit(top, h, sh);
		}
		layout(left, top, left + w, top + h);
	}

	/** 比屏幕小时居中,比屏幕大时不露出边缘 */
	private int limit(int start, int size, int screen) {
		// With a 480 screen: size 300 gives 90; size 600 at start 20 gives 0, at start -200 gives
		// -120 because -200 + 600 < 480, and at start -50 stays -50.
		if (size <= screen) {
			return (screen - size) / 2;
		}
		if (start > 0) {
			return 0;
		}
		if (start + size < screen) {
			return screen - size;
		}
		return start;
	}

	private int getScreenW() {
		if (screen_W == 0 && mActivity != null) {
			return mActivity.getWindowManager().getDefaultDisplay().getWidth();
		}
		return screen_W;
	}

	private int getScreenH() {
		if (screen_H == 0 && mActivity != null) {
			return mActivity.getWindowManager().getDefaultDisplay().getHeight();
		}
		return screen_H;
	}

	public interface OnSingleTouchListener {
		void onSingleTouch();
	}
}
