/*
 * Serializable exam paper whose identity is testpaper_id. The only constructor fixes testpaper_id
 * and title, which have no setters, while time, znum and real are set afterwards.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import java.io.Serializable;

public class ExamPaperEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String testpaper_id;
	private String title;
	private String id;
	private String time;
	private String znum;
	private String real;

	public ExamPaperEntity(String testpaper_id, String title) {
		this.testpaper_id = testpaper_id;
		this.title = title;
	}

	public String getTestpaper_id() {
		return testpaper_id;
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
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

	public String getReal() {
		return real;
	}

	public void setReal(String real) {
		this.real = real;
	}

	/**
	 * Equality and hash use only testpaper_id, so two papers with the same id match in lists and
	 * hashed sets regardless of their other fields. A null id matches only another null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExamPaperEntity)) {
			return false;
		}
		String other = ((ExamPaperEntity) o).testpaper_id;
		return testpaper_id == null ? other == null : testpaper_id.equals(other);
	}

	@Override
	public int hashCode() {
		return testpaper_id == null ? 0 : testpaper_id.hashCode();
	}
}
