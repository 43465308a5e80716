/*
 * Mutable holder for two groups of timeline position values, each with its own tag, plus a View
 * reference. The B group (b_i, b_j, a_tag and the view) and the C group (c_i, c_h, c_j and b_tag)
 * can be set in one call each through setB and SetC, or field by field through the usual
 * accessors.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import android.view.View;

public class ZhuangXiang_Parameter {
	/*
	 * Tag:
	 * 几组时间轴
	 * 
	 * 每组时间轴 ：
	 * 几个时间
	 * 
	 * 每个时间Item
	 * x,y,高度
	 * x获取方法
	 * 最后的Tag
	 * */
	private int b_i;      //第几个时间的Item
	private int b_j;      //第几个时间轴
	private int c_i;
	private int c_h;
	private int c_j;
	private String a_tag;
	private String b_tag;
	/**
	 * Holds a direct reference to a View, so that view is kept in memory as long as this object
	 * is.
	 */
	private View a_item_view;
	public int getB_i() {
		return b_i;
	}
	public void setB_i(int b_i) {
		this.b_i = b_i;
	}
	public int getB_j() {
		return b_j;
	}
	public void setB_j(int b_j) {
		this.b_j = b_j;
	}
	public int getC_i() {
		return c_i;
	}
	public void setC_i(int c_i) {
		this.c_i = c_i;
	}
	public int getC_h() {
		return c_h;
	}
	public void setC_h(int c_h) {
		this.c_h = c_h;
	}
	public int getC_j() {
		return c_j;
	}
	public void setC_j(int c_j) {
		this.c_j = c_j;
	}
	public String getA_tag() {
		return a_tag;
	}
	public void setA_tag(String a_tag) {
		this.a_tag = a_tag;
	}
	public String getB_tag() {
		return b_tag;
	}
	public void setB_tag(String b_tag) {
		this.b_tag = b_tag;
	}
	public View getA_item_view() {
		return a_item_view;
	}
	public void setA_item_view(View a_item_view) {
		this.a_item_view = a_item_view;
	}
	
	/**
	 * Writes only the B values, a_tag and the view, and leaves the C group and b_tag as they were.
	 */
	public void setB(int b_i,int b_j,String a_tag,View a_item_view){
		this.b_i=b_i;
		this.b_j=b_j;
		this.a_tag = a_tag;
		this.a_item_view = a_item_view;
	}
	/**
	 * Capitalised unlike the other setters; it writes only the C values and b_tag, and leaves the
	 * B group, a_tag and the view as they were.
	 */
	public void SetC(int c_i,int c_h,int c_j,String b_tag){
	    this.c_i=c_i;
	    this.c_h=c_h;
		this.c_j=c_j;
		this.b_tag = b_tag;
	}
	
}
