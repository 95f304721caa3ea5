package com.belvirio.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.belvirio.download.aidl.DownloadTaskInfo;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadUtils
{
    private static final String TAG = DownloadUtils.class.getSimpleName();

    /**
     * True only when the active network is Wi-Fi; a null context or no active network gives false.
     */
    public static boolean isWifi(Context context)
    {
        if (context == null) {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();

        if (info != null && ConnectivityManager.TYPE_WIFI == info.getType())
        {
            return true;
        }

        return false;
    }

    /**
     * Returns -1 when Content-Length is missing or not an integer.
     */
    public static long getContentLength(HttpURLConnection conn)
    {
        String transferEncoding = conn.getHeaderField("Transfer-Encoding");

        if (transferEncoding != null)
        {
            if (!transferEncoding.equalsIgnoreCase("chunked"))
            {
                return -1;
            }
        }
        return conn.getHeaderFieldLong("Content-Length", -1);
    }

    /**
     * Maps an I/O failure to a status code. The checks run from most to least general: network,
     * then storage mount, then free space, then file permissions. -117 is the result when none of
     * these checks applies, including when filepath is null.
     */
    public static int handleIOError(Context context, DownloadTaskInfo task, String filepath, Exception e, int previousStatusCode)
    {
        int status = -117;
        // Network loss is reported first, so storage is not examined while offline.
        if (!NetworkUtils.isNetworkAvailable(context))
        {
            status = -100;
            return status;
        }

        if (filepath != null)
        {
            String mountPath = StorageUtils.getMountPath(filepath);
            Log.d(TAG, "handleIOError, getMountPath : " + mountPath);
            if ((mountPath == null) || (!new File(mountPath).exists()))
            {
                status = -113;
            }
            else
            {
                // Only the bytes still to download must fit. For example, a total of 100 MB with
                // 40 MB done needs 60 MB free.
                long leftSize = task.getTotalSize() - task.getCompleteSize();
                long avaibleSize = StorageUtils.getAvailableSize(mountPath);
                Log.d(TAG, "handleIOError, leftSize : " + leftSize + ", avaibleSize : " + avaibleSize);
                if (avaibleSize < leftSize)
                {
                    status = -108;
                }
                else
                {
                    File file = new File(filepath);
                    if (file.exists())
                    {
                        // The write check comes before the read check, so a file that can be
                        // neither read nor written reports -111.
                        if ((file.isFile()) && (!file.canWrite()))
                        {
                            status = -111;
                        }
                        else if ((file.isFile()) && (!file.canRead()))
                        {
                            status = -110;
                        }
                    }
                    else
                    {
                        status = -112;
                    }
                }
            }

            if (status == -117)
            {
                if (-114 == task.getErrCode())
                {
                    status = -114;
                }
                else
                {
                    long fileSize = task.getTotalSize();
                    if (filepath != null)
                    {
                        File file = new File(filepath);
                        file = new File(filepath);
                        if (file.exists())
                        {
                            long curFileLength = file.length();
                            Log.d(TAG, "src file size : " + fileSize + ", local file size : " + curFileLength);
                            // local file stuck at 4 GB - 1 while the source is larger
                            if ((fileSize >= 4294967296L) && (4294967295L == curFileLength))
                            {
                                status = -116;
                            }
                        }
                    }
                }
            }
        }

        if (status == 0)
            status = previousStatusCode;
        return status;
    }
}
