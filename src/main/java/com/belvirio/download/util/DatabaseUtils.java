/*
 * Checks whether an app database file exists by looking at its path.
 */
package com.belvirio.download.util;

import android.content.Context;

public class DatabaseUtils
{
    /**
     * True when the app's database file of that name exists.
     */
    public static boolean isDatabaseExist(Context context, String dbName)
    {
        return context.getDatabasePath(dbName).exists();
    }
}
