/*
 * Prepares a Robolectric host for download tests. setUp mounts shadow external storage, reports a
 * connected Wi-Fi network and starts a local TestServer. It then registers a receiver that appends
 * each DOWNLOAD_ACTION and AUTO_RESUME_ACTION broadcast to broadcasts, and only after that obtains
 * the DownloadManager. Tests add requests built by request(), whose listener appends to calls,
 * then poll with waitFor or waitForStatus, which drain the main looper on every pass so queued
 * broadcasts reach the receiver. tearDown releases the manager, stops the server, closes the DAO
 * and nulls the MANAGER and gDaoHelper statics so the next test's setUp does not find this test's
 * instances there.
 */
package com.belvirio.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.belvirio.download.DownloadConstants.Intents;
import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.dao.DaoHelper;
import com.belvirio.download.request.DownloadRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part as a phone would (storage mounted, network connected), serves files on
 * 127.0.0.1, and records what the library reports. Each test gets a fresh manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
    protected Context context;
    protected TestServer server;
    protected DownloadManager manager;
    protected File storage;
    /** "status:errCode:id" of each DOWNLOAD_ACTION broadcast, "auto:id" of each auto resume. */
    protected final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /** "method:id[:detail]" of each listener call. */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // App.gContext is the application Robolectric starts, as UtilsTest checks; every test uses
        // it as its context.
        context = App.gContext;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // The network state is in place before the manager is created.
        setNetwork(true);
        server = new TestServer();
        // The receiver is registered before getInstance, so broadcasts sent while the manager
        // starts up are recorded too.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (DownloadConstants.AUTO_RESUME_ACTION.equals(intent.getAction())) {
                    broadcasts.add("auto:" + intent.getStringExtra(Intents.DOWNLOAD_INTENT_ID));
                } else {
                    // A missing status extra is stored as -1 and a missing error code as 0, so a
                    // broadcast for id a with status S and no error code reads "S:0:a".
                    broadcasts.add(intent.getIntExtra(Intents.DOWNLOAD_INTENT_STATUS, -1) + ":"
                            + intent.getIntExtra(Intents.DOWNLOAD_INTENT_ERRCODE, 0) + ":"
                            + intent.getStringExtra(Intents.DOWNLOAD_INTENT_ID));
                }
            }
        }, filter(DownloadConstants.DOWNLOAD_ACTION, DownloadConstants.AUTO_RESUME_ACTION));
        manager = DownloadManager.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        // Shutdown runs in this order: the manager first, then the server, then the DAO, with the
        // static fields nulled last.
        manager.release();
        server.stop();
        DaoHelper.getInstance(context).unInit();
        setStatic(DownloadManager.class, "MANAGER");
        setStatic(DaoHelper.class, "gDaoHelper");
    }

    /**
     * Sets a static field to null through reflection, private or not; the name must be declared on
     * type itself, or getDeclaredField throws NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected Wi-Fi NetworkInfo,
     * or with null for no network. It then broadcasts CONNECTIVITY_ACTION and idles the main
     * looper, so registered receivers have handled the change before this returns.
     */
    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * Runs every task queued on the paused Robolectric main looper, which is where broadcasts to
     * registered receivers are delivered.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock, and the condition is checked once more before the
        // deadline is tested, so a condition met on the last pass wins over the timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The 20 ms pause between polls lets the download and server threads make progress.
            Thread.sleep(20);
        }
    }

    protected void waitForStatus(String id, int status) throws InterruptedException {
        // Matches any recorded broadcast with the status as prefix and the id as suffix, whatever
        // its error code, within 20 s. Auto-resume entries never match because they start with
        // "auto:".
        waitFor(id + " status " + status, 20000, () -> broadcasts.stream().anyMatch(b -> b.startsWith(status + ":") && b.endsWith(":" + id)));
    }

    /**
     * dir is passed as the destination path; startSlow then looks for the downloaded file inside
     * it under the URL's file name.
     */
    protected DownloadRequest request(String id, File dir) {
        DownloadRequest request = new DownloadRequest();
        request.setDownloadId(id);
        request.setDestFilePath(dir.getPath());
        request.setDownloadListener(new DownloadListener() {
            public void onStart(String taskId) { calls.add("start:" + taskId); }
            public void onStop(String taskId) { calls.add("stop:" + taskId); }
            public void onRetry(String taskId) { calls.add("retry:" + taskId); }
            public void onProgress(String taskId, long totalBytes, long currentBytes) { calls.add("progress:" + taskId); }
            public void onSuccess(String taskId, String filePath) { calls.add("success:" + taskId); }
            public void onFailure(String taskId, int errorCode, String errorMsg) { calls.add("failure:" + taskId + ":" + errorCode); }
            public void onRemove(String taskId) { calls.add("remove:" + taskId); }
            // Records the status and, when a task info comes with the call, its completed and
            // total bytes as "complete/total".
            public void onCallback(int action, String taskId, int status, String filePath, DownloadTaskInfo taskInfo) {
                calls.add("callback:" + taskId + ":" + status
                        + (taskInfo == null ? "" : ":" + taskInfo.getCompleteSize() + "/" + taskInfo.getTotalSize()));
            }
        });
        return request;
    }

    /** Starts a slow download of one file and waits until part of it is on disk. */
    protected File startSlow(String id, int size) throws InterruptedException {
        // At 20 ms after each 8 KB chunk, a 400000-byte file needs 49 chunks, about 1 s, which
        // leaves time to act mid-download. The delay stays set for the rest of the test.
        server.chunkDelayMs = 20;
        File dir = new File(storage, id);
        // One URL and one expected size, both for the same file.
        manager.add(request(id, dir), new String[] {server.add(id + ".bin", size)}, new long[] {size});
        File file = new File(dir, id + ".bin");
        // Waits up to 10 s for the first bytes to reach the file.
        waitFor("partial file", 10000, () -> file.length() > 0);
        return file;
    }
}
