/*
 * Plain mutable holder for one node of a knowledge tree: ids, the parent id in fid, a name, a
 * correctness rate, two counts and a list of child nodes of this same type, so a whole tree nests
 * through sontree. It has no logic or checks, and each field is null or 0 until set.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import java.util.ArrayList;

public class Category_Search_Entity {
	private String id;		
	private String fid;   //这个点知识树父节点id
	private String pid_id; 	
	private String name;   //知识树名称
	/**
	 * The correctness rate is kept as text, not a number, so any parsing or comparison is left to
	 * callers.
	 */
	private String corr_rate;   //正确率
	private int totalnum;   //总提问数
	private int usertotalnum;   //用户提问数
	/**
	 * Stays null until setSontree is called; getSontree hands back this same list object, so edits
	 * through it change this node's children.
	 */
	private ArrayList<Category_Search_Entity> sontree;  //子知识点列表
	private String node;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFid() {
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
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
	public String getCorr_rate() {
		return corr_rate;
	}
	public void setCorr_rate(String corr_rate) {
		this.corr_rate = corr_rate;
	}
	public int getTotalnum() {
		return totalnum;
	}
	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}
	public int getUsertotalnum() {
		return usertotalnum;
	}
	public void setUsertotalnum(int usertotalnum) {
		this.usertotalnum = usertotalnum;
	}
	public ArrayList<Category_Search_Entity> getSontree() {
		return sontree;
	}
	public void setSontree(ArrayList<Category_Search_Entity> sontree) {
		this.sontree = sontree;
	}
	public String getNode() {
		return node;
	}
	public void setNode(String node) {
		this.node = node;
	}
	
	
}
