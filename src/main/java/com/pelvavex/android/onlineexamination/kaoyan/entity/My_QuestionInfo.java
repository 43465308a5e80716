/*
 * Holds one question's sort_id and tid, its integer ttype, the answer, the user_answer and the
 * iscollect string. ttype defaults to 0, and every string field stays null until it is set.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class My_QuestionInfo {
	private String sort_id;
	private String tid;
	private int ttype;
	private String answer;
	private String user_answer;
	private String iscollect;

	public String getSort_id() {
		return sort_id;
	}

	public void setSort_id(String sort_id) {
		this.sort_id = sort_id;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public int getTtype() {
		return ttype;
	}

	public void setTtype(int ttype) {
		this.ttype = ttype;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getUser_answer() {
		return user_answer;
	}

	public void setUser_answer(String user_answer) {
		this.user_answer = user_answer;
	}

	public String getIscollect() {
		return iscollect;
	}

	public void setIscollect(String iscollect) {
		this.iscollect = iscollect;
	}
}
