/*
 * Holds the state of one download task and carries it across process boundaries as a Parcelable,
 * writing and reading its fields in one fixed order. DaoHelper fills the same object from the
 * download table and writes it back, and DownloadBL.callBack sets its status, error code and
 * message when it reports a state change. The status checks isDownloading and isFinish read the
 * fields directly, and getChildTaskID builds the id a child task gets inside a group.
 */
package com.belvirio.download.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvirio.download.DownloadConstants;
import com.belvirio.download.util.CommonUtils;
import com.belvirio.download.util.NetworkUtils;

/**
 * 描述：下载相关信息实体类
 */
public class DownloadTaskInfo implements Parcelable {

    /**
     * Stored as an integer in both the parcel and the download table; no values are checked here.
     */
    private int mTaskType;//任务的类型

    private String mId;//任务ID

    /**
     * DaoHelper.getAllDownloadTaskID lists a row only when this field equals the row's own id.
     */
    private String mGroupId;//任务的组ID

    private String mUrl;//下载地址

    private String mFilePath;//文件存储路径

    private String mMd5;//MD5码

    private String mMd5FilePath;//MD5的文件路径

    private String mMd5FileTaskId;//MD5的文件的TaskId

    private long mTotalSize;//下载的总大小

    private long mCompleteSize;//下载的完成大小

    /**
     * Stays -1 on a fresh instance and after reading a row whose create_time is null; otherwise it
     * holds milliseconds parsed from the stored date text.
     */
    private long mCreateTime = -1;//创建时间

    /**
     * DaoHelper writes the current time to modify_time on every insert and update, not this value;
     * this field is only filled in when a row is read back.
     */
    private long mModifyTime = -1;//修改时间

    /**
     * Neither writeToParcel nor the download table carries this field, so a copy made through
     * CREATOR or DaoHelper has 0 here.
     */
    private long mLimitSpeed;//限制速度

    /**
     * Carried through the parcel but not stored in the table.
     */
    private long mCurrentSpeed;//当前速度

    /**
     * INVALID until a status is set, so a fresh instance is not downloading.
     */
    private int mStatus = DownloadConstants.Status.INVALID;//状态

    /**
     * DownloadBL.callBack sets the error code and message together; both travel in the parcel but
     * not in the table.
     */
    private int mErrCode = 0;//错误码

    private String mErrMsg;//错误描述

    private String mReserve;//保留字段

    /**
     * PENDING, START and RUNNING count as downloading here. DownloadBL.isDownloading counts only
     * START and RUNNING for a request.
     */
    public synchronized boolean isDownloading() {
        return mStatus == DownloadConstants.Status.PENDING ||
                DownloadConstants.Status.START == mStatus ||
                DownloadConstants.Status.RUNNING == mStatus;
    }

    /**
     * True only when a positive total is known and the completed bytes reach or pass it; total 100
     * with complete 100 or 120 gives true, while total 0 gives false however much is complete.
     */
    public boolean isFinish() {
        return 0 < getTotalSize() && getCompleteSize() >= getTotalSize();
    }

    public int getTaskType() {
        return mTaskType;
    }

    public void setTaskType(int pTaskType) {
        mTaskType = pTaskType;
    }

    public String getId() {
        return mId;
    }

    public void setId(String pId) {
        mId = pId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String pGroupId) {
        mGroupId = pGroupId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String pFilePath) {
        mFilePath = pFilePath;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long pTotalSize) {
        mTotalSize = pTotalSize;
    }

    public void addTotalSize(long pAddSize) {
        mTotalSize += pAddSize;
    }

    public long getCompleteSize() {
        return mCompleteSize;
    }

    public void setCompleteSize(long pCompleteSize) {
        mCompleteSize = pCompleteSize;
    }

    public void addCompleteSize(long pAddSize) {
        mCompleteSize += pAddSize;
    }

    public long getLimitSpeed() {
        return mLimitSpeed;
    }

    public void setLimitSpeed(long pLimitSpeed) {
        mLimitSpeed = pLimitSpeed;
    }

    public long getCurrentSpeed() {
        return mCurrentSpeed;
    }

