/*
 * Downloads a list of image URLs in the background and saves each one as a file under the
 * application's image directory. A URL whose file already exists is skipped. IntentService runs
 * onHandleIntent on its worker thread.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelvavex.android.onlineexamination.kaoyan.utils.BitmapUtils;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class DownloadImageService extends IntentService{

	private static String tag="DownloadImageService";
	private MyOnlineExamination_Application app;
	public DownloadImageService() {
		super("DownloadImageService");
		init();
	}
	private void init() {
		// Both constructors call this; the application comes from its static getInstance.
		app = MyOnlineExamination_Application.getInstance();
	}
	public DownloadImageService(String name) {
		super("DownloadImageService");
		init();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The "list" extra is required; with no list the for loop throws before any download.
		ArrayList<String> list = intent.getStringArrayListExtra("list");
		for (String url : list) {
			// The file path is the image directory plus the URL mapped by Tools.changeUrl2Path
			// plus "img", and the save uses the same path.
			File file=new File(app.getFile_image_path()+ Tools.changeUrl2Path(url)+"img");
			// already cached, skip to the next image
			if(file.exists())
				continue;
			HttpEntity entity=null;
			// A failure on one URL is printed and the loop moves on to the next URL.
			try {
				entity = HttpUtil.getEntity(url, null, 1);
				Bitmap bm = BitmapUtils.getBitmap(EntityUtils.toByteArray(entity), 1);
				BitmapUtils.save(bm, app.getFile_image_path()+Tools.changeUrl2Path(url)+"img");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
