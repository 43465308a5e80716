/*
 * Screen that lists the entries selected for download, with a circular progress bar and a
 * start/pause toggle. It shares the selection with the application object and hands the bar to the
 * application and the download service so they can update it. Depending on network state and on
 * whether the worker is waiting, it starts the download service or wakes its worker. The toggle's
 * label doubles as the run state and is saved in preferences, so it survives reopening the screen.
 * A broadcast receiver reloads the list when the application reports a change and shows a network
 * error when the network-off action arrives.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavex.android.onlineexamination.kaoyan.adapter.DownloadAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;
import com.pelvavex.android.onlineexamination.kaoyan.view.CircleProgressBar;

import java.util.ArrayList;

public class Setting_Download_Activity extends BaseActivity implements View.OnClickListener {
    private String tag = Setting_Download_Activity.class.getSimpleName();

    private ImageView ivBack;
    private TextView tvTitle;
    private ListView lvContent;
    private LinearLayout llDownloaded;
    private TextView tvDownloaded;
    private TextView tvCancelDownload;
    private TextView tvSetDownload;
    private RelativeLayout lluplayout;
    private CircleProgressBar circleProgressBar;//圆形进度条
    private ArrayList<DownloadEntity> dataSelected;
    private DownloadAdapter adapter;
    private SharedPreferences pref;
    private MyOnlineExamination_Application app;
    private Toast toast;
    /**
     * Static, so it outlives this screen; once true, startDownload will not start the service
     * again from any instance.
     */
    static boolean isDownloading = false;
    private UpdateDownloadListReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_download);
        app = MyOnlineExamination_Application.getInstance();
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        pref = getSharedPreferences("online",
                MODE_PRIVATE);
        initView();
        addListener();
        initListview();
        // Opening the screen tries to start or resume the download at once.
        firstStartOrPauseStart();
        receiver = new UpdateDownloadListReceiver();
        // One receiver handles both list updates from the application and the network-off action,
        // and tells them apart by action.
        IntentFilter filter = new IntentFilter("com.onlineexamation.UpdateDownloadListReceiver");
        filter.addAction("com.onlineexamation.download.network_off");
        registerReceiver(receiver, filter);
    }


    @Override
    public void onPause() {
        super.onPause();
        //持久化dataSelected
        if (dataSelected != null)
            app.setDataSelected(dataSelected);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        unregisterReceiver(receiver);
    }

    private void initListview() {
        // Holds the application's own list, so changes here and in the application's handler
        // affect the same entries.
        dataSelected = app.getDataSelected();
        if (adapter == null) {
            // The delete callback clears the entry's tag, drops it from the pending list the
            // application has just rebuilt and from the selection, and an empty selection resets
            // the bar to 0.
            adapter = new DownloadAdapter(this, dataSelected);
            lvContent.setAdapter(adapter);
            //为每个删除按钮添加监听器
            adapter.setOnDelImgClicked(new DownloadAdapter.OnDelImgClicked() {
                @Override
                public void onClick(DownloadEntity entity) {
                    //设置下载状态
                    app.setDownloadTag(entity, 0);
                    //从除此之外没下载的列表中去除该数据
                    app.getDataDownload().remove(entity);
                    //从要下载的列表中去除当前数据
                    dataSelected.remove(entity);
                    adapter.notifyDataSetChanged();
                    if (dataSelected.size() == 0) {
                        circleProgressBar.setProgress(0);
                    }

                }
            });
        } else {
            // On later calls the adapter keeps its listener and is only pointed at the list and
            // redrawn.
            adapter.setExams(dataSelected);
            adapter.notifyDataSetChanged();
        }
        // With nothing selected, the bar, the service's static progress and every tag in the full
        // list go back to 0.
        if (dataSelected.size() == 0) {
            circleProgressBar.setProgress(0);
            DownloadTextService.currentProgress = 0;
            ArrayList<DownloadEntity> data = app.getData();
            if (data == null || data.size() == 0) return;
            for (DownloadEntity downloadEntity : data) {
                downloadEntity.setDownTag(0);
            }
        }
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.head_back);
        tvTitle = (TextView) findViewById(R.id.head_title);
        tvTitle.setText("试卷离线下载");
        lvContent = (ListView) findViewById(R.id.lv_setting_download_main);
        llDownloaded = (LinearLayout) findViewById(R.id.ll_setting_download_have_downloaded);
        tvDownloaded = (TextView) findViewById(R.id.tv_setting_download_have_downloaded);
        tvCancelDownload = (TextView) findViewById(R.id.tv_cancel_setting_download);
        // Restores the toggle label saved by the last start or pause; the default is the cancel
        // ("取消下载") label.
        tvCancelDownload.setText(pref.getString("download_str_tag", "取消下载"));
        tvSetDownload = (TextView) findViewById(R.id.tv_setdownload_setting_download);
        lluplayout = (RelativeLayout) findViewById(R.id.ll_up_setting_download);
        View circleBar = getLayoutInflater().inflate(R.layout.my_circle_progressbar_relativelayout, null);
        circleProgressBar = (CircleProgressBar) circleBar.findViewById(R.id.circleProgressBar_myrelativelayout);
        // Registered with the application so its handler can fill the bar when all downloads end;
        // toBack clears it again.
        app.setCircleProgressBar(circleProgressBar);
        // Starts from the service's last progress, so a reopened screen shows how far the download
        // has got.
        circleProgressBar.setProgress(DownloadTextService.currentProgress);
        lluplayout.addView(circleBar);
    }

    private void addListener() {
        ivBack.setOnClickListener(this);
        tvCancelDownload.setOnClickListener(this);
        tvSetDownload.setOnClickListener(this);
        llDownloaded.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_setting_download_have_downloaded:
                Intent intent1 = new Intent(this, Exam_List_Offline_Test_Activity.class);
                startActivity(intent1);
                break;
            case R.id.tv_setdownload_setting_download:
                Intent intent = new Intent(this, Setting_Download_Set_Activity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_cancel_setting_download:
                if (dataSelected == null || dataSelected.size() == 0) return;
                // Pauses only when the label shows cancel and a download was started; every other
                // state, including the start label, goes to start-or-resume.
                if ("取消下载".equals(tvCancelDownload.getText().toString()) && isDownloading) {
                    tvCancelDownload.setText("开始下载");
                    app.pauseDownload = true;
                    // Saving the start label keeps the screen in the paused state when it is
                    // reopened.
                    pref.edit().putString("download_str_tag", "开始下载").commit();
                } else {
                    firstStartOrPauseStart();
                }
                break;
            case R.id.head_back:
                toBack();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through toBack, so the progress bar references are cleared just as with the
        // header button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            toBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void toBack() {
        // Both references are cleared so the application and the service stop updating a view that
        // is going away.
        app.setCircleProgressBar(null);
        DownloadTextService.progressBar = null;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the settings screen opened by the set-download button; the list is
        // reloaded, then downloading starts or resumes with the new selection.
        if (requestCode == 0) {
            initListview();
            firstStartOrPauseStart();
        }

    }

    //网络可用时，继续已暂停的下载，否则开始新的下载
    private void firstStartOrPauseStart() {
        //网络不通
        if (!isNetworkConnected(this)) {
            // Offline only the label and a toast change, and nothing starts.
            tvCancelDownload.setText("开始下载");
            toast.setText("网络连接失败，请检查一下网络设置！");
            toast.show();
        } else if (app.notifyDownload) {
            tvCancelDownload.setText("取消下载");
            app.pauseDownload = false;
            app.notifyWorkThread();
            pref.edit().putString("download_str_tag", "取消下载").commit();
        } else {
            startDownload();
        }
    }

    //开始下载
    private void startDownload() {
        // Does nothing if a download already started or the application has no pending entries;
        // the pending list is rebuilt from the selection during this check.
        if (!isDownloading && app.getDataDownload().size() != 0) {
            tvCancelDownload.setText("取消下载");
            app.pauseDownload = false;
            pref.edit().putString("download_str_tag", "取消下载").commit();
            isDownloading = true;
            Intent intent = new Intent(this, DownloadTextService.class);
            startService(intent);
        }
    }

    /**
     * Returns false for a null context or when there is no active network.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    //更新该页面列表的广播接收器
    private class UpdateDownloadListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks on the class object, so receivers of any instance of this screen run one at a
            // time.
            synchronized (Setting_Download_Activity.class) {
                if ("com.onlineexamation.UpdateDownloadListReceiver".equals(intent.getAction())) {
                    // Re-reads the application's selection, which getDataSelected re-sorts in
                    // place by id before the adapter redraws.
                    dataSelected = app.getDataSelected();
                    adapter.notifyDataSetChanged();
                }
                else if("com.onlineexamation.download.network_off".equals(intent.getAction())){
                    // Shows the start label so the next tap tries to start or resume.
                    tvCancelDownload.setText("开始下载");
                    toast.setText("网络连接失败，请检查一下网络设置！");
                    toast.show();
                }
            }
        }
    }
}
