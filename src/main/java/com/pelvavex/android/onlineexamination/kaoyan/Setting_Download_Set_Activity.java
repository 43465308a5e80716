/*
 * Lets the user choose, from a fixed list of ten subjects, which ones to mark for offline
 * download, starting from the selection held in the shared application object. A row tap flips one
 * entity's flag, and the select-all row sets every flag to the same value. Both paths end in
 * refresh, which redraws the list and shows the select-all tick only when every row is marked.
 * Leaving through the back arrow or the hardware back key goes through back, which stores the full
 * list and the chosen subset on the application object and returns RESULT_OK.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.adapter.DownloadSetAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.DownloadEntity;

import java.util.ArrayList;

/**
 * 选择要离线下载的科目
 */
public class Setting_Download_Set_Activity extends BaseActivity implements View.OnClickListener {
    private ImageView ivSelectAll;
    private ArrayList<DownloadEntity> data = new ArrayList<DownloadEntity>();
    private DownloadSetAdapter adapter;
    private MyOnlineExamination_Application app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_download_set);
        app = MyOnlineExamination_Application.getInstance();
        ((TextView) findViewById(R.id.head_title)).setText("选择下载科目");
        ivSelectAll = (ImageView) findViewById(R.id.iv_select_all_setting_download_set);
        // Each pair is an id and a display name. DownloadEntity equality uses only the id, so the
        // id is the key matched against the stored selection.
        String[][] subjects = { { "1513", "英语" }, { "1514", "考研数学" }, { "1515", "政治" }, { "1516", "管理类联考数学" },
                { "1517", "逻辑" }, { "1518", "经济类联考数学" }, { "1770", "管理类联考综合" }, { "1771", "经济类联考综合" },
                { "1519", "中文写作" }, { "1761", "专业课" } };
        for (String[] subject : subjects) {
            DownloadEntity entity = new DownloadEntity(subject[0], subject[1]);
            // contains works because DownloadEntity.equals compares ids only, so a stored entity
            // with the same id marks this new object as selected.
            entity.setSelect(app.getDataSelected().contains(entity));
            data.add(entity);
        }
        adapter = new DownloadSetAdapter(this, data);
        ListView lvContent = (ListView) findViewById(R.id.lv_setting_download_main);
        lvContent.setAdapter(adapter);
        lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DownloadEntity entity = adapter.getItem(position);
                entity.setSelect(!entity.isSelect());
                refresh();
            }
        });
        findViewById(R.id.head_back).setOnClickListener(this);
        findViewById(R.id.ll_select_all_setting_download_set).setOnClickListener(this);
        // This first call makes the select-all tick match the restored selection before any tap
        // happens.
        refresh();
    }

    private boolean isAllSelected() {
        for (DownloadEntity entity : data) {
            if (!entity.isSelect()) return false;
        }
        return true;
    }

    private void refresh() {
        ivSelectAll.setVisibility(isAllSelected() ? View.VISIBLE : View.INVISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                back();
                break;
            case R.id.ll_select_all_setting_download_set:
                // If every row is already selected, the toggle clears all of them; with 3 of 10
                // selected, it selects all ten instead.
                boolean select = !isAllSelected();
                for (DownloadEntity entity : data) {
                    entity.setSelect(select);
                }
                refresh();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        ArrayList<DownloadEntity> old = app.getDataSelected();
        ArrayList<DownloadEntity> selected = new ArrayList<DownloadEntity>();
        for (DownloadEntity entity : data) {
            if (entity.isSelect()) {
                // For a subject that was already selected, the previously stored object is reused,
                // so state kept on it, such as its download tag, carries over; only newly chosen
                // subjects use the new entity.
                int i = old.indexOf(entity);
                selected.add(i >= 0 ? old.get(i) : entity);
            }
        }
        app.setData(data);
        app.setDataSelected(selected);
        setResult(RESULT_OK);
        finish();
    }
}
