package com.prisavel.app.car.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Speaks driving reminders through the system TextToSpeech in Chinese. A text that arrives while
 * another is still being spoken is dropped.
 */
public class TTSController implements TextToSpeech.OnInitListener {

    private static TTSController instance;

    private final Context context;
    private TextToSpeech tts;
    private volatile boolean finished = true;

    private TTSController(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TTSController getInstance(Context context) {
        if (instance == null) {
            instance = new TTSController(context);
        }
        return instance;
    }

    /**
     * Starts the speech engine (again after destroy).
     */
    public void init() {
        if (tts == null) {
            tts = new TextToSpeech(context, this);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    finished = true;
                }

                @Override
                public void onError(String utteranceId) {
                    finished = true;
                }
            });
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            tts.setLanguage(Locale.CHINA);
        }
    }

    /**
     * Lets the next text be spoken.
     */
    public void startSpeaking() {
        finished = true;
    }

    public void playText(String text) {
        if (!finished || tts == null || text == null || text.length() == 0) {
            return;
        }
        finished = false;
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "link_tts") != TextToSpeech.SUCCESS) {
            finished = true;
        }
    }

    /**
     * Cuts off what is being spoken.
     */
    public void stopSpeaking() {
        if (tts != null) {
            tts.stop();
        }
        finished = true;
    }

    /**
     * Stops and frees the engine.
     */
    public void destroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        finished = true;
    }
}
