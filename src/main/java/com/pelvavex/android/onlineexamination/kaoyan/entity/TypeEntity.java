/*
 * Id and name pair, either created empty and filled through setters or given both values at
 * construction.
 */
package com.pelvavex.android.onlineexamination.kaoyan.entity;

public class TypeEntity {
	private String id;
	private String name;

	public TypeEntity() {
	}

	public TypeEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
