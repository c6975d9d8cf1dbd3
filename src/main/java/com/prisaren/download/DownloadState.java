/*
 * The states a DownloadTask can be in; the manager checks Paused and Canceled.
 */
package com.prisaren.download;

public enum DownloadState {
	Downloading, Failed, Paused, Finished, Preparing, Unknow, Canceled
}
