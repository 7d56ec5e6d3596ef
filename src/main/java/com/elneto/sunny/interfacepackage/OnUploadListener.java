/*
 * Callback taking an UploadBatch with an int progress, and separately a batch id string.
 */
package com.elneto.sunny.interfacepackage;

import com.elneto.sunny.bean.UploadBatch;

public interface OnUploadListener {

        void onProgress(UploadBatch uploadBatch, int progress);

        void finished(String uBatchId);

}
