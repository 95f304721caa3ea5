/*
 * Defines the single download table and opens the SQLite file that DaoHelper reads and writes.
 * DaoHelper uses the column names declared here as keys for its queries and ContentValues. The
 * static block builds the create statement once; onCreate runs it, and so does onUpgrade after
 * dropping the table.
 */
package com.belvirio.download.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 描述：数据帮助类
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    /** The TAG */
    private static final String TAG = DBOpenHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "download.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which drops the table
     * and every stored task.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_DOWNLOAD_NAME = "download";
    public static final String COLUMN_TABLE_ID = "_id";
    public static final String COLUMN_DOWNLOAD_TASK_TYPE = "download_task_type";// 任务类型

    public static final String COLUMN_DOWNLOAD_ID = "download_id";// 下载 ID
    public static final String COLUMN_GROUP_ID = "group_id";// 组 ID
    public static final String COLUMN_DOWNLOAD_URL = "url";// 下载URL
    public static final String COLUMN_SAVE_PATH = "save_path";// 文件存储路径

    public static final String COLUMN_DOWNLOAD_MD5 = "md5";

    /** MD5 的文件的路径 */
    public static final String COLUMN_DOWNLOAD_MD5_FILE_PATH = "md5_file_path";
    /** MD5 的文件 taskId */
    public static final String COLUMN_DOWNLOAD_MD5_FILE_TASK_ID = "md5_file_task_id";

    public static final String COLUMN_TOTAL_SIZE = "total_size";// 总大小
    public static final String COLUMN_COMPLETE_SIZE = "complete_size";// 已完成大小
    public static final String COLUMN_CREATE_TIME = "create_time";
    public static final String COLUMN_MODIFY_TIME = "modify_time";
    public static final String COLUMN_RESERVE = "reserve";// 保留字段

    /** create table sql. */
    private static final String DATABASE_CREATE;
    static {
        StringBuilder sbBuilder = new StringBuilder();

        sbBuilder.append("create table ").append(TABLE_DOWNLOAD_NAME);
        sbBuilder.append("(");
        // Lookups go by download_id, which is not declared unique, so several rows may share one
        // id.
        sbBuilder.append(COLUMN_TABLE_ID).append(" integer primary key autoincrement, ");
        sbBuilder.append(COLUMN_DOWNLOAD_TASK_TYPE).append(" integer, ");
        // The not null constraints here and on save_path make an insert with a null id or file
        // path fail, and DaoHelper.addDownloadTaskInfo then returns false.
        sbBuilder.append(COLUMN_DOWNLOAD_ID).append(" text not null, ");
        sbBuilder.append(COLUMN_GROUP_ID).append(" text, ");
        sbBuilder.append(COLUMN_DOWNLOAD_URL).append(" text, ");
        sbBuilder.append(COLUMN_SAVE_PATH).append(" text not null, ");

        sbBuilder.append(COLUMN_DOWNLOAD_MD5).append(" text, ");
        sbBuilder.append(COLUMN_DOWNLOAD_MD5_FILE_PATH).append(" text, ");
        sbBuilder.append(COLUMN_DOWNLOAD_MD5_FILE_TASK_ID).append(" text, ");

        sbBuilder.append(COLUMN_TOTAL_SIZE).append(" integer, ");
        sbBuilder.append(COLUMN_COMPLETE_SIZE).append(" integer, ");
        // SQLite keeps these as text; DaoHelper writes them in the yyyy-MM-dd HH:mm:ss form and
        // parses that form back.
        sbBuilder.append(COLUMN_CREATE_TIME).append(" date, ");
        sbBuilder.append(COLUMN_MODIFY_TIME).append(" date, ");
        sbBuilder.append(COLUMN_RESERVE).append(" text");
        sbBuilder.append(");");

        DATABASE_CREATE = sbBuilder.toString();
    }

    /**
     * 描述：构造方法
     */
    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase pDb) {
        initDB(pDb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDb, int pOldVersion, int pNewVersion) {
        Log.w(TAG, "Upgrading database from version "
            + pOldVersion + " to "
            + pNewVersion + ", which will destroy all old data");

        // Dropping first keeps the create statement in onCreate from failing on an existing table.
        pDb.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_NAME);
        onCreate(pDb);
    }

    private void initDB(SQLiteDatabase pDb) {
        // 初始化下载表
        pDb.execSQL(DATABASE_CREATE);
    }
}
