/*
 * Plain holder for one exam record whose string fields are filled through setters, with no checks
 * or conversion. Accuracy and claim have setters only. Because equals is not overridden, equality
 * is by identity, unlike the download and paper entities, which compare ids.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class ExamEntity {
	private String id;
	private String title;
	private String t;
	private String accuracy;
	private String claim;
	private String time;
	private String znum;
	private String testanswerid;
	private String sortId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getT() {
		return t;
	}

	public void setT(String t) {
		this.t = t;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public void setClaim(String claim) {
		this.claim = claim;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getZnum() {
		return znum;
	}

	public void setZnum(String znum) {
		this.znum = znum;
	}

	public String getTestanswerid() {
		return testanswerid;
	}

	public void setTestanswerid(String testanswerid) {
		this.testanswerid = testanswerid;
	}

	public String getSortId() {
		return sortId;
	}

	public void setSortId(String sortId) {
		this.sortId = sortId;
	}
}
