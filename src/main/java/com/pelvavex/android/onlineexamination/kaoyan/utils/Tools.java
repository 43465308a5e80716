/*
 * Static helpers for the app. They cover empty-string checks, short toasts, the night-mode flag in
 * the "online" preferences, turning a URL into a file name, and rounding dip to pixels. They also
 * read and write Java-serialized objects in the directory whose path the application object
 * supplies. The finished-papers list is one such object, kept under a fixed file name through the
 * same read and write pair.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.MyOnlineExamination_Application;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ExamPaperEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class Tools {

	/* 已完成试卷列表的文件名 */
	private static final String FINISHED_PAPERS = "finished_papers";

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	public static void showInfo(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNightModeOpen(Context context) {
		return context.getSharedPreferences("online", Context.MODE_PRIVATE).getBoolean("night", false);
	}

	public static String replaceSpace(String str) {
		return str == null ? null : str.replace(" ", "%20");
	}

	/**
	 * 把url转成可作文件名的字符串
	 */
	public static String changeUrl2Path(String url) {
		// Each character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, so a/b?c=1 yields a_b_c_1; null yields an empty string.
		return url == null ? "" : url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String getPath(Context context) {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static int dipToPx(Context context, int dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dip at density 1.5 gives
		// 4.5 + 0.5 = 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Returns null both when the file is absent and on any read or deserialization error, so
	 * callers cannot tell a missing file from a corrupt one.
	 */
	public static Object readObjectFromSdCard(Context context, String name) {
		File file = new File(getFile(context), name);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public static void writeObjectToSdCard(Context context, String name, Object object) {
		File dir = getFile(context);
		// mkdirs creates the base directory on first use; write errors are only printed, so a
		// failed save is silent to the caller.
		dir.mkdirs();
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)));
			out.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<ExamPaperEntity> readObjectFromSdCard(Context context) {
		return (ArrayList<ExamPaperEntity>) readObjectFromSdCard(context, FINISHED_PAPERS);
	}

	public static void writeObjectToSdCard(Context context, ArrayList<ExamPaperEntity> list) {
		writeObjectToSdCard(context, FINISHED_PAPERS, list);
	}

	private static File getFile(Context context) {
		return new File(((MyOnlineExamination_Application) context.getApplicationContext()).getFile_base_path());
	}
}
