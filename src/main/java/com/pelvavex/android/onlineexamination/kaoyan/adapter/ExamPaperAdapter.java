/*
 * Lists practice papers in one of two modes fixed at construction. For finished papers, the detail
 * line combines time, question count and correct count, and the title gets a "  (电脑)" suffix
 * unless it already contains "手机". Unfinished papers show the raw title, plus the time with an
 * unfinished note. getAdapterItemHeight inflates a separate copy of the row layout and measures it
 * through measureView. This gives callers a row height without binding any data.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;

import java.util.ArrayList;

public class ExamPaperAdapter extends BaseAdapter {
	private ArrayList<ExamPaperEntity> exams;
	private LayoutInflater inflater;
	/**
	 * Set at construction with no setter, so one adapter instance shows only finished papers or
	 * only unfinished ones.
	 */
	private boolean isFinished;

	public void setExams(ArrayList<ExamPaperEntity> exams) {
		if (exams != null)
			this.exams = exams;
		else
			this.exams = new ArrayList<ExamPaperEntity>();

	}

	public ExamPaperAdapter(Context context, ArrayList<ExamPaperEntity> exams,
			boolean isFinished) {
		inflater = LayoutInflater.from(context);
		this.isFinished = isFinished;
		setExams(exams);
	}

	@Override
	public int getCount() {
		return exams.size();
	}

	@Override
	public ExamPaperEntity getItem(int position) {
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
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ExamPaperEntity exam = getItem(position);
		if (isFinished) {
			String title = exam.getTitle();
			// For example, "Unit 3" becomes "Unit 3  (电脑)", "手机练习" stays as it is, and a null
			// title becomes just "  (电脑)".
			if (title == null || !title.contains("手机"))
				title = (title == null ? "" : title) + "  (电脑)";
			holder.tvTitle.setText(title);
			// Fields are concatenated directly, so any null field prints as null.
			holder.tvDetail.setText(exam.getTime()+"练习,"+exam.getZnum()+" 道题 , 正确 "+exam.getReal()+"道");
		} else {
			holder.tvTitle.setText(exam.getTitle());
			holder.tvDetail.setText(exam.getTime()+"练习,未完成");
		}
		return convertView;
	}

	private String replaceScore(String score){
		// Turns the zero forms "0.00" and "0.0" into "0"; any other string, including "0.000" or
		// null, is returned unchanged.
		if(score!=null && ("0.00".equals(score) || "0.0".equals(score)))
			return "0";
		return score;
	}
	/**
	 * 测量子视图的高度
	 */
	private int measureView(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// With a zero parent spec and no fixed root width, the width spec is UNSPECIFIED, so text
		// is measured without a width limit and does not wrap.
		int childMeasureWidth = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int childMeasureHeight;
		// A fixed positive height is used exactly. MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 all
		// fall back to UNSPECIFIED, so the content decides the height.
		if (lp.height > 0) {

			childMeasureHeight = View.MeasureSpec.makeMeasureSpec(lp.height,
					View.MeasureSpec.EXACTLY);
		} else {

			childMeasureHeight = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childMeasureWidth, childMeasureHeight);
		return child.getMeasuredHeight();
	}

	public int getAdapterItemHeight() {
		// A fresh row with no data bound, so the height reflects the layout's default text, not
		// any particular paper.
		View view = inflater.inflate(R.layout.exam_list_item, null);
		return measureView(view);
	}

	private class ViewHolder {
		TextView tvTitle, tvDetail;
	}
}
