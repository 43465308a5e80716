/*
 * Process-wide state for the app. On start it loads a saved session id and the persisted download
 * selection, and if no id was saved it fetches one over HTTP on a background thread. Request paths
 * combine the id with an MD5 signature over a fixed prefix, the id and a coarse timestamp, and
 * background callers block until the fetch ends. Download screens and the download service share
 * the selected, pending and full entry lists kept here. A main-thread Handler puts returned
 * entries back in the pending list, broadcasts a list refresh and fills the progress bar once
 * nothing is pending. It also tracks open activities so the app can be closed in one step.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.frontia.FrontiaApplication;
import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.model.Sign_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.view.CircleProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class MyOnlineExamination_Application extends FrontiaApplication {
    private String tag = MyOnlineExamination_Application.class.getSimpleName();
    /**
     * Set in onCreate; screens and the service reach the shared state through getInstance, which
     * returns null before that.
     */
    private static MyOnlineExamination_Application mInstance;
    public boolean isStoped = false;
    private SharedPreferences pref;
    private String exam_type;

    public static MyOnlineExamination_Application getInstance() {
        return mInstance;
    }

    private ArrayList<Activity> mActivities;//在Application中保存一个activity链表，在需求结束整个用户操作流程的时候将其清空
    private ArrayList<Activity> indexActivities;//记录所有首页的activity
    /**
     * volatile because the fetch thread writes it while other threads read it without holding the
     * lock.
     */
    private volatile String sid;
    private Thread sidThread;//正在获取sid的线程

    public String getSid() {
        // Off the main thread this first waits until an id exists, then appends "/key/" and a
        // signature built from the current id.
        return getSidNoMD5() + "/key/" + getSign();
    }

    public String getSidNoMD5() {
        synchronized (this) {//后台请求等sid取到再发出，上次没取到则重新获取
            // On the main thread it never waits and may return null, since joining there would
            // block the UI for the whole request.
            if (sid == null && Looper.myLooper() != Looper.getMainLooper()) {
                // A fetch starts only when none is running, so callers serialised by the lock
                // share one request.
                if (sidThread == null || !sidThread.isAlive()) getSidFromNet();
                try {
                    // If the fetch fails, sid is still null after the join and the next call
                    // starts a new fetch.
                    sidThread.join();
                } catch (InterruptedException e) {
                }
            }
        }
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSign() {
        String sign = "YOUR_SIGN_SALT|";
        sign += sid;
        String stime = "" + System.currentTimeMillis();
        // Dropping the last 7 digits of the millisecond clock makes the signature change only once
        // every 10,000,000 ms; e.g. 1234567890123 becomes "123456", and it stays so until the
        // clock reaches 1234570000000.
        sign += stime.substring(0, stime.length() - 7);
        return Sign_Tool.getMD5(sign);
    }

    public String getSignNoSid() {
        // Same scheme as getSign without the id; it signs the request that obtains the id.
        String sign = "YOUR_SIGN_SALT|";
        String stime = "" + System.currentTimeMillis();
        sign += stime.substring(0, stime.length() - 7);
        return Sign_Tool.getMD5(sign);
    }

    private String url_host = "http://api.exam.example:7777/";
    private String file_base_path;


    private static Handler downloadHandler;//外部传入的handler
    public boolean notifyDownload;//由workThread传出，标示已经处理到某个下载任务
    public boolean pauseDownload;
    private ArrayList<DownloadEntity> dataSelected = new ArrayList<DownloadEntity>();//被选定要下载的内容
    private ArrayList<DownloadEntity> dataDownload = new ArrayList<DownloadEntity>();//被选定但没有下载的内容
    private ArrayList<DownloadEntity> data;//所有要下载内容的列表

    private boolean stopAll = true;//是否完全取消下载本次内容
    private DownloadEntity stopCurrentDownLoad;//外部传入的，表示要停止下载的内容
    private DownloadEntity currentDownload;//同步还没下载完的内容修改状态
    private CircleProgressBar circleProgressBar;//圆形进度条
    private DownloadTextService downloadTextService;
    private String file_image_path;
    private Bitmap toShowPic;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getInstance works for everything run later in this method, including
        // the fetch thread.
        mInstance = this;
        file_base_path = Tools.getPath(this) + "/ExamApp/online/kaoyan";
        file_image_path = file_base_path+"/image/";
        pref = getSharedPreferences("online",
                MODE_PRIVATE);
        exam_type = pref.getString("type", "kaoyan");
        // An id saved by an earlier fetch avoids the network request below.
        sid = pref.getString("sid", null);
        mActivities = new ArrayList<Activity>();
        indexActivities = new ArrayList<Activity>();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {//activity销毁后移出链表
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
        if (Tools.isNull(sid)) {
            getSidFromNet();
        }
        // Order matters: the selection must be loaded before initDownload, whose setupDataDownload
        // builds the pending list from it.
        initDownloadDataSelected();
        initDownload();
    }

    //从缓存中读取需要下载内容
    private void initDownloadDataSelected() {
        // Same key that setDataSelected writes, so the selection survives restarts.
        Object o = Tools.readObjectFromSdCard(this, "download_select");
        if (o != null) {
            dataSelected = (ArrayList<DownloadEntity>) o;
        }
        //初始化下载内容的状态
        for (DownloadEntity downloadEntity : dataSelected) {
            // Every entry goes back to tag 0, including ones tagged 2, so after a restart
            // setupDataDownload treats all of them as pending.
            downloadEntity.setDownTag(0);
        }
    }

    //为workThread提供handler
    private void initDownload() {
        // Created on the main thread in onCreate, so handleMessage runs there and may touch the
        // lists and the progress bar view.
        downloadHandler = new Handler() {
            private int downloadTag;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // what 2 puts the entry back: tag 0 in the selection, in the pending list and
                    // in the full list, and the pending list is re-sorted by id to match the order
                    // getDataSelected uses.
                    case 2:
                        try {
                            DownloadEntity down = (DownloadEntity) msg.obj;
                            down.setDownTag(0);
                            setDownloadTag(down, 0);
                            //将该内容重新加入未下载列表
                            dataDownload.add(down);
                            Collections.sort(dataDownload, new Comparator<DownloadEntity>() {
                                @Override
                                public int compare(DownloadEntity lhs, DownloadEntity rhs) {
                                    return lhs.getId().compareTo(rhs.getId());
                                }
                            });
                            setDownloadTag(data, down, 0);
                            // The broadcast makes an open download screen reload its list.
                            updateDownLoadView();
                            allFinished();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    //全部下载完成时执行
                    case 0:
                        allFinished();
                        break;
                }
            }

            private void allFinished() {
                //如果该次全部下载结束
                if (dataDownload.size() == 0) {
                    if (circleProgressBar != null) {
                        // Only fills the bar, and only when a screen has registered one.
                        circleProgressBar.setProgress(100);
                    }
                }
            }
        };
        setupDataDownload();
        System.out.println("dataSelected.app:" + dataSelected.hashCode());
    }

    //WorkThread启车
    public void notifyWorkThread() {
        // Cleared before waking the service; while it is false, the download screen calls
        // startDownload instead of this method.
        notifyDownload = false;
        if(downloadTextService != null){
            // With no service registered, nothing is woken.
            downloadTextService.notifyNotify();
        }
    }

    public void setDownloadTextService(DownloadTextService downloadTextService) {
        this.downloadTextService = downloadTextService;
    }

    //通过发送广播来通知更新下载页面内容
    private void updateDownLoadView() {
        Intent intent = new Intent("com.onlineexamation.UpdateDownloadListReceiver");
        sendBroadcast(intent);
    }

    //从dataSeleted中选定内容
    private void setupDataDownload() {
        // Rebuilt from scratch on every call: pending holds the selected entries whose tag is not
        // 2, and an empty selection leaves it empty.
        dataDownload.clear();
        if (dataSelected.size() == 0) {
            return;
        }
        for (DownloadEntity downloadEntity : dataSelected) {
            if (downloadEntity.getDownTag() != 2) {
                dataDownload.add(downloadEntity);
            }
        }
    }

    //修改dataSeleted中的对应内容
    public void setDownloadTag(DownloadEntity downloadEntity, int tag) {
        // Matches by equals, so every selected entry equal to the argument is updated, not only
        // the same object.
        for (DownloadEntity down : dataSelected) {
            if (downloadEntity.equals(down)) {
                down.setDownTag(tag);
            }
        }
    }

    //设置链表链表中的某个内容状态
    public void setDownloadTag(ArrayList<DownloadEntity> list, DownloadEntity downloadEntity, int tag) {
        // A null or empty list leaves everything unchanged.
        if (list == null || list.size() == 0) return;
        for (DownloadEntity l : list) {
            if (downloadEntity.equals(l)) {
                l.setDownTag(tag);
            }
        }
    }

    //修改当前下载内容在dataSeleted中的状态值
    private void setDownloadTag(int tag) {
        if (dataSelected != null && dataSelected.size() != 0) {
            for (DownloadEntity down : dataSelected) {
                if (currentDownload.equals(down)) {
                    down.setDownTag(tag);
                }
            }
        }
    }

    public String getUrl_host() {
        // Host plus the exam type read from preferences at start or set through setExam_type;
        // setExam_type does not save it back.
        return url_host + exam_type;
    }

    public String getFile_base_path() {
        return file_base_path;
    }

    public Handler getDownloadHandler() {
        return downloadHandler;
    }

    public void setDownloadHandler(Handler downloadHandler) {
        // Static field, so a handler set here replaces the one built in initDownload for every
        // caller.
        MyOnlineExamination_Application.downloadHandler = downloadHandler;
    }

    public void setExam_type(String exam_type) {
        this.exam_type = exam_type;
    }

    public boolean isStopAll() {
        return stopAll;
    }

    public void setStopAll(boolean stopAll) {
        this.stopAll = stopAll;
    }

    public DownloadEntity getStopCurrentDownLoad() {
        return stopCurrentDownLoad;
    }

    public void setStopCurrentDownLoad(DownloadEntity stopCurrentDownLoad) {
        this.stopCurrentDownLoad = stopCurrentDownLoad;
    }

    public ArrayList<DownloadEntity> getData() {
        return data;
    }

    public void setData(ArrayList<DownloadEntity> data) {
        this.data = data;
    }

    public ArrayList<DownloadEntity> getDataDownload() {
        // Rebuilds the pending list first, so callers see it derived from the current selection
        // and tags; the returned list is the shared field itself.
        setupDataDownload();
        return dataDownload;
    }

    public void setDataDownload(ArrayList<DownloadEntity> dataDownload) {
        this.dataDownload = dataDownload;
    }

    public CircleProgressBar getCircleProgressBar() {
        return circleProgressBar;
    }

    public void setCircleProgressBar(CircleProgressBar circleProgressBar) {
        this.circleProgressBar = circleProgressBar;
    }

    public ArrayList<DownloadEntity> getDataSelected() {
        // Sorts the shared list in place by id, so every holder of this list sees the new order.
        Collections.sort(dataSelected, new Comparator<DownloadEntity>() {
            @Override
            public int compare(DownloadEntity lhs, DownloadEntity rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }
        });
        return dataSelected;
    }

    public void setDataSelected(ArrayList<DownloadEntity> dataSelected) {
        this.dataSelected = dataSelected;
        // Written to storage on every set, under the key read at startup.
        Tools.writeObjectToSdCard(this, "download_select", this.dataSelected);
    }
    public void getSidFromNet(){
        (sidThread = new Thread(){
            @Override
            public void run() {
                try {
                    // Signed without an id, since none is known yet.
                    String url = "http://api.exam.example:7777/gwy/auth/index/key/"+getSignNoSid();
                    String json = HTTP_Tool.getData(url);
                    JSONObject jo =new JSONObject(json);
                    String j = jo.getString("sid");
                    // On any failure, such as a network error or a missing "sid" key, the
                    // exception is only printed and sid keeps its old value.
                    sid = j;
                    // Saved so the next start reads it and skips this request.
                    pref.edit().putString("sid", j).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public Bitmap getToShowPic() {
        return toShowPic;
    }

    public void setToShowPic(Bitmap toShowPic) {
        this.toShowPic = toShowPic;
    }

    public String getFile_image_path() {
        return file_image_path;
    }

    public void addmActivities(Activity mActivity) {
        mActivities.add(mActivity);
    }//每启动一个Activity就添加进去

    public void finishmActivities(Activity activity) {//结束本程序中除传入activity外的所有activity
        if(mActivities == null || mActivities.size() == 0) return;
        // Walks from the end so indices stay valid if entries are removed while finishing; the
        // catch keeps one failure from stopping the rest.
        for (int i = mActivities.size()-1; i >= 0; i--) {
            try {
                if(!mActivities.get(i).equals(activity)){
                    mActivities.get(i).finish();
                }

            } catch (Exception e) {
            }
        }
    }

    public void finishIndexActivities() {//结束所有首页Activity
        if(indexActivities == null || indexActivities.size() == 0) return;
        for (int i = indexActivities.size()-1; i >= 0; i--) {
            try {
                    indexActivities.get(i).finish();
            } catch (Exception e) {
            }
        }
    }

    public void exitProgram(Activity activity) {
        Intent intenn = new Intent();
        intenn.setAction("android.intent.action.MAIN");
        intenn.addCategory("android.intent.category.HOME");
        // Sends the user to the home screen before the activities close.
        activity.startActivity(intenn);
        finishmActivities(activity);
        finishIndexActivities();
        activity.finish();
        // The Handler uses the calling thread's looper, so System.exit runs 20 ms later, after
        // this method has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 20);
    }
}
