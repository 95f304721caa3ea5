/*
 * Stores DownloadTaskInfo records in the download table and reads them back, usually through the
 * one shared instance from getInstance. Every public method is synchronized on the instance and
 * goes through getDatabase. Before asking for a writable database, getDatabase rebuilds the
 * DBOpenHelper when it was closed or the database file is gone. getDownloadTaskInfosByCursor turns
 * rows into objects and generateContentValues turns objects into rows, with dates kept as
 * formatted text. Failures are printed and turned into null or false rather than thrown.
 */
package com.belvirio.download.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.util.CommonUtils;
import com.belvirio.download.util.DatabaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 描述：数据库帮助类
 */
public class DaoHelper implements IDao<DownloadTaskInfo> {

    /**
     * Instance of {@link DaoHelper}.
     */
    private static volatile DaoHelper gDaoHelper;

    /** The format of date. */
    private SimpleDateFormat mDateFormat;
    /**
     * mDateFormat is shared, and every use happens under this object's lock, since only
     * synchronized methods call getDownloadTaskInfosByCursor. The same pattern formats on write
     * and parses on read, so stored times round-trip to the second.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Database open helper. */
    private DBOpenHelper mDbHelper;

    /** The database. */
    private SQLiteDatabase mWritableDatabase;

    /**
     * Kept so getDatabase can rebuild the helper after unInit.
     */
    private Context mContext;

    /**
     * 描述：获取实例对象
     */
    public static DaoHelper getInstance(Context pContext) {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check inside the lock stops two threads from each
        // creating one.
        if (null == gDaoHelper) {
            synchronized (DaoHelper.class) {
                if (null == gDaoHelper) {
                    // Only the first caller's context is kept; later calls get the same instance
                    // whatever context they pass.
                    gDaoHelper = new DaoHelper(pContext);
                }
            }
        }
        return gDaoHelper;
    }

    /**
     * 描述：构造方法
     */
    public DaoHelper(Context pContext) {
        mDateFormat = new SimpleDateFormat(DATE_FORMAT);
        mContext = pContext;
        init(pContext);
    }

    /**
     * Looks up by download_id and returns null for an empty id, no match, no database or any
     * exception, including a stored date that fails to parse.
     */
    public synchronized DownloadTaskInfo getDownloadTaskInfo(String pId) {
        if (CommonUtils.isEmpty(pId)) {
            return null;
        }
        DownloadTaskInfo sDownloadTaskInfo = null;

        Cursor cursor = null;

        try {
            SQLiteDatabase sDatabase = getDatabase();
            if (sDatabase != null) {
                String selection =
                    DBOpenHelper.COLUMN_DOWNLOAD_ID + "=?";
                String[] selectionArgs = new String[] {
                    pId
                };

                cursor =
                    sDatabase.query(DBOpenHelper.TABLE_DOWNLOAD_NAME, null,
                        selection,
                        selectionArgs, null, null, null);
                if (cursor.getCount() > 0) {
                    List<DownloadTaskInfo> sDownloadTaskInfos =
                        getDownloadTaskInfosByCursor(cursor);
                    if (null != sDownloadTaskInfos &&
                            sDownloadTaskInfos.size() > 0) {
                        // If several rows share the id, the first one the query returns is used.
                        sDownloadTaskInfo = sDownloadTaskInfos.get(0);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sDownloadTaskInfo;
    }

    @Override
    public synchronized List<DownloadTaskInfo> getDownloadTaskInfo(boolean pIsGroup, String pId) {
        if (CommonUtils.isEmpty(pId)) {
            return null;
        }
        List<DownloadTaskInfo> sDownloadTaskInfos = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase sDatabase = getDatabase();
            if (sDatabase != null) {
                String selection =
                    (pIsGroup ? DBOpenHelper.COLUMN_GROUP_ID : DBOpenHelper.COLUMN_DOWNLOAD_ID) +
                            "=?";
                String[] selectionArgs = new String[] {
                    pId
                };

                cursor =
                    sDatabase.query(DBOpenHelper.TABLE_DOWNLOAD_NAME, null,
                        selection,
                        selectionArgs, null, null, null);
                if (cursor.getCount() > 0) {
                    sDownloadTaskInfos = getDownloadTaskInfosByCursor(cursor);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sDownloadTaskInfos;
    }

    @Override
    public synchronized List<String> getAllDownloadTaskID() {
        List<String> sTaskIds = null;
        Cursor sCursor = null;

        try {
            SQLiteDatabase sDatabase = getDatabase();
            if (null != sDatabase) {
                // Compares two columns rather than a value, so only rows whose group id equals
                // their own download id are selected, and their group ids are returned.
                String sSelection =
                        DBOpenHelper.COLUMN_GROUP_ID + "==" + DBOpenHelper.COLUMN_DOWNLOAD_ID;
                sCursor = sDatabase.query(DBOpenHelper.TABLE_DOWNLOAD_NAME, new String[] {
                        DBOpenHelper.COLUMN_GROUP_ID
                }, sSelection, null, null, null, null);

                if (sCursor.getCount() > 0) {
                    sTaskIds = new ArrayList<>();

                    int sGroupIdIndex = sCursor.getColumnIndex(DBOpenHelper.COLUMN_GROUP_ID);

                    String sGroupId;
                    while (sCursor.moveToNext()) {
                        sGroupId = sCursor.getString(sGroupIdIndex);

                        // Null group ids are skipped, so the list can be shorter than the cursor;
                        // it stays null when no row matches.
                        if (null != sGroupId) {
                            sTaskIds.add(sGroupId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != sCursor) {
                sCursor.close();
            }
        }

        return sTaskIds;
    }

    /**
     * 描述：把 Cursor 转换成集合对象
     */
    private List<DownloadTaskInfo> getDownloadTaskInfosByCursor(Cursor pCursor)
            throws ParseException {
        // Reads from the cursor's current position forward; callers pass a fresh cursor, which
        // starts before the first row.
        List<DownloadTaskInfo> sDownloadTaskInfos = new ArrayList<DownloadTaskInfo>();

        // Column indexes are looked up once before the loop; the query selects all columns, so
        // each one is present.
        int sDownloadTaskTypeId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_DOWNLOAD_TASK_TYPE);
        int sDownloadIdId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_DOWNLOAD_ID);
        int sGroupId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_GROUP_ID);
        int sUrlId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_DOWNLOAD_URL);
        int sFilePathId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_SAVE_PATH);

        int sMd5Id = pCursor.getColumnIndex(DBOpenHelper.COLUMN_DOWNLOAD_MD5);
        int sMd5FilePathId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_DOWNLOAD_MD5_FILE_PATH);
        int sMd5FileTaskIdId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_DOWNLOAD_MD5_FILE_TASK_ID);

        int sTotalSizeId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_TOTAL_SIZE);
        int sCompleteSizeId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_COMPLETE_SIZE);
        int sCreateTimeId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_CREATE_TIME);
        int sModifyTimeId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_MODIFY_TIME);
        int sReserveId = pCursor.getColumnIndex(DBOpenHelper.COLUMN_RESERVE);

