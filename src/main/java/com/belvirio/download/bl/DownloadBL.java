package com.belvirio.download.bl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvirio.download.DownloadConstants;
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
     * Only START and RUNNING count here. PENDING does not count, unlike
     * DownloadTaskInfo.isDownloading.
     */
    public static boolean isDownloading(DownloadRequest pRequest) {
        return DownloadConstants.Status.START == pRequest.getDownloadState() ||
                DownloadConstants.Status.RUNNING == pRequest.getDownloadState();
    }

    public static boolean isDownloadFailed(DownloadRequest pRequest) {
        return (DownloadConstants.Status.FAILURE == pRequest.getDownloadState());
    }

    public static boolean isDownloadSuccessful(DownloadRequest pRequest) {
        return DownloadConstants.Status.SUCCESSFUL == pRequest.getDownloadState();
    }

    /**
     * 描述：判断是否要退出，比如线程中断 取消请求 失败等
     */
    public static boolean shouldExit(DownloadRequest pRequest) {
        // isInterrupted reads the calling thread's flag without clearing it. A failed request
        // (FAILURE) also counts as exit.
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
        // After a failure the state still becomes START, but no start callback is posted.
        if (isDownloadFailed(pRequest)) {
            updateState(pRequest, DownloadConstants.Status.START);
            return;
        }

        updateState(pRequest, DownloadConstants.Status.START);

        pDelivery.postStart(pRequest);

    }

    /** 描述：更新停止状态，并回调 */
    public static void updateStop(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery) {
        // After a failure the state still becomes STOPPED, but no stop callback is posted.
        if (isDownloadFailed(pRequest)) {
            updateState(pRequest, DownloadConstants.Status.STOPPED);
            return;
        }

        updateState(pRequest, DownloadConstants.Status.STOPPED);

        pDelivery.postStop(pRequest);

    }

    /**
     * 描述：更新重试状态，并回调
     */
    public static void updateRetry(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery) {
        DownloadBL.updateState(pRequest, DownloadConstants.Status.RETRY);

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
        DownloadBL.updateState(pRequest, DownloadConstants.Status.SUCCESSFUL);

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

        DownloadBL.updateState(pRequest, DownloadConstants.Status.FAILURE);

        pDelivery.postFailure(pRequest, statusCode, errMsg);
    }



    /** 描述：回调  */
    public static void callBack(DownloadRequest pRequest, DownloadTaskInfo pTaskInfo, DownloadDelivery pDelivery,
                                final String pIntentID, final int pNewState, int pErrorCode, String pErrorMsg) {
        // Only a new state of FAILURE is gated by shouldExit; other states are applied even after
        // cancel or failure. With FAILURE, pRequest must be non-null. pRequest and pTaskInfo may be
        // null otherwise, but pDelivery never.
        if (DownloadConstants.Status.FAILURE == pNewState && shouldExit(pRequest)) {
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

        pDelivery.callBack(pRequest, pTaskInfo, pIntentID, pNewState, pErrorCode, pErrorMsg);
    }

    public static void callbackAutoResume(Context pContext, String pIntentId) {
        Intent sIntent = new Intent(DownloadConstants.AUTO_RESUME_ACTION);
        sIntent.putExtra(DownloadConstants.Intents.DOWNLOAD_INTENT_ID, pIntentId);

        pContext.sendBroadcast(sIntent);
    }
}
