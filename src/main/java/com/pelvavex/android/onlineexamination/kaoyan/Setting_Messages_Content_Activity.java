/*
 * Displays one message's HTML content, passed in the "content" intent extra, in a text view with
 * tappable links. Images are loaded through URLImageParser, sized to the screen width minus two
 * margins. Each time an image finishes loading, the callback sets the same Spanned again so the
 * view redraws with the image.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvavex.android.onlineexamination.kaoyan.utils.URLImageParser;

/**
 * 系统消息内容显示
 */
public class Setting_Messages_Content_Activity extends BaseActivity {

	private ImageView ivBack;
	private TextView tvTitle, tvContent;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_message_content);
		initView();
		addListener();
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// For example, a 1080 px wide screen with a 24 px dimension gives 1080 - 48 = 1032 px for
		// images.
		int width = wm.getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.size_12sp) * 2;
		String content = getIntent().getStringExtra("content");
		URLImageParser imageParser = new URLImageParser(tvContent, Setting_Messages_Content_Activity.this, width);
		final Spanned text = Html.fromHtml(content, imageParser, null);
		// 图片加载完成后重新设置文本以刷新显示
		imageParser.setOnLoadOkListener(new URLImageParser.OnLoadOkListener() {
			@Override
			public void invalidate() {
				tvContent.setText(text);
			}
		});
		tvContent.setText(text);
		// LinkMovementMethod lets the link spans produced by Html.fromHtml respond to taps.
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
	}

	// 初始化布局文件
	private void initView() {
		ivBack = (ImageView) findViewById(R.id.head_back);
		tvTitle = (TextView) findViewById(R.id.head_title);
		tvTitle.setText("系统消息");
		tvContent = (TextView) findViewById(R.id.tv_content_setting_message);
	}

	// 添加监听器
	private void addListener() {
		
		// 返回按钮监听器
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
