/*
 * Keeps one registry of download tasks, keyed by URL, and runs each task on the AsyncTask
 * executor. It passes every lifecycle callback to the listener registered for that URL and to all
 * Observable observers. The tasks and listeners maps are shared by all methods and callbacks. init
 * must run before getInstance returns anything but null. Paused tasks are written to a file with
 * onSavePauseTask and put back into the registry with onInitPauseTask.
 */
package com.prisaren.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.prisaren.util.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

@SuppressLint("NewApi")
public class DownloadManager extends Observable {
	private static final String TAG = DownloadManager.class.getSimpleName();
	private Map<String, DownloadTask> tasks;
	public Map<String, DownloadTaskListener> listeners;
	/**
	 * This single internal listener is given to every DownloadTask built here. Each callback
	 * passes the event to the URL's own listener and then notifies observers with the task, so
	 * observers see every event for every URL.
	 */
	private DownloadTaskListener mlistener = new DownloadTaskListener() {
		// This zero-length array serves only as a monitor, so callbacks from different task
		// threads run one at a time.
		private byte[] lock = new byte[0];

		@Override
		public void updateDownloadProcess(DownloadTask mgr) {
			synchronized (lock) {
				LogUtils.d(TAG, "update download process name = " + mgr.getFile() + ", progress = " + mgr.getDownloadPercent());
				DownloadTaskListener taskListener = listeners.get(mgr.getUrl());
				if (taskListener != null) {
					taskListener.updateDownloadProcess(mgr);
				}
				// notifyObservers does nothing unless setChanged was called first.
				setChanged();
				notifyObservers(mgr);
			}
		}

		@Override
		public void onDownloadFinished(DownloadTask mgr) {
			synchronized (lock) {
				// A finished task leaves both maps, so a later startTask for the same URL builds a
				// fresh task.
				tasks.remove(mgr.getUrl());
				DownloadTaskListener taskListener = listeners.remove(mgr.getUrl());
				if (taskListener != null) {
					taskListener.onDownloadFinished(mgr);
				}
				setChanged();
				notifyObservers(mgr);
			}
		}

		@Override
		public void onPreDownload(DownloadTask mgr) {
			synchronized (lock) {
				DownloadTaskListener taskListener = listeners.get(mgr.getUrl());
				if (taskListener != null) {
					taskListener.onPreDownload(mgr);
				}
				setChanged();
				notifyObservers(mgr);
			}
		}

		@Override
		public void onErrorDownload(DownloadTask mgr, int error) {
			synchronized (lock) {
				DownloadTaskListener taskListener = listeners.get(mgr.getUrl());
				if (taskListener != null) {
					taskListener.onErrorDownload(mgr, error);
				}
				setChanged();
				notifyObservers(mgr);
			}
		}

		@Override
		public void onDownloadCanceled(DownloadTask mgr) {
			synchronized (lock) {
				DownloadTaskListener taskListener = null;
				// The URL's listener is dropped only when cancelTask has set the state to
				// Canceled. For any other state, such as Paused set by pauseTask, it stays
				// registered for resumeTask.
				if (mgr.getDownloadState() == DownloadState.Canceled) {
					taskListener = listeners.remove(mgr.getUrl());
				} else {
					taskListener = listeners.get(mgr.getUrl());
				}
				if (taskListener != null) {
					taskListener.onDownloadCanceled(mgr);
				}
				setChanged();
				notifyObservers(mgr);
			}
		}
	};
	private Context context;
	private String defaultPath;
	/**
	 * init sets this once; it stays null until then.
	 */
	private static DownloadManager instance;

