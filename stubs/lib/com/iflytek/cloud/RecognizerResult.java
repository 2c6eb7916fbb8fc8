/*
 * Stand-in for the iFlytek MSC RecognizerResult (com.iflytek.cloud), a vendor SDK that no
 * registry serves: the text of a recognition result (JSON when RESULT_TYPE is "json").
 */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String result;

    public RecognizerResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
