/*
 * Holder for one test paper's header data: testpaperid, title, timelimit, areaid, sortid and date,
 * all kept as strings. Nothing here parses or checks the time limit or the date; they are stored
 * exactly as set.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class XingCe_Question_Info {
	private String testpaperid;
	private String title;
	private String timelimit;
	private String areaid;
	private String sortid;
	private String date;

	public String getTestpaperid() {
		return testpaperid;
	}

	public void setTestpaperid(String testpaperid) {
		this.testpaperid = testpaperid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTimelimit() {
		return timelimit;
	}

	public void setTimelimit(String timelimit) {
		this.timelimit = timelimit;
	}

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getSortid() {
		return sortid;
	}

	public void setSortid(String sortid) {
		this.sortid = sortid;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
