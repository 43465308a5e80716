/*
 * Holder for one message with an id, title, content and a read flag. The flag starts false and
 * changes only through setRead.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class MessageEntity {
	private String id;
	private String title;
	private String content;
	private boolean read;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
