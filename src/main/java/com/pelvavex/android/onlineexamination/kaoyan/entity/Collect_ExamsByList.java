/*
 * Mutable holder for one exam list entry with an id, parent id, name, node and a count, plus two
 * lists of this same type, code and sontree, so entries can nest to any depth. Nothing is checked,
 * and each field is null or 0 until set.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import java.util.ArrayList;

public class Collect_ExamsByList {
	private String id;   					//试卷id
	private String pid_id; 	     			//null --主知识点
	private String name;   					//考题名
	private String node;
	private int facets;   					//考题数量
	/**
	 * Both self-typed lists stay null until their setters run, so callers walking the tree must
	 * allow for null children.
	 */
	private ArrayList<Collect_ExamsByList> code;  //考题集合
	private ArrayList<Collect_ExamsByList> sontree;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getPid_id() {
		return pid_id;
	}
	public void setPid_id(String pid_id) {
		this.pid_id = pid_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNode() {
		return node;
	}
	public void setNode(String node) {
		this.node = node;
	}
	/**
	 * This accessor pair is named facet but reads and writes the facets field.
	 */
	public int getFacet() {
		return facets;
	}
	public void setFacet(int facet) {
		this.facets = facet;
	}
	
	public ArrayList<Collect_ExamsByList> getCode() {
		return code;
	}
	public void setCode(ArrayList<Collect_ExamsByList> code) {
		this.code = code;
	}
	public ArrayList<Collect_ExamsByList> getSontree() {
		return sontree;
	}
	public void setSontree(ArrayList<Collect_ExamsByList> sontree) {
		this.sontree = sontree;
	}
	
}
