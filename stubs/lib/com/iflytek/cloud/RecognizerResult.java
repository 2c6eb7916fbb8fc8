/*
 * Stand-in for the iFlytek MSC RecognizerResult (com.iflytek.cloud), a vendor SDK that no
 * registry serves: the text of a recognition result (JSON when RESULT_TYPE is "json"). This build's
 * recogniser has no speech service and makes none.
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private String result;

    public String getResultString() {
        return result;
    }
}
