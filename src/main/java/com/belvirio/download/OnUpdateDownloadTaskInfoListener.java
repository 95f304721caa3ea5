/*
 * Single-method callback handed a DownloadTaskInfo on each update.
 */
package com.belvirio.download;

import com.belvirio.download.aidl.DownloadTaskInfo;

public interface OnUpdateDownloadTaskInfoListener {
    void onUpdate(DownloadTaskInfo downloadTaskInfo);
}
