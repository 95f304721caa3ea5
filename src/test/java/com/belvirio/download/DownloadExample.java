/*
 * Runs one real download under Robolectric against URLs given on the command line, printing every
 * listener call and then the stored group record. It fakes mounted external storage and a
 * connected Wi-Fi network and adds a request whose destination is a folder on that storage. It
 * then runs the main looper until onCallback reports success or failure, or until two minutes
 * pass.
 */
package com.belvirio.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.request.DownloadRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;

/**
 * The README's example, left out of the plain test run:
 * mvn -q test -Dtest=DownloadExample -Durls="URL URL ..."
 * Robolectric starts App from the manifest; the example does a phone's part (storage mounted,
 * network connected) and then uses the library as a caller does.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    /**
     * Set in onCallback and read by the polling loop; volatile so a write from another thread is
     * seen.
     */
    private volatile int mStatus = DownloadConstants.Status.INVALID;

    @Test
    public void download() throws Exception {
        // Reports external storage as mounted, as a phone with its card in would.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) App.gContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected Wi-Fi network the active one, so checks such as
        // NetworkUtils.isNetworkAvailable pass.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Splits on runs of whitespace, e.g. -Durls="a b" gives two URLs.
        String[] urls = System.getProperty("urls", "").trim().split("\\s+");
        File folder = new File(Environment.getExternalStorageDirectory(), "example");
        DownloadRequest request = new DownloadRequest();
        request.setDownloadId("example");
        // The destination is a folder; the test's files inside it are named after their URLs.
        request.setDestFilePath(folder.getPath());
        request.setDownloadListener(new DownloadListener() {
            public void onStart(String taskId) { System.out.println("onStart " + taskId); }
            public void onStop(String taskId) { System.out.println("onStop " + taskId); }
            public void onRetry(String taskId) { System.out.println("onRetry " + taskId); }
            public void onProgress(String taskId, long totalBytes, long currentBytes) { System.out.println("onProgress " + currentBytes + "/" + totalBytes); }
            public void onSuccess(String taskId, String filePath) { System.out.println("onSuccess " + filePath); }
            public void onFailure(String taskId, int errorCode, String errorMsg) { System.out.println("onFailure " + errorCode); }
            public void onRemove(String taskId) { System.out.println("onRemove " + taskId); }
            public void onCallback(int action, String taskId, int status, String filePath, DownloadTaskInfo taskInfo) {
                System.out.println("onCallback " + taskId + " status " + status
                        + (taskInfo == null ? "" : " error " + taskInfo.getErrCode() + " file " + filePath));
                // Each callback overwrites the status, so the loop ends at the first SUCCESSFUL or
                // FAILURE it sees.
                mStatus = status;
            }
        });

        DownloadManager manager = DownloadManager.getInstance(App.gContext);
        // new long[urls.length] is all zeros, so every size is asked of the server.
        System.out.println("add " + manager.add(request, urls, new long[urls.length]));
        long end = System.currentTimeMillis() + 120000;
        while (mStatus != DownloadConstants.Status.SUCCESSFUL && mStatus != DownloadConstants.Status.FAILURE
                && System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted work only when idled, so each pass idles it to
            // let callbacks arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // Read after the loop, whether the run succeeded, failed or timed out.
        DownloadTaskInfo group = manager.getDownloadTaskInfo("example", false);
        System.out.println("stored: total " + group.getTotalSize() + ", complete " + group.getCompleteSize()
                + ", files " + Arrays.toString(folder.list()));
    }
}
