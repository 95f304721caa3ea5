/*
 * Callback interface for per-task download events, each keyed by the task id string. Besides the
 * separate start, stop, retry, progress, success, failure and remove callbacks, onCallback carries
 * an action code, status, file path and task info together.
 */
package com.belvirio.download;

import com.belvirio.download.aidl.DownloadTaskInfo;

public interface DownloadListener {
    void onStart(final String taskId);

    void onStop(final String taskId);

    void onRetry(final String taskId);

    /**
     * Both byte counts are longs, so sizes above 2 GB fit.
     */
    void onProgress(final String taskId, final long totalBytes, final long currentBytes);

    void onSuccess(final String taskId, final String filePath);

    void onFailure(final String taskId, final int errorCode, final String errorMsg);

    void onRemove(final String taskId);

    void onCallback(final int action, final String taskId, final int status, final String filePath, final DownloadTaskInfo taskInfo);
}