    public void setCurrentSpeed(long pCurrentSpeed) {
        mCurrentSpeed = pCurrentSpeed;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    public int getErrCode() {
        return mErrCode;
    }

    public void setErrCode(int pErrCode) {
        mErrCode = pErrCode;
    }

    public String getErrMsg() {
        return mErrMsg;
    }

    public void setErrMsg(String pErrMsg) {
        mErrMsg = pErrMsg;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long pCreateTime) {
        mCreateTime = pCreateTime;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public void setModifyTime(long pModifyTime) {
        mModifyTime = pModifyTime;
    }

    public String getReserve() {
        return mReserve;
    }

    public void setReserve(String pReserve) {
        mReserve = pReserve;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String pMd5) {
        mMd5 = pMd5;
    }

    public String getMd5FilePath() {
        return mMd5FilePath;
    }

    public void setMd5FilePath(String pMd5File) {
        mMd5FilePath = pMd5File;
    }

    public String getMd5FileTaskId() {
        return mMd5FileTaskId;
    }

    public void setMd5FileTaskId(String pMd5FileTaskId) {
        mMd5FileTaskId = pMd5FileTaskId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel holds no field names, so the write order here must match the read order in
     * createFromParcel field for field; a new field needs a write and a read at the same position
     * in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getTaskType());
        dest.writeString(getId());
        dest.writeString(getGroupId());
        dest.writeString(getUrl());
        dest.writeString(getFilePath());
        dest.writeString(getMd5());
        dest.writeString(getMd5FilePath());
        dest.writeString(getMd5FileTaskId());
        dest.writeLong(getTotalSize());
        dest.writeLong(getCompleteSize());
        dest.writeLong(getCreateTime());
        dest.writeLong(getModifyTime());
        dest.writeInt(getStatus());
        dest.writeInt(getErrCode());
        dest.writeString(getErrMsg());
        dest.writeLong(getCurrentSpeed());
        dest.writeString(getReserve());
    }

    /**
     * The Parcelable contract requires this field; Android uses it to rebuild single objects and
     * arrays of this type.
     */
    public static final Parcelable.Creator<DownloadTaskInfo> CREATOR = new Parcelable.Creator<DownloadTaskInfo>() {
        @Override
        public DownloadTaskInfo[] newArray(int size) {
            return new DownloadTaskInfo[size];
        }

        @Override
        public DownloadTaskInfo createFromParcel(Parcel source) {
            // Starts from a new instance, so fields absent from the parcel keep its defaults.
            DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo();

            downloadTaskInfo.setTaskType(source.readInt());
            downloadTaskInfo.setId(source.readString());
            downloadTaskInfo.setGroupId(source.readString());
            downloadTaskInfo.setUrl(source.readString());
            downloadTaskInfo.setFilePath(source.readString());
            downloadTaskInfo.setMd5(source.readString());
            downloadTaskInfo.setMd5FilePath(source.readString());
            downloadTaskInfo.setMd5FileTaskId(source.readString());
            downloadTaskInfo.setTotalSize(source.readLong());
            downloadTaskInfo.setCompleteSize(source.readLong());
            downloadTaskInfo.setCreateTime(source.readLong());
            downloadTaskInfo.setModifyTime(source.readLong());
            downloadTaskInfo.setStatus(source.readInt());
            downloadTaskInfo.setErrCode(source.readInt());
            downloadTaskInfo.setErrMsg(source.readString());
            downloadTaskInfo.setCurrentSpeed(source.readLong());
            downloadTaskInfo.setReserve(source.readString());

            return downloadTaskInfo;
        }
    };
    public static Parcelable.Creator<DownloadTaskInfo> getCreator() {
        return CREATOR;
    }

    /**
     * 描述：获取 子任务 的 taskId
     */
    public static String getChildTaskID(String groupId, String url) {
        // Returns null unless CommonUtils.isEmpty judges both groupId and url non-empty.
        String id = null;

        if (!CommonUtils.isEmpty(groupId) && !CommonUtils.isEmpty(url)) {
            StringBuilder sBuilder = new StringBuilder();
            // Only the file name taken from url enters the id, so two urls ending in the same file
            // name within one group give the same child id.
            String fileName = NetworkUtils.getFileNameFromUrl(url);

            // The id is groupId, then DownloadConstants.ID_SEPARATOR, then the file name, so every
            // child id of group g1 starts with g1 and the separator.
            sBuilder.append(groupId);
            sBuilder.append(DownloadConstants.ID_SEPARATOR);
            sBuilder.append(fileName);

            id = sBuilder.toString();
        }

        return id;
    }
}
