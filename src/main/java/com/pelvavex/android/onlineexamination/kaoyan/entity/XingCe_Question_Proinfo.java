/*
 * Holder for one question's full data: id, title, titles, option, optionnum, answer, analysis,
 * content, kd, baseid, askpic and panswers as strings, plus the integer ttype. Each field has a
 * plain getter and setter, so the class enforces no rules of its own. No parsing of the option or
 * answer strings happens here.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class XingCe_Question_Proinfo {
	private String id;
	/**
	 * This is the only int field, so it defaults to 0 until setTtype is called, while every string
	 * field defaults to null.
	 */
	private int ttype;
	private String title;
	private String titles;
	private String option;
	private String optionnum;
	private String answer;
	private String analysis;
	private String content;
	private String kd;
	private String baseid;
	private String askpic;
	private String panswers;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getTtype() {
		return ttype;
	}

	public void setTtype(int ttype) {
		this.ttype = ttype;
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

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getOptionnum() {
		return optionnum;
	}

	public void setOptionnum(String optionnum) {
		this.optionnum = optionnum;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAnalysis() {
		return analysis;
	}

	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getKd() {
		return kd;
	}

	public void setKd(String kd) {
		this.kd = kd;
	}

	public String getBaseid() {
		return baseid;
	}

	public void setBaseid(String baseid) {
		this.baseid = baseid;
	}

	public String getAskpic() {
		return askpic;
	}

	public void setAskpic(String askpic) {
		this.askpic = askpic;
	}

	public String getPanswers() {
		return panswers;
	}

	public void setPanswers(String panswers) {
		this.panswers = panswers;
	}
}
