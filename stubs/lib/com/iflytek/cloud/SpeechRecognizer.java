/*
 * Stand-in for the iFlytek MSC speech recogniser (com.iflytek.cloud.SpeechRecognizer), a vendor
 * SDK that no registry serves. This build has no speech service: createRecognizer() reports
 * success to the InitListener, and every startListening() ends at once with
 * onError(ERROR_NO_NETWORK) and no result, as when the cloud service cannot be reached.
 * Parameters are taken and have no effect.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {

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

    /** Takes a parameter; without a speech service none has an effect. */
    public boolean setParameter(String key, String value) {
        return true;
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

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public boolean destroy() {
        listening = false;
        return true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
