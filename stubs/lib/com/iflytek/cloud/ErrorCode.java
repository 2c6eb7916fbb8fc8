/*
 * Stand-in for the iFlytek MSC ErrorCode (com.iflytek.cloud), a vendor SDK that no registry
 * serves: the error codes used here.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERROR_NO_NETWORK = 20001;
}
