/*
 * Immutable record of one storage volume: its path, whether it is internal, whether it is
 * read-only, and a display number. Only the path has a getter.
 */
package com.belvirio.download.entity;

/**
 * 描述：存储设备信息
 */
public class StorageInfo {

    private final String mPath;

    private final boolean mInternal;

    private final boolean mReadonly;

    private final int mDisplayNumber;

    public StorageInfo(String pPath, boolean pInternal, boolean pReadonly, int pDisplayNumber) {
        mPath = pPath;
        mInternal = pInternal;
        mReadonly = pReadonly;
        mDisplayNumber = pDisplayNumber;
    }

    public String getPath() {
        return mPath;
    }
}
