/*
 * Unit tests for the helpers beneath the download manager, run on DownloadTestBase's mounted
 * storage and network. They cover mount lookup in StorageUtils, error classification and header
 * parsing in DownloadUtils, and tree deletion in FileUtils. They also check the Parcel round trip
 * and child id of DownloadTaskInfo, and DaoHelper listing and reopening after unInit or a deleted
 * database file.
 */
package com.belvirio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Parcel;

import com.belvirio.download.DownloadConstants.ErrorCode;
import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.dao.DBOpenHelper;
import com.belvirio.download.dao.DaoHelper;
import com.belvirio.download.util.DownloadUtils;
import com.belvirio.download.util.FileUtils;
import com.belvirio.download.util.StorageUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;

public class UtilsTest extends DownloadTestBase {

    @Test
    public void appIsStartedFromManifest() {
        // The manifest's application class starts and publishes itself as App.gContext.
        assertSame(RuntimeEnvironment.getApplication(), App.gContext);
    }

    @Test
    public void storageUtilsKnowOnlyMountedStorage() {
        String inside = new File(storage, "a/b.bin").getPath();

        // The path is upper-cased except for the part under storage. The storage root must still
        // be found when the prefix differs in case, and the mount path comes back in its original
        // form.
        assertEquals(storage.getPath(), StorageUtils.getMountPath(inside.toUpperCase().replace("A/B.BIN", "a/b.bin")));
        assertTrue(StorageUtils.isStorageDeviceExist(inside));
        // The app's private files folder is not under external storage.
        assertFalse(StorageUtils.isStorageDeviceExist(context.getFilesDir().getPath()));
        assertFalse(StorageUtils.isStorageDeviceExist(""));
        // For example, with storage at /x/sd, the path /x/sd2/b.bin shares the text prefix yet
        // must not count as inside /x/sd.
        assertNull("a sibling whose name starts the same", StorageUtils.getMountPath(storage.getPath() + "2/b.bin"));

        // Once storage is reported removed, even a path inside it has no mount.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(StorageUtils.getMountPath(inside));
    }

    @Test
    public void handleIOErrorNamesTheCause() throws IOException {
        DownloadTaskInfo task = new DownloadTaskInfo();
        File file = new File(storage, "f.bin");
        IOException e = new IOException();
        // Registers shadow stats for storage of 100 blocks, with 10 free and 10 available, so
        // little space is free.
        ShadowStatFs.registerStats(storage, 100, 10, 10);

        // Each following call changes one input to reach one classification: a missing file, then
        // an existing file with no other cause, then a 1 GiB total size over the free space, then
        // a path on no mounted storage.
        assertEquals(ErrorCode.ERR_FILE_NOT_EXIST, DownloadUtils.handleIOError(context, task, file.getPath(), e, -1));
        assertTrue(file.createNewFile());
        assertEquals(ErrorCode.ERR_IO_ERROR, DownloadUtils.handleIOError(context, task, file.getPath(), e, -1));
        task.setTotalSize(1 << 30);
        assertEquals(ErrorCode.ERR_DISK_NOT_ENOUGH_SPACE, DownloadUtils.handleIOError(context, task, file.getPath(), e, -1));
        assertEquals(ErrorCode.ERR_STORAGE_DEVICE_NOT_EXIST, DownloadUtils.handleIOError(context, task, "/elsewhere/f.bin", e, -1));
        assertTrue(DownloadUtils.isWifi(context));
        setNetwork(false);
        assertFalse(DownloadUtils.isWifi(context));
        // With the network off, the network error is reported even though the total size still
        // exceeds the free space, so network loss takes priority.
        assertEquals(ErrorCode.ERR_NETWORK_NO_AVAIALBE, DownloadUtils.handleIOError(context, task, file.getPath(), e, -1));
    }

    @Test
    public void contentLengthOver2GbIsRead() {
        HttpURLConnection conn = new HttpURLConnection(null) {
            @Override
            public String getHeaderField(String name) {
                // 3L << 30 is 3221225472, above Integer.MAX_VALUE, so the header has to be parsed
                // as a long.
                return "Content-Length".equals(name) ? String.valueOf(3L << 30) : null;
            }
            @Override
            public void disconnect() {
            }
            @Override
            public boolean usingProxy() {
                return false;
            }
            @Override
            public void connect() {
            }
        };

        assertEquals(3L << 30, DownloadUtils.getContentLength(conn));
    }

