/*
 * Stores downloaded exam papers in five SQLite tables and reads them back, with testpaperid as the
 * key that ties each paper's rows together. For writing, addQuestion opens one transaction, checks
 * that the paper is absent, and then passes the same handle to the four AddQuestion helpers. For
 * reading, getQuestion builds a paper from the query helpers, and each body triggers a nested
 * bodys_tid lookup. Methods that take a SQLiteDatabase use the caller's handle and leave it open,
 * except getQuestion, which closes it. Methods without that parameter open and close their own
 * handle.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Baseinfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Body;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Info;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Proinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DBManager {
	/**
	 * Open helper that creates the five-table schema; every connection used here comes from it.
	 */
	private DBSqlLite dbsqlite;

	public DBManager(Context context) {
		dbsqlite = new DBSqlLite(context);
	}

	public SQLiteDatabase getWritableDatabase() {
		return dbsqlite.getWritableDatabase();
	}

	public SQLiteDatabase getReadableDatabase() {
		return dbsqlite.getReadableDatabase();
	}

	/**
	 * 插入单个试题所有试题根据试题表数据到五张表
	 * 
	 * @param question
	 */
	public void addQuestion(XingCe_Question question) {
		// A null question is ignored and no database is opened.
		if (question != null) {
			SQLiteDatabase db = null;
			try {
				db = this.getWritableDatabase();
				// One transaction covers the existence check and every insert. Only
				// AddQuestionBodys and AddQuestionBodys_tid rethrow, so a failure there skips
				// setTransactionSuccessful and endTransaction rolls back all rows written so far.
				// Failures inside the info, proinfo and baseinfo helpers are only printed, and the
				// remaining rows still commit.
				db.beginTransaction();
				// A non-numeric id throws NumberFormatException, which is caught below, and
				// nothing is committed. Given "1024", the value 1024 becomes the testpaperid of
				// every child row, and the check on the next line skips all inserts when an info
				// row already exists.
				int qid = Integer.parseInt(question.getInfo().getTestpaperid());
				       //如果未存在该试题，才将其存入
				     if(isInfoByTestpaperid(question.getInfo().getTestpaperid(),db)){
						// 添加info
						 AddQuestionInfo(question.getInfo(), db);

						// / 添加bodys和bodys_tid
						 AddQuestionBodys(question.getBodys(), qid, db);

						// 添加proinfo
						 AddQuestionProinfos(question.getProinfos(), qid, db);

						// 添加baseinfo
						 AddQuestionBaseinfo(question.getBaseinfo(), qid, db);
					}
				// Also reached when the paper already exists, which commits an empty transaction.
				db.setTransactionSuccessful();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// endTransaction must run before close, and it commits only if
				// setTransactionSuccessful was reached.
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Info
	 * 
	 * @param info
	 */
	public void AddQuestionInfo(XingCe_Question_Info info, SQLiteDatabase db) {
		// SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, so this
		// helper never aborts the surrounding transaction.
		try {
			ContentValues info_cv = new ContentValues();
			// Stored as an integer to match the INTEGER PRIMARY KEY column of info.
			info_cv.put("testpaperid", Integer.parseInt(info.getTestpaperid()));
			info_cv.put("title", info.getTitle());
			info_cv.put("areaid", info.getAreaid());
			info_cv.put("sortid", info.getSortid());
			info_cv.put("date", info.getDate());
			info_cv.put("timelimit", info.getTimelimit());
			db.insert("info", null, info_cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bodys
	 * 
	 * @param bodys
	 * @param qid
	 */
	public void AddQuestionBodys(ArrayList<XingCe_Question_Body> bodys,
			int qid, SQLiteDatabase db) {
		// Each body row is followed at once by its tid rows, keyed by this paper id and the body's
		// bodyid. A null list throws here, and the error is rethrown below.
		try {
			for (XingCe_Question_Body body : bodys) {
				ContentValues body_cv = new ContentValues();
				body_cv.put("testpaperid", qid);
				body_cv.put("title", body.getTitle());
				body_cv.put("bodyid", body.getBodyid());
				// insertOrThrow makes a failed row abort the whole paper rather than being
				// skipped.
				db.insertOrThrow("bodys", null, body_cv);
				AddQuestionBodys_tid(body.getTid(), qid, body.getBodyid(), db);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);// 整题不存入，以后可重新下载
		}
	}

	/**
	 * Bodys_tid
	 * 
	 * @param tid
	 * @param qid
	 * @param bodys_id
	 */
	public void AddQuestionBodys_tid(ArrayList<String> tid, int qid,
			String bodys_id, SQLiteDatabase db) {
		// Writes one row per tid string, and an empty list writes nothing. Any exception,
		// including one from a null list, is rethrown and rolls back the paper.
		try {
			for (String id : tid) {
				ContentValues id_cv = new ContentValues();
				id_cv.put("testpaperid", qid);
				id_cv.put("bodys_id", bodys_id);
				id_cv.put("tid", id);
				db.insertOrThrow("bodys_tid", null, id_cv);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Proinfos
	 * 
	 * @param proinfos
	 * @param qid
	 */
	public void AddQuestionProinfos(
			HashMap<String, XingCe_Question_Proinfo> proinfos, int qid,
			SQLiteDatabase db) {
		// A failure on one entry stops the loop; entries already inserted stay, and the exception
		// is only printed.
		try {
			// Map keys are not written. On read, queryProinfosByTestpaperid rebuilds the map keyed
			// by the stored id column, so a key that differs from its value's id comes back under
			// the id.
			Set<String> proinfos_key = proinfos.keySet();
			for (String key : proinfos_key) {
				XingCe_Question_Proinfo proinfo = proinfos.get(key);
				ContentValues proinfo_cv = new ContentValues();
				proinfo_cv.put("testpaperid", qid);
				proinfo_cv.put("ttype", proinfo.getTtype());
				proinfo_cv.put("id", proinfo.getId());
				proinfo_cv.put("title", proinfo.getTitle());
				proinfo_cv.put("titles", proinfo.getTitles());
				proinfo_cv.put("option", proinfo.getOption());
				proinfo_cv.put("optionnum", proinfo.getOptionnum());
				proinfo_cv.put("answer", proinfo.getAnswer());
				proinfo_cv.put("analysis", proinfo.getAnalysis());
				proinfo_cv.put("askpic", proinfo.getAskpic());
				proinfo_cv.put("baseid", proinfo.getBaseid());
				proinfo_cv.put("kd", proinfo.getKd());
				proinfo_cv.put("content", proinfo.getContent());
				db.insert("proinfos", null, proinfo_cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Baseinfo
	 * 
	 * @param baseinfo
	 * @param qid
	 */
	public void AddQuestionBaseinfo(
			HashMap<String, XingCe_Question_Baseinfo> baseinfo, int qid,
			SQLiteDatabase db) {
		try {
			// Keys are not written either; queryBaseinfoByTestpaperid rebuilds the map keyed by
			// the stored basedprobid.
			Set<String> baseinfo_key = baseinfo.keySet();
			for (String key : baseinfo_key) {
				XingCe_Question_Baseinfo binfo = baseinfo.get(key);
				ContentValues baseinfo_cv = new ContentValues();
				baseinfo_cv.put("testpaperid", qid);
				baseinfo_cv.put("basedprobid", binfo.getBasedprobid());
				baseinfo_cv.put("title", binfo.getTitle());
				baseinfo_cv.put("titles", binfo.getTitles());
				baseinfo_cv.put("content", binfo.getContent());
				baseinfo_cv.put("option", binfo.getOption());
				baseinfo_cv.put("ustatus", binfo.getUstatus());
				db.insert("baseinfo", null, baseinfo_cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除单个试题
	 * 
	 * @param qid
	 *            试题ID
	 */
	public void deleteQuestionByTestpaperid(String qid) {
		// The five deletes run without a transaction, so each takes effect on its own. If one
		// throws, the tables after it keep their rows.
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.delete("info", "testpaperid = ?", new String[] { qid });
			db.delete("bodys", "testpaperid = ?", new String[] { qid });
			db.delete("bodys_tid", "testpaperid = ?", new String[] { qid });
			db.delete("proinfos", "testpaperid = ?", new String[] { qid });
			db.delete("baseinfo", "testpaperid = ?", new String[] { qid });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 查询试题
	 * 
	 * @param qid
	 * @param db
	 * @return
	 */
	public XingCe_Question getQuestion(String qid, SQLiteDatabase db) {
		// All four queries share the caller's handle, which is closed at the end and must not be
		// reused. When no info row exists, info is null while the bodys list and both maps are
		// empty.
		XingCe_Question question = new XingCe_Question();
		question.setInfo(this.queryInfoByTestpaperid(qid, db));
		question.setBodys(this.queryBodysByTestpaperid(qid, db));
		question.setProinfos(this.queryProinfosByTestpaperid(qid, db));
		question.setBaseinfo(this.queryBaseinfoByTestpaperid(qid, db));
		db.close();
		return question;
	}

	/**
	 * 根据qid查询试题Info试题
	 * 
	 * @param testpaperid
	 *            试题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public XingCe_Question_Info queryInfoByTestpaperid(String testpaperid,
			SQLiteDatabase db) {
		// Stays null when no row matches. testpaperid is the primary key, so the loop assigns at
		// most once.
		XingCe_Question_Info info = null;
		Cursor c = db.rawQuery("SELECT * FROM info WHERE testpaperid = ?",
				new String[] { testpaperid });
		while (c.moveToNext()) {
			info = new XingCe_Question_Info();
			info.setTestpaperid("" + c.getInt(c.getColumnIndex("testpaperid")));
			info.setTitle(c.getString(c.getColumnIndex("title")));
			info.setAreaid(c.getString(c.getColumnIndex("areaid")));
			info.setSortid(c.getString(c.getColumnIndex("sortid")));
			info.setDate(c.getString(c.getColumnIndex("date")));
			info.setTimelimit(c.getString(c.getColumnIndex("timelimit")));
		}
		c.close();
		return info;
	}

	/**
	 * 根据qid查询试题Bodys
	 * 
	 * @param testpaperid
	 *            试题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public ArrayList<XingCe_Question_Body> queryBodysByTestpaperid(
			String testpaperid, SQLiteDatabase db) {
		ArrayList<XingCe_Question_Body> bodys = new ArrayList<XingCe_Question_Body>();
		Cursor c = db.rawQuery("SELECT * FROM bodys WHERE testpaperid = ?",
				new String[] { testpaperid });
		// Each body issues a nested bodys_tid query on the same handle while this cursor is still
		// open.
		while (c.moveToNext()) {
			XingCe_Question_Body body = new XingCe_Question_Body();
			// The id is rebuilt from getInt and is then used both as the body's id and as the
			// bodys_id filter for its tids.
			String id = "" + c.getInt(c.getColumnIndex("bodyid"));
			body.setBodyid(id);
			body.setTitle(c.getString(c.getColumnIndex("title")));
			body.setTid(this.queryBodys_idBybodyid(id, testpaperid, db));
			bodys.add(body);
		}
		c.close();
		return bodys;
	}

	/**
	 * 根据bodyid查询试题Bodys
	 * 
	 * @param bodyid
	 *            大题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public XingCe_Question_Body queryBodysBybodyid(String bodyid,
			SQLiteDatabase db) {
		// Returns this empty body rather than null when nothing matches. bodyid alone may match
		// rows in several papers, in which case the last row read wins; each row's own testpaperid
		// scopes its tid lookup.
		XingCe_Question_Body body = new XingCe_Question_Body();
		Cursor c = db.rawQuery("SELECT * FROM bodys WHERE bodyid = ?",
				new String[] { bodyid });
		while (c.moveToNext()) {
			body = new XingCe_Question_Body();
			String id = "" + c.getInt(c.getColumnIndex("bodyid"));
			body.setBodyid(id);
			body.setTitle(c.getString(c.getColumnIndex("title")));
			body.setTid(this.queryBodys_idBybodyid(id, "" + c.getInt(c.getColumnIndex("testpaperid")), db));
		}
		c.close();
		return body;
	}

	/**
	 * 根据bodyid查询试题Bodys_tid
	 * 
	 * @param bodyid
	 *            大题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public ArrayList<String> queryBodys_idBybodyid(String bodyid, String testpaperid,
			SQLiteDatabase db) {
		ArrayList<String> bodys_id = new ArrayList<String>();
		// Filtering on both columns keeps out tids stored under the same body id in a different
		// paper.
		Cursor c = db.rawQuery("SELECT * FROM bodys_tid WHERE bodys_id = ? AND testpaperid = ?",
				new String[] { bodyid, testpaperid });
		while (c.moveToNext()) {
			bodys_id.add(c.getString(c.getColumnIndex("tid")));
		}
		c.close();
		return bodys_id;
	}

	/**
	 * 根据id查询试题Proinfos
	 * 
	 * @param id
	 *            小题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public XingCe_Question_Proinfo queryProinfosById(String id, SQLiteDatabase db) {
		// Null when absent. The id may match rows in several papers, and the last row read wins;
		// testpaperid is not copied into the result.
		XingCe_Question_Proinfo proinfo = null;
		Cursor c = db.rawQuery("SELECT * FROM proinfos WHERE id = ?",
				new String[] { id });
		while (c.moveToNext()) {
			proinfo = new XingCe_Question_Proinfo();
			proinfo.setId(c.getString(c.getColumnIndex("id")));
			proinfo.setTtype(c.getInt(c.getColumnIndex("ttype")));
			proinfo.setTitle(c.getString(c.getColumnIndex("title")));
			proinfo.setTitles(c.getString(c.getColumnIndex("titles")));
			proinfo.setOption(c.getString(c.getColumnIndex("option")));
			proinfo.setOptionnum(c.getString(c.getColumnIndex("optionnum")));
			proinfo.setAnswer(c.getString(c.getColumnIndex("answer")));
			proinfo.setAnalysis(c.getString(c.getColumnIndex("analysis")));
			proinfo.setAskpic(c.getString(c.getColumnIndex("askpic")));
			proinfo.setBaseid(c.getString(c.getColumnIndex("baseid")));
			proinfo.setKd(c.getString(c.getColumnIndex("kd")));
			proinfo.setContent(c.getString(c.getColumnIndex("content")));

		}
		c.close();
		return proinfo;
	}

	/**
	 * 根据qid查询试题Proinfos
	 * 
	 * @param testpaperid
	 *            考试题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public HashMap<String, XingCe_Question_Proinfo> queryProinfosByTestpaperid(
			String testpaperid, SQLiteDatabase db) {
		HashMap<String, XingCe_Question_Proinfo> proinfos = new HashMap<String, XingCe_Question_Proinfo>();
		Cursor c = db.rawQuery("SELECT * FROM proinfos WHERE testpaperid = ?",
				new String[] { testpaperid });
		while (c.moveToNext()) {
			XingCe_Question_Proinfo proinfo = new XingCe_Question_Proinfo();
			proinfo.setId(c.getString(c.getColumnIndex("id")));
			proinfo.setTtype(c.getInt(c.getColumnIndex("ttype")));
			proinfo.setTitle(c.getString(c.getColumnIndex("title")));
			proinfo.setTitles(c.getString(c.getColumnIndex("titles")));
			proinfo.setOption(c.getString(c.getColumnIndex("option")));
			proinfo.setOptionnum(c.getString(c.getColumnIndex("optionnum")));
			proinfo.setAnswer(c.getString(c.getColumnIndex("answer")));
			proinfo.setAnalysis(c.getString(c.getColumnIndex("analysis")));
			proinfo.setAskpic(c.getString(c.getColumnIndex("askpic")));
			proinfo.setBaseid(c.getString(c.getColumnIndex("baseid")));
			proinfo.setKd(c.getString(c.getColumnIndex("kd")));
			proinfo.setContent(c.getString(c.getColumnIndex("content")));
			// Keyed by the id column, so rows with a duplicate id in one paper collapse, and the
			// later row replaces the earlier one.
			proinfos.put(c.getString(c.getColumnIndex("id")), proinfo);
		}
		c.close();
		return proinfos;
	}

	/**
	 * 根据basedprobid查询试题Baseinfo
	 * 
	 * @param basedprobid
	 *            父级ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public XingCe_Question_Baseinfo queryBaseinfoByBasedprobid(
			String basedprobid, SQLiteDatabase db) {
		// Null when absent, and the last matching row wins when several papers share the id.
		XingCe_Question_Baseinfo baseinfo = null;
		Cursor c = db.rawQuery("SELECT * FROM baseinfo WHERE basedprobid = ?",
				new String[] { basedprobid });
		while (c.moveToNext()) {
			baseinfo = new XingCe_Question_Baseinfo();
			baseinfo.setBasedprobid("" + c.getInt(c.getColumnIndex("basedprobid")));
			baseinfo.setTitle(c.getString(c.getColumnIndex("title")));
			baseinfo.setTitles(c.getString(c.getColumnIndex("titles")));
			baseinfo.setContent(c.getString(c.getColumnIndex("content")));
			baseinfo.setOption(c.getString(c.getColumnIndex("option")));
			baseinfo.setUstatus(c.getString(c.getColumnIndex("ustatus")));
		}
		c.close();
		return baseinfo;
	}

	/**
	 * 根据qid查询试题Baseinfo
	 * 
	 * @param testpaperid
	 *            考试题ID
	 * @param db
	 *            事务对象
	 * @return
	 */
	public HashMap<String, XingCe_Question_Baseinfo> queryBaseinfoByTestpaperid(
			String testpaperid, SQLiteDatabase db) {
		HashMap<String, XingCe_Question_Baseinfo> baseinfos = new HashMap<String, XingCe_Question_Baseinfo>();
		Cursor c = db.rawQuery("SELECT * FROM baseinfo WHERE testpaperid = ?",
				new String[] { testpaperid });
		while (c.moveToNext()) {
			XingCe_Question_Baseinfo baseinfo = new XingCe_Question_Baseinfo();
			baseinfo.setBasedprobid("" + c.getInt(c.getColumnIndex("basedprobid")));
			baseinfo.setTitle(c.getString(c.getColumnIndex("title")));
			baseinfo.setTitles(c.getString(c.getColumnIndex("titles")));
			baseinfo.setContent(c.getString(c.getColumnIndex("content")));
			baseinfo.setOption(c.getString(c.getColumnIndex("option")));
			baseinfo.setUstatus(c.getString(c.getColumnIndex("ustatus")));
			// The key is basedprobid read as an integer, so 55 becomes "55". Duplicates within a
			// paper collapse to the last row.
			baseinfos.put("" + c.getInt(c.getColumnIndex("basedprobid")),
					baseinfo);
		}
		c.close();
		return baseinfos;
	}

	/**
	 * 根据areaid查询试题ID
	 * 
	 * @param areaid
	 *            考试ID
	 * @return
	 */
	public ArrayList<String> queryInfoByAreaid(String areaid) {
		// Opens its own readable handle. On any error it returns whatever ids were collected so
		// far, possibly none.
		Cursor c = null;
		SQLiteDatabase db = null;
		ArrayList<String> qid_list = new ArrayList<String>();
		try {
			db = this.getReadableDatabase();
			c = db.rawQuery("SELECT testpaperid FROM info WHERE areaid = ?",
					new String[] { areaid });
			while (c.moveToNext()) {
				qid_list.add(""+c.getInt(c.getColumnIndex("testpaperid")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return qid_list;
	}

	/**
	 * 判断根据试题id判断试题是否存在
	 * 
	 * @param testpaperid
	 *            试题ID
	 * @return
	 */
	public Boolean isInfoByTestpaperid(String testpaperid, SQLiteDatabase db) {
		Cursor c = null;
		// Starts at -1 so that a failed query makes the method return false.
		int c_count = -1;
		try {
			c = db.rawQuery("SELECT testpaperid FROM info WHERE testpaperid = ?",
					new String[] { testpaperid });
			c_count = c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Returns true when no row matches, meaning the paper is absent; this is why addQuestion
		// inserts only on true.
		return (c_count == 0) ? true : false;
	}

	/**
	 * 同上，只不过仅仅是判断用，用完就关 自身包含创建
	 * @param testpaperid
	 * @return
	 */
	public Boolean isInfoByTestpaperid(String testpaperid) {
		// Same test as above on a handle it opens and closes itself. Exceptions here are not
		// caught and reach the caller.
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT testpaperid FROM info WHERE testpaperid = ?",
				new String[] { testpaperid });
		int c_count = c.getCount();
		c.close();
		db.close();
		return (c_count == 0) ? true : false;
	}
	
	/**
	 * 查询数据库的考试
	 * 
	 * @param sortId
	 *            分类ID
	 * @return
	 */
	public ArrayList<ExamEntity> queryExamsFromDB(String sortId,int page,int pageSize) {
		// Pages are 1-based. With page 3 and pageSize 10, the offset is 20, so rows 21 to 30 are
		// returned.
		int num=(page-1)*pageSize;
		ArrayList<ExamEntity> exa_list = new ArrayList<ExamEntity>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.getReadableDatabase();
			// The limit values are ints concatenated into SQL as "LIMIT offset, count". date is a
			// VARCHAR column, so DESC orders it as text.
			c = db.rawQuery(
					"SELECT * FROM info  WHERE sortid = ? order by date DESC limit "+num+", "+pageSize , new String[] { sortId });

			while (c.moveToNext()) {
				ExamEntity exa = new ExamEntity();
				// getString on the INTEGER testpaperid yields its decimal text.
				exa.setId(c.getString(c.getColumnIndex("testpaperid")));
				exa.setTitle(c.getString(c.getColumnIndex("title")));
				exa.setTime(c.getString(c.getColumnIndex("date")));
				exa_list.add(exa);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return exa_list;
	}

}
