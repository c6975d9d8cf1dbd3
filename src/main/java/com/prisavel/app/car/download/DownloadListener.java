/*
 * Callback that receives a download's result string and file name.
 */
package com.prisavel.app.car.download;

public interface DownloadListener {
	void onDownResult(String result, String fileName);
}
