package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for the Baidu Frontia SDK's application class (push and sign-in),
 * which can't be had here: a plain Application, nothing more.
 */
public class FrontiaApplication extends Application {
}
