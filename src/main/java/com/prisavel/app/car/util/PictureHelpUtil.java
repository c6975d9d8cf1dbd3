/*
 * Captures an activity's window as a bitmap, writes bitmaps or byte streams to files on external
 * storage, resolves a "ynwl" working folder, and downloads a server image in the background.
 * saveImageFromServer opens an HTTP connection inside an ApiInvocationTask and copies the response
 * to disk through saveImage. It then reports the saved path, or a failure, to an
 * OnImageSaveListener.
 */
package com.prisavel.app.car.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.prisavel.app.car.service.ApiInvocationException;
import com.prisavel.app.car.task.ApiInvocationTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PictureHelpUtil {

    private final static String TAG = PictureHelpUtil.class.getSimpleName();

    /**
     * 截取某个Activity中的内容为图片
     *
     * @param activity 指定的Activity
     * @param autoRemoveStatusbar 是否自动减掉状态栏的高度
     * @return 位图对象
     */
    public static Bitmap screenShot(Activity activity, boolean autoRemoveStatusbar) {
        View view = activity.getWindow().getDecorView();
        view.buildDrawingCache();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // With autoRemoveStatusbar, the top of the window down to the visible frame's top edge is
        // cut off. On a 1080×1920 display with rect.top at 72, the bitmap is 1080×1848, taken from
        // y 72. Otherwise the full display size is used.
        int statusBarHeights = 0;
        if (autoRemoveStatusbar) {
            Rect rect = new Rect();
            view.getWindowVisibleDisplayFrame(rect);
            statusBarHeights = rect.top;
        }

        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeights, dm.widthPixels, dm.heightPixels - statusBarHeights);
        view.destroyDrawingCache();

        return bmp;
    }

    /**
     * 保存图片
     *
     * @param bitmap
     * @param dirPath
     * @param fileName
     */
    public static boolean savePicture(Bitmap bitmap, String dirPath, String fileName) {
        boolean result = false;
        // Nothing is written when external storage is not mounted. In that case the bitmap is left
        // unrecycled and false is returned.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File ppath = new File(dirPath);
            if (!ppath.exists()) {
                // mkdir creates only the last folder, so the parent of dirPath must already exist.
                ppath.mkdir();
            }

            File file = new File(dirPath + File.separator + fileName);
            try {
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                FileOutputStream fos = new FileOutputStream(file);
                // Always encodes as JPEG at quality 100, whatever extension fileName carries.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // When storage was mounted, the bitmap is recycled whether or not the write
                // succeeded, so callers must not use it after this call.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        if (!result) {
            Log.e(TAG, "PictureHelpUtil------save image ------fail");
        }
        return result;
    }

    /**
     * 保存图片流
     *
     * @param fis
     * @param dirPath
     * @param fileName
     * @throws IOException
     */
    public static boolean saveImage(InputStream fis, String dirPath, String fileName) throws IOException {
        // A null stream is rejected up front. I/O errors from creating, writing or reading the
        // file propagate to the caller.
        if (fis == null) {
            throw new IOException("输入流为空");
        }

        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File ppath = new File(dirPath);
            if (!ppath.exists()) {
                ppath.mkdir();
            }

            File file = new File(dirPath + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            int size = 0;
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buff = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1, then closes both streams. The
            // caller's input stream is closed here on success.
            while ((size = fis.read(buff)) != -1) {
                fos.write(buff, 0, size);
            }
            fos.flush();
            fos.close();

            fis.close();
            result = true;
        }
        // Returns false only when external storage is not mounted.
        return result;
    }

    /**
     * 获取本地存储上主目录路径
     */
    public static String getBasePath(Context context) {
        String strPath = null;
        // Falls back to the app's private files folder when external storage is unavailable.
        // mkdirs creates any missing parent folders.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            strPath = context.getApplicationContext().getFilesDir() + "/ynwl";
        } else {
            strPath = Environment.getExternalStorageDirectory() + "/ynwl";
        }

        if (strPath != null) {
            File file = new File(strPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return strPath;
    }

    /**
     * 保存服务器图片
     *
     * @param activity
     * @param imageUrl
     * @param fileName
     * @param dirPath
     * @param listener
     */
    public static void saveImageFromServer(final Activity activity, final String imageUrl, final String fileName,
                                           final String dirPath, final OnImageSaveListener listener) {
        // Invalid arguments are only logged, and the listener is not called. The URL only needs to
        // start with "http", which also admits https.
        if (activity == null || TextUtils.isEmpty(imageUrl) || !imageUrl.startsWith("http")
                || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(dirPath)) {
            Log.e(TAG, "PictureHelpUtil------save image from server ------param error!!!");
            return;
        }

        new ApiInvocationTask<Void, Void>(activity) {
            @Override
            protected Void doInBackgroundInternal(Void... voids) {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(imageUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Timeouts are 15 s to connect and 30 s per read.
                    conn.setConnectTimeout(1000 * 15);
                    conn.setReadTimeout(1000 * 30);

                    InputStream is = conn.getInputStream();
                    PictureHelpUtil.saveImage(is, dirPath, fileName);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // MalformedURLException is a subclass of IOException, so its catch must come
                    // first to get status "-2". Other I/O failures get "-1".
                    throw new ApiInvocationException(imageUrl, "-2", "不合法的接口地址");
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new ApiInvocationException(imageUrl, "-1", "无法发起网络请求，请检查网络是否连通。");
                } finally {
                    // The connection is disconnected on both success and failure.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecuteInternal(Void aVoid) {
                super.onPostExecuteInternal(aVoid);
                if (listener != null) {
                    // On success the path is dirPath + "/" + fileName, the same file saveImage
                    // wrote using File.separator.
                    listener.onImageSaveListener(OnImageSaveListener.SUCCESS, dirPath + "/" + fileName);
                }
            }

            @Override
            protected void onInvocationFailed(String status, String message) {
                super.onInvocationFailed(status, message);
                if (listener != null) {
                    // Failures report FAIL with a null path.
                    listener.onImageSaveListener(OnImageSaveListener.FAIL, null);
                }
            }

        }.disableLoadingView(false).execute();
    }

    public interface OnImageSaveListener {
        /**
         * The values that onImageSaveListener receives as its code argument.
         */
        String SUCCESS = "success";
        String FAIL = "fail";

        void onImageSaveListener(String code, String path);
    }
}
