/*
 * A ListView with a pull-down refresh header and a callback for changes in the last visible row.
 * The header is inflated and measured once, then hidden by a negative top padding equal to its
 * height. onTouchEvent records where a drag starts while the first row is visible and halves the
 * drag distance. It then moves the state between DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH, and
 * changeHeadViewOfState redraws the header for each state. Releasing in RELEASE_TO_REFRESH enters
 * REFRESHING and calls the refresh listener. The state stays there until the caller calls
 * onRefreshComplete. onScroll separately tells the bottom listener whenever the last visible
 * position changes.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;

import java.util.Date;

public class MyListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * State values held in state; 2 (REFRESHING) blocks all drag handling until onRefreshComplete.
	 */
	private final static int PULL_TO_REFRESH = 0;
	private final static int RELEASE_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int ROTAIO = 2;

	private LayoutInflater mInflater;
	private View headView;
	private TextView title, last_update;
	private ProgressBar progressbar;
	private ImageView arrow;

	/** 箭头旋转动画 */
	private Animation animation, reverseAnimation;

	/**
	 * Called from onScroll each time the last visible position differs from the previous call.
	 */
	private OnBottomRefreshListener bottomRefreshListener;

	/** 头视图的高/宽 */
	private int headContentHeight;
	private int headContentWidth;

	/** 下拉刷新的状态 0：下拉，1：松开，2：刷新中，3：完成 */
	private int state;
	/** 是否正在刷新 */
	private boolean isRefreshing = false;
	/**
	 * Becomes true only through setOnRefreshListener; onRefresh does nothing while it is false.
	 */
	private boolean refreshable;

	/** 是否为返回 */
	private boolean isBack;
	/**
	 * True once startY has been captured for the current gesture; cleared on ACTION_UP so the next
	 * drag records a new start.
	 */
	private boolean isRecord;
	/** 刷新的手势的起点 */
	private float startY;
	/** 刷新监听接口 */
	private OnRefreshListener refreshListener;

	public MyListView(Context context) {
		super(context);
		init(context);
		// The detector must exist before any touch reaches onInterceptTouchEvent, which uses it
		// without a null check.
		mGestureDetector = new GestureDetector(new YScrollDetector());
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mGestureDetector = new GestureDetector(new YScrollDetector());
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Reports a scroll as vertical when the vertical distance is at least the horizontal
			// one, so a tie counts as vertical.
			return Math.abs(distanceY) >= Math.abs(distanceX);
		}
	}

	/**
	 * The header's child views are looked up before measureView, and the header is measured before
	 * the padding is set, because the measured height is both the hiding offset and the release
	 * threshold.
	 */
	private void init(Context context) {
		mInflater = LayoutInflater.from(context);
		headView = mInflater.inflate(R.layout.header_refresh, null);
		arrow = (ImageView) headView.findViewById(R.id.arrow);
		progressbar = (ProgressBar) headView.findViewById(R.id.progressbar);
		title = (TextView) headView.findViewById(R.id.title);
		last_update = (TextView) headView.findViewById(R.id.last_update);
		arrow.setMinimumWidth(70);
		arrow.setMinimumHeight(50);

		measureView(headView);
		headContentWidth = headView.getMeasuredWidth();
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the full height pushes the header's content above the
		// list's top edge, so it is hidden until dragged.
		headView.setPadding(0, headContentHeight * -1, 0, 0);
		headView.invalidate();
		addHeaderView(headView);
		setOnScrollListener(this);

		refreshable = false;

		state = DONE;

		// Both rotations pivot on the arrow's centre and last 250 ms; setFillAfter keeps the final
		// angle. This one turns from -180 back to 0, and reverseAnimation turns from 0 to -180.
		animation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setFillAfter(true);
		animation.setDuration(250);
		animation.setInterpolator(new LinearInterpolator());

		reverseAnimation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setFillAfter(true);
		reverseAnimation.setDuration(250);
		reverseAnimation.setInterpolator(new LinearInterpolator());
	}

	/** 预先测量头视图，以便取得其高宽 */
	private void measureView(View child) {
		// The header is inflated with a null parent, so it may have no layout params; it then
		// falls back to fill-parent width and wrap-content height.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 is an UNSPECIFIED spec with size 0, so the width is resolved without
		// a real parent size.
		int childMeasureWidth = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childMeasureHeight;
		// A fixed positive height is measured exactly; otherwise UNSPECIFIED lets the header take
		// its natural content height.
		if (p.height > 0) {
			childMeasureHeight = MeasureSpec.makeMeasureSpec(p.height,
					MeasureSpec.EXACTLY);
		} else {
			childMeasureHeight = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childMeasureWidth, childMeasureHeight);
	}

	/**
	 * 刷新数据接口
	 * 
	 * @param refreshListener
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		// Registering a listener is the only thing that turns refreshing on.
		this.refreshListener = refreshListener;
		refreshable = true;
	}

	public void setOnBottomRefreshListener(
			OnBottomRefreshListener bottomRefreshListener) {
		this.bottomRefreshListener = bottomRefreshListener;
	}

	public interface OnRefreshListener {

		public void onRefresh();
	}

	public interface OnBottomRefreshListener {

		public void onBottomRefresh(int firstVisibleIndex,
				int currentVisibleItemCount, int totalItemCount,
				int lastPosition);
	}

	/**
	 * The caller must call this after its refresh finishes; it returns the header to hidden,
	 * stamps the update time and clears isRefreshing.
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeadViewOfState();
		last_update.setText("最新更新：" + new Date().toLocaleString());
		isRefreshing = false;
	}

	public void setAdapter(ListAdapter adapter) {
		// The timestamp is set before the adapter is attached.
		last_update.setText("最新更新： " + new Date().toLocaleString());
		super.setAdapter(adapter);
	}

	/**
	 * Last visible position seen by the previous onScroll; it starts at 0, so the first callback
	 * fires as soon as the last visible position is not 0.
	 */
	int lastPos;

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onTouchEvent reads this to start recording a drag only while row 0 (the header) is the
		// first visible row.
		firstVisibleIndex = firstVisibleItem;
		if (bottomRefreshListener != null && lastPos != getLastVisiblePosition()) {

			bottomRefreshListener.onBottomRefresh(firstVisibleItem,
					visibleItemCount, totalItemCount, getLastVisiblePosition());
		}
		lastPos = getLastVisiblePosition();
	}

	private int firstVisibleIndex;

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Example with a header height of 60 and a drag starting at y=100. A move to 180 gives
	 * (180-100)/2 = 40 > 0, so the state goes from DONE to PULL_TO_REFRESH and the padding becomes
	 * 40-60 = -20. A move to 230 gives 65 >= 60, so it goes to RELEASE_TO_REFRESH with padding 5.
	 * Lifting the finger then starts REFRESHING. The result of super.onTouchEvent is always
	 * returned, so normal list scrolling still happens.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag that starts while the list is not at the top is picked up later, in
			// ACTION_MOVE, once row 0 becomes visible.
			if (firstVisibleIndex == 0 && !isRecord) {
				startY = event.getY();
				isRecord = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			isBack = false;
			isRecord = false;
			// Releasing in PULL_TO_REFRESH, short of the threshold, hides the header without
			// refreshing; releasing during REFRESHING changes nothing.
			if (state != REFRESHING) {
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeadViewOfState();
				}
				if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeadViewOfState();
					onRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float tempY = event.getY();

			if (firstVisibleIndex == 0 && !isRecord) {
				startY = event.getY();
				isRecord = true;
			}
			// The state checks are separate ifs, not else-ifs, so one move event can pass through
			// several transitions, each reading the state the previous one set.
			if (isRecord && state != REFRESHING) {

				if (state == PULL_TO_REFRESH) {
					// Keeps the list pinned at its top while the header is being dragged open.
					setSelection(0);
					if ((tempY - startY) / 2 >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
						// isBack marks that the arrow has turned, so a later drag back to
						// PULL_TO_REFRESH plays the forward rotation.
						isBack = true;
						changeHeadViewOfState();
					}
					if ((tempY - startY) / 2 < 0) {
						state = DONE;
						changeHeadViewOfState();
					}
				}
				if (state == RELEASE_TO_REFRESH) {
					setSelection(0);
					if ((tempY - startY) / 2 < headContentHeight
							&& tempY - startY > 0) {
						state = PULL_TO_REFRESH;
						changeHeadViewOfState();
					}
					if ((tempY - startY) / 2 <= 0) {
						state = DONE;
						changeHeadViewOfState();
					}
				}
				if (state == DONE) {
					if ((tempY - startY) / 2 > 0) {
						state = PULL_TO_REFRESH;
						changeHeadViewOfState();
					}
				}
				// Only the two dragging states let the finger drive the padding; REFRESHING and
				// DONE get fixed padding in changeHeadViewOfState.
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					headView.setPadding(0,
							(int) ((tempY - startY) / 2 - headContentHeight), 0,
							0);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void onRefresh() {
		// Both checks must pass, so a released drag with no listener registered only changes the
		// header state.
		if (refreshable) {
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		}
	}

	/**
	 * Redraws the header for the current state; only REFRESHING (padding 0, fully shown) and DONE
	 * (hidden) set the padding here. isRefreshing is set true only in the REFRESHING case.
	 */
	private void changeHeadViewOfState() {
		switch (state) {
		case PULL_TO_REFRESH:
			arrow.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			last_update.setVisibility(View.VISIBLE);
			title.setText("下拉刷新");
			arrow.clearAnimation();
			// The forward rotation plays only when returning from RELEASE_TO_REFRESH, and isBack
			// is consumed so it plays once.
			if (isBack) {
				arrow.startAnimation(animation);
				isBack = false;
			}
			break;
		case RELEASE_TO_REFRESH:
			arrow.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			last_update.setVisibility(View.VISIBLE);
			title.setText("松开刷新");
			arrow.clearAnimation();
			arrow.startAnimation(reverseAnimation);
			break;
		case REFRESHING:
			arrow.setVisibility(View.GONE);
			progressbar.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			last_update.setVisibility(View.VISIBLE);
			title.setText("加载中...");
			arrow.clearAnimation();
			headView.setPadding(0, 0, 0, 0);
			isRefreshing = true;
			break;
		case DONE:
			arrow.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			last_update.setVisibility(View.VISIBLE);
			title.setText("下拉刷新");
			arrow.clearAnimation();
			headView.setPadding(0, headContentHeight * -1, 0, 0);
			break;
		}
	}

	public boolean getIsRefreshing() {
		return isRefreshing;
	}

	private GestureDetector mGestureDetector;

	/**
	 * Intercepts a touch only when the ListView itself would intercept it and the detector reports
	 * a mostly vertical scroll, so horizontal drags stay with the child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev)
				&& mGestureDetector.onTouchEvent(ev);
	}
}