    @Test
    public void fileUtilsDeleteTrees() throws Exception {
        File root = new File(storage, "tree");
        assertTrue(new File(root, "a/b").mkdirs());
        assertTrue(new File(root, "a/b/c.bin").createNewFile());
        assertTrue(new File(root, "d.bin").createNewFile());

        // deleteContents empties root but keeps it, and it returns false for null.
        assertTrue(FileUtils.deleteContents(root));
        assertTrue(root.exists());
        assertEquals(0, root.list().length);
        assertFalse(FileUtils.deleteContents(null));

        assertTrue(new File(root, "a/b").mkdirs());
        // deleteRecursively removes root itself as well.
        FileUtils.deleteRecursively(root);
        assertFalse(root.exists());

        // A file that cannot be deleted, as without write permission, is left and the walk ends.
        File stuck = new File(root, "stuck") {
            @Override
            public File[] listFiles() {
                return new File[] {new File(this, "s.bin") {
                    @Override
                    public boolean delete() {
                        return false;
                    }
                }};
            }
        };
        Thread walk = new Thread(() -> FileUtils.deleteRecursively(stuck));
        // A daemon thread, so a walk that never ends cannot keep the JVM from exiting; the test
        // waits at most 5 s.
        walk.setDaemon(true);
        walk.start();
        walk.join(5000);
        assertFalse("still walking", walk.isAlive());
    }

    @Test
    public void taskInfoSurvivesParcelAndNamesChildren() {
        DownloadTaskInfo info = new DownloadTaskInfo();
        // The child id joins the group id and the URL's last path segment, with the query dropped,
        // giving "g__,__a.apk".
        info.setId(DownloadTaskInfo.getChildTaskID("g", "http://host/dir/a.apk?x=1"));
        info.setGroupId("g");
        // 5L << 32 is 21474836480, beyond 32 bits, so the long total size must survive the parcel.
        info.setTotalSize(5L << 32);
        info.setCompleteSize(7);
        info.setStatus(DownloadConstants.Status.RUNNING);
        info.setReserve("r");
        info.setLimitSpeed(9);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The parcel is rewound so reading starts at the first written value.
        parcel.setDataPosition(0);

        DownloadTaskInfo copy = DownloadTaskInfo.CREATOR.createFromParcel(parcel);

        assertEquals("g__,__a.apk", copy.getId());
        assertEquals("g", copy.getGroupId());
        assertEquals(5L << 32, copy.getTotalSize());
        assertEquals(7, copy.getCompleteSize());
        // RUNNING status reads back as downloading.
        assertTrue(copy.isDownloading());
        assertEquals("r", copy.getReserve());
        // The limit speed set to 9 reads back as 0 after the round trip.
        assertEquals(0, copy.getLimitSpeed());
        // An empty group id gives no child id.
        assertNull(DownloadTaskInfo.getChildTaskID("", "http://host/a.apk"));
    }

    @Test
    public void daoListsGroupsAndRebuildsLostDatabase() {
        DaoHelper dao = DaoHelper.getInstance(context);
        DownloadTaskInfo group = new DownloadTaskInfo();
        group.setId("g");
        group.setGroupId("g");
        group.setFilePath("/p");
        DownloadTaskInfo child = new DownloadTaskInfo();
        child.setId("g__,__a");
        child.setGroupId("g");
        child.setFilePath("/p/a");
        assertTrue(dao.addDownloadTaskInfo(group));
        assertTrue(dao.addDownloadTaskInfo(child));
        DownloadTaskInfo noPath = new DownloadTaskInfo();
        noPath.setId("n");
        // A task without a file path is rejected by add, and later by update.
        assertFalse(dao.addDownloadTaskInfo(noPath));

        // Only the group's id is listed; the child row, which also has group id g, is not.
        assertEquals(Collections.singletonList("g"), dao.getAllDownloadTaskID());
        // Querying group g returns the group row and its child.
        assertEquals(2, dao.getDownloadTaskInfo(true, "g").size());
        assertFalse(dao.updateDownloadTaskInfo(noPath));

        dao.unInit();
        // After unInit, the DAO opens the database again on its next call and the data is still
        // there.
        assertEquals("opened again", Collections.singletonList("g"), dao.getAllDownloadTaskID());
        dao.unInit();
        assertTrue(context.deleteDatabase(DBOpenHelper.DATABASE_NAME));
        // With the database file deleted, the listing is null, and the next add succeeds on a new
        // database.
        assertNull(dao.getAllDownloadTaskID());
        assertTrue(dao.addDownloadTaskInfo(group));
    }
}
