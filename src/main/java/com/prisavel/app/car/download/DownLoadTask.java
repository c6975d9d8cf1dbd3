/*
 * Downloads one URL into a folder off the main thread, then passes the first two entries of the
 * result array to a listener unless the task was marked cancelled.
 */
package com.prisavel.app.car.download;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownLoadTask extends AsyncTask<Void, Integer, String[]>{

	public static int taskSize = 0;
	/**
	 * Shared by every task, so on newer platforms several downloads run side by side instead of
	 * queuing one after another.
	 */
	public static ExecutorService asyncInvocation = Executors.newCachedThreadPool();
	
	private String saveDir;
	private String url;
	private DownloadListener listener;
	private boolean cancel = false;
	
	private DownLoadTask() {
	}
	
	public static DownLoadTask newInstance(String url, String saveDir, DownloadListener listener) {
		DownLoadTask downTask = new DownLoadTask();
		downTask.listener = listener;
		downTask.url = url;
		downTask.saveDir = saveDir;
		
		return downTask;
	}
	
	/**
	 * Only suppresses the listener call in onPostExecute; the download itself keeps running.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
	
	@Override
	protected String[] doInBackground(Void... params) {
		String[] fileArray = null;
		try {
			fileArray = HTTPDownloadUtil.downloadFile(url, saveDir);
		} catch (IOException e) {
			e.printStackTrace();
			// On IOException the listener still gets a two-entry result: the marker "down_fail"
			// and the error message.
			fileArray = new String[]{"down_fail", e.getMessage()};
		}
		return fileArray;
	}
	
	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		if(null != listener && !cancel) {
			listener.onDownResult(result[0], result[1]);
		}
	}
	
	@SuppressLint("NewApi")
	public void executeOnExecutor(Void... params) {
		// Older platforms fall back to plain execute().
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			super.executeOnExecutor(asyncInvocation, params);
		} else {
			execute();
		}
	}
	

}
