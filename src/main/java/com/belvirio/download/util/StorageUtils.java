/*
 * Finds storage volumes and answers questions about them: free bytes at a path, the list of
 * mounted volumes, which volume holds a path, and whether that volume still exists. The volume
 * list comes from scanning the kernel mount table and merging in the platform's default external
 * storage. getMountPath searches that list and isStorageDeviceExist builds on getMountPath, so
 * both rescan the mount table on every call.
 */
package com.belvirio.download.util;

import android.os.Environment;
import android.os.StatFs;

import com.belvirio.download.entity.StorageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils
{

    public static long getAvailableSize(String savePath)
    {
        // Empty or null paths, and any StatFs failure such as a missing path, yield 0 free bytes.
        if (CommonUtils.isEmpty(savePath))
            return 0L;

        long availableSize = 0;

        try
        {
            StatFs statFs = new StatFs(savePath);

            // Widening to long before multiplying keeps large volumes from overflowing int:
            // 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond the int range.
            availableSize = ((long) statFs.getAvailableBlocks() * statFs.getBlockSize());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return availableSize;
    }

    public static List<StorageInfo> getExternalStorage()
    {
        final String def_path = Environment.getExternalStorageDirectory().getPath();
        final String def_path_state = Environment.getExternalStorageState();
        final boolean def_path_internal = !Environment.isExternalStorageRemovable();
        final boolean def_path_readonly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(def_path_state);
        // Read-only mounts still count as available for the fallback entry added after the scan.
        final boolean def_path_available = Environment.MEDIA_MOUNTED.equals(def_path_state) || def_path_readonly;

        BufferedReader buf_reader = null;

        List<StorageInfo> list = new ArrayList<StorageInfo>();
        try
        {
            final HashSet<String> paths = new HashSet<String>();
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            int cur_display_number = 1;
            while ((line = buf_reader.readLine()) != null)
            {
                // Only lines naming /mnt or a vold block device are looked at; each holds device,
                // mount point, file system and comma-separated options, in that order.
                if (line.contains("/mnt") || line.contains("/dev/block/vold"))
                {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    String unused = tokens.nextToken(); // device
                    String mount_point = tokens.nextToken(); // mount point
                    // Only the first line for a mount point is kept; later ones are skipped.
                    if (paths.contains(mount_point))
                        continue;
                    unused = tokens.nextToken(); // file system
                    List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
                    boolean readonly = flags.contains("ro");

                    // The default storage always goes to the front with display number -1, and its
                    // read-only flag is taken from the mount options.
                    if (mount_point.equals(def_path))
                    {
                        paths.add(def_path);
                        StorageInfo storageInfo = new StorageInfo(def_path, def_path_internal, readonly, -1);
                        list.add(0, storageInfo);
                    }
                    else if (line.contains("/dev/block/vold"))
                    {
                        // Secure, asec, obb, device-mapper and tmpfs mounts are left out; other
                        // vold mounts are appended in file order and numbered from 1. For example,
                        // a vold line mounting /mnt/ext with options ro,nosuid becomes a read-only
                        // entry numbered 1 if it is the first one kept.
                        if (!line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs"))
                        {
                            paths.add(mount_point);
                            list.add(new StorageInfo(mount_point, false, readonly, cur_display_number++));
                        }
                    }
                }
            }

            // When the mount table does not list the default path but the platform reports it
            // mounted, it is still added at the front, with read-only taken from the mount state
            // instead.
            if (!paths.contains(def_path) && def_path_available)
            {
                list.add(0, new StorageInfo(def_path, def_path_internal, def_path_readonly, -1));
            }
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            // Any failure, including a line with too few fields, ends the scan, and the entries
            // found so far are returned without the fallback entry.
            ex.printStackTrace();
        }
        finally
        {
            if (buf_reader != null)
            {
                try
                {
                    buf_reader.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return list;

    }

    /**
     * Returns the original-case path of the first storage that holds savePath, compared without
     * case and by whole path names. Default storage is checked first. Returns null when nothing
     * matches.
     */
    public static String getMountPath(String savePath)
    {
        String mountPath = null;
        List<StorageInfo> storageInfos = getExternalStorage();
        if (storageInfos != null)
        {
            // savePath must be non-null here; both sides are lowercased before comparing.
            savePath = savePath.toLowerCase();
            for (StorageInfo storageInfo : storageInfos)
            {
                String path = storageInfo.getPath();
                if (CommonUtils.isEmpty(path))
                {
                    continue;
                }
                path = path.toLowerCase();
                // The trailing slash on both sides stops a prefix match across names:
                // /mnt/sdcard2/a does not fall under /mnt/sdcard, while /mnt/sdcard itself
                // matches.
                if ((savePath + "/").startsWith(path + "/"))
                {
                    mountPath = storageInfo.getPath();
                    break;
                }
            }
        }

        return mountPath;
    }

    public static boolean isStorageDeviceExist(String savePath)
    {
        // Returns false for an empty path, a path on no known volume, or a volume whose mount
        // directory is gone.
        if (CommonUtils.isEmpty(savePath))
            return false;

        String mountPath = StorageUtils.getMountPath(savePath);
        if (CommonUtils.isEmpty(mountPath))
            return false;

        if (new File(mountPath).exists())
            return true;

        return false;
    }
}
