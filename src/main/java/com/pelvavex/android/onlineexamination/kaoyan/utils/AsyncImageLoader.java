/*
 * Looks up an image path first in a soft-reference memory cache, then in a local cache file, and
 * only then starts a background download that saves its result to that file. loadImage returns at
 * once with either a cached bitmap or null, and a finished task reports back through the callback
 * on the UI thread. The tasks map keeps one task per path, so repeated requests for an image that
 * is still loading start nothing new. After quit, pending tasks are cancelled and no further
 * callbacks are made.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.pelvavex.android.onlineexamination.kaoyan.MyOnlineExamination_Application;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 异步图片加载：内存缓存 -> 本地缓存文件 -> 网络下载（下载后写入本地缓存）
 */
public class AsyncImageLoader {
	private final Callback callback;
	/**
	 * Soft references let the system reclaim bitmaps under memory pressure; a cleared or recycled
	 * entry falls through to the file cache.
	 */
	private final HashMap<String, SoftReference<Bitmap>> memoryCache = new HashMap<String, SoftReference<Bitmap>>();
	private final HashMap<String, LoadTask> tasks = new HashMap<String, LoadTask>();
	private volatile boolean quit = false;

	public interface Callback {
		void imageLoaded(String path, Bitmap bitmap);
	}

	public AsyncImageLoader(Context context, Callback callback) {
		this.callback = callback;
	}

	/**
	 * 有缓存时直接返回图片，否则返回null并在后台加载，完成后在UI线程回调
	 */
	public Bitmap loadImage(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		SoftReference<Bitmap> ref = memoryCache.get(path);
		Bitmap bm = ref == null ? null : ref.get();
		if (bm != null && !bm.isRecycled()) {
			return bm;
		}
		bm = decodeFile(cachePath(path));
		if (bm != null) {
			memoryCache.put(path, new SoftReference<Bitmap>(bm));
			return bm;
		}
		// No task is started after quit, or while a task for the same path is still pending.
		if (!quit && !tasks.containsKey(path)) {
			LoadTask task = new LoadTask(path);
			tasks.put(path, task);
			task.execute();
		}
		return null;
	}

	/**
	 * 停止后台加载和回调
	 */
	public void quit() {
		quit = true;
		for (LoadTask task : new ArrayList<LoadTask>(tasks.values())) {
			task.cancel(false);
		}
		tasks.clear();
	}

	/** 图片url对应的本地缓存文件 */
	static String cachePath(String url) {
		// The url is turned into a file name by Tools.changeUrl2Path, with img appended, inside
		// the application's image folder.
		return MyOnlineExamination_Application.getInstance().getFile_image_path() + Tools.changeUrl2Path(url) + "img";
	}

	/** 下载图片并写入本地缓存 */
	static Bitmap download(String url) throws IOException {
		HttpEntity entity = HttpUtil.getEntity(url, null, 1);
		if (entity == null) {
			return null;
		}
		Bitmap bm = BitmapUtils.getBitmap(EntityUtils.toByteArray(entity), 1);
		BitmapUtils.save(bm, cachePath(url));
		return bm;
	}

	private static Bitmap decodeFile(String path) {
		return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String path;

		LoadTask(String path) {
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (quit) {
				return null;
			}
			try {
				// The file is checked again on the worker thread before any download, since it may
				// have been written after loadImage looked.
				Bitmap bm = decodeFile(cachePath(path));
				return bm != null ? bm : download(path);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// The task is removed before the quit check so finished tasks never stay in the map. A
			// null bitmap is still passed to the callback, so the caller learns the load failed.
			tasks.remove(path);
			if (quit) {
				return;
			}
			if (bm != null) {
				memoryCache.put(path, new SoftReference<Bitmap>(bm));
			}
			if (callback != null) {
				callback.imageLoaded(path, bm);
			}
		}
	}
}
