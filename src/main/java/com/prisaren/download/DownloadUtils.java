/*
 * Static helpers for free storage, connectivity and saving paused tasks. writeSavePauseXML and
 * readSavePauseXML share the file from getTaskSaveFile. The writer emits a pauseTasks root with
 * one task element per task carrying url and file attributes, and the reader rebuilds DownloadTask
 * objects from those attributes. Both print exceptions and swallow them instead of passing them to
 * the caller.
 */
package com.prisaren.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DownloadUtils {
	private static final String TAG = DownloadUtils.class.getSimpleName();
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String SAVE_PAUSE = "download_pause.xml";

	public static long getAvailableStorage() {

		String storageDirectory = null;
		storageDirectory = Environment.getExternalStorageDirectory().toString();
		Log.v(TAG, "getAvailableStorage. storageDirectory : " + storageDirectory);
		long avaliableSize = 0;
		try {
			StatFs stat = new StatFs(storageDirectory);
			// The block count is cast to long before multiplying so the product does not overflow
			// int. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which is
			// beyond int range.
			avaliableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
			Log.v(TAG, "getAvailableStorage. avaliableSize : " + avaliableSize);

		} catch (RuntimeException ex) {
			// A RuntimeException from StatFs leaves the result at 0.
			Log.e(TAG, "getAvailableStorage - exception. return 0");
		}
		return avaliableSize;
	}

	@SuppressLint("InlinedApi")
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// An UNKNOWN state also counts as online; no active network counts as offline.
		return netInfo != null && (netInfo.getState() == NetworkInfo.State.CONNECTED || netInfo.getState() == NetworkInfo.State.UNKNOWN);
	}

	/**
	 * check sdcard save
	 */
	public static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/***
	 * save NoFinshed Task
	 */
	public static void writeSavePauseXML(Set<DownloadTask> tasks, File file) {

		FileOutputStream fos = null;
		try {
			// Deleting and then recreating the file makes the write start from an empty file.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			// Each task adds a line such as <task url="..." file="..."/> inside the root element.
			StringBuilder xmlBuilder = new StringBuilder(XML_HEADER + "\n<pauseTasks>\n");
			for (DownloadTask t : tasks) {
				xmlBuilder.append("<task url=\"" + escapeXml(t.getUrl()) + "\" file=\"" + escapeXml(t.getFile().getPath()) + "\"/>\n");
			}
			xmlBuilder.append("</pauseTasks>");
			fos.write(xmlBuilder.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// Escapes text so it can be placed inside a double-quoted XML attribute
	private static String escapeXml(String value) {
		// String.valueOf turns null into "null", so the replace calls cannot throw. The ampersand
		// is replaced first so the entities added later are not escaped again; for example a"b
		// becomes a&quot;b and not a&amp;quot;b.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	/***
	 * init NoFinshed Task
	 */
	public static Set<DownloadTask> readSavePauseXML(Context context) {
		// A missing file or a parse error returns an empty or partly filled set, never null.
		Set<DownloadTask> tasks = new HashSet<DownloadTask>();
		File file = getTaskSaveFile(context);
		if (file.exists()) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// This feature forbids DOCTYPE declarations, so the file cannot declare
					// entities. A parser that lacks the feature throws, which is ignored, and
					// parsing goes on.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// feature not supported by this parser
				}
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(file);
				Element element = doc.getDocumentElement();
				NodeList list = element.getElementsByTagName("task");
				int size = list.getLength();
				for (int i = 0; i < size; i++) {
					Element e = (Element) list.item(i);
					// The two-argument constructor is used, so a restored task has only its URL
					// and file; onInitPauseTask sets its state.
					DownloadTask task = new DownloadTask(e.getAttribute("url"), new File(e.getAttribute("file")));
					tasks.add(task);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tasks;
	}

	public static File getTaskSaveFile(Context context) {
		// The relative path data/data/<package>/download is used for writing, reading and deleting
		// alike.
		return new File("data/data/" + context.getPackageName() + "/download/" + SAVE_PAUSE);
	}

}
