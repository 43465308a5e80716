/*
 * Holds two int indexes, bodys_id and list_id, along with a question tid. Both ints default to 0
 * until set.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class My_Question_Number {
	private int bodys_id;
	private int list_id;
	private String tid;

	public int getBodys_id() {
		return bodys_id;
	}

	public void setBodys_id(int bodys_id) {
		this.bodys_id = bodys_id;
	}

	public int getList_id() {
		return list_id;
	}

	public void setList_id(int list_id) {
		this.list_id = list_id;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}
}
