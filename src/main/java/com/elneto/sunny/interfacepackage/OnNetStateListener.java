/*
 * Callback pair: one method takes an UploadBatch, the other takes a user id string.
 */
package com.elneto.sunny.interfacepackage;

import com.elneto.sunny.bean.UploadBatch;

public interface OnNetStateListener {

    public void onBadNetState(UploadBatch uploadBatch);
    public void recoverUpLoad(String userId);
}
