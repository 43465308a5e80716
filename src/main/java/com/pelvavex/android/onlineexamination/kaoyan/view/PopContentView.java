/*
 * Builds popup content for choosing a TypeEntity. The content is a vertical LinearLayout holding a
 * NoScrollListView of entity names, optionally with an arrow image above the list. Clicking a row
 * highlights it, stores it as currentType, and posts a Message with the configured what code and
 * the entity to the handler. With eight or more entries the list is capped at eight rows tall and
 * scrolls; with fewer it expands to fit every row.
 */
package com.pelvavex.android.onlineexamination.kaoyan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.TypeEntity;

import java.util.ArrayList;

/**
 * 下拉表每项view
 */
public class PopContentView {

	/**
	 * Never null after construction, because setData replaces null with an empty list.
	 */
	private ArrayList<TypeEntity> data;
	private static final int NO_SCROLL_COUNT = 8;
	private Context context;
	private TypeEntity currentType;
	private LayoutInflater inflater;
	private Handler handler;

	/**
	 * Message code posted to the handler on each row click.
	 */
	private int what = -1;

	public PopContentView(Context context, ArrayList<TypeEntity> data,
			Handler handler, int what) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Shared params used by both getGeneralView and getArrowView, so they must be created here
		// before either is called.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.handler = handler;
		setData(data);
		this.what = what;
	}

	public void setData(ArrayList<TypeEntity> data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<TypeEntity>();
		}
	}

	/**
	 * A null argument is ignored, so once a type is set, this method cannot clear it.
	 */
	public void setCurrentType(TypeEntity type) {
		if (type != null) {
			currentType = type;
		}
	}

	/**
	 * Each call builds a new list and adapter and stores that adapter in the field; the item click
	 * listener reads the field, so it acts on the adapter from the most recent call.
	 */
	@SuppressWarnings("deprecation")
	private ListView initPopView(boolean isPopTitle) {

		NoScrollListView lv = new NoScrollListView(context);
		lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDivider(null);
		lv.setItemsCanFocus(true);
		lv.setFadingEdgeLength(0);
		lv.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		if (isPopTitle) {
			lv.setBackgroundResource(R.drawable.zx_dt);
		} else {
			lv.setBackgroundResource(R.drawable.mn_xl);
		}
		adapter = new TypeAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				adapter.setPositonChecked(position);

			}
		});
		// setCount must follow setAdapter, because it measures row 0 through the adapter.
		if (data.size() >= NO_SCROLL_COUNT) {
			lv.setNeedScroll(true);
			lv.setCount(NO_SCROLL_COUNT);
		}
		return lv;
	}

	private TypeAdapter adapter;

	private class TypeAdapter extends BaseAdapter {

		/**
		 * -1 means no row is highlighted.
		 */
		private int currentPositon = -1;// 选中的选项

		public TypeAdapter() {

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public TypeEntity getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so findViewById runs only once per inflated
			// row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.exam_list_textview_item,
						null);
				holder.tvItem = (TextView) convertView
						.findViewById(R.id.tv_exam_list_textview_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final TypeEntity type = getItem(position);
			holder.tvItem.setText(type.getName());
			// While a current type is set, its index is looked up again on every getView and
			// replaces any position set by setPositonChecked; it is -1 when data does not contain
			// it.
			if (currentType != null) {
				currentPositon = data.indexOf(currentType);
			}
			if (currentPositon == position) {
				holder.tvItem.setBackgroundResource(R.drawable.bg_btn_yuanjiao_757575);
			} else {
				holder.tvItem.setBackgroundResource(R.drawable.blank);
			}

			// The listener sits on the whole row. It records the entity and posts it; sendToTarget
			// delivers the message through the handler's message queue.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setPositonChecked(position);
					currentType = data.get(position);
					Message m = Message.obtain(handler, what);
					m.obj = currentType;
					m.sendToTarget();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tvItem;
		}

		/**
		 * notifyDataSetChanged makes every visible row run getView again, so the highlight moves
		 * at once.
		 */
		public void setPositonChecked(int position) {
			currentPositon = position;
			notifyDataSetChanged();
		}
	}

	public View getGeneralView() {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER_HORIZONTAL);

		view.addView(initPopView(true));

		return view;
	}

	/** 上面带箭头 */
	private int arrowHeight;

	LinearLayout.LayoutParams params;

	/**
	 * Decodes the arrow bitmap on each call and records its height; getArrowHeight returns 0 until
	 * this has run.
	 */
	public View getArrowView() {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER_HORIZONTAL);

		// 上面的箭头
		Bitmap popMyScoreArrow = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.zx_sj);
		arrowHeight = popMyScoreArrow.getHeight();
		ImageView iv = new ImageView(context);
		iv.setImageBitmap(popMyScoreArrow);
		view.addView(iv);

		view.addView(initPopView(true));

		return view;
	}

	public int getArrowHeight() {
		return arrowHeight;
	}

}
