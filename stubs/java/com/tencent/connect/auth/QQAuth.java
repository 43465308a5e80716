package com.tencent.connect.auth;

import android.content.Context;

/**
 * Stand-in for the Tencent QQ sign-in SDK, which can't be had here:
 * no QQ session ever exists, so isSessionValid() always answers false.
 */
public class QQAuth {

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public boolean isSessionValid() {
		// Always false in this stub; Tencent's gives true while a login session is held.
		return false;
	}

	public void logout(Context context) {
	}
}
