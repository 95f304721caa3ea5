/*
 * Deletes file trees. One helper empties a directory by recursion and reports whether every delete
 * worked; the other removes a whole tree, root included, with an explicit queue instead of
 * recursion.
 */
package com.belvirio.download.util;

import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

public class FileUtils
{
    private static final String TAG = FileUtils.class.getSimpleName();

    public static boolean deleteContents(File dir)
    {
        // Removes everything inside dir but keeps dir itself. A null dir returns false, while a
        // path that cannot be listed, such as a plain file, returns true with nothing deleted.
        if (dir == null)
        {
            return false;
        }

        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    // A subdirectory is emptied first because File.delete removes only empty
                    // directories; a failure inside marks the result false, but the loop goes on.
                    success &= deleteContents(file);
                }
                if (!file.delete())
                {
                    Log.w(TAG, "Failed to delete " + file);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Depth-first queue. A non-empty directory is queued again once, right behind its children, so
     * it is retried after they are deleted; what cannot be deleted is left.
     */
    public static void deleteRecursively(File root)
    {
        LinkedList<File> deletionQueue = new LinkedList<File>();
        HashSet<File> expanded = new HashSet<File>();
        deletionQueue.add(root);

        while (!deletionQueue.isEmpty())
        {
            File candidate = deletionQueue.removeFirst();
            File[] children = candidate.listFiles();
            // expanded.add returns false on a directory's second visit, so it is then deleted
            // instead of expanded again, which ends the loop even when a child could not be
            // removed.
            if (children != null && children.length != 0 && expanded.add(candidate))
            {
                deletionQueue.addFirst(candidate);
                deletionQueue.addAll(0, Arrays.asList(children));
            }
            else
            {
                candidate.delete();
            }
        }
    }
}
