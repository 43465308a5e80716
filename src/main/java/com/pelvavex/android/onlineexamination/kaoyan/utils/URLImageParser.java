/*
 * Feeds Html.fromHtml images from background loads. getDrawable hands out one placeholder per
 * source string and, for a non-blank source, starts an AsyncTask. The task reads the cached file
 * for that URL, or downloads it and reads again. onPostExecute puts the bitmap into the
 * placeholder, sizes it and asks for a redraw. Only getDrawable touches the drawables map, which
 * lives as long as the parser.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Html.fromHtml的图片解析器：先返回空的占位Drawable，后台加载（本地缓存或下载）完成后填充并通知刷新。
 * 同一个解析器再次解析时直接使用已缓存的Drawable，不会重复加载和通知。
 */
public class URLImageParser implements Html.ImageGetter {
	private final TextView textView;
	private final Context context;
	private final int width;
	private final HashMap<String, UrlDrawable> drawables = new HashMap<String, UrlDrawable>();
	private OnLoadOkListener onLoadOkListener;

	public interface OnLoadOkListener {
		void invalidate();
	}

	public URLImageParser(TextView textView, Context context, int width) {
		this.textView = textView;
		this.context = context;
		this.width = width;
	}

	public void setOnLoadOkListener(OnLoadOkListener onLoadOkListener) {
		this.onLoadOkListener = onLoadOkListener;
	}

	@Override
	public Drawable getDrawable(String source) {
		UrlDrawable drawable = drawables.get(source);
		if (drawable == null) {
			drawable = new UrlDrawable();
			drawables.put(source, drawable);
			// A null or blank source still gets a cached placeholder but starts no task, so it
			// stays empty with zero bounds.
			if (source != null && source.trim().length() > 0) {
				new ImageGetterTask(source.trim(), drawable).execute();
			}
		}
		return drawable;
	}

	private class ImageGetterTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final UrlDrawable drawable;

		ImageGetterTask(String url, UrlDrawable drawable) {
			this.url = url;
			this.drawable = drawable;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				String path = AsyncImageLoader.cachePath(url);
				Bitmap bm = BitmapUtils.getBitmap(path, width);
				// The second read runs only when the cache gave nothing and download returned
				// non-null; a failed download leaves bm null and nothing is drawn.
				if (bm == null && AsyncImageLoader.download(url) != null) {
					bm = BitmapUtils.getBitmap(path, width);
				}
				return bm;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if (bm == null) {
				return;
			}
			Drawable inner = new BitmapDrawable(context.getResources(), bm);
			// The inner drawable and the placeholder both take the bitmap's pixel size, and the
			// placeholder reports these bounds as its intrinsic size to the text layout.
			inner.setBounds(0, 0, bm.getWidth(), bm.getHeight());
			drawable.inner = inner;
			drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
			// The listener takes the place of the text reset only; textView.invalidate below runs
			// in both branches.
			if (onLoadOkListener != null) {
				onLoadOkListener.invalidate();
			} else {
				// 无监听时重新设置文本，使图片尺寸参与排版
				textView.setText(textView.getText());
			}
			textView.invalidate();
		}
	}

	/** 占位Drawable，图片加载完成后设置内部Drawable */
	private static class UrlDrawable extends Drawable {
		private Drawable inner;

		@Override
		public void draw(Canvas canvas) {
			if (inner != null) {
				inner.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			if (inner != null) {
				inner.setAlpha(alpha);
			}
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			if (inner != null) {
				inner.setColorFilter(colorFilter);
			}
		}

		@Override
		public int getOpacity() {
			return inner != null ? inner.getOpacity() : PixelFormat.TRANSPARENT;
		}

		@Override
		public int getIntrinsicWidth() {
			// Intrinsic size mirrors the bounds, so it is 0 by 0 until a bitmap arrives.
			return getBounds().width();
		}

		@Override
		public int getIntrinsicHeight() {
			return getBounds().height();
		}
	}
}
