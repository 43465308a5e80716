/*
 * Stores two papers, parsed with Gson from server-style JSON, in DBManager's SQLite database. It
 * then checks the listing by sortid and page, newest first. Reading one paper back must restore
 * its info, sections, questions and material without mixing in rows from the other paper.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.pelvavex.android.onlineexamination.kaoyan.ServerTest;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question;

/** Offline paper storage: a paper as the server sends it, kept in SQLite and read back. */
@RunWith(ServerTest.Runner.class)
public class DBManagerTest {

	/**
	 * Builds one paper with sortid 1513, one section with bodyid 1 listing tids, and one question
	 * keyed id plus "1" (for example "111" for paper 11) tied to material 7; tids may name more
	 * questions than proinfos holds.
	 */
	private static String paper(String id, String date, String tids) {
		return "{\"info\":{\"testpaperid\":\"" + id + "\",\"title\":\"试卷" + id + "\",\"timelimit\":\"180\",\"areaid\":\"9\",\"sortid\":\"1513\",\"date\":\"" + date + "\"},"
				+ "\"bodys\":[{\"bodyid\":\"1\",\"title\":\"一、单项选择\",\"tid\":[" + tids + "]}],"
				+ "\"proinfos\":{\"" + id + "1\":{\"id\":\"" + id + "1\",\"ttype\":5,\"title\":\"<p>题</p>\",\"titles\":\"\",\"option\":\"甲&&乙&&丙\","
				+ "\"optionnum\":\"3\",\"answer\":\"A,C\",\"analysis\":\"析\",\"content\":\"\",\"kd\":\"考点\",\"baseid\":\"7\",\"askpic\":\"\"}},"
				+ "\"baseinfo\":{\"7\":{\"basedprobid\":\"7\",\"title\":\"\",\"titles\":\"\",\"content\":\"<p>材料</p>\",\"option\":\"\",\"ustatus\":\"\"}},"
				+ "\"image\":[],\"num\":0}";
	}

	@Test
	public void storedPaperIsListedAndReadBackWhole() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		Gson gson = new Gson();
		db.addQuestion(gson.fromJson(paper("11", "2026-12-01", "\"111\""), XingCe_Question.class));
		db.addQuestion(gson.fromJson(paper("12", "2026-12-02", "\"121\",\"122\""), XingCe_Question.class));

		// Both papers carry sortid 1513, so that sortid lists two and 1514 lists none.
		ArrayList<ExamEntity> list = db.queryExamsFromDB("1513", 1, 10);
		assertEquals(2, list.size());
		assertEquals("12", list.get(0).getId()); // newest first
		assertTrue(db.queryExamsFromDB("1514", 1, 10).isEmpty());
		assertTrue(db.queryExamsFromDB("1513", 2, 10).isEmpty());

		// Index 1 is paper 11, the one with the older date.
		XingCe_Question q = db.getQuestion(list.get(1).getId(), db.getReadableDatabase());
		assertEquals("试卷11", q.getInfo().getTitle());
		assertEquals(1, q.getBodys().size());
		// both papers have a section "1": each keeps only its own questions
		assertEquals("[111]", q.getBodys().get(0).getTid().toString());
		assertEquals("A,C", q.getProinfos().get("111").getAnswer());
		// ttype comes back as an int after storage.
		assertEquals(5, q.getProinfos().get("111").getTtype());
		assertEquals("<p>材料</p>", q.getBaseinfo().get("7").getContent());
	}
}
