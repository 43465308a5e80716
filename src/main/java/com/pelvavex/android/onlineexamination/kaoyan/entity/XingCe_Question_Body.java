/*
 * Holds a body id and title together with a list of tid strings. The list is kept and returned by
 * reference, so edits made through getTid change this entity.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import java.util.ArrayList;

public class XingCe_Question_Body {
	private String bodyid;
	private String title;
	private ArrayList<String> tid;

	public String getBodyid() {
		return bodyid;
	}

	public void setBodyid(String bodyid) {
		this.bodyid = bodyid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ArrayList<String> getTid() {
		return tid;
	}

	public void setTid(ArrayList<String> tid) {
		this.tid = tid;
	}
}
