/*
 * Container for one question built from five parts: an info object, an ordered list of body parts,
 * two maps keyed by string and a list of image strings, plus num, a card index. The full
 * constructor stores the given objects, while the empty constructor builds fresh empty ones.
 * Getters and setters pass the same references in and out, so objects are shared with callers, not
 * copied.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class XingCe_Question {
/*
 * 数据：
考题（info：暂定固定两个结构）
考题内容（body：多个结构类型）
考题答案(proinfo：hashMap)
相关知识点(baseinfo：hashMap)
背景图片（image）
 
类结构：
info
bodys
proinfos
baseinfo
image	

*/
	XingCe_Question_Info info;
	/**
	 * These fields have no access modifier, so classes in the same package can read or replace
	 * them directly without using the setters.
	 */
	ArrayList<XingCe_Question_Body> bodys;
	HashMap<String, XingCe_Question_Proinfo> proinfos;
	HashMap<String, XingCe_Question_Baseinfo> baseinfo;
	ArrayList<String> image;
	int num;   //试题属于哪一张卡片
	/**
	 * Stores the caller's objects as given, with no copy and no null check, so later changes the
	 * caller makes show through here and null arguments stay null.
	 */
	public XingCe_Question(XingCe_Question_Info info,
			ArrayList<XingCe_Question_Body> bodys,
			HashMap<String, XingCe_Question_Proinfo> proinfos,
			HashMap<String, XingCe_Question_Baseinfo> baseinfo,
			ArrayList<String> image,int num) {
		super();
		this.info = info;
		this.bodys = bodys;
		this.proinfos = proinfos;
		this.baseinfo = baseinfo;
		this.image = image;
		this.num = num;
		
	}
	/**
	 * Fills every container with a new empty object, so after this constructor the getters return
	 * non-null values and callers can add to the lists and maps at once.
	 */
	public XingCe_Question(){
		XingCe_Question_Info info = new XingCe_Question_Info();
		ArrayList<XingCe_Question_Body> bodys = new ArrayList<XingCe_Question_Body>();
		HashMap<String, XingCe_Question_Proinfo> proinfos = new HashMap<String, XingCe_Question_Proinfo>();
		HashMap<String, XingCe_Question_Baseinfo> baseinfo = new HashMap<String, XingCe_Question_Baseinfo>();
		ArrayList<String> image = new ArrayList<String>();
		this.info = info;
		this.bodys = bodys;
		this.proinfos = proinfos;
		this.baseinfo = baseinfo;
		this.image = image;
		// Sets num to 0, the same value an int field would have by default.
		num=0;
	}
	public XingCe_Question_Info getInfo() {
		return info;
	}
	public void setInfo(XingCe_Question_Info info) {
		this.info = info;
	}
	public ArrayList<XingCe_Question_Body> getBodys() {
		return bodys;
	}
	public void setBodys(ArrayList<XingCe_Question_Body> bodys) {
		this.bodys = bodys;
	}
	public HashMap<String, XingCe_Question_Proinfo> getProinfos() {
		return proinfos;
	}
	public void setProinfos(HashMap<String, XingCe_Question_Proinfo> proinfos) {
		this.proinfos = proinfos;
	}
	public HashMap<String, XingCe_Question_Baseinfo> getBaseinfo() {
		return baseinfo;
	}
	public void setBaseinfo(HashMap<String, XingCe_Question_Baseinfo> baseinfo) {
		this.baseinfo = baseinfo;
	}
	public ArrayList<String> getImage() {
		return image;
	}
	public void setImage(ArrayList<String> image) {
		this.image = image;
	}
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	
	
}
