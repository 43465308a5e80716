/*
 * List adapter that shows each exam entity's title in one row and uses the row position as the
 * item id.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;

import java.util.ArrayList;

public class ExamEstimateAdapter extends BaseAdapter {
	private ArrayList<ExamEntity> exams;
	private LayoutInflater inflater;

	/**
	 * A null list is replaced by an empty one, so getCount and getItem never see null. The list is
	 * kept by reference, and a caller that swaps it needs notifyDataSetChanged for the view to
	 * redraw.
	 */
	public void setExams(ArrayList<ExamEntity> exams) {
		if (exams != null)
			this.exams = exams;
		else
			this.exams = new ArrayList<ExamEntity>();
	}

	public ExamEstimateAdapter(Context context, ArrayList<ExamEntity> exams) {
		inflater = LayoutInflater.from(context);
		setExams(exams);
	}

	@Override
	public int getCount() {
		return exams.size();
	}

	@Override
	public ExamEntity getItem(int position) {
		return exams.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused and only the title is bound again, so each call must set it for
		// the current position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.exam_estimate_item, null);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_name_exam_estimate_item);
		tvName.setText(getItem(position).getTitle());
		return convertView;
	}
}
