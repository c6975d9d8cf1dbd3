package com.prisavel.app.car.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

/**
 * "按住说话": records voice (AudioRecorderManager, saved as WAV) while pressed, at most 60 seconds.
 * Each second the status listener's onEnd gets the seconds left; at the end it gets 260 (the limit
 * was reached and the clip sent), 270 (shorter than a second, dropped) or 280 (released, sent;
 * or the touch was cancelled, dropped). A clip that is kept reaches the finish listener with
 * status 209, the file and its length in seconds.
 */
public class MediaRecorderButton extends Button {

    public static final int TIME_LIMIT = 60;
    public static final int STATUS_FINISHED = 209;
    public static final int END_AUTO_SENT = 260;
    public static final int END_TOO_SHORT = 270;
    public static final int END_RELEASED = 280;

    public interface RecorderStatusListener {
        void onStart(int timeLimit);

        void onEnd(int second);
    }

    public interface RecorderFinishListener {
        void onRecorderFinish(int status, String savePath, String second);
    }

    private RecorderStatusListener statusListener;
    private RecorderFinishListener finishListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean recording;
    private long startTime;
    private int seconds;
    private CharSequence idleText;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            if (seconds >= TIME_LIMIT) {
                stop(END_AUTO_SENT, true);
            } else {
                if (statusListener != null) {
                    statusListener.onEnd(TIME_LIMIT - seconds);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MediaRecorderButton(Context context) {
        super(context);
    }

    public MediaRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRecorderButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRecorderStatusListener(RecorderStatusListener listener) {
        this.statusListener = listener;
    }

    public void setFinishListener(RecorderFinishListener listener) {
        this.finishListener = listener;
    }

    private String getBasePath() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(Environment.getExternalStorageDirectory(), "ynwl")
                : new File(getContext().getFilesDir(), "ynwl");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start();
                return true;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    boolean tooShort = System.currentTimeMillis() - startTime < 1000;
                    stop(tooShort ? END_TOO_SHORT : END_RELEASED, !tooShort);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    stop(END_RELEASED, false);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void start() {
        recording = true;
        startTime = System.currentTimeMillis();
        seconds = 0;
        idleText = getText();
        setText("松开结束");
        AudioRecorderManager.startRecord(getBasePath());
        if (statusListener != null) {
            statusListener.onStart(TIME_LIMIT);
        }
        handler.postDelayed(tick, 1000);
    }

    /**
     * Ends the recording; a kept clip is converted to WAV off the main thread (once the writer has
     * closed the raw file) and then reported.
     */
    private void stop(int endCode, boolean keep) {
        recording = false;
        handler.removeCallbacks(tick);
        setText(idleText);
        final String length = String.valueOf(Math.max(1, (System.currentTimeMillis() - startTime) / 1000));
        if (keep) {
            final String pcm = AudioRecorderManager.stopRecord();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        return;
                    }
                    final String wav = AudioRecorderManager.convertWaveFile(pcm);
                    new File(pcm).delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (wav != null && finishListener != null) {
                                finishListener.onRecorderFinish(STATUS_FINISHED, wav, length);
                            }
                        }
                    });
                }
            }).start();
        } else {
            AudioRecorderManager.cancelRecord();
        }
        if (statusListener != null) {
            statusListener.onEnd(endCode);
        }
    }
}
