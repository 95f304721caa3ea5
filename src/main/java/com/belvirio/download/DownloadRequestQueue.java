/*
 * Keeps a map of pending and running requests by id and runs each one on a fixed pool that start
 * creates, so start must come before add. add claims the id atomically, marks the request PENDING
 * and submits a task. That task runs a CloseableDownloader unless the request is cancelled,
 * reports a stop if it was, and then removes only its own map entry. cancel takes the entry out
 * before cancelling, so the id is free at once while the old thread winds down. release cancels
 * everything and shuts the pool down.
 */
package com.belvirio.download;

import android.util.Log;

import com.belvirio.download.bl.DownloadBL;
import com.belvirio.download.delivery.DownloadDelivery;
import com.belvirio.download.downloader.CloseableDownloader;
import com.belvirio.download.request.DownloadRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each added request on a pool thread. A request stays in the queue, pending or running,
 * until its run ends or it is cancelled. No method waits for a download thread, since that thread
 * takes DownloadManager's lock on its way out.
 */
public class DownloadRequestQueue {

    private static final String TAG = DownloadRequestQueue.class.getSimpleName();

    private static final int DEFAULT_THREAD_POOL_SIZE = 3;

    private final int mThreadPoolSize;

    private final DownloadDelivery mDelivery;

    private final OnUpdateDownloadTaskInfoListener mOnUpdateDownloadTaskInfoListener;

    /** Pending and running requests by download id. */
    private final Map<String, DownloadRequest> mCurrentRequests = new ConcurrentHashMap<>();

    /**
     * Starts at 0, so the first getSequenceNumber call returns 1, then 2, and so on; the counter
     * needs no lock.
     */
    private final AtomicInteger mSequenceGenerator = new AtomicInteger();

    /**
     * Set by start and cleared by release; add uses it and has no null check.
     */
    private ExecutorService mExecutorService;

    public DownloadRequestQueue(DownloadDelivery pDelivery, OnUpdateDownloadTaskInfoListener pListener) {
        this(DEFAULT_THREAD_POOL_SIZE, pDelivery, pListener);
    }

    public DownloadRequestQueue(int pThreadPoolSize, DownloadDelivery pDelivery, OnUpdateDownloadTaskInfoListener pListener) {
        // A size of 0 or less falls back to the default, so -1 gives a pool of 3 threads.
        mThreadPoolSize = pThreadPoolSize > 0 ? pThreadPoolSize : DEFAULT_THREAD_POOL_SIZE;
        mDelivery = pDelivery;
        mOnUpdateDownloadTaskInfoListener = pListener;
    }

    public synchronized void start() {
        // At most mThreadPoolSize downloads run at once. Later requests wait in the pool's queue
        // and still count in mCurrentRequests as pending.
        mExecutorService = Executors.newFixedThreadPool(mThreadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable pRunnable) {
                // New threads carry the idle name; each task renames its thread with the download
                // id while it runs.
                return new Thread(pRunnable, DownloadConstants.IDLE_THREAD_NAME);
            }
        });
    }

    /** Cancels every request; runs already started end by themselves. */
    public synchronized void release() {
        // Cancelling comes first so that queued tasks find isCanceled set and skip the download.
        // shutdown still runs those tasks but does not wait for them.
        cancelAll();

        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /** False when a request of that id is already pending or running. */
    public boolean add(final DownloadRequest pRequest) {
        final String downloadId = pRequest.getDownloadId();
        // The duplicate check and the claim happen in one atomic step, so two concurrent adds of
        // one id cannot both pass.
        if (mCurrentRequests.putIfAbsent(downloadId, pRequest) != null) {
            Log.w(TAG, "add, request already in queue : " + downloadId);
            return false;
        }

        // The state is set before the task is submitted, so no pool thread sees the request before
        // it is PENDING.
        DownloadBL.updateState(pRequest, DownloadConstants.Status.PENDING);

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(DownloadConstants.DEFAULT_THREAD_NAME + "-" + downloadId);
                try {
                    // A request cancelled while it waited in the pool's queue never starts a
                    // download.
                    if (!pRequest.isCanceled()) {
                        new CloseableDownloader(pRequest, mDelivery, mOnUpdateDownloadTaskInfoListener).executeDownload();
                    }
                    // Checked again after the run, so a cancel before or during executeDownload is
                    // reported as a stop here.
                    if (pRequest.isCanceled()) {
                        DownloadBL.updateStop(pRequest, null, mDelivery);
                    }
                } finally {
                    // A request of the same id added after a cancel stays.
                    mCurrentRequests.remove(downloadId, pRequest);
                    Thread.currentThread().setName(DownloadConstants.IDLE_THREAD_NAME);
                }
            }
        });
        return true;
    }

    /** Removes the request and stops it, without waiting for its thread. False for an unknown id. */
    public boolean cancel(String pDownloadId) {
        // Removing before cancelling frees the id at once: isDownloading turns false and a new add
        // of the same id succeeds even while the old thread is still finishing.
        DownloadRequest request = mCurrentRequests.remove(pDownloadId);
        if (request == null) {
            return false;
        }

        request.cancel();
        return true;
    }

    public void cancelAll() {
        // Loops over a copy of the ids, so removals made by cancel do not disturb the loop; a
        // request added after the copy is not cancelled.
        for (String downloadId : getAllDownloadRequestId()) {
            cancel(downloadId);
        }
    }

    public boolean isDownloading(String pDownloadId) {
        // True from add until the run ends or a cancel, so pending requests count too.
        return mCurrentRequests.containsKey(pDownloadId);
    }

    public int getDownloadingSize() {
        return mCurrentRequests.size();
    }

    public List<String> getAllDownloadRequestId() {
        // A snapshot; later adds and removals do not change the returned list.
        return new ArrayList<>(mCurrentRequests.keySet());
    }

    public int getSequenceNumber() {
        return mSequenceGenerator.incrementAndGet();
    }
}
