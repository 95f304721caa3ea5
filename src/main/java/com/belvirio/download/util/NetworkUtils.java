/*
 * Static helpers to check connectivity and to take a file name from a URL.
 */
package com.belvirio.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class NetworkUtils
{
    /**
     * True when the active network is connected; a null context or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null)
        {
            return false;
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which the next line
        // treats as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * The last segment of the URL's path, without query or fragment. Example:
     * "http://host/dir/a.apk?x=1" gives "a.apk".
     */
    public static String getFileNameFromUrl(String url)
    {
        return Uri.parse(url).getLastPathSegment();
    }
}
