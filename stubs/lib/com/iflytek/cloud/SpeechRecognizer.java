/*
 * Stand-in for the iFlytek MSC speech recogniser (com.iflytek.cloud.SpeechRecognizer), a vendor
 * SDK that no registry serves. This build has no speech service: createRecognizer() reports
 * success to the InitListener, and every startListening() ends at once with
 * onError(ERROR_NO_NETWORK) and no result, as when the cloud service cannot be reached.
 * Parameters are kept and can be read back.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private final Map<String, String> params = new HashMap<>();
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return recognizer;
    }

    /** Sets a parameter; SpeechConstant.PARAMS with null clears them all. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /** There is no speech service: the listener gets onError(ERROR_NO_NETWORK) and no result. */
    public int startListening(final RecognizerListener listener) {
        listening = true;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listening) {
                        listening = false;
                        listener.onError(new SpeechError(ErrorCode.ERROR_NO_NETWORK));
                    }
                }
            });
        }
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public boolean destroy() {
        listening = false;
        params.clear();
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
