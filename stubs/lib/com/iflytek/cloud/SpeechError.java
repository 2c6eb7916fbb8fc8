/*
 * Stand-in for the iFlytek MSC SpeechError (com.iflytek.cloud), a vendor SDK that no registry
 * serves: an error code and its description.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode) {
        super(describe(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The description, with the code after it when withCode is true. */
    public String getPlainDescription(boolean withCode) {
        return withCode ? describe(errorCode) + " (错误码:" + errorCode + ")" : describe(errorCode);
    }

    private static String describe(int code) {
        return code == ErrorCode.ERROR_NO_NETWORK ? "无有效的网络连接" : "未知错误";
    }
}
