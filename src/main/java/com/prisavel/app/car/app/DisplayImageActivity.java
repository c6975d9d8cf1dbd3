/*
 * Shows one image full screen and lets the user drag it, zoom it with buttons and save a copy into
 * the external-storage folder in SDPATH. The image comes from a file path in the "File" extra, or
 * otherwise from the intent's content Uri. onCreate runs initViews, then initVars, then
 * setListener. The later two use the views that initViews looks up. initVars sets mFromFile, which
 * later decides whether save copies the source file or streams the Uri content. bmp is recycled in
 * onDestroy, and a tap on the background outside the image closes the screen.
 */
package com.prisavel.app.car.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.prisavel.app.car.util.BitmapUtil;
import com.prisavel.app.car.view.ScrollZoomImageView;
import com.prisaren.util.LogUtils;
import com.solveren.enen.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class DisplayImageActivity extends Activity implements View.OnTouchListener,
        android.view.View.OnClickListener {

    private static final String TAG = "DisplayImage";
    private ScrollZoomImageView mImageView;
    private LinearLayout small_btn, big_btn, save_btn, btn_layout;
    private LinearLayout back;
    private RelativeLayout display_layout;
    private boolean mFromFile;
    private Uri uri;
    private String filename;
    private Bitmap bmp;
    private String strOldPath;
    /**
     * Folder for saved images, built from the external storage root plus a subfolder with a
     * trailing slash, so save can append the filename directly.
     */
    private final String SDPATH = Environment.getExternalStorageDirectory()
            + "/ynwl/";
    /**
     * Soft cache for the bitmap decoded from the Uri; internalGetBitmap reuses it until the
     * garbage collector clears it.
     */
    private SoftReference<Bitmap> mBitmapCache;
    /**
     * Drags the image view by its own edges; raw screen coordinates keep the finger delta
     * unaffected by the view moving under the finger.
     */
    private View.OnTouchListener movingEventListener = new View.OnTouchListener() {

        int lastX, lastY; // 记录移动的最后的位置

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // 按下
                    lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: last point (100,200), finger now at (130,190) gives dx=30 and
                    // dy=-10, so all four edges shift 30 right and 10 up and the size stays the
                    // same.
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    int left = v.getLeft() + dx;
                    int top = v.getTop() + dy;
                    int right = v.getRight() + dx;
                    int bottom = v.getBottom() + dy;
                    v.layout(left, top, right, bottom);
                    // 将当前的位置再次的进行记录
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
            }
            // Consuming every action, DOWN included, is what keeps MOVE events arriving at this
            // listener.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题
        setContentView(R.layout.activity_display_image);
        // Seeded with null so the first internalGetBitmap call finds nothing cached and decodes.
        mBitmapCache = new SoftReference<Bitmap>(null);
        initViews();
        initVars();
        setListener();
    }

    private void initVars() {
        DisplayMetrics dm = new DisplayMetrics();// 获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A non-empty "File" extra selects the file-path branch; an empty or absent one falls back
        // to the intent's data Uri.
        String path = getIntent().getStringExtra("File");
        if (TextUtils.isEmpty(path)) {
            uri = getIntent().getData();
            bmp = internalGetBitmap(uri);
            ContentResolver resolver = getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                // The save name is read from the column "cl" of the Uri's first row; with no row,
                // filename stays unset.
                filename = cursor.getString(cursor.getColumnIndex("cl"));
            }
            cursor.close();
            mFromFile = false;
        } else {
            bmp = BitmapUtil.getBitmapFromSdcard(path, -1);
            // A file source gets a name from the current time in milliseconds, fixed for this
            // screen, e.g. "12345.jpg".
            filename = System.currentTimeMillis() + ".jpg";
            mFromFile = true;
            strOldPath = path;
        }
        save_btn.setVisibility(View.VISIBLE);
        // Only a decoded bitmap that is not yet recycled is shown; if decoding returned null the
        // view stays empty.
        if (bmp != null && !bmp.isRecycled()) {
            mImageView.setImageBitmap(bmp);
        }
    }

    private void setListener() {
        small_btn.setOnClickListener(this);
        big_btn.setOnClickListener(this);
        save_btn.setOnClickListener(this);
        mImageView.setOnTouchListener(movingEventListener);
        // Background touches go to onTouch, which closes the screen on taps outside the image.
        display_layout.setOnTouchListener(this);
        back.setOnClickListener(this);
    }

    /**
     * True only for the MEDIA_MOUNTED state, which is the read-write one; a read-only mount
     * reports a different state and yields false.
     */
    private boolean isHasSDCardAndCanWrite() {
        String sdcardState = Environment.getExternalStorageState();
        if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 复制单个文件
     *
     * @param oldPath String 原文件路径 如：c:/fqf.txt
     * @param newPath String 复制后路径 如：f:/fqf.txt
     * @return 0 成功, 1 失败
     */
    public int copyFile(String oldPath, String newPath) {
        // Starts as failure, so a missing source or any exception returns 1; only a completed copy
        // loop sets 0.
        int result = 1;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                int byteread = 0;
                // read returns -1 at end of stream; each pass writes only the byteread bytes
                // actually filled, at most 1444.
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                result = 0;
            }
        } catch (Exception e) {
            result = 1;
        }
        return result;
    }

    /**
     * @param path
     * @return 0 success, 1 fail
     */
    private int saveFromMedia(String path) {
        InputStream istream = null;
        try {
            // mkdir creates only the last folder level; if the folder already exists the save goes
            // on.
            File dir = new File(SDPATH);
            dir.mkdir();

            File file = new File(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // An existing file at the target path counts as success and is not rewritten.
            if (file.exists()) {
                return 0;
            } else {
                try {
                    istream = this.getContentResolver().openInputStream(uri);
                    byte[] buffer = new byte[256];
                    // The whole Uri stream is buffered in memory in 256-byte chunks before
                    // writing, so a large image can raise OutOfMemoryError, which is caught below
                    // and returns 1.
                    int len = istream.read(buffer);
                    while (len >= 0) {
                        baos.write(buffer, 0, len);
                        len = istream.read(buffer);
                    }
                    LogUtils.e(TAG, "the file size is " + baos.toByteArray().length);
                    file.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(baos.toByteArray());
                    outputStream.close();
                    istream.close();
                    // 这个广播的目的就是更新图库
                    Uri data = Uri.fromFile(file);
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    return 1;
                }
            }
        } catch (OutOfMemoryError e) {
            LogUtils.d(TAG, "OOM");
            return 1;
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void save() {
        int state = 1;
        // Without mounted storage it only shows a toast and returns, writing nothing.
        if (!isHasSDCardAndCanWrite()) {
            Toast.makeText(this, "检测不到SD卡，无法保存。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Target is the folder plus the name chosen in initVars, e.g. SDPATH + "12345.jpg" for a
        // file source.
        String path = SDPATH + filename;
        // mFromFile picks the strategy: a plain file copy for a path source, a stream copy from
        // the content Uri otherwise; both report 0 for success.
        if (mFromFile) {
            state = copyFile(strOldPath, path);
        } else {
            state = saveFromMedia(path);
        }
        if (state == 0) {
            Toast.makeText(this, "图片已保存至" + SDPATH, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "附件保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        getWindow().setBackgroundDrawableResource(
                android.R.drawable.screen_background_dark_transparent);
        mImageView = (ScrollZoomImageView) findViewById(R.id.image);
        mImageView.setLongClickable(true);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        display_layout = (RelativeLayout) findViewById(R.id.display_layout);
        small_btn = (LinearLayout) findViewById(R.id.small_btn);
        big_btn = (LinearLayout) findViewById(R.id.big_btn);
        save_btn = (LinearLayout) findViewById(R.id.save_btn);
        btn_layout = (LinearLayout) findViewById(R.id.button_layout);
        back = (LinearLayout) findViewById(R.id.display_back);
        // Button bar visibility follows the current orientation; onConfigurationChanged applies it
        // again.
        showByOrientation();
    }

    @Override
    protected void onDestroy() {
        if (bmp != null) {
            // The view is cleared before recycling so it never draws a recycled bitmap.
            mImageView.setImageBitmap(null);
            bmp.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the closing transition uses the slide animations.
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Every key except code 0 re-shows the zoom buttons, and save too when the source is not a
        // file; returning true reports the key as handled.
        switch (keyCode) {
            case 0:
                break;
            default:
                small_btn.setVisibility(View.VISIBLE);
                big_btn.setVisibility(View.VISIBLE);
                if (!mFromFile)
                    save_btn.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private void small() {
        // small and big pass the same 0.125 step and differ only in the second argument, 1 here
        // and 0 in big.
        mImageView.setScale(0.125f, 1);
    }

    private void big() {
        mImageView.setScale(0.125f, 0);

    }

    private Bitmap internalGetBitmap(Uri uri) {
        // Returns the bitmap while the soft reference still holds it; otherwise it decodes again
        // and caches only a non-null result, and OutOfMemoryError gives null.
        Bitmap bm = mBitmapCache.get();
        if (bm == null) {
            try {
                bm = createThumbnailBitmap(uri);
                if (bm != null) {
                    mBitmapCache = new SoftReference<Bitmap>(bm);
                }
            } catch (OutOfMemoryError me) {
                return null;
            }
        }
        return bm;
    }

    /**
     * create the bitmap from Uri
     *
     * @param uri the Uri resource
     * @return image Bitmap, or null if DNE
     */
    private Bitmap createThumbnailBitmap(Uri uri) {
        Bitmap bitmap = null;
        InputStream istream = null;
        try {
            // decodeStream runs with default options, so the image is decoded at full resolution;
            // a missing resource is logged and leaves the result null.
            istream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(istream);
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            LogUtils.d(TAG, "OOM ERROR");
            return null;
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
            }
        }
        return bitmap;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a single-finger DOWN is checked. Outside the image's edges it finishes the screen;
        // inside it returns false so the event is not consumed. Example: image spanning x 100 to
        // 500, a tap at x=50 closes. Every other action is consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && event.getPointerCount() == 1) {
            if (event.getX() < mImageView.getLeft()
                    || event.getX() > mImageView.getRight()
                    || event.getY() < mImageView.getTop()
                    || event.getY() > mImageView.getBottom()) {
                finish();
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.display_back:
                finish();
                break;
            case R.id.big_btn:
                big();
                break;
            case R.id.small_btn:
                small();
                break;
            case R.id.save_btn:
                save();
                break;
        }

    }

    private void showByOrientation() {
        // Landscape hides the whole button bar with GONE, freeing its space; any other orientation
        // shows it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btn_layout.setVisibility(View.GONE);
        } else {
            btn_layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-checks the button bar when the orientation changes while this instance stays alive.
        super.onConfigurationChanged(newConfig);
        showByOrientation();
    }

}
