/*
 * Reads and writes files under the application's base file path: it checks for and creates
 * directories, handles UTF-8 text files and keeps images in an Image subfolder. Every path
 * argument is resolved against that base, which is read once when an instance is created. All
 * writes go through the private write helper, which creates parent directories first and deletes
 * the partial file if copying fails.
 */
package com.pelvavex.android.onlineexamination.kaoyan.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvavex.android.onlineexamination.kaoyan.MyOnlineExamination_Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用目录下的文件读写
 */
public class File_Tool {
	private String base = MyOnlineExamination_Application.getInstance().getFile_base_path();

	public boolean checkFileExistsFrom(String dir) {
		return new File(base, dir).exists();
	}

	public void createDIRFrom(String dir) {
		new File(base, dir).mkdirs();
	}

	public boolean checkFileExists(String path) {
		return new File(base, path).exists();
	}

	public String readFileSdcardFile(String name) {
		File file = new File(base, name);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			// The whole file goes into one buffer sized from its length. The loop repeats because
			// a single read may return fewer bytes than requested.
			byte[] buffer = new byte[(int) file.length()];
			int n = 0;
			while (n < buffer.length) {
				n += in.read(buffer, n, buffer.length - n);
			}
			in.close();
			return new String(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void writeFileSdcardFile(String name, String text) {
		try {
			write(new File(base, name), new java.io.ByteArrayInputStream(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void savaInputStreamImage(InputStream in, String name) {
		try {
			write(new File(base, "Image/" + name), in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap getDiskBitmap(String name) {
		File file = new File(base, "Image/" + name);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * url最后一段作图片名
	 */
	public static String getUrlImageName(String url) {
		// A url ending in /img/a.png gives a.png. A url with no slash comes back whole, because
		// lastIndexOf returns -1 and the substring then starts at 0.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private void write(File file, InputStream in) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			// The stream is closed before the delete so the half-written file can be removed, and
			// the original exception is rethrown to the caller.
			out.close();
			file.delete();
			throw e;
		}
		out.close();
	}
}
