/*
 * Renders the answer-card grid, where each cell shows a question's sort_id on a background that
 * marks its state. getView reuses recycled cells through a ViewHolder tag, then picks one of two
 * background rules using the isReport flag fixed at construction. While answering, a question is
 * only marked answered or unanswered. In the report view, an answered question is further split
 * into right or wrong by comparing the user answer with the stored answer. After setData, a caller
 * must still call notifyDataSetChanged for the grid to redraw.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import java.util.ArrayList;

/**
 * 答题卡界面适配器
 */
public class CardAdapter extends BaseAdapter {
	/**
	 * Held by reference rather than copied, and never null after setData, so a null input gives a
	 * count of 0.
	 */
	private ArrayList<My_QuestionInfo> data;
	private LayoutInflater inflater;
	/**
	 * Chosen once in the constructor and has no setter, so one adapter instance serves only one of
	 * the two modes.
	 */
	private boolean isReport;

	/**
	 * 
	 * @param context
	 *            上下文环境
	 * @param data
	 *            填充数据
	 * @param isReport
	 *            true是 解析界面的答题卡，false是做题时的答题卡
	 */
	public CardAdapter(Context context, ArrayList<My_QuestionInfo> data,
			boolean isReport) {
		inflater = LayoutInflater.from(context);
		setData(data);
		this.isReport = isReport;
	}

	public void setData(ArrayList<My_QuestionInfo> data) {
		if (data != null)
			this.data = data;
		else
			this.data = new ArrayList<My_QuestionInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public My_QuestionInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.answer_card_item, null);
			holder.tv = (TextView) convertView
					.findViewById(R.id.tv_answer_card_item);
			// The holder is stored as the tag so a recycled cell skips findViewById on later
			// binds.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		My_QuestionInfo info = data.get(position);
		holder.tv.setText(info.getSort_id());
		// Every branch of both rules sets a background, so a recycled cell never keeps the
		// previous question's colour.
		if (isReport) {
			setAnswerReportBackground(holder, info);
		} else {
			setAnswerCardBackground(holder, info);
		}
		return convertView;
	}

	/**
	 * 
	 * @param holder
	 *            ViewHolder
	 * @param info
	 *            数据对象
	 */
	private void setAnswerCardBackground(ViewHolder holder,
			My_QuestionInfo info) {
		// 题型4始终按已答显示
		if (4 == info.getTtype()) {
			holder.tv.setBackgroundResource(R.drawable.zd_dtl);
		} else {
			// Apart from type 4, the background depends only on whether Tools.isNull treats the
			// user answer as empty.
			if (Tools.isNull(info.getUser_answer())) {
				holder.tv.setBackgroundResource(R.drawable.zd_dth);
			} else {
				holder.tv.setBackgroundResource(R.drawable.zd_dtl);
			}
		}
	}

	private void setAnswerReportBackground(ViewHolder holder,
			My_QuestionInfo info) {
		// 题型4始终按正确显示
		if (4 == info.getTtype()) {
			holder.tv.setBackgroundResource(R.drawable.zd_dtls);
		} else {
			if (Tools.isNull(info.getUser_answer())) {
				holder.tv.setBackgroundResource(R.drawable.zd_dth);
			} else if (info.getUser_answer().equals(info.getAnswer())) {
				holder.tv.setBackgroundResource(R.drawable.zd_dtls);
			} else {
				holder.tv.setBackgroundResource(R.drawable.zd_dtf);
			}
		}
	}

	private class ViewHolder {
		TextView tv;
	}
}
