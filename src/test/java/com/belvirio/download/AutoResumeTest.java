/*
 * Checks that downloads stopped by a lost network or an unmounted volume start again by themselves
 * once the cause goes away. It uses the test base's server, network switch, and logs of broadcasts
 * and listener calls.
 */
package com.belvirio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belvirio.download.DownloadConstants.ErrorCode;
import com.belvirio.download.DownloadConstants.Status;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class AutoResumeTest extends DownloadTestBase {

    @Test
    public void downloadFailedForNoNetworkResumesWhenItComesBack() throws Exception {
        // The network is off before add, so the run fails at once with the no-network error.
        setNetwork(false);
        String url = server.add("n.bin", 20000);

        manager.add(request("n1", new File(storage, "n1")), new String[] {url}, new long[] {0});
        waitForStatus("n1", Status.FAILURE);
        assertTrue(broadcasts.contains(Status.FAILURE + ":" + ErrorCode.ERR_NETWORK_NO_AVAIALBE + ":n1"));
        // The FAILURE broadcast comes before the run leaves the queue; a resume before then is refused.
        waitFor("run ends", 5000, () -> !manager.isDownloading("n1"));

        setNetwork(true);
        waitForStatus("n1", Status.SUCCESSFUL);
        // The auto entry in the log shows the restart came without any resume call from the test.
        assertTrue(broadcasts.contains("auto:n1"));
    }

    @Test
    public void downloadStopsWithItsVolumeAndResumesWhenMounted() throws Exception {
        File file = startSlow("m1", 1000000);

        // An unmount of a path outside storage must leave the download alone.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File("/mnt/other"))));
        idle();
        // idle delivers the broadcast; the short wait gives a wrong stop time to happen.
        Thread.sleep(200);
        assertTrue("another volume leaves it running", manager.isDownloading("m1"));

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(storage)));
        waitFor("stop", 5000, () -> !manager.isDownloading("m1"));
        assertTrue(file.length() > 0);
        // An unmount stops the download without starting it again.
        assertFalse(broadcasts.contains("auto:m1"));

        // Removing the delay lets the resumed run finish quickly.
        server.chunkDelayMs = 0;
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        waitForStatus("m1", Status.SUCCESSFUL);
        assertTrue(broadcasts.contains("auto:m1"));
        // Matching bytes show the run continued correctly from the part written before the stop.
        assertArrayEquals(server.files.get("/m1.bin"), Files.readAllBytes(file.toPath()));
    }
}
