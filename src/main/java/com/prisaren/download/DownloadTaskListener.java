/*
 * Lifecycle callbacks of a DownloadTask, which the manager passes on to the listener for each URL.
 */
package com.prisaren.download;

public interface DownloadTaskListener {
	void updateDownloadProcess(DownloadTask mgr);

	void onDownloadFinished(DownloadTask taskThread);

	void onPreDownload(DownloadTask taskThread);

	void onErrorDownload(DownloadTask taskThread, int errorType);

	void onDownloadCanceled(DownloadTask taskThread);
}
