/*
 * Static helpers that make blocking HTTP GET requests with the Apache HttpClient and return the
 * result as trimmed text, a stream saved through File_Tool, a Bitmap or a buffered stream. Each
 * call builds its own DefaultHttpClient, so no connection or state is shared between calls. Every
 * method catches its exceptions, prints the stack trace and returns an empty string or null, so
 * callers have to check the result rather than catch errors.
 */
package com.pelvavex.android.onlineexamination.kaoyan.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HTTP_Tool {

	/**
	 * Returns the response body whatever the status code, so an error page's text comes back like
	 * a normal result.
	 */
	public static String getData(String url){
		String result = null;
		try {
			HttpGet httpget = new HttpGet(url);
			DefaultHttpClient httpclient=new DefaultHttpClient();
			HttpResponse response=httpclient.execute(httpget);
			result = EntityUtils.toString(response.getEntity());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure becomes "", which callers cannot tell apart from an empty body; otherwise
		// leading and trailing whitespace is removed.
		return result==null?"":result.trim();
	}
	
	/**
	 * Uses 15 s connect and read timeouts; only a 200 response reaches the save step, and any
	 * other status or an exception gives null.
	 */
	public static InputStream readInputStreamFromInternet(String url,String filename){
		HttpGet httpget = new HttpGet(url);
		InputStream inputStream = null;
		try{
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = httpClient.execute(httpget);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				File_Tool file = new File_Tool();
				inputStream = httpResponse.getEntity().getContent();
				// The content stream is passed to File_Tool under the given filename before the
				// same stream is returned.
				file.savaInputStreamImage(inputStream,filename);
				return inputStream;
			} 
		}catch (Exception e) {
			// abort() cancels the request so its connection is not left open after a failure.
			httpget.abort();
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 读取网络图片
	 */
	 public static Bitmap getBitmapData(String imgUrl) {
	  // Returns null when the request fails or when BitmapFactory cannot decode the bytes; the
	  // finally block closes the stream in both cases.
	  Bitmap bmp = null;
	  InputStream inpStream = null;
	  try {
	   HttpGet http = new HttpGet(imgUrl);
	   HttpClient client = new DefaultHttpClient();
	   HttpResponse response = client.execute(http);
	   HttpEntity httpEntity = response.getEntity();
	   // BufferedHttpEntity reads the whole body into memory before decoding, so large images take
	   // their full size in memory.
	   BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(
	     httpEntity);
	   inpStream = bufferedHttpEntity.getContent();
	   bmp = BitmapFactory.decodeStream(inpStream);
	  } catch (Exception ex) {
	   ex.printStackTrace();
	  } finally {
	   if (inpStream != null) {
	    try {
	     inpStream.close();
	    } catch (IOException ex) {
	     ex.printStackTrace();
	    }
	   }
	  }
	  return bmp;
	 }
	 
	 //读取图片
	 public static InputStream getInputStream(String urlStr) {
	  InputStream inpStream = null;
	  
	  try {
	   HttpGet http = new HttpGet(urlStr);
	   HttpClient client = new DefaultHttpClient();
	   HttpResponse response = client.execute(http);
	   HttpEntity httpEntity = response.getEntity();
	   // Reads the whole response into memory, so the network connection is finished before the
	   // stream is handed on.
	   BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(
	     httpEntity);
	   inpStream = bufferedHttpEntity.getContent();
	   
	  } catch (Exception ex) {
	   ex.printStackTrace();
	  } finally {
	   if (inpStream != null) {
	    try {
	     inpStream.close();
	    } catch (IOException ex) {
	     ex.printStackTrace();
	    }
	   }
	  }
	  return inpStream;
	 }

}
