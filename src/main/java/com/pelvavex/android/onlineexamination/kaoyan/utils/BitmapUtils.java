/*
 * Decodes, scales by width and saves bitmaps as PNG. The path-based getBitmap first reads only the
 * image size, then picks a power-of-two sample size that keeps the decoded width at or above the
 * target. It then scales to the exact width and recycles the intermediate bitmap.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * 解码字节数组为图片
	 * 
	 * @param data 图片数据
	 * @param inSampleSize 采样率，1为原图
	 */
	public static Bitmap getBitmap(byte[] data, int inSampleSize) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, inSampleSize);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * 读取本地图片并按宽度等比缩放，文件不存在或无法解码时返回null
	 */
	public static Bitmap getBitmap(String path, int width) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample size while halving again would still leave at least the target width.
		// For a 1000-pixel-wide image and a width of 300, it stops at sample 2, giving 500 pixels,
		// because 1000/4 = 250 is below 300.
		while (width > 0 && options.outWidth / (sample * 2) >= width) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null || width <= 0 || bm.getWidth() == width) {
			return bm;
		}
		Bitmap scaled = getBitmap(bm, width);
		// The decoded bitmap is recycled only when scaling produced a separate bitmap, so the
		// returned one stays usable.
		if (scaled != bm) {
			bm.recycle();
		}
		return scaled;
	}

	/**
	 * 按宽度等比缩放，总是返回新的图片（调用方可能回收原图或新图）
	 */
	public static Bitmap getBitmap(Bitmap bm, int width) {
		if (bm == null || bm.getWidth() <= 0 || width <= 0) {
			return bm;
		}
		// Height keeps the aspect ratio and is at least 1. For example, 800x600 scaled to width
		// 400 gives round(600*400/800) = 300.
		int height = Math.max(1, Math.round((float) bm.getHeight() * width / bm.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, true);
		if (scaled == bm) {
			// createScaledBitmap会在尺寸相同时返回原图
			Bitmap.Config config = bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.ARGB_8888;
			scaled = bm.copy(config, false);
		}
		return scaled;
	}

	/**
	 * 以PNG格式保存图片，自动创建目录
	 */
	public static void save(Bitmap bm, String path) {
		if (bm == null || path == null) {
			return;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless and ignores the quality argument, so 100 only fills the parameter.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
