/*
 * Runs as an AsyncTask. onPreExecute marks Preparing, doInBackground streams the response body
 * into the file and records the sizes and an error code, and onPostExecute or onCancelled reports
 * the outcome to the listener. totalSize and downloadSize are written by the worker thread and
 * read by getDownloadPercent, which the listener calls from its progress callbacks. onPostExecute
 * tests the error field rather than the returned length.
 */
package com.prisaren.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.prisaren.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file, continuing a partial file with a Range request. Progress, the end
 * and errors go to the listener on the UI thread; a pause or cancel ends it through
 * onDownloadCanceled.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {
	private static final String TAG = DownloadTask.class.getSimpleName();

	/** The server or the connection failed. */
	public static final int ERROR_NETWORK = 1;
	/** Not enough free space for the rest of the file. */
	public static final int ERROR_NO_SPACE = 2;

	private Context context;
	private final String url;
	private final File file;
	private final String savePath;
	private DownloadTaskListener listener;
	private DownloadState downloadState = DownloadState.Unknow;
	private long totalSize;
	private long downloadSize;
	/**
	 * Stays 0 on success; the worker sets ERROR_NETWORK or ERROR_NO_SPACE just before returning
	 * -1.
	 */
	private int error;

	public DownloadTask(Context context, String url, String path, String fileName, DownloadTaskListener listener) {
		this.context = context;
		this.url = url;
		this.savePath = path;
		this.file = new File(path, fileName);
		this.listener = listener;
	}

	/**
	 * A task restored from the saved pause list; it runs again through a new task built from its
	 * URL and save path.
	 */
	public DownloadTask(String url, File file) {
		this.url = url;
		this.file = file;
		this.savePath = file.getParent();
	}

	public String getUrl() {
		return url;
	}

	public File getFile() {
		return file;
	}

	public String getSavePath() {
		return savePath;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
	}

	/**
	 * Percent of the file on disk, 0 while the size is unknown.
	 */
	public long getDownloadPercent() {
		return totalSize <= 0 ? 0 : downloadSize * 100 / totalSize;
	}

	/**
	 * Opens the package installer on the downloaded apk.
	 */
	public void install(String path) {
		File apk = new File(path);
		Uri uri;
		try {
			// getUriForFile throws IllegalArgumentException when the file lies outside the
			// provider's configured paths, and a plain file URI is used instead.
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", apk);
		} catch (IllegalArgumentException e) {
			uri = Uri.fromFile(apk);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets a non-activity context start the installer; the read grant lets the
		// installer open a content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	@Override
	protected void onPreExecute() {
		downloadState = DownloadState.Preparing;
		if (listener != null) {
			listener.onPreDownload(this);
		}
	}

	@Override
	protected Long doInBackground(Void... params) {
		downloadState = DownloadState.Downloading;
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			// The bytes already on disk decide whether to resume; e.g. 1000 bytes present sends
			// "Range: bytes=1000-".
			long previous = file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (previous > 0) {
				conn.setRequestProperty("Range", "bytes=" + previous + "-");
			}
			int code = conn.getResponseCode();
			// 206 means the server honoured the range. A plain 200 sends the whole file again, so
			// the offset drops to 0 and the file is cut back below. Any other code fails.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				if (code != HttpURLConnection.HTTP_OK) {
					error = ERROR_NETWORK;
					return -1L;
				}
				previous = 0;
			}
			long remaining = conn.getContentLength();
			// Content-Length counts only the bytes still to come; e.g. 1000 on disk plus 4000
			// remaining gives 5000 in total, so the percent starts at 20. An unknown length (-1)
			// keeps totalSize at -1 and the percent at 0.
			totalSize = remaining < 0 ? -1 : previous + remaining;
			downloadSize = previous;
			File dir = file.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			// An unknown length of -1 always passes this check.
			if (remaining > dir.getUsableSpace()) {
				error = ERROR_NO_SPACE;
				return -1L;
			}
			out = new RandomAccessFile(file, "rw");
			// Truncating to previous drops any bytes past the resume point, and empties the file
			// after a full 200 response.
			out.setLength(previous);
			out.seek(previous);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			long lastPercent = -1;
			// Cancelling stops the loop between reads. AsyncTask then calls onCancelled instead of
			// onPostExecute, and the partial file stays on disk for a later Range resume.
			while (!isCancelled() && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				downloadSize += n;
				// Progress is published only when the whole percent changes, so the UI gets at
				// most about 101 updates however small the reads are.
				if (getDownloadPercent() != lastPercent) {
					lastPercent = getDownloadPercent();
					publishProgress((int) lastPercent);
				}
			}
			in.close();
			// Without a Content-Length, the final size becomes the total, so the percent reads 100
			// at the end.
			if (totalSize < 0) {
				totalSize = downloadSize;
			}
			return downloadSize;
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage(), e);
			error = ERROR_NETWORK;
			return -1L;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			listener.updateDownloadProcess(this);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		if (error != 0) {
			downloadState = DownloadState.Failed;
			if (listener != null) {
				listener.onErrorDownload(this, error);
			}
		} else {
			downloadState = DownloadState.Finished;
			if (listener != null) {
				listener.onDownloadFinished(this);
			}
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.onDownloadCanceled(this);
		}
	}
}
