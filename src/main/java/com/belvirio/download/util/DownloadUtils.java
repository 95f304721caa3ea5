/*
 * Classifies network and download failures: it checks whether the active network is Wi-Fi, reads a
 * response's expected length from its headers, and turns an I/O failure during a download into a
 * specific error code. handleIOError works through causes from broadest to narrowest: network,
 * storage volume, free space, then the target file. Each later check runs only if the earlier ones
 * found nothing, and StorageUtils resolves the volume that holds the file.
 */
package com.belvirio.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.belvirio.download.DownloadConstants;
import com.belvirio.download.aidl.DownloadTaskInfo;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadUtils
{
    private static final String TAG = DownloadUtils.class.getSimpleName();

    public static boolean isWifi(Context context)
    {
        // A null context counts as not on Wi-Fi rather than throwing.
        if (context == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the info is null and the result is false; any other active type,
        // such as mobile data, is false too.
        NetworkInfo info = manager.getActiveNetworkInfo();

        if (info != null && ConnectivityManager.TYPE_WIFI == info.getType())
        {
            return true;
        }

        return false;
    }

    public static long getContentLength(HttpURLConnection conn)
    {
        String transferEncoding = conn.getHeaderField(DownloadConstants.TRANSFER_ENCODING);

        // When a Transfer-Encoding value is present and is anything other than chunked, the length
        // is reported as unknown (-1). With no such header, or with chunked, the Content-Length
        // header is parsed, and -1 is returned when it is absent or not a number.
        if (transferEncoding != null)
        {
            if (!transferEncoding.equalsIgnoreCase("chunked"))
            {
                return -1;
            }
        }
        return conn.getHeaderFieldLong(DownloadConstants.CONTENT_LENGTH, -1);
    }

    public static int handleIOError(Context context, DownloadTaskInfo task, String filepath, Exception e, int previousStatusCode)
    {
        // Status starts as the generic I/O error and is replaced only when a check finds a more
        // specific cause; a lost network returns at once and skips every storage check.
        int status = DownloadConstants.ErrorCode.ERR_IO_ERROR;
        if (!NetworkUtils.isNetworkAvailable(context))
        {
            return DownloadConstants.ErrorCode.ERR_NETWORK_NO_AVAIALBE;
        }

        // With a null filepath none of the storage or file checks run, so the generic I/O error is
        // kept.
        if (filepath != null)
        {
            String mountPath = StorageUtils.getMountPath(filepath);
            Log.d(TAG, "handleIOError, getMountPath : " + mountPath);
            if ((mountPath == null) || (!new File(mountPath).exists()))
            {
                status = DownloadConstants.ErrorCode.ERR_STORAGE_DEVICE_NOT_EXIST;
            }
            else
            {
                // Compares bytes still to download with free bytes on the volume. With total 100
                // and complete 40, 60 bytes are left, so 50 free gives ERR_DISK_NOT_ENOUGH_SPACE
                // while 60 free passes. If total is below complete, leftSize goes negative and
                // this check cannot fire.
                long leftSize = task.getTotalSize() - task.getCompleteSize();
                long availableSize = StorageUtils.getAvailableSize(mountPath);
                Log.d(TAG, "handleIOError, leftSize : " + leftSize + ", availableSize : " + availableSize);
                if (availableSize < leftSize)
                {
                    status = DownloadConstants.ErrorCode.ERR_DISK_NOT_ENOUGH_SPACE;
                }
                else
                {
                    File file = new File(filepath);
                    if (file.exists())
                    {
                        // A directory at filepath passes both tests, leaving the status at the
                        // generic I/O error.
                        if ((file.isFile()) && (!file.canWrite()))
                        {
                            status = DownloadConstants.ErrorCode.ERR_FILE_COULD_NOT_WRITE;
                        }
                        else if ((file.isFile()) && (!file.canRead()))
                        {
                            status = DownloadConstants.ErrorCode.ERR_FILE_COULD_NOT_READ;
                        }
                    }
                    else
                    {
                        status = DownloadConstants.ErrorCode.ERR_FILE_NOT_EXIST;
                    }
                }
            }

            // These checks refine only the generic error, so a storage, space or file cause found
            // above takes priority.
            if (status == DownloadConstants.ErrorCode.ERR_IO_ERROR)
            {
                // A bad-removal code already recorded on the task is kept rather than being
                // replaced by the generic error.
                if (DownloadConstants.ErrorCode.ERR_STORAGE_DEVICE_BAD_REMOVE == task.getErrCode())
                {
                    status = DownloadConstants.ErrorCode.ERR_STORAGE_DEVICE_BAD_REMOVE;
                }
                else
                {
                    long fileSize = task.getTotalSize();
                    File file = new File(filepath);
                    if (file.exists())
                    {
                        long curFileLength = file.length();
                        Log.d(TAG, "src file size : " + fileSize + ", local file size : " + curFileLength);
                        // local file stuck at 4 GB - 1 while the source is larger
                        if ((fileSize >= DownloadConstants.FOUR_GB_MAX_SIZE) && (DownloadConstants.FOUR_GB_MAX_SIZE - 1 == curFileLength))
                        {
                            status = DownloadConstants.ErrorCode.ERR_FILE_TOO_LARGE;
                        }
                    }
                }
            }
        }

        // If the code reached equals ERR_NORMAL, the caller's previous status is returned in its
        // place.
        if (status == DownloadConstants.ErrorCode.ERR_NORMAL)
            status = previousStatusCode;
        return status;
    }
}
