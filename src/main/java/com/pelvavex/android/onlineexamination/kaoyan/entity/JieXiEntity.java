/*
 * Holder for a discussion entry whose discussid, title, content and askpic are set through setters
 * and have no getters here.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class JieXiEntity {
	private String discussid;
	private String title;
	private String content;
	private String askpic;

	public void setDiscussid(String discussid) {
		this.discussid = discussid;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAskpic(String askpic) {
		this.askpic = askpic;
	}
}
