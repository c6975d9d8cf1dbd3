/*
 * Records microphone audio into a given file through one MediaRecorder. The two-argument
 * constructor configures and prepares it, startRecorder starts capture, and stopRecorder stops and
 * releases it, so each instance records once.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class RecorderUtils {

    private MediaRecorder recorder;
    private File file;
    private static RecorderUtils recorderUtils = null;

    private RecorderUtils() {

    }

    /**
     * Lazily creates one shared instance. The second null check inside the lock stops two racing
     * threads from both creating it.
     */
    public static RecorderUtils getRecorderUtils() {
        if (recorderUtils == null) {
            synchronized (RecorderUtils.class) {
                if (recorderUtils == null) {
                    recorderUtils = new RecorderUtils();
                }
            }
        }
        return recorderUtils;
    }

    public RecorderUtils(Context context, File file) {
        this.file = file;
        if (recorder != null) {
            recorder.reset();
            recorder.release();
        }
        try {

            recorder = new MediaRecorder();
            // The setters follow MediaRecorder's required order: source, output format, then
            // channels, rate and encoder, then the output file, and prepare last. Errors are only
            // printed.
            recorder.reset();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(RecorderUtils.this.file.getAbsolutePath());
            recorder.prepare();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startRecorder() {
        recorder.start();
    }

    public void stopRecorder() {
        Log.d("RecorderUtils", "file==null is " + (file == null));
        // Stops only when the output file exists. recorder is then set to null, so a second call
        // does nothing.
        if (recorder != null && file != null && file.exists()) {
            Log.d("RecorderUtils", "----------------stop  on");
            recorder.stop();
            recorder.release();
            recorder = null;
        }

    }

}