        DownloadTaskInfo info;
        String createTime;
        String modifyTime;
        while (pCursor.moveToNext()) {
            info = new DownloadTaskInfo();
            info.setTaskType(pCursor.getInt(sDownloadTaskTypeId));
            info.setId(pCursor.getString(sDownloadIdId));
            info.setGroupId(pCursor.getString(sGroupId));
            info.setUrl(pCursor.getString(sUrlId));
            info.setFilePath(pCursor.getString(sFilePathId));

            info.setMd5(pCursor.getString(sMd5Id));
            info.setMd5FilePath(pCursor.getString(sMd5FilePathId));
            info.setMd5FileTaskId(pCursor.getString(sMd5FileTaskIdId));

            info.setTotalSize(pCursor.getLong(sTotalSizeId));
            info.setCompleteSize(pCursor.getLong(sCompleteSizeId));

            info.setReserve(pCursor.getString(sReserveId));

            createTime = pCursor.getString(sCreateTimeId);
            modifyTime = pCursor.getString(sModifyTimeId);

            // A null date leaves the field at the -1 that a new DownloadTaskInfo has.
            if (null != createTime) {
                // Text not in the yyyy-MM-dd HH:mm:ss form throws ParseException out of this
                // method, and the caller's catch discards the whole result.
                info.setCreateTime(mDateFormat.parse(createTime).getTime());
            }

            if (null != modifyTime) {
                info.setModifyTime(mDateFormat.parse(modifyTime).getTime());
            }

            sDownloadTaskInfos.add(info);
        }
        return sDownloadTaskInfos;
    }

    /**
     * Inserts with both create and modify time set to now. SQLiteDatabase.insert returns -1 on
     * failure, such as a null id or file path hitting the not null columns, which yields false.
     */
    @Override
    public synchronized boolean addDownloadTaskInfo(DownloadTaskInfo pDownloadTaskInfo) {
        if (pDownloadTaskInfo == null) {
            return false;
        }
        try {
            SQLiteDatabase sDatabase = getDatabase();
            if (sDatabase == null) {
                return false;
            }
            ContentValues sContentValues = generateContentValues(pDownloadTaskInfo, true);
            long rowID = sDatabase.insert(DBOpenHelper.TABLE_DOWNLOAD_NAME, null, sContentValues);
            if (rowID > -1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rewrites every column except create_time on rows matching the task's id and sets modify_time
     * to now; returns false when no row matched or the update threw.
     */
    @Override
    public synchronized boolean updateDownloadTaskInfo(DownloadTaskInfo pDownloadTaskInfo) {
        if (pDownloadTaskInfo == null) {
            return false;
        }
        try {
            SQLiteDatabase sDatabase = getDatabase();
            if (sDatabase == null) {
                return false;
            }
            ContentValues sContentValues = generateContentValues(pDownloadTaskInfo, false);

            String whereClause = DBOpenHelper.COLUMN_DOWNLOAD_ID + "=?";
            String[] whereArgs = new String[] {
                pDownloadTaskInfo.getId()
            };

            long count = sDatabase.update(DBOpenHelper.TABLE_DOWNLOAD_NAME, sContentValues,
                whereClause, whereArgs);
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes only rows whose download_id equals pId; rows that merely carry it as group_id
     * remain.
     */
    @Override
    public synchronized boolean deleteDownloadTaskInfo(String pId) {
        if (CommonUtils.isEmpty(pId)) {
            return false;
        }
        try {
            SQLiteDatabase sDatabase = getDatabase();
            if (sDatabase == null) {
                return false;
            }
            String whereClause = DBOpenHelper.COLUMN_DOWNLOAD_ID + "=?";
            String[] whereArgs = new String[] {
                pId
            };
            int count = sDatabase
                .delete(DBOpenHelper.TABLE_DOWNLOAD_NAME, whereClause, whereArgs);
            if (count > 0)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 描述：下载内容对象转contentValues
     *
     * @param pTaskInfo 内容对象
     * @param pIsAdd true标识添加值 false标识更新值
     * @return 返回 {@link ContentValues} 对象
     */
    private synchronized ContentValues generateContentValues(DownloadTaskInfo pTaskInfo, boolean pIsAdd) {
        // One timestamp, formatted in the default time zone, serves as both modify and create
        // time, so the two are equal on insert.
        String time = mDateFormat.format(new Date());
        ContentValues sContentValues = new ContentValues();

        sContentValues.put(DBOpenHelper.COLUMN_DOWNLOAD_TASK_TYPE,
            pTaskInfo.getTaskType());
        sContentValues.put(DBOpenHelper.COLUMN_DOWNLOAD_ID, pTaskInfo.getId());
        sContentValues.put(DBOpenHelper.COLUMN_GROUP_ID, pTaskInfo.getGroupId());
        sContentValues.put(DBOpenHelper.COLUMN_DOWNLOAD_URL, pTaskInfo.getUrl());
        sContentValues.put(DBOpenHelper.COLUMN_SAVE_PATH, pTaskInfo.getFilePath());

        sContentValues.put(DBOpenHelper.COLUMN_TOTAL_SIZE, pTaskInfo.getTotalSize());
        sContentValues.put(DBOpenHelper.COLUMN_COMPLETE_SIZE, pTaskInfo.getCompleteSize());

        sContentValues.put(DBOpenHelper.COLUMN_DOWNLOAD_MD5, pTaskInfo.getMd5());
        sContentValues.put(DBOpenHelper.COLUMN_DOWNLOAD_MD5_FILE_PATH, pTaskInfo.getMd5FilePath());
        sContentValues.put(DBOpenHelper.COLUMN_DOWNLOAD_MD5_FILE_TASK_ID, pTaskInfo.getMd5FileTaskId());

        // modify_time always gets the current time; the object's own modify time is not written.
        sContentValues.put(DBOpenHelper.COLUMN_MODIFY_TIME, time);

        // Only inserts set create_time, so an update keeps the stored creation time.
        if (pIsAdd) {
            sContentValues.put(DBOpenHelper.COLUMN_CREATE_TIME, time);
        }

        sContentValues.put(DBOpenHelper.COLUMN_RESERVE, pTaskInfo.getReserve());

        return sContentValues;
    }

    /**
     * 描述：获取数据库
     *
     * @return 返回 {@link SQLiteDatabase} 对象，失败时返回null
     */
    private synchronized SQLiteDatabase getDatabase() {
        // If the helper was closed by unInit or the database file no longer exists, the helper is
        // rebuilt. The next getWritableDatabase then recreates a missing table through onCreate.
        if (null == mDbHelper || !DatabaseUtils.isDatabaseExist(mContext, DBOpenHelper.DATABASE_NAME)) {
            // unInit closes any open database and helper first, releasing the old handles before a
            // new helper replaces them.
            unInit();
            init(mContext);
        }
        SQLiteDatabase sDatabase = null;
        if (null != mDbHelper) {
            try {
                // getWritableDatabase creates or upgrades the table on first open; if it throws,
                // null is returned and callers give back null or false.
                mWritableDatabase = mDbHelper.getWritableDatabase();
                sDatabase = mWritableDatabase;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sDatabase;
    }

    /**
     * 描述：初始化数据库帮助
     */
    private synchronized void init(Context pContext) {
        // Only builds the helper; no file is opened until getWritableDatabase runs.
        mDbHelper = new DBOpenHelper(pContext);
    }

    /**
     * 描述：关闭数据库帮助
     */
    public synchronized void unInit() {
        // After this mDbHelper is null, and the next getDatabase opens it again.
        closeDb();
    }

    /**
     * 描述：关闭数据库
     */
    private synchronized void closeDb() {
        // Closes the database handle before the helper that produced it, and nulls both so that
        // getDatabase reopens them on the next call.
        if (mWritableDatabase != null) {
            mWritableDatabase.close();
            mWritableDatabase = null;
        }

        if (null != mDbHelper) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }
}
