/*
 * Shows a page in a WebView with JavaScript enabled, taking the header title and the address from
 * the launching intent's "title" and "url" extras. Setting a plain WebViewClient keeps link
 * navigation inside this view instead of passing it to an external browser.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 网页
 */
public class WebView_Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		((TextView) findViewById(R.id.head_title)).setText(getIntent().getStringExtra("title"));
		((ImageView) findViewById(R.id.head_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.wv_oauth);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
