/*
 * Carries one download's settings, task records and listener, plus the state used to stop it from
 * another thread. The download thread and a cancelling thread share mCanceled and mDownloader,
 * both volatile. A downloader is registered through setDownloader, and cancel sets the flag and
 * then closes whichever downloader is registered at that moment.
 */
package com.belvirio.download.request;

import android.content.Context;

import com.belvirio.download.App;
import com.belvirio.download.DownloadConstants;
import com.belvirio.download.DownloadListener;
import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.downloader.AbsCloseableDownloader;

import java.util.List;

/**
 * 描述：下载请求。The task list holds the group record at index 0, then one child per file.
 */
public class DownloadRequest {

    private String mDownloadId;

    private String mDownloadGroupId;

    private String mDestFilePath;

    private int mDownloadTaskType = DownloadConstants.DownloadTaskType.TASKTYPE_DEFAULT;

    private String mReserve;

    private List<DownloadTaskInfo> mTaskInfos;

    private Context mContext;

    private int mAllowedNetworkTypes;

    private DownloadListener mDownloadListener;

    /**
     * Volatile, so a state set on one thread is seen by reads on others.
     */
    private volatile int mDownloadState = DownloadConstants.Status.INVALID;

    /**
     * Only cancel writes it, and only to true, so a cancelled request never becomes uncancelled.
     */
    private volatile boolean mCanceled = false;

    /**
     * Volatile, so cancel on another thread sees the downloader most recently set.
     */
    private volatile AbsCloseableDownloader mDownloader;

    public String getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(String pDownloadId) {
        mDownloadId = pDownloadId;
    }

    public void setDownloadGroupId(String pDownloadGroupId) {
        mDownloadGroupId = pDownloadGroupId;
    }

    public String getDestFilePath() {
        return mDestFilePath;
    }

    public void setDestFilePath(String pDestFilePath) {
        mDestFilePath = pDestFilePath;
    }

    public int getDownloadTaskType() {
        return mDownloadTaskType;
    }

    public void setDownloadTaskType(int pDownloadTaskType) {
        mDownloadTaskType = pDownloadTaskType;
    }

    public String getReserve() {
        return mReserve;
    }

    public void setReserve(String pReserve) {
        mReserve = pReserve;
    }

    public List<DownloadTaskInfo> getDownloadTaskInfos() {
        return mTaskInfos;
    }

    public void setTaskInfos(List<DownloadTaskInfo> pTaskInfos) {
        mTaskInfos = pTaskInfos;
    }

    /**
     * Stores the context together with the network types; getContext falls back to the application
     * context while none is set.
     */
    public void setAllowedNetworkTypes(Context pContext, int pAllowedNetworkTypes) {
        mContext = pContext;
        mAllowedNetworkTypes = pAllowedNetworkTypes;
    }

    /**
     * The context handed to setAllowedNetworkTypes, or the application's when none was.
     */
    public Context getContext() {
        return mContext != null ? mContext : App.gContext;
    }

    /**
     * The URL of the first child, or null while there is none.
     */
    public String getUrl() {
        return mTaskInfos != null && mTaskInfos.size() > 1 ? mTaskInfos.get(1).getUrl() : null;
    }

    public DownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public void setDownloadListener(DownloadListener pDownloadListener) {
        mDownloadListener = pDownloadListener;
    }

    public int getDownloadState() {
        return mDownloadState;
    }

    public void setDownloadState(int pDownloadState) {
        mDownloadState = pDownloadState;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Marks the request canceled first, so the download thread sees it, then closes its downloader.
     */
    public void cancel() {
        mCanceled = true;

        // Read once into a local so that a concurrent setDownloader cannot change it between the
        // null check and close. A downloader registered after this read is not closed here; the
        // flag set above is what it can still see.
        AbsCloseableDownloader downloader = mDownloader;
        if (downloader != null) {
            downloader.close();
        }
    }

    public void setDownloader(AbsCloseableDownloader pDownloader) {
        mDownloader = pDownloader;
    }
}
