/*
 * Lists exams with a title, a detail line and, in the online list, a completion badge. The
 * constructor used decides the mode. The two-argument one reads the login flag from the "online"
 * shared preferences. The three-argument one marks the list as offline and leaves isLogin false
 * until setLogin is called. getView shows the exam's time in offline mode; otherwise setDetails
 * writes the question count and, for a logged-in user only, maps the exam's t code to the badge.
 * Any exception while filling these fields is caught and logged, so one bad entry does not stop
 * the list from drawing.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ExamAdapter extends BaseAdapter {
	private ArrayList<ExamEntity> exams;
	private LayoutInflater inflater;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Read from the "login" key, default false, in the first constructor. setLogin changes it, but
	 * rows already shown update only after the list redraws.
	 */
	private boolean isLogin;
	/**
	 * Set only by the three-argument constructor; false otherwise.
	 */
	private boolean isOfflineExam;

	public ExamAdapter(Context context, ArrayList<ExamEntity> exams) {
		inflater = LayoutInflater.from(context);
		setExams(exams);
		isLogin = context.getSharedPreferences("online", Context.MODE_PRIVATE).getBoolean("login",
				false);
	}

	public ExamAdapter(Context context, ArrayList<ExamEntity> exams,
			boolean isOfflineExam) {
		inflater = LayoutInflater.from(context);
		setExams(exams);
		this.isOfflineExam = isOfflineExam;
	}

	public void setExams(ArrayList<ExamEntity> exams) {
		if (exams != null)
			this.exams = exams;
		else
			this.exams = new ArrayList<ExamEntity>();
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.exam_list_item, null);

			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_title_exam_list_item);
			holder.tvDetail = (TextView) convertView
					.findViewById(R.id.tv_totalnumber_exam_list_item);
			holder.tvState = (TextView) convertView
					.findViewById(R.id.tv_state_exam_list_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ExamEntity exam = getItem(position);
		holder.tvTitle.setText(exam.getTitle());
		try {
			if (isOfflineExam) {
				// A time of "0" blanks the detail; any other value, including null, goes to
				// setText as it is.
				if (!"0".equals(exam.getTime()))
					holder.tvDetail.setText(exam.getTime());
				else
					holder.tvDetail.setText("");
			} else {
				setDetails(holder, exam);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private void setDetails(ViewHolder holder, ExamEntity exam) {
		// For a znum of 30 this reads 共30道试题; a null znum prints the word null.
		holder.tvDetail.setText("共"+exam.getZnum()+"道试题");
		if (isLogin) {
			// The code is trimmed first, so " 1 " maps to case 1. A null or non-numeric t throws,
			// which getView catches, leaving tvState as the recycled row had it.
			switch (Integer.parseInt(exam.getT().trim())) {
			case 0:
				// Code 0 hides the badge; codes outside 0 to 2 leave it untouched.
				holder.tvState.setVisibility(View.GONE);
				break;
			case 1:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("已做完");
				holder.tvState.setEnabled(true);
				break;
			case 2:
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText("未做完");
				holder.tvState.setEnabled(false);
				break;
			}
		}
	}
	/**
	 * Appends a percent sign, so "85" becomes "85%"; null or empty input is returned unchanged.
	 */
	private String getRightLv(String str) {
		if (!TextUtils.isEmpty(str)) {
			return str + "%";
		}
		return str;
	}

	private class ViewHolder {
		TextView tvTitle, tvDetail, tvState;
	}

}
