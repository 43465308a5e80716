/*
 * Lists download entries for selection. Each row shows the entry's name and shows or hides a check
 * image according to the entry's isSelect flag. The flag lives on the entities, so changing a
 * selection means changing the entity and redrawing the list. The adapter keeps no selection state
 * of its own.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;

import java.util.ArrayList;

public class DownloadSetAdapter extends BaseAdapter {
	/**
	 * Shared with the caller by reference; an empty list replaces null so that getCount returns 0.
	 */
	private ArrayList<DownloadEntity> exams;
	private LayoutInflater inflater;
	public void setExams(ArrayList<DownloadEntity> exams) {
		if (exams != null)
			this.exams = exams;
		else
			this.exams = new ArrayList<DownloadEntity>();
	}

	public DownloadSetAdapter(Context context, ArrayList<DownloadEntity> exams) {
		inflater = LayoutInflater.from(context);
		setExams(exams);
	}

	@Override
	public int getCount() {
		return exams.size();
	}

	@Override
	public DownloadEntity getItem(int position) {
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
			convertView = inflater.inflate(
					R.layout.setting_download_set_item, null);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_name_setting_download_set_item);
			holder.ivImg = (ImageView) convertView
					.findViewById(R.id.iv_img_setting_download_set_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DownloadEntity download = getItem(position);
		holder.tvTitle.setText(download.getName());
		// Both branches set visibility, so a recycled row never keeps the previous entry's check
		// mark. GONE also removes the image's space from the row layout.
		if(download.isSelect())
			holder.ivImg.setVisibility(View.VISIBLE);
		else
			holder.ivImg.setVisibility(View.GONE);
			
		return convertView;
	}

	
	private class ViewHolder {
		TextView tvTitle;
		ImageView ivImg;
	}
}
