/*
 * Turns a request's download events into listener calls posted on the handler, so the listener
 * runs on the handler's thread and not the download thread. Each post method looks up the
 * request's listener and does nothing when there is none. callBack always sends a DOWNLOAD_ACTION
 * broadcast first, with the state, the error and any task details, and then posts onCallback.
 * Plain arguments are fixed when the method is called, but request getters such as getDownloadId
 * are read only when the posted runnable runs.
 */
package com.belvirio.download.delivery;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.belvirio.download.DownloadConstants;
import com.belvirio.download.DownloadListener;
import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.request.DownloadRequest;

/**
 * Hands a download's states to the caller. Listener calls run on the given Handler; callBack also
 * sends the DOWNLOAD_ACTION broadcast.
 */
public class DownloadDelivery {

    /**
     * Every listener call is posted here, so this handler's looper decides the thread the listener
     * runs on.
     */
    private final Handler mHandler;

    /**
     * Used only to send the broadcasts in callBack.
     */
    private final Context mContext;

    public DownloadDelivery(Handler pHandler, Context pContext) {
        mHandler = pHandler;
        mContext = pContext;
    }

    public void postStart(final DownloadRequest pRequest) {
        // The listener is read on the calling thread; a listener set after this call is not used
        // for this event.
        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(pRequest.getDownloadId());
                }
            });
        }
    }

    public void postStop(final DownloadRequest pRequest) {
        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStop(pRequest.getDownloadId());
                }
            });
        }
    }

    public void postRetry(final DownloadRequest pRequest) {
        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRetry(pRequest.getDownloadId());
                }
            });
        }
    }

    public void postProgress(final DownloadRequest pRequest, final long pCompleteSize, final long pTotalSize) {
        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener gets total before complete, the reverse of this method's order:
                    // postProgress(r, 300, 1000) calls onProgress(id, 1000, 300).
                    listener.onProgress(pRequest.getDownloadId(), pTotalSize, pCompleteSize);
                }
            });
        }
    }

    public void postSuccess(final DownloadRequest pRequest) {
        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The path is read from the request when the runnable runs, so it reflects any
                    // later setDestFilePath.
                    listener.onSuccess(pRequest.getDownloadId(), pRequest.getDestFilePath());
                }
            });
        }
    }

    public void postFailure(final DownloadRequest pRequest, final int pErrorCode, final String pErrorMsg) {
        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(pRequest.getDownloadId(), pErrorCode, pErrorMsg);
                }
            });
        }
    }

    /**
     * pRequest and pTaskInfo may be null: the broadcast then carries the id, state and error only.
     */
    public void callBack(DownloadRequest pRequest, final DownloadTaskInfo pTaskInfo, final String pIntentId,
                         final int pNewState, int pErrorCode, String pErrorMsg) {
        Intent intent = new Intent(DownloadConstants.DOWNLOAD_ACTION);
        intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_ID, pIntentId);
        intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_STATUS, pNewState);
        intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_ERRCODE, pErrorCode);
        intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_ERRMSG, pErrorMsg);

        // Computed once and used both for the path extra and for the listener call; it is null
        // when there is no task info.
        final String filePath = pTaskInfo == null ? null : pTaskInfo.getFilePath();
        if (pTaskInfo != null) {
            intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_TASKINFO, pTaskInfo);
            intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_PATH, filePath);
            intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_TASKTYPE, pTaskInfo.getTaskType());
            intent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_RESERVE, pTaskInfo.getReserve());
        }
        // The broadcast goes out before anything is posted, so receivers get it even when the
        // request has no listener.
        mContext.sendBroadcast(intent);

        final DownloadListener listener = getListener(pRequest);
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The action is always INVALID here; the state comes from pNewState and the
                    // path from pTaskInfo, not from the request.
                    listener.onCallback(DownloadConstants.Action.INVALID, pIntentId, pNewState, filePath, pTaskInfo);
                }
            });
        }
    }

    private DownloadListener getListener(DownloadRequest pRequest) {
        // A null request means no listener, which lets callBack send a broadcast without a
        // request.
        return pRequest == null ? null : pRequest.getDownloadListener();
    }
}
