/*
 * Wraps each content view set by a subclass inside base_layout. Its rl_main holds the content, and
 * its iv_cover image is shown when the "night" boolean in the "online" preferences is true.
 * onCreate picks the night or default theme from the same flag before calling super.onCreate.
 * onStart re-reads the flag through setCover, so a change made while the activity was stopped
 * shows on return. Resume and pause are reported to Baidu's StatService.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;

public class BaseActivity extends Activity {
	private RelativeLayout rlmain;
	private ImageView ivCover;
	private LayoutInflater inflater;
	private SharedPreferences pref;
    private View main_view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// inflater and pref are set only here, so setContentView and setCover depend on onCreate
		// having run first.
		inflater=getLayoutInflater();
		pref = getSharedPreferences("online",MODE_PRIVATE);
		boolean night = pref.getBoolean("night", false);									
		if (night) {
			setTheme(R.style.BrowserThemeNight);
		} else {
			setTheme(R.style.BrowserThemeDefault);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    setCover();
	}
	
	/**
	 * Repeats the theme choice made in onCreate; it only calls setTheme.
	 */
	public void setupTheme() {
		boolean night = pref.getBoolean("night", false);									
		if (night) {
			setTheme(R.style.BrowserThemeNight);
		} else {
			setTheme(R.style.BrowserThemeDefault);
		}
	}


	/**
	 * Does nothing until one of the setContentView overloads has found iv_cover.
	 */
	public void setCover(){
		if(ivCover!=null){
			if(pref.getBoolean("night", false))
				ivCover.setVisibility(View.VISIBLE);
			else
				ivCover.setVisibility(View.GONE);
		}
	}
	/**
	 * Content from a layout id or a bare view is stretched to MATCH_PARENT in both directions
	 * inside rl_main.
	 */
	@Override
	public void setContentView(int layoutResID) {
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		   main_view=inflater.inflate(R.layout.base_layout, null);
		  ivCover=(ImageView)main_view.findViewById(R.id.iv_cover);
		  rlmain=(RelativeLayout) main_view.findViewById(R.id.rl_main);
		  View child_view=inflater.inflate(layoutResID, null);
		  RelativeLayout rlmain=(RelativeLayout) main_view.findViewById(R.id.rl_main);
		  rlmain.addView(child_view, params);
		  ivCover=(ImageView)main_view.findViewById(R.id.iv_cover);
		super.setContentView(main_view);
		   
	}
	@Override
	public void setContentView(View view) {
		ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
         main_view=inflater.inflate(R.layout.base_layout, null);
        ivCover=(ImageView)main_view.findViewById(R.id.iv_cover);
        rlmain=(RelativeLayout) main_view.findViewById(R.id.rl_main);
        rlmain.addView(view, params);
		super.setContentView(main_view);
	}

	/**
	 * This overload keeps the caller's layout params instead of forcing MATCH_PARENT.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		main_view=inflater.inflate(R.layout.base_layout, null);
		ivCover=(ImageView)main_view.findViewById(R.id.iv_cover);
		rlmain=(RelativeLayout) main_view.findViewById(R.id.rl_main);
		rlmain.addView(view, params);
		super.setContentView(main_view);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}
}
