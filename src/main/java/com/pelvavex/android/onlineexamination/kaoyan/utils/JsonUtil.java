/*
 * Turns server JSON arrays, and comma-separated strings, into entity lists, URL-decoding each
 * string field as UTF-8. Some parsers propagate errors and others return partial lists.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.JieXiEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.TypeEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	
	/**
	 * A missing key or bad escape throws, and the whole call fails with no partial list.
	 */
	public static ArrayList<ExamEntity> parseExams(JSONArray ja) throws Exception{
		ArrayList<ExamEntity> exams = new ArrayList<ExamEntity>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			ExamEntity exam = new ExamEntity();
			exam.setId(URLDecoder.decode(jo.getString("id"),"UTF-8"));
			exam.setTitle(URLDecoder.decode(jo.getString("title"),"UTF-8"));
			exam.setT(URLDecoder.decode(jo.getString("t"),"UTF-8"));
			exam.setAccuracy(URLDecoder.decode(jo.getString("accuracy"),"UTF-8"));
			exam.setZnum(URLDecoder.decode(jo.getString("znum"),"UTF-8"));
			exam.setTime(URLDecoder.decode(jo.getString("time"),"UTF-8"));
			exam.setClaim(URLDecoder.decode(jo.getString("claim"),"UTF-8"));
			exam.setTestanswerid(URLDecoder.decode(jo.getString("testanswerid"),"UTF-8"));
			exams.add(exam);
		}
		return exams;
	}
	
	/**
	 * On a JSON or encoding error, the list returned holds only the entries parsed before the
	 * failing element.
	 */
	public static ArrayList<TypeEntity> parseExamType(JSONArray ja){
		ArrayList<TypeEntity> types = new ArrayList<TypeEntity>();
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				TypeEntity type = new TypeEntity();
				type.setId(URLDecoder.decode(jo.getString("id"),"UTF-8"));
				type.setName(URLDecoder.decode(jo.getString("name"),"UTF-8"));
				types.add(type);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return types;
	}
	
	public static ArrayList<TypeEntity> parseExamYear(String str){
		ArrayList<TypeEntity> years = new ArrayList<TypeEntity>();
		// "2013,2014" gives two entries. split drops trailing empty strings, and an empty input
		// still yields one entry built from "".
		String[] ys = str.split(",");
		for (String y : ys) {
			years.add(new TypeEntity(y,y));
		}
		return years;
	}
	public static ArrayList<JieXiEntity> parseShenLunJiexi(JSONArray ja)throws Exception{
		ArrayList<JieXiEntity> exams = new ArrayList<JieXiEntity>();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			JieXiEntity exam = new JieXiEntity();
			// discussid is decoded strictly, while the other three fields fall back to their raw
			// text.
			exam.setDiscussid(URLDecoder.decode(jo.getString("discussid"),"UTF-8"));
			exam.setTitle(parserIfException(jo, "title"));
			exam.setContent(parserIfException(jo, "content"));
			exam.setAskpic(parserIfException(jo, "askpic"));
			exams.add(exam);
		}
		return exams;
	}
	
	//有些字符可以解析有些不可以的状况
	public static String parserIfException(JSONObject jo,String key)throws JSONException{
		// A malformed escape such as a trailing "%" makes decode throw, and the raw value is
		// returned instead. A missing key makes the fallback getString throw JSONException to the
		// caller. Decoding also turns "+" into a space.
		String s=null;
		try {
			s = URLDecoder.decode(jo.getString(key), "UTF-8");
		} catch (Exception e) {
			s=jo.getString(key);
		}
		return s;
	}
}
