/*
 * Contract for managing download tasks by string id: each add overload takes a request and returns
 * an id, which remove, resume, pause and the task-info lookups then take. The id listings split
 * downloading tasks from all tasks.
 */
package com.belvirio.download;

import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.request.DownloadRequest;

import java.util.List;

public interface IDownloadManager {
    String add(DownloadRequest request, String[] downloadUrls, long[] fileSizes);

    String add(DownloadRequest request, List<DownloadTaskInfo> downloadTaskInfoList);

    boolean remove(String taskId, boolean isNeedDeleteFile);

    boolean remove(String taskId, boolean isStop, boolean isNeedDeleteFile);

    boolean resume(String taskId);

    boolean pause(String taskId);

    DownloadTaskInfo getDownloadTaskInfo(String taskId, boolean isNeedRefresh);

    List<String> getAllDownloadingTaskIds();

    List<String> getAllDownloadTaskIds();

    DownloadTaskInfo forceUpdateDownloadTaskInfo(String id);
}
