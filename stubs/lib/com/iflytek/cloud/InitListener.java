/*
 * Stand-in for the iFlytek MSC InitListener (com.iflytek.cloud), a vendor SDK that no registry
 * serves: told when a recogniser is ready (code ErrorCode.SUCCESS) or failed.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
