/*
 * A ListView with two height modes. By default onMeasure offers a very large AT_MOST height, so
 * the list grows tall enough for every row. setCount fixes the height to a given number of rows
 * plus a third of a row, and switches to normal measuring so the list scrolls inside that height.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class NoScrollListView extends ListView {
	private boolean needScroll = false;
	private int count;

	public NoScrollListView(Context context) {
		super(context);

	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Needs an adapter with at least one row, because row 0 is built and measured to get the row
	 * height. Example: rows 90 pixels high and a count of 8 give 8*90 + 90/3 = 750. needScroll is
	 * set so that onMeasure keeps this fixed height instead of expanding.
	 */
	public void setCount(int count) {
		this.count = count;
		View listItem = this.getAdapter().getView(0, null, this);
		// A spec of 0 is UNSPECIFIED, so the row reports its natural size.
		listItem.measure(0, 0);
		int itemHeight = listItem.getMeasuredHeight();
		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.height = count * itemHeight + itemHeight / 3;
		this.setLayoutParams(params);
		setNeedScroll(true);
		invalidate();
	}

	public void setNeedScroll(boolean flag) {
		needScroll = flag;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (needScroll) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// Integer.MAX_VALUE >> 2 is the largest size that fits the size bits of a MeasureSpec;
			// with AT_MOST the list may grow to its full content height.
			int mExpandSpec = MeasureSpec.makeMeasureSpec(
					MeasureSpec.getSize(Integer.MAX_VALUE >> 2),
					MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, mExpandSpec);
		}
	}

}
