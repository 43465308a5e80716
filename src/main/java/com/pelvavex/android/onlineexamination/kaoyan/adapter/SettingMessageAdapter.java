/*
 * Lists messages by title and draws unread ones in bold. getView reuses rows through a ViewHolder
 * and sets the bold state from the entity's isRead flag on every bind, before setting the text.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.MessageEntity;

import java.util.ArrayList;

public class SettingMessageAdapter extends BaseAdapter {
	private ArrayList<MessageEntity> exams;
	private LayoutInflater inflater;
	public void setExams(ArrayList<MessageEntity> exams) {
		if (exams != null)
			this.exams = exams;
		else
			this.exams = new ArrayList<MessageEntity>();
	}

	public SettingMessageAdapter(Context context, ArrayList<MessageEntity> exams) {
		inflater = LayoutInflater.from(context);
		setExams(exams);
	}

	@Override
	public int getCount() {
		return exams.size();
	}

	@Override
	public MessageEntity getItem(int position) {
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
			convertView = inflater.inflate(R.layout.setting_message_item, null);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_name_exam_estimate_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageEntity exam = getItem(position);
		// Set on every bind, so a recycled row that was bold for an unread message goes back to
		// normal weight for a read one.
		setBlod(holder.tvTitle, exam.isRead());
		holder.tvTitle.setText(exam.getTitle());
		return convertView;
	}

	/**
	 * Fake bold thickens the glyph strokes on this TextView's own paint, so it also works for
	 * fonts that have no bold face and affects only this view.
	 */
	private void setBlod(TextView tv , boolean read){
		TextPaint tp = tv.getPaint();
		tp.setFakeBoldText(!read);
	}
	private class ViewHolder {
		TextView tvTitle;
	}
}