	/**
	 * Later calls are ignored, so the first context and path are kept.
	 */
	public static void init(Context context, String desPath) {
		if (instance == null) {
			instance = new DownloadManager(context, desPath);
		}
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * A null or empty desPath leaves defaultPath null. Otherwise the directory is created if it is
	 * missing.
	 */
	protected DownloadManager(Context context, String desPath) {
		this.context = context;
		if (!TextUtils.isEmpty(desPath)) {
			this.defaultPath = desPath;
			File f = new File(defaultPath);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		tasks = new HashMap<String, DownloadTask>();
		listeners = new HashMap<String, DownloadTaskListener>();
	}

	public void startTask(String url, String file) {
		startTask(url, defaultPath, file);
	}

	public void startTask(String url, String path, String file) {
		startTask(url, path, file, null);
	}

	/**
	 * If a task already exists for the URL, nothing happens and the listener argument is ignored.
	 * Otherwise any old listener for the URL is replaced, an empty path falls back to defaultPath,
	 * and a failure in the constructor returns before anything is put into tasks.
	 */
	public void startTask(String url, String path, String file, DownloadTaskListener listener) {

		DownloadTask task = tasks.get(url);

		LogUtils.d(TAG, "get download task");
		if (task == null) {
			listeners.remove(url);
			if (listener != null) {
				listeners.put(url, listener);
			}
			if (TextUtils.isEmpty(path)) {
				path = defaultPath;
			}
			try {
				task = new DownloadTask(context, url, path, file, mlistener);
				LogUtils.d(TAG, "new dowload task");
			} catch (Exception e) {
				LogUtils.d(TAG, "create down load task error");
				e.printStackTrace();
				return;
			}
			tasks.put(url, task);

			// From HONEYCOMB on, execute() runs AsyncTasks one after another, so the thread pool
			// is used to let several downloads run at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}

			LogUtils.d(TAG, "start download  down load task error");
		}
	}

	public void removeSpecializedListener(String url) {
		listeners.remove(url);
	}

	/**
	 * An AsyncTask can run only once, so a new task is built from the old task's URL and save
	 * path. An unknown URL does nothing.
	 */
	public void resumeTask(String url, String file) {
		DownloadTask task = tasks.remove(url);
		if (task == null) {
			return;
		}
		try {
			task = new DownloadTask(context, task.getUrl(), task.getSavePath(), file, mlistener);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		tasks.put(url, task);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * The state is set to Paused before cancel, so the callbacks can tell a pause from a cancel.
	 * The task stays in the map for resumeTask and onSavePauseTask.
	 */
	public void pauseTask(String url) {
		DownloadTask task = tasks.get(url);
		if (task != null) {
			task.setDownloadState(DownloadState.Paused);
			task.cancel(false);
		}
	}

	/**
	 * The task is removed from the map, and its state is set to Canceled so onDownloadCanceled
	 * also drops its listener. The partly written file is deleted.
	 */
	public void cancelTask(String url) {
		DownloadTask task = tasks.remove(url);
		if (task != null) {
			task.setDownloadState(DownloadState.Canceled);
			task.cancel(false);
			task.getFile().delete();
		}
	}

	public DownloadTask getDownloadTask(String url) {
		return tasks.get(url);
	}

	/***
	 * load download task from task queue and write task in file;
	 */
	public void onSavePauseTask(Context context) {
		// Only tasks in the Paused state are saved.
		Set<DownloadTask> pauseTask = new HashSet<DownloadTask>();
		for (DownloadTask task : tasks.values()) {
			if (task.getDownloadState() == DownloadState.Paused) {
				pauseTask.add(task);
			}
		}
		// With no paused tasks, the save file is deleted, so onInitPauseTask cannot bring back old
		// entries.
		if (pauseTask.size() > 0) {
			File file = DownloadUtils.getTaskSaveFile(context);
			LogUtils.d(TAG, "save file=" + file.getPath());
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			DownloadUtils.writeSavePauseXML(pauseTask, file);
		} else {
			DownloadUtils.getTaskSaveFile(context).delete();
		}
	}

	/***
	 * read paused task queue from file;
	 */
	public void onInitPauseTask(Context context) {
		// This local variable hides the field, so this.tasks refers to the manager's map. Each
		// restored task is marked Paused and replaces any entry with the same URL, ready for
		// resumeTask.
		Set<DownloadTask> tasks = DownloadUtils.readSavePauseXML(context);
		if (tasks != null && tasks.size() != 0) {
			for (DownloadTask task : tasks) {
				task.setDownloadState(DownloadState.Paused);
				this.tasks.put(task.getUrl(), task);
			}
		}
	}
}
