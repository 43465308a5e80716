/*
 * Holder for one entry in the more-apps list, with id, title, content, edition, size, icon and
 * download strings. Every field starts null and changes only through its setter. There is no
 * getter for id, so it is written but not read back through this class.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class More_App {
	private String id;
	private String title;
	private String content;
	private String edition;
	private String size;
	private String icon;
	private String download;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}
}
