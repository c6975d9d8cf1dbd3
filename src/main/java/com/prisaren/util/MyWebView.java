/*
 * A WebView whose loadUrl fetches the page itself over HTTP on a worker thread, rewrites one
 * script reference to point at a bundled asset, and shows the result with loadDataWithBaseURL.
 * javascript: URLs bypass this path and go straight to the WebView. sendRequest does the fetch and
 * turns I/O failures into an ApiInvocationException, which the loader thread catches.
 */
package com.prisaren.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
	}
	
	public MyWebView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	public void loadUrl(final String url) {
		LogUtils.i("aaaa", "loaduril: "+url);
		if (url != null && url.startsWith("javascript")) {
			super.loadUrl(url);
		}else {
			// The user agent is read before the thread starts, so the worker never touches the
			// WebView and the request presents the same agent the WebView uses.
			final String userAgent = getSettings().getUserAgentString();
			new Thread() {
				@Override
				public void run() {
					final String url0 = url;
					// URLs outside /MobileApp/app/ are first loaded normally, then fetched and
					// loaded again. Only the fetch runs here; the WebView is called on its own thread.
					if (!url0.contains("/MobileApp/app/")) {
						post(new Runnable() {
							public void run() {
								MyWebView.super.loadUrl(url0);
							}
						});
					}
					final String page;
					try {
						page = sendRequest(url0, userAgent);
					} catch (ApiInvocationException e) {
						e.printStackTrace();
						return;
					}
					post(new Runnable() {
						public void run() {
							// Passing url0 as both the base URL and the history URL keeps relative
							// links resolving against the original page.
							loadDataWithBaseURL(url0, page, "text/html", "utf-8", url0);
						}
					});
				}
			}.start();
		}
	}
	
	private String sendRequest(String url, String userAgent) {
		HttpURLConnection conn = null;
		try {
			URL url2 = new URL(url);
			conn = (HttpURLConnection) url2.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			// The connection may take up to 15 s, but any read that stalls for more than 3 s fails
			// as an IOException. The body is decoded with the platform default charset.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(3000);
			conn.addRequestProperty("Content-Type", "text/html");
			conn.connect();
			InputStream inputStream = conn.getInputStream();
			byte[] responseBody = StreamUtil.streamToByteArray(inputStream);
			String resp = new String(responseBody);
			// 将页面中的js引用替换为本地assets中的文件
			return resp.replace("src=\"js/ynwl.js\"", "src=file:///android_asset/html/ynwl.js");
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException becomes an ApiInvocationException with code "-1"; the loader thread
			// catches it and loads nothing more.
			throw new ApiInvocationException(url, "-1","无法发起网络请求，请检查网络是否连通。");
		} finally {
			// disconnect runs on success and on failure alike, after the return value or the
			// exception has been formed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
