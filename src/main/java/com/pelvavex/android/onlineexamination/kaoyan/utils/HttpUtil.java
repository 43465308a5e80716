/*
 * Fetches a URL's body as a UTF-8 string through Apache HttpClient. It throws OffNetException
 * before any request when the device has no connected network. getEntity sends a form POST when
 * type is 2 and a GET for any other value, each on a new client.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * @param type 1 GET, 2 POST
	 */
	public static String getData(Context context, String url, List<NameValuePair> params, int type)
			throws OffNetException, IOException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A missing active network and one that exists but is not connected are both treated as
		// offline.
		if (info == null || !info.isConnected()) {
			throw new OffNetException();
		}
		return EntityUtils.toString(getEntity(url, params, type), "UTF-8");
	}

	public static HttpEntity getEntity(String url, List<NameValuePair> params, int type) throws IOException {
		HttpUriRequest request;
		if (type == 2) {
			HttpPost post = new HttpPost(url);
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			request = post;
		} else {
			// Any type other than 2, including 1, sends a GET and ignores params; they are not
			// added to the URL.
			request = new HttpGet(url);
		}
		return new DefaultHttpClient().execute(request).getEntity();
	}
}
