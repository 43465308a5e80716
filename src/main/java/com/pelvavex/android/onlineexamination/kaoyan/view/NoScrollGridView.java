/*
 * Makes a GridView measure its full content height instead of scrolling inside itself.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 展开全部高度,不在内部滚动
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// A MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two;
		// AT_MOST with that bound lets the grid take as much height as its rows need.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
