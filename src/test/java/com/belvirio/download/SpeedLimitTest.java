/*
 * Measures the effect of the download speed limit through SUCCESSFUL broadcasts: whole-download
 * times with and without a limit, and a limit switched on and off during a slow download.
 */
package com.belvirio.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvirio.download.DownloadConstants.Status;

import org.junit.Test;

import java.io.File;

public class SpeedLimitTest extends DownloadTestBase {

    /**
     * Downloads a 300 KB file into its own directory, passing 0 as its expected size, and returns
     * the wall-clock time until its SUCCESSFUL broadcast.
     */
    private long timeDownload(String id) throws Exception {
        long start = System.currentTimeMillis();
        manager.add(request(id, new File(storage, id)), new String[] {server.add(id + ".bin", 300 * 1024)}, new long[] {0});
        waitForStatus(id, Status.SUCCESSFUL);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void limitSlowsDownloadToMaxRate() throws Exception {
        // The first, discarded run absorbs one-time start-up costs, so free measures only the
        // transfer.
        timeDownload("warm");
        long free = timeDownload("free");

        manager.setMaxDownloadSpeed(100);
        manager.setDownloadSpeedLimit(true);
        long limited = timeDownload("limited");

        // The limited run must take more than four times as long as the unlimited one.
        assertTrue("limited " + limited + " ms, free " + free + " ms", limited > 4 * free);
    }

    @Test
    public void limitSetDuringDownloadSlowsIt() throws Exception {
        File file = startSlow("l1", 400000); // about 1 s unlimited
        // The rate is set before the limit is switched on.
        manager.setMaxDownloadSpeed(20);

        manager.setDownloadSpeedLimit(true);
        // Unlimited, the file would be done after about 1 s, so 2.5 s later it must still be
        // incomplete under the limit.
        Thread.sleep(2500);

        idle();
        assertFalse(broadcasts.contains(Status.SUCCESSFUL + ":0:l1"));
        assertTrue(file.length() < 400000);
        // Removing the limit must let the same task run on to success.
        manager.setDownloadSpeedLimit(false);
        waitForStatus("l1", Status.SUCCESSFUL);
    }
}
