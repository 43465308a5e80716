/*
 * Serializable subject entry for offline download, holding an id, a name, a selection flag and a
 * download state.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

import java.io.Serializable;

public class DownloadEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private boolean select;
	/**
	 * A new entity starts at 0, the waiting state.
	 */
	private int downTag;//0 等待, 1 下载中, 2 已完成

	public DownloadEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public int getDownTag() {
		return downTag;
	}

	public void setDownTag(int downTag) {
		this.downTag = downTag;
	}

	/**
	 * Equality and hash use only the id, so contains and indexOf treat two entities with the same
	 * id as the same subject, whatever their name, selection or download state. A null id matches
	 * only another null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DownloadEntity)) {
			return false;
		}
		String other = ((DownloadEntity) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
