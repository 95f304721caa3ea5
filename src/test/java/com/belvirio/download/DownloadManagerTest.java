/*
 * Exercises DownloadManager end to end against the test server: adding a group, the order of
 * listener calls and broadcasts, pause, resume with and without Range support, remove, queries,
 * and reloading after a restart. Many tests begin with startSlow, which leaves a download running
 * against a delayed server so pause and resume happen partway through a file. Setting chunkDelayMs
 * to 0 afterwards lets the rest finish quickly.
 */
package com.belvirio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvirio.download.DownloadConstants.Status;
import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.dao.DaoHelper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadManagerTest extends DownloadTestBase {

    private void assertServed(File file) throws Exception {
        // Compares the file on disk with the bytes the server holds under /name.
        assertArrayEquals(file.getName(), server.files.get("/" + file.getName()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void addDownloadsEveryFileWithRowsStored() throws Exception {
        // Sizes below, equal to and above the 64 KB file cache; a size of 0 is asked of the server.
        int cache = DownloadConstants.FILE_CACHE_SIZE;
        String[] urls = {server.add("small.bin", 1000), server.add("equal.bin", cache), server.add("large.bin", 3 * cache + 7)};
        File dir = new File(storage, "g1");

        assertEquals("g1", manager.add(request("g1", dir), urls, new long[] {0, cache, 3 * cache + 7}));
        waitForStatus("g1", Status.SUCCESSFUL);

        for (String name : new String[] {"small.bin", "equal.bin", "large.bin"}) {
            assertServed(new File(dir, name));
        }
        List<DownloadTaskInfo> rows = DaoHelper.getInstance(context).getDownloadTaskInfo(true, "g1");
        // Four rows: the group record plus one child for each URL.
        assertEquals(4, rows.size());
        // 1000 + cache + (3*cache + 7) = 4*cache + 1007, so the group's complete size is the sum
        // of its children.
        assertEquals(4 * cache + 1007, manager.getDownloadTaskInfo("g1", true).getCompleteSize());
        // add returns null for a stored id even after its download has finished.
        assertNull("the same id again", manager.add(request("g1", dir), urls, new long[] {0, 0, 0}));
    }

    @Test
    public void listenerAndBroadcastCarryEachState() throws Exception {
        String url = server.add("a.bin", 5000);

        manager.add(request("t1", new File(storage, "t1")), new String[] {url}, new long[] {0});
        waitForStatus("t1", Status.SUCCESSFUL);

        assertTrue(broadcasts.indexOf(Status.RUNNING + ":0:t1") < broadcasts.indexOf(Status.SUCCESSFUL + ":0:t1"));
        // Callback entries end in complete/total bytes, here the full 5000 of 5000.
        assertTrue(calls.indexOf("callback:t1:" + Status.RUNNING + ":5000/5000") < calls.indexOf("callback:t1:" + Status.SUCCESSFUL + ":5000/5000"));
        assertTrue(calls.contains("callback:t1:" + Status.SUCCESSFUL + ":5000/5000"));
    }

    @Test
    public void pauseStopsAndKeepsFileAndRows() throws Exception {
        File file = startSlow("p1", 400000);

        assertTrue(manager.pause("p1"));

        // false as soon as pause returns, because cancel removes the id before the thread stops;
        // onStop comes later.
        assertFalse(manager.isDownloading("p1"));
        waitFor("onStop", 5000, () -> calls.contains("stop:p1"));
        long length = file.length();
        // The wait checks that no cached or in-flight bytes reach the file after onStop.
        Thread.sleep(300);
        assertEquals("no byte after the stop", length, file.length());
        assertTrue(length > 0 && length < 400000);
        // Rows stay: the group record and its one child.
        assertEquals(2, DaoHelper.getInstance(context).getDownloadTaskInfo(true, "p1").size());
        assertFalse(broadcasts.contains(Status.SUCCESSFUL + ":0:p1"));
    }

    @Test
    public void resumeContinuesWithRange() throws Exception {
        File file = startSlow("r1", 400000);
        manager.pause("r1");
        server.chunkDelayMs = 0;

        // Accepted right after the pause, while the old thread may still be running, because
        // cancel has already freed the id.
        assertTrue("at once after the pause", manager.resume("r1"));
        waitForStatus("r1", Status.SUCCESSFUL);

        // The first Range asks from a byte past 0, such as bytes=12000-, so the resumed run
        // fetched only the rest.
        assertTrue(server.ranges.toString(), server.ranges.get(0).matches("bytes=[1-9]\\d*-"));
        assertServed(file);
    }

    @Test
    public void resumeStartsOverWhenServerIgnoresRange() throws Exception {
        File file = startSlow("r2", 400000);
        manager.pause("r2");
        waitFor("stop", 5000, () -> calls.contains("stop:r2"));
        server.chunkDelayMs = 0;
        // The server now answers with the whole file, so the download must start over and still
        // end correct with a total of 400000.
        server.ignoreRange = true;

        assertTrue(manager.resume("r2"));
        waitForStatus("r2", Status.SUCCESSFUL);

        assertServed(file);
        assertEquals(400000, manager.getDownloadTaskInfo("r2", true).getTotalSize());
    }

    @Test
    public void removeDeletesRowsAndFiles() throws Exception {
        DownloadTaskInfo child = new DownloadTaskInfo();
        child.setUrl(server.add("x.bin", 3000));
        File dir = new File(storage, "d1");
        manager.add(request("d1", dir), Collections.singletonList(child));
        waitForStatus("d1", Status.SUCCESSFUL);

        assertTrue(manager.remove("d1", true));

        assertFalse(dir.exists());
        assertNull(DaoHelper.getInstance(context).getDownloadTaskInfo(true, "d1"));
        assertNull(manager.getDownloadTaskInfo("d1", false));
        // The REMOVE state is still reported after the rows are gone.
        waitForStatus("d1", Status.REMOVE);
        // An unknown id gives false.
        assertFalse(manager.remove("unknown", true));
    }

    @Test
    public void queriesAnswerForRunningAndStoredTasks() throws Exception {
        File file = startSlow("q1", 400000);

        assertTrue(manager.isDownloading("q1"));
        // getTaskSize counts queued requests and getAllDownloadTaskIds lists stored tasks, so
        // after pauseAllDownload they differ: 0 against [q1].
        assertEquals(1, manager.getTaskSize());
        assertEquals(Collections.singletonList("q1"), manager.getAllDownloadingTaskIds());
        assertFalse(manager.isFinish("q1"));
        manager.pauseAllDownload();
        assertEquals(0, manager.getTaskSize());
        assertEquals(Collections.singletonList("q1"), manager.getAllDownloadTaskIds());

        // The disk decides: a file grown outside the download counts after a forced update.
        waitFor("stop", 5000, () -> calls.contains("stop:q1"));
        Files.write(file.toPath(), server.files.get("/q1.bin"));
        // The forced update reads the length on disk, so the full 400000 written by the test
        // becomes the complete size.
        assertEquals(400000, manager.forceUpdateDownloadTaskInfo("q1").getCompleteSize());
        assertTrue(manager.isFinish("q1"));
        assertEquals(2, manager.getDownloadTaskInfos(true, "q1").size());
    }

    @Test
    public void restartReloadsStoredTasksThatResume() throws Exception {
        File file = startSlow("s1", 1000000);
        Thread.sleep(1300); // progress is stored once a second
        manager.pause("s1");
        waitFor("stop", 5000, () -> calls.contains("stop:s1"));
        long partial = file.length();
        // Releasing and then getting a new instance makes the manager reload its tasks from
        // storage, as after a restart.
        manager.release();
        server.chunkDelayMs = 0;

        manager = DownloadManager.getInstance(context);

        assertEquals(Collections.singletonList("s1"), manager.getAllDownloadTaskIds());
        long stored = manager.getDownloadTaskInfo("s1", true).getCompleteSize();
        // The stored size lags the file: it was saved after more than one cache had been written,
        // but maybe not after the last bytes, so it lies above the cache size and at most at the
        // file length.
        assertTrue(stored > DownloadConstants.FILE_CACHE_SIZE && stored <= partial);
        assertTrue(manager.resume("s1"));
        waitForStatus("s1", Status.SUCCESSFUL);
        assertServed(file);
    }
}
