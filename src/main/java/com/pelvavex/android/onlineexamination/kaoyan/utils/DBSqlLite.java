/*
 * Declares questions.db at version 1 and creates its five tables. info is keyed by testpaperid,
 * and the other four tables carry testpaperid as a plain column linking their rows to one paper.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBSqlLite extends SQLiteOpenHelper {

	/* 数据库名 */
	private static final String DATABASE_NAME = "questions.db";
	/* 数据库版本号 */
	private static final int DATABASE_VERSION = 1;

	public DBSqlLite(Context context) {
		// onCreate runs only when the database file does not yet exist.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * IF NOT EXISTS lets these statements run again without failing on tables already present.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 试题Info表
		db.execSQL("CREATE TABLE IF NOT EXISTS info(testpaperid INTEGER PRIMARY KEY, title VARCHAR, areaid VARCHAR, sortid VARCHAR, timelimit VARCHAR, date VARCHAR)");
		// 试题Bodys表
		db.execSQL("CREATE TABLE IF NOT EXISTS bodys(testpaperid INTEGER, bodyid VARCHAR, title VARCHAR)");
		// 试题Bodys_tid表
		db.execSQL("CREATE TABLE IF NOT EXISTS bodys_tid(testpaperid INTEGER, bodys_id INTEGER, tid VARCHAR)");
		// 试题Proinfos表
		db.execSQL("CREATE TABLE IF NOT EXISTS proinfos(testpaperid INTEGER, id VARCHAR,ttype INTEGER, title VARCHAR, titles VARCHAR, option VARCHAR, optionnum VARCHAR, answer VARCHAR, analysis VARCHAR, askpic VARCHAR, baseid VARCHAR, kd VARCHAR, content TEXT)");
		// 试题Baseinfo表
		db.execSQL("CREATE TABLE IF NOT EXISTS baseinfo(testpaperid INTEGER, basedprobid INTEGER, title VARCHAR, titles VARCHAR, content TEXT, option VARCHAR, ustatus VARCHAR)");
	}

	/**
	 * Raising DATABASE_VERSION calls this method, which leaves the existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
