package com.belvirio.download.bl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.delivery.DownloadDelivery;
import com.belvirio.download.request.DownloadRequest;

/**
 * 描述：下载相关的业务逻辑
 */
public class DownloadBL {
    /** The TAG */
    private static final String TAG = DownloadBL.class.getSimpleName();

    /**
     * Only states 1 and 2 count here. State 0 does not count, unlike
     * DownloadTaskInfo.isDownloading.
     */
    public static boolean isDownloading(DownloadRequest pRequest) {
        return 1 == pRequest.getDownloadState() ||
                2 == pRequest.getDownloadState();
    }

    public static boolean isDownloadFailed(DownloadRequest pRequest) {
        return (6 == pRequest.getDownloadState());
    }

    public static boolean isDownloadSuccessful(DownloadRequest pRequest) {
        return 5 == pRequest.getDownloadState();
    }

    /**
     * 描述：判断是否要退出，比如线程中断 取消请求 失败等
     */
    public static boolean shouldExit(DownloadRequest pRequest) {
        // isInterrupted reads the calling thread's flag without clearing it. A failed request
        // (state 6) also counts as exit.
        return (Thread.currentThread().isInterrupted() || pRequest.isCanceled() || isDownloadFailed(pRequest));
    }

    /**
     * 描述：更新状态
     */
    public static void updateState(DownloadRequest pRequest, int pNewState) {
        pRequest.setDownloadState(pNewState);
    }

    /** 描述：更新开始状态，并回调 */
    public static void updateStart(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery) {
        // After a failure the state still becomes 1, but no start callback is posted.
        if (isDownloadFailed(pRequest)) {
            updateState(pRequest, 1);
            return;
        }

        updateState(pRequest, 1);

        pDelivery.postStart(pRequest);

    }

    /** 描述：更新停止状态，并回调 */
    public static void updateStop(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery) {
        // After a failure the state still becomes 4, but no stop callback is posted.
        if (isDownloadFailed(pRequest)) {
            updateState(pRequest, 4);
            return;
        }

        updateState(pRequest, 4);

        pDelivery.postStop(pRequest);

    }

    /**
     * 描述：更新重试状态，并回调
     */
    public static void updateRetry(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery) {
        DownloadBL.updateState(pRequest, 7);

        pDelivery.postRetry(pRequest);
    }

    /** 描述：回调进度 */
    public static void updateProgress(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery,
                                      long pCompleteSize,
                                      long pTotalSize) {
        // Progress is dropped once the request is interrupted, canceled or failed.
        if (shouldExit(pRequest)) {
            return;
        }
        pDelivery.postProgress(pRequest, pCompleteSize, pTotalSize);
    }

    /**
     * 描述：更新请求状态，并回调
     */
    public static void updateSuccess(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery) {
        DownloadBL.updateState(pRequest, 5);

        pDelivery.postSuccess(pRequest);
    }

    public static void updateFailure(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery,
            int statusCode, String errMsg) {
        Log.e(TAG, new StringBuilder("Failure. statusCode : ")
            .append(statusCode).append(", errMsg : ").append(errMsg).toString());

        // The error is logged first. A request that has already failed or been canceled keeps its
        // state and gets no second failure callback.
        if (shouldExit(pRequest)) {
            return;
        }

        DownloadBL.updateState(pRequest, 6);

        pDelivery.postFailure(pRequest, statusCode, errMsg);
    }



    /** 描述：回调  */
    public static void callBack(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelevery,
                                final String pIntentID, final int pNewState, int pErrorCode, String pErrorMsg) {
        // Only a new state of 6 is gated by shouldExit; other states are applied even after cancel
        // or failure. With state 6, pRequest must be non-null. pRequest and pTaskInfo may be null
        // otherwise, but pDelevery never.
        if (6 == pNewState && shouldExit(pRequest)) {
            return;
        }
        if (null != pRequest) {
            DownloadBL.updateState(pRequest, pNewState);
        }

        if (null != pTaskInfo) {
            pTaskInfo.setStatus(pNewState);

            pTaskInfo.setErrCode(pErrorCode);
            pTaskInfo.setErrMsg(pErrorMsg);
        }

        pDelevery.callBack(pRequest, pTaskInfo, pIntentID, pNewState, pErrorCode, pErrorMsg);
    }

    public static void callbackAutoResume(Context pContext, String pIntentId) {
        Intent sIntent = new Intent("auto_resume_action");
        sIntent.putExtra("download_intent_id", pIntentId);

        pContext.sendBroadcast(sIntent);
    }
}
