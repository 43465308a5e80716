/*
 * Lists download entries, each with a name, a status icon and a delete icon. getView binds each
 * row from getItem and picks the status icon from the entry's downTag: 0 shows a static image, 1
 * starts a frame animation and 2 clears the icon. Taps on the delete icon are forwarded, with the
 * entry bound to that row, to the one OnDelImgClicked listener set through setOnDelImgClicked. The
 * adapter itself never removes anything from its list.
 */
package com.pelvavex.android.onlineexamination.kaoyan.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.R;
import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
	private ArrayList<DownloadEntity> exams;
	private LayoutInflater inflater;
	/**
	 * Callback for the delete icon; it receives the entity of the row that was tapped.
	 */
	public interface OnDelImgClicked{
		public void onClick(DownloadEntity de);
	}
	/**
	 * May stay null, in which case delete taps are ignored.
	 */
	private OnDelImgClicked onDelImgClicked;

	public void setExams(ArrayList<DownloadEntity> exams) {
		if (exams != null)
			this.exams = exams;
		else
			this.exams = new ArrayList<DownloadEntity>();
	}

	public DownloadAdapter(Context context, ArrayList<DownloadEntity> exams) {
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
					R.layout.setting_download_set_item1, null);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_name_setting_download_set_item);
			holder.ivDel = (ImageView) convertView
					.findViewById(R.id.iv_del_setting_download_set_item);
			holder.ivWait = (ImageView) convertView
					.findViewById(R.id.iv_wait_setting_download_set_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DownloadEntity download = getItem(position);
		holder.tvTitle.setText(download.getName());
		// Any value other than 0, 1 or 2 leaves ivWait with whatever image the recycled row last
		// had.
		switch (download.getDownTag()) {
		case 0:
			holder.ivWait.setImageResource(R.drawable.xs_fh);
			break;
		case 1:
			// When a row later moves to tag 0 or 2, its image is replaced, which drops the
			// animation drawable started here.
			startAnim(holder.ivWait);
			break;
		case 2:
			holder.ivWait.setImageDrawable(null);
			break;
		}
		// A new listener is set on every bind, so a recycled row's delete icon reports the entity
		// it now shows, captured through the final local.
		holder.ivDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The field is read at tap time, so a listener registered after the rows were
				// drawn still receives clicks.
				if(onDelImgClicked!=null)
					onDelImgClicked.onClick(download);
			}
		});
		return convertView;
	}

	/**
	 * The cast holds only while anim_download is an animation-list drawable; any other drawable
	 * type throws ClassCastException here.
	 */
	private void startAnim(ImageView iv) {
		iv.setImageResource(R.drawable.anim_download);
		AnimationDrawable animDrawable = (AnimationDrawable) iv.getDrawable();
		animDrawable.start();
	}
	@SuppressWarnings("unused")
	private void stopAnim(ImageView iv) {
		AnimationDrawable animDrawable = (AnimationDrawable) iv.getDrawable();
		if (animDrawable.isRunning())
			animDrawable.stop();
		iv.setImageDrawable(null);
	}

	private class ViewHolder {
		TextView tvTitle;
		ImageView ivDel;
		ImageView ivWait;
	}
	public void setOnDelImgClicked(OnDelImgClicked o){
		this.onDelImgClicked = o;
	}
}
