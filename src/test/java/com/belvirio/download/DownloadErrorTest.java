/*
 * Covers how failures reach the broadcast log: an HTTP error status, a destination off the storage
 * volume, and a refused connection that is retried instead of failed.
 */
package com.belvirio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvirio.download.DownloadConstants.ErrorCode;
import com.belvirio.download.DownloadConstants.Status;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;

public class DownloadErrorTest extends DownloadTestBase {

    @Test
    public void notFoundFailsWithHttpStatus() throws Exception {
        manager.add(request("e1", new File(storage, "e1")), new String[] {server.url("missing.bin")}, new long[] {100});

        waitForStatus("e1", Status.FAILURE);
        // Entries read state:error:id, so the 404 response shows its HTTP status as the error.
        assertTrue(broadcasts.contains(Status.FAILURE + ":404:e1"));
    }

    @Test
    public void pathOffStorageFails() throws Exception {
        // The app's files directory lies outside storage, so no storage device holds this path.
        File elsewhere = new File(context.getFilesDir(), "e2");

        manager.add(request("e2", elsewhere), new String[] {server.add("a.bin", 100)}, new long[] {100});

        waitForStatus("e2", Status.FAILURE);
        assertTrue(broadcasts.contains(Status.FAILURE + ":" + ErrorCode.ERR_STORAGE_DEVICE_NOT_EXIST + ":e2"));
    }

    @Test
    public void refusedConnectionIsRetriedUntilPaused() throws Exception {
        int port;
        // Binds a free port and closes it at once, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String running = Status.RUNNING + ":0:e3";

        manager.add(request("e3", new File(storage, "e3")), new String[] {"http://127.0.0.1:" + port + "/a.bin"}, new long[] {100});

        // Two RUNNING entries with error 0 show that a second attempt followed the refusal; the
        // long wait leaves room for the retry delay.
        waitFor("a second attempt", 12000, () -> broadcasts.stream().filter(running::equals).count() >= 2);
        assertTrue(manager.isDownloading("e3"));
        assertTrue(manager.pause("e3"));
        waitFor("stop", 5000, () -> calls.contains("stop:e3"));
        assertFalse(broadcasts.stream().anyMatch(b -> b.startsWith(Status.FAILURE + ":")));
        // After the pause nothing is left in the queue.
        assertEquals(0, manager.getTaskSize());
    }
}
