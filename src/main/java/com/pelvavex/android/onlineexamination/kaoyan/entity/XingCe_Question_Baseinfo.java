/*
 * Plain holder for six string fields: basedprobid, title, titles, content, option and ustatus.
 * Each field is read and written through its own getter and setter with no checks or conversion,
 * and equality is by identity.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class XingCe_Question_Baseinfo {
	private String basedprobid;
	private String title;
	private String titles;
	private String content;
	private String option;
	private String ustatus;

	public String getBasedprobid() {
		return basedprobid;
	}

	public void setBasedprobid(String basedprobid) {
		this.basedprobid = basedprobid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitles() {
		return titles;
	}

	public void setTitles(String titles) {
		this.titles = titles;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getUstatus() {
		return ustatus;
	}

	public void setUstatus(String ustatus) {
		this.ustatus = ustatus;
	}
}
