/*
 * Runs a background service that drains the application's download queue one resource at a time.
 * For each resource it fetches the question IDs, then fetches each question's JSON, stores it in
 * the local database and passes its image URLs to DownloadImageService. A single worker thread
 * does all of this. Pausing sets app.pauseDownload, and the thread then waits on its own monitor
 * until notifyNotify or quit wakes it. State changes go out as broadcasts, and progress goes out
 * through the static currentProgress and progressBar. When the queue runs dry the service stops
 * itself, and onDestroy puts any unfinished resource back in the queue.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Baseinfo;
import com.pelvavex.android.onlineexamination.kaoyan.utils.DBManager;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.view.CircleProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.util.NodeList;

/**
 * 文本类资源下载服务
 */
public class DownloadTextService extends Service {
	/**
	 * Resource the worker is currently handling. It is shared with onDestroy and notifyNotify, and
	 * a queued entry equal to it is skipped.
	 */
	private DownloadEntity entity;
	private Handler handler;
	private Gson gson;
	private Toast toast;
	private DBManager dao;
	private Thread workThread;
	/**
	 * Only quit clears this. Every loop in the worker checks it so the thread can return.
	 */
	private boolean isLoop;
	/**
	 * Percentage of the current resource's questions stored so far. The worker thread writes it
	 * and any class can read it.
	 */
	public  static int currentProgress ;
	private String tag = "DownloadTextService";
	private SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
	private MyOnlineExamination_Application app;
	public static CircleProgressBar progressBar ;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		app = MyOnlineExamination_Application.getInstance();
		dao = new DBManager(this);
		gson = new Gson();
		app.setDownloadTextService(this);// 退出的时候设置为null
		startLoadingTask();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.setDownloadTextService(null);
		Setting_Download_Activity.isDownloading=false;
		// 没有下载好的情况下，把此次下载的资源重新放入list中
		if (entity != null && entity.getDownTag() != 2) {
			entity.setDownTag(0);
			app.getDataDownload().add(entity);
		}
	}

	/**
	 * 加载数据任务
	 */
	private void startLoadingTask() {
		isLoop = true;
		handler = new Handler() {
			public void handleMessage(Message msg) {
			}
		};
		workThread = new Thread() {
			private XingCe_Question question;
			@Override
			public void run() {
				// The outer loop keeps the thread alive between batches. The inner loop handles
				// entries while the queue has any.
				while (isLoop) {
					while (isLoop && !app.getDataDownload().isEmpty()) {
						DownloadEntity downloadEntity = app.getDataDownload().remove(0);// 第一个元素每次都是要下载的资源
						if (downloadEntity == null
								|| downloadEntity.equals(entity)) {// 相同则跳过继续下载下一个资源
							continue;
						}
						entity = downloadEntity;// 后续业务不能直接使用downloadEntity
							// 下载准备工作
						if (app.getDataSelected().contains(entity)) {
							// 正在准备下载
							entity.setDownTag(1);
							updateDownLoadView();
							// Pause handshake: the tag goes back to 0, notifyDownload is set, and
							// the thread blocks on its own monitor. Here this is the Thread
							// object, the same one notifyNotify and quit lock, and the thread
							// resumes once notified.
							if(app.pauseDownload){
								entity.setDownTag(0);
								updateDownLoadView();
								synchronized (this) {
									app.notifyDownload = true;
									try {
										this.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							// Checked again after the wait, since the user may have removed the
							// resource while the thread was blocked.
							if (!app.getDataSelected().contains(entity)) {
								// 已经被用户删除，直接忽略
								entity.setDownTag(0);
								continue;
							}
							ArrayList<String> downIds = getDownloadIds(entity);
							// Null means the ID request failed or its reply could not be parsed.
							// Clearing entity keeps onDestroy from requeuing it and lets the same
							// resource pass the equality check if it is queued again.
							if (downIds == null) {
								// 没有取到资源的ID：暂停，继续下载时重新获取
								app.pauseDownload = true;
								downloadOffLine();
								entity = null;
								continue;
							}
							// An empty ID list counts as complete: the else branch marks it
							// finished without any request.
							if (downIds.size() != 0) {
								// 有小题的情况下
								for (int i = 0; i < downIds.size(); i++) {
									if (!isLoop) {
										return;
									}
									String currentDownloadUrl = app.getUrl_host() + "/page/doanswer/id/" + downIds.get(i) + "/l/1";
									if(app.pauseDownload){
										entity.setDownTag(0);
										updateDownLoadView();
										synchronized (this) {
											app.notifyDownload = true;
											try {
												this.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
									if (!app.getDataSelected().contains(entity)) {
										// 已经被用户删除，直接忽略
										entity.setDownTag(0);
										continue;
									}
									try {
										// HttpUtil reports lost connectivity with OffNetException.
										// Any other failure, including a JSON parse error, falls
										// to the generic catch.
										String result = HttpUtil.getData(DownloadTextService.this, currentDownloadUrl, null, 1);
										question = gson.fromJson(result, XingCe_Question.class);
										// 更新日期
										if (question != null && question.getInfo() != null) {
											// Stamps the stored question with today's date in
											// yyyy-MM-dd form.
											question.getInfo().setDate(formater.format(new Date()));
										}
										if(app.pauseDownload){
											entity.setDownTag(0);
											updateDownLoadView();
											synchronized (this) {
												app.notifyDownload = true;
												try {
													this.wait();
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										}
										if (!DownloadTextService.this.app.getDataSelected().contains(entity)) {
											// 已经被用户删除，直接忽略
											entity.setDownTag(0);
											continue;
										}
										// Images come from two places: the question's own image
										// list, and the img tags inside each base info entry's
										// HTML.
										downloadImageMethod(question.getImage());//下载题目解析版的图片
										downloadImageFromHtml(question.getBaseinfo());
										dao.addQuestion(question);
									} catch (OffNetException e) {
										// The download pauses here. The i-- offsets the loop's
										// i++, so the next pass retries the same index and first
										// blocks in the pause check until resumed.
										app.pauseDownload = true;
										downloadOffLine();
										toast.setText("网络连接失败，请检查一下网络设置！");
										toast.show();
										e.printStackTrace();
										i--;// 继续下载时重新下载本题
										continue;
									} catch (Exception e) {
										app.pauseDownload = true;
										downloadOffLine();
										e.printStackTrace();
										i--;// 继续下载时重新下载本题
										continue;
									}
									// Integer percentage after this question. For example, the 3rd
									// of 8 IDs gives 3*100/8 = 37, and the last ID always gives
									// 100.
									currentProgress = (i + 1) * 100/ downIds.size() ;
									progressBar = app.getCircleProgressBar() ;
									// The bar only moves while other entries remain queued.
									if (progressBar != null && (!app.getDataDownload().isEmpty())) {
										progressBar.setProgressNotInUiThread(currentProgress);
									}
									if (i + 1 == downIds.size()) {
										// 下载完毕
										sendMsgOk(entity);
									}
								}
							} else {
								progressBar = app.getCircleProgressBar() ;
								if (progressBar != null && (!app.getDataDownload().isEmpty())) {
									currentProgress = 100 ;
									progressBar.setProgressNotInUiThread(currentProgress);
								}
								if(app.pauseDownload){
									entity.setDownTag(0);
									updateDownLoadView();
									synchronized (this) {
										app.notifyDownload = true;
										try {
											this.wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								if (!app.getDataSelected().contains(entity)) {
									// 已经被用户删除，直接忽略
									entity.setDownTag(0);
									continue;
								}
								// 下载完毕
								sendMsgOk(entity);
							}
						}
					}
					// Reached when the queue is empty or quit was called.
					if (!isLoop) {
						return;
					}
					// 下载集合为空，结束服务
					if (app.getDataDownload().size() == 0) {
						DownloadTextService.this.quit();
						DownloadTextService.this.stopSelf();
						return;
					}
					synchronized (this) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
	}

	/**
	 * 通知下载可以继续下载
	 */
	public void notifyNotify(){
		// 开始下载
		if (entity != null) {
			// Shows the current resource as downloading again before the worker wakes.
			entity.setDownTag(1);
			updateDownLoadView();
		}
		// notify must hold the monitor the worker waits on, which is workThread. If the worker is
		// not waiting, the notify has no effect.
		synchronized (workThread) {
			workThread.notify();
		}
	}
	
	/**
	 * 把资源标记为下载完成
	 * 
	 * @param entity
	 */
	private void sendMsgOk(DownloadEntity entity) {
		// The application records state 2, the finished value that onDestroy checks.
		MyOnlineExamination_Application.getInstance().setDownloadTag(entity, 2);// 最新状态
		updateDownLoadView();
	}

	/**
	 * 更新下载列表
	 */
	private void updateDownLoadView() {
		Intent intent = new Intent("com.onlineexamation.UpdateDownloadListReceiver");
		sendBroadcast(intent);
	}
	
	/**
	 * 网络断开发广播停止所有下载
	 */
	private void downloadOffLine(){
		Intent intent = new Intent("com.onlineexamation.download.network_off");
		sendBroadcast(intent);
	}
	/**
	 * 获取下载资源的ID号
	 */

	private ArrayList<String> getDownloadIds(DownloadEntity entity) {
		// Stays null on any failure, and the caller treats null as a pause. A reply that parses
		// can still be an empty list.
		ArrayList<String> downIds = null;
		String searchUrl = app.getUrl_host() + "/lixian/index";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("areaid", entity.getId()));
		params.add(new BasicNameValuePair("key", app.getSignNoSid()));
		// IDs already stored locally for this area are sent as repeated id[] parameters, along
		// with the area ID and the signing key.
		List<String> ids = dao.queryInfoByAreaid(entity.getId());
		if (ids != null && ids.size() != 0) {
			for (String id : ids) {
				params.add(new BasicNameValuePair("id[]", id));
			}
		}
		try {
			String jsonStr = HttpUtil.getData(this, searchUrl, params, 2);
			// The reply is read as a JSON array of question IDs.
			downIds = gson.fromJson(jsonStr, ArrayList.class);
		} catch (OffNetException e1) {
			app.pauseDownload = true;
			downloadOffLine();
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return downIds;
	}
	
	/**
	 * For every base info entry, extracts the img sources from its HTML content and starts the
	 * image service with them, once per entry.
	 */
	private void downloadImageFromHtml(HashMap<String, XingCe_Question_Baseinfo> baseinfo){
		if (baseinfo !=null) {
			Iterator<String> iterator = baseinfo.keySet().iterator();
			while(iterator.hasNext()){
				XingCe_Question_Baseinfo base = baseinfo.get(iterator.next());
				downloadImageMethod(getImageListFromImg(base.getContent()));
			}
		}
	}
	/**
	 * Collects the src attribute of every img tag the parser finds. On any parse error it returns
	 * what it has gathered so far, which may be empty.
	 */
	private ArrayList<String> getImageListFromImg(String htmlPath){
		ArrayList<String> imageList = new ArrayList<String>();
		try {
			Parser parser = new Parser(htmlPath);
			NodeFilter filter = new TagNameFilter("img");
			NodeList nodes = parser.extractAllNodesThatMatch(filter);
			if(nodes != null){
				for (int i=0;i<nodes.size();i++) {
					Node eachNode = nodes.elementAt(i);
					if (eachNode instanceof ImageTag) {
						ImageTag imageTag = (ImageTag) eachNode;
						String oldSrcPath = imageTag.getAttribute("src");
						imageList.add(oldSrcPath);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageList;
	}
	
	/**
	 * A null or empty list starts nothing. Otherwise the URLs go to DownloadImageService under the
	 * list extra.
	 */
	private void downloadImageMethod(ArrayList<String> imageList){//使用服务进行图片下载
		if (imageList == null || imageList.size() == 0) {
			return;
		}
		Intent downImgService = new Intent(this, DownloadImageService.class);
		downImgService.putStringArrayListExtra("list", imageList);
		startService(downImgService);
	}
	
	/**
	 * Clearing isLoop and notifying lets a waiting worker wake, see the flag and return. A worker
	 * in the middle of a request stops only at its next isLoop check.
	 */
	public void quit(){
		isLoop = false;
		synchronized (workThread) {
			workThread.notify();
		}
	}
}
