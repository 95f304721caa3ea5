/*
 * Downloads every file listed in a request's DownloadTaskInfo list with Apache HttpClient,
 * resuming partial files through Range requests. executeDownload runs on the worker thread. Entry
 * 0 of the list is the group summary. A first pass asks the server for the size of each file whose
 * total is still 0, a second pass downloads each file with retries, and the file sizes are then
 * summed into the group. Progress goes through addCompleteSize and addTotalSize, which update both
 * the file's task and the group, and status goes out through DownloadBL.callBack. The request,
 * stream and file live in fields so that close(), called from another thread, can set the volatile
 * quit flag, interrupt the worker and abort the connection, while shouldExit is polled between
 * steps.
 */
package com.belvirio.download.downloader;

import android.content.Context;
import android.util.Log;

import com.belvirio.download.DownloadConstants;
import com.belvirio.download.DownloadManager;
import com.belvirio.download.OnUpdateDownloadTaskInfoListener;
import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.bl.DownloadBL;
import com.belvirio.download.dao.DaoHelper;
import com.belvirio.download.delivery.DownloadDelivery;
import com.belvirio.download.io.FileCacheWriter;
import com.belvirio.download.net.bandwidth.BandwidthLimiter;
import com.belvirio.download.net.bandwidth.DownloadLimiterInputStream;
import com.belvirio.download.request.DownloadRequest;
import com.belvirio.download.util.CommonUtils;
import com.belvirio.download.util.DownloadUtils;
import com.belvirio.download.util.NetworkUtils;
import com.belvirio.download.util.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandlerHC4;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 可关闭的下载器
 */
public class CloseableDownloader extends AbsCloseableDownloader implements DownloadManager.OnDownloadSpeedLimitChangeListener {

    private static final String TAG = CloseableDownloader.class.getSimpleName();

    private Context mContext;
    private DownloadDelivery mDelivery;

    /** 下载请求 */
    private DownloadRequest mRequest;

    /**
     * Handle for the file being written. transferData opens it, and it is kept in a field so that
     * closeFile can close it from either thread.
     */
    private RandomAccessFile mRaf;
    /**
     * Network stream for the current attempt, buffered and wrapped by the bandwidth limiter when
     * one exists. It is a field so that releaseResources can close it.
     */
    private InputStream mIs;

    /** 读写文件缓冲区，源码中默认分配4096字节，4KB */
    private byte[] mBuffer;

    /** 总共需要下载的字节数 */
    private long mTotalBytes = 0;

    /**
     * A new client, request and response are created on every attempt. They are held here so that
     * releaseResources, or close() on another thread, can abort and close them.
     */
    private CloseableHttpClient mHttpClient;
    private HttpGetHC4 mHttpGet;
    private CloseableHttpResponse mResponse;

    /**
     * Time of the last listener notification from addCompleteSize. It starts at 0, so the first
     * progress update always passes the interval test.
     */
    private long mLastUpdateTime;

    /** 跳转次数 */
    private int mRedirectionCount = 0;

    private OnUpdateDownloadTaskInfoListener mOnUpdateDownloadTaskInfoListener;

    /**
     * Backing array of FILE_CACHE_SIZE bytes for mFileCacheWriter. Bytes read from the network
     * collect here before onWrite writes them to disk.
     */
    private byte[] mFileCacheBuffer;
    /**
     * Volatile because close() sets it from a thread other than the one running the download loop.
     */
    private volatile boolean mQuit = false;
    /**
     * Shared with the DownloadLimiterInputStream built in transferData. onDownloadSpeedLimitChange
     * updates this same object, so a limit change reaches a stream that is already open.
     */
    private BandwidthLimiter mBandwidthLimiter;
    private DownloadManager mDownloadManager;
    private DaoHelper mDaoHelper;

    /**
     * Carries an IOException out of the FileCacheWriter callback, which cannot throw it. Callers
     * check this field after each write or flush and rethrow it.
     */
    private IOException mWriteFileException;

    /**
     * Nothing here sets it to false, so every client that is built gets the HttpClient retry
     * handler.
     */
    private boolean mHandleErrorByHttpClient = true;

    /** 当前正在下载的下载任务信息 */
    private DownloadTaskInfo mCurDownloadTaskInfo;

    /** 整组下载任务的下载信息 */
    private DownloadTaskInfo mGroupTaskInfo;

    /**
     * Created once in executeDownload and reset in transferData for each file. Because of that, an
     * error or cached bytes left from one file do not carry into the next.
     */
    private FileCacheWriter mFileCacheWriter;

    /**
     * Thread that runs executeDownload. quit() interrupts it to wake the sleep between retries.
     */
    private Thread mThread;

    /**
     * Ties this downloader to the request through setDownloader(this). The finally block of
     * executeDownload undoes that link.
     */
    public CloseableDownloader(DownloadRequest pRequest, DownloadDelivery pDelivery, OnUpdateDownloadTaskInfoListener pOnUpdateDownloadTaskInfoListener) {
        mRequest = pRequest;
        mDelivery = pDelivery;
        mOnUpdateDownloadTaskInfoListener = pOnUpdateDownloadTaskInfoListener;
        mContext = mRequest.getContext();
        mDownloadManager = DownloadManager.getInstance(mContext);
        mRequest.setDownloader(this);
        mDaoHelper = DaoHelper.getInstance(mContext);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void executeDownload() {
        // Saved first, so that a close() arriving at any later point can interrupt this thread.
        setThread(Thread.currentThread());

        try {
            String downloadId = mRequest.getDownloadId();
            String url = mRequest.getUrl();
            String path = mRequest.getDestFilePath();

            Log.d(TAG, "executeDownload start, thread : " + Thread.currentThread().getId()
                    + ", request id : " + downloadId
                    + ", url : " + url
                    + ", path : " + path);

            // 更新下载状态
            DownloadBL.callBack(mRequest, mGroupTaskInfo, mDelivery, downloadId, DownloadConstants.Status.START,
                    0, null);

            // A request that was cancelled, failed or quit before it started exits here, and the
            // finally block still releases resources.
            if (shouldExit(mRequest)) {
                return;
            }

            mWriteFileException = null;
            mFileCacheBuffer = new byte[DownloadConstants.FILE_CACHE_SIZE];
            mFileCacheWriter = new FileCacheWriter(mFileCacheBuffer) {

                // Called by FileCacheWriter when its cache must go to disk. Returning false means
                // nothing was written, either because the download is stopping or because the
                // write failed.
                @Override
                public boolean onWrite(boolean pFlush, byte[] pFileBuffer, int pOffset, int pBuffSize) {
                    if (shouldExit(mRequest)) {
                        return false;
                    }

                    try {
                        // Before transferData opens the file, mRaf is null. The call then writes
                        // nothing and still reports success.
                        if (mRaf != null) {
                            writeFile(pFileBuffer, pBuffSize);
                        }
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mWriteFileException = e;
                        return false;
                    }
                }
            };

            // The limiter is set up before any stream is created, and this object is registered as
            // a listener before the current limits are read. The listener is removed again in
            // finally and in close().
            mBandwidthLimiter = new BandwidthLimiter();
            mDownloadManager.addOnDownloadSpeedLimitChangeListener(this);
            boolean isLimitMaxRate = mDownloadManager.isDownloadSpeedLimit();
            int maxRate = mDownloadManager.getMaxDownloadSpeed();
            mBandwidthLimiter.setLimitMaxRate(isLimitMaxRate);
            mBandwidthLimiter.setMaxRate(maxRate);

            List<DownloadTaskInfo> tasks = mRequest.getDownloadTaskInfos();
            // Only lists with more than one entry are processed. Entry 0 is the group summary, and
            // entries 1 and later are the files.
            if (tasks != null && tasks.size() > 1) {
                mGroupTaskInfo = tasks.get(0);

                List<DownloadTaskInfo> downloadTasks = new LinkedList<>();
                List<DownloadTaskInfo> md5Tasks = new LinkedList<>();

                int size = tasks.size();
                // First pass. Every file whose total size is 0 gets a request made only to learn
                // its length, so that the group total is known before any bytes are downloaded.
                for (int i = 1; i < size; i++) {
                    if (shouldExit(mRequest)) {
                        break;
                    }

                    DownloadTaskInfo downloadTask = tasks.get(i);
                    if (0 == downloadTask.getTotalSize()) {
                        _executeDownload(downloadTask, true);
                    }
                    // Files with an empty getMd5FilePath go into the list that is downloaded
                    // first. All other files follow them in their original order.
                    if (CommonUtils.isEmpty(downloadTask.getMd5FilePath())) {
                        md5Tasks.add(downloadTask);
                    } else {
                        downloadTasks.add(downloadTask);
                    }
                }

                // After addAll, md5Tasks holds the full download order: files with an empty
                // getMd5FilePath first, then all the others.
                md5Tasks.addAll(downloadTasks);

                for (DownloadTaskInfo task : md5Tasks) {
                    if (shouldExit(mRequest)) {
                        break;
                    }

                    // writeFile counts bytes toward this field rather than toward a parameter, so
                    // it must be set before _executeDownload runs.
                    mCurDownloadTaskInfo = task;

                    // 如果目标文件已下载完成，则跳过，不进行下载
                    String filePath = task.getFilePath();
                    File file = new File(filePath);
                    // A file is skipped only if it is marked finished and the file on disk is at
                    // least as long as the recorded total. Otherwise it is downloaded again or
                    // resumed.
                    if (task.isFinish()
                            && file.exists()
                            && file.length() >= task.getTotalSize()) {
                        Log.w(TAG, "download Ignore because it had been finished! download id : "
                                + task.getId());
                        continue;
                    }

                    _executeDownload(task, false);
                }

                // 更新分组下载信息
                if (mGroupTaskInfo != null) {
                    // The group totals are rebuilt from the files themselves, entries 1 to size-1.
                    // For example, files at 4000/4000 and 1000/6000 give a group of 5000/10000.
                    long sumCompleteSize = 0;
                    long sumTotalSize = 0;
                    for (int i = 1; i < size; i++) {
                        DownloadTaskInfo downloadTask = tasks.get(i);
                        sumCompleteSize += downloadTask.getCompleteSize();
                        sumTotalSize += downloadTask.getTotalSize();
                    }
                    mGroupTaskInfo.setCompleteSize(sumCompleteSize);
                    mGroupTaskInfo.setTotalSize(sumTotalSize);
                    if (mOnUpdateDownloadTaskInfoListener != null) {
                        mOnUpdateDownloadTaskInfoListener.onUpdate(mGroupTaskInfo);
                    }
                }

                // 检查是否已完成下载
                if (mGroupTaskInfo != null && mGroupTaskInfo.isFinish()) {
                    // SUCCESSFUL is sent only when the rebuilt group reports itself finished.
                    // Failures are reported separately, inside _executeDownload.
                    DownloadBL.callBack(mRequest, mGroupTaskInfo, mDelivery, downloadId,
                            DownloadConstants.Status.SUCCESSFUL,
                            0, null);
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and swallowed. The finally block still runs the
            // cleanup.
            e.printStackTrace();
        } finally {
            // Runs on every exit path. It undoes the request link and the listener registration
            // made at the start.
            releaseResources();

            mRequest.setDownloader(null);
            mDownloadManager.removeOnDownloadSpeedLimitChangeListener(this);

            if (mGroupTaskInfo != null) {
                Log.d(TAG, "executeDownload end, total size : " + mGroupTaskInfo.getTotalSize() + ", complete size : " + mGroupTaskInfo.getCompleteSize());
            }
        }
    }

    /**
     * Called by DownloadManager while this object is registered. Before executeDownload creates
     * the limiter, the change is ignored.
     */
    @Override
    public void onDownloadSpeedLimitChange(boolean isLimitMaxRate, int maxRate) {
        if (mBandwidthLimiter != null) {
            mBandwidthLimiter.setLimitMaxRate(isLimitMaxRate);
            mBandwidthLimiter.setMaxRate(maxRate);
        }
    }

    /**
     * Downloads one file, or with pOnlyGetSize only reads its length, and retries after a pause
     * until the attempt ends. An attempt ends when a response is handled, an error is final, the
     * network is gone, or the download is stopped. A non-zero errCode is sent as FAILURE in the
     * outer finally block.
     */
    private void _executeDownload(DownloadTaskInfo pDownloadTask, boolean pOnlyGetSize) {
        Log.d(TAG, "_executeDownload start!");

        int errCode = DownloadConstants.ErrorCode.ERR_NORMAL;

        try {
            // HttpClient 请求最大重试次数
            final int maxRetryTimes = DownloadConstants.DOWNLOAD_MAX_RETRY_TIMES;
            int retryTimes = 0;
            // Set to true once an attempt reaches a result that must not be retried. It is read
            // after the inner finally block and at the top of the next pass.
            boolean shouldExit = false;

            // Each pass is one full attempt: checks, a new request, the response and the transfer.
            // Catches that leave shouldExit false lead to a sleep of SLEEP_BEFORE_RETRY and
            // another pass.
            while (true) {
                Log.d(TAG, "_executeDownload"
                        + ", max retry times : " + maxRetryTimes
                        + ", retry time : " + retryTimes
                );

                try {
                    if (shouldExit || shouldExit(mRequest)) {
                        return;
                    }

                    shouldExit = false;
                    errCode = DownloadConstants.ErrorCode.ERR_NORMAL;

                    // Every attempt marks the group as RUNNING again and clears the error from the
                    // previous attempt before it sends the callback.
                    mGroupTaskInfo.setStatus(DownloadConstants.Status.RUNNING);
                    mGroupTaskInfo.setErrCode(DownloadConstants.ErrorCode.ERR_NORMAL);
                    mGroupTaskInfo.setErrMsg(null);
                    DownloadBL.callBack(mRequest, mGroupTaskInfo, mDelivery, mRequest.getDownloadId(), DownloadConstants.Status.RUNNING,
                            0, null);

                    String url = pDownloadTask.getUrl();
                    String path = pDownloadTask.getFilePath();

                    Log.d(TAG, "_executeDownload"
                            + ", onlyGetSize: " + pOnlyGetSize
                            + ", url : " + url
                            + ", path : " + path
                    );

                    // A missing storage device or network returns at once. Both finally blocks
                    // run, so the code is sent as FAILURE and no retry happens.
                    boolean isStorageDeviceExist = StorageUtils.isStorageDeviceExist(path);
                    if (!isStorageDeviceExist) {
                        Log.e(TAG, "mount Path is empty or not exist! id : " + mRequest.getDownloadId());
                        errCode = DownloadConstants.ErrorCode.ERR_STORAGE_DEVICE_NOT_EXIST;
                        // Returning inside the try still runs both finally blocks, so a non-zero
                        // errCode is reported through a FAILURE callback.
                        return;
                    }

                    if (!NetworkUtils.isNetworkAvailable(mContext)) {
                        Log.e(TAG, "network is not available!");
                        errCode = DownloadConstants.ErrorCode.ERR_NETWORK_NO_AVAIALBE;
                        return;
                    }

                    // 配置超时时间
                    RequestConfig defaultRequestConfig = RequestConfig.custom()
                            .setSocketTimeout(DownloadConstants.SOCKET_TIME_OUT)
                            .setConnectTimeout(DownloadConstants.CONNECT_TIME_OUT)
                            .build();

                    // A new request is built on each attempt. A Range header from an earlier
                    // attempt is therefore never reused.
                    mHttpGet = new HttpGetHC4(url);
                    mHttpGet.setConfig(defaultRequestConfig);

                    // 当前文件大小
                    long currSize = 0;

                    // 是否已下载了一部分，有了一定的当前文件大小
                    File file = new File(path);
                    // The length of the file on disk is the resume point. If no file exists, the
                    // download starts from 0.
                    if (file.exists()) {
                        currSize = file.length();
                        Log.d(TAG, "found exist file, length : " + currSize);
                    }

                    // 检查已完成量是否正确
                    long lastCompleteSize = pDownloadTask.getCompleteSize();
                    // This makes the recorded progress match the file. For example, a recorded
                    // 5000 with a 3000-byte file gives diffSize 2000, and adding -2000 leaves
                    // 3000. The update is forced so the listener sees it at once.
                    if (currSize != lastCompleteSize) {
                        Log.w(TAG, "last complete size dose not equals the current file size");
                        Log.w(TAG, "last complete size : " + lastCompleteSize + ", current file size : " + currSize);
                        long diffSize = lastCompleteSize - currSize;
                        addCompleteSize(pDownloadTask, -diffSize, true);
                    }

                    // The size-only pass must still reach the server, so this early return applies
                    // only to real downloads.
                    if (!pOnlyGetSize && pDownloadTask.isFinish()) {
                        Log.w(TAG, "_executeDownload, download already finish! id : " + pDownloadTask.getId());
                        return;
                    }

                    // 如果有部分已下载文件，则继续以续传方式下载
                    if (!pOnlyGetSize && currSize > 0) {
                        // For example, with 3000 bytes on disk the header asks for "bytes=3000-",
                        // meaning everything from offset 3000 to the end. transferData appends at
                        // the same offset.
                        mHttpGet.removeHeaders("Range");
                        mHttpGet.addHeader("Range", "bytes=" + currSize + "-");
                    }

                    HttpClientBuilder httpClientBuilder = HttpClients.custom();

                    // LaxRedirectStrategy lets the client follow redirects for any method, so a
                    // redirect can still end in a 200 or 206 here.
                    httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());

                    if (mHandleErrorByHttpClient) {
                        // The client retries up to DOWNLOAD_MAX_RETRY_TIMES times on its own,
                        // including requests that were already sent. Those retries happen before
                        // this loop's own retry.
                        httpClientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandlerHC4(maxRetryTimes, true));
                    }
                    mHttpClient = httpClientBuilder.build();

                    // Stops before the blocking execute call if a stop arrived while the client
                    // was being built.
                    if (shouldExit(mRequest)) {
                        return;
                    }

                    long st = System.currentTimeMillis();
                    // 网络请求入口
                    mResponse = mHttpClient.execute(mHttpGet);
                    long et = System.currentTimeMillis();
                    Log.d(TAG, "execute, time : " + (et - st) + "ms");

                    st = System.currentTimeMillis();
                    // 获取HTTP返回码
                    int httpRespCode = mResponse.getStatusLine().getStatusCode();
                    et = System.currentTimeMillis();
                    Log.d(TAG, "getStatusCode : " + httpRespCode + ", time : " + (et - st) + "ms");

                    // A stop during the network call is checked before the response is used. The
                    // finally block then closes the response.
                    if (shouldExit(mRequest)) {
                        return;
                    }

                    // 200 and 206 carry data. Redirect codes that reach this switch end the
                    // attempt without an error. Any other status becomes a final error code.
                    switch (httpRespCode) {
                        case HttpStatus.SC_OK:
                        case HttpStatus.SC_PARTIAL_CONTENT:
                            // For a 206 response this is the length of the remaining range only,
                            // not of the whole file.
                            long contentLen = mResponse.getEntity().getContentLength();
                            // An unknown length (-1) is thrown as a generic Exception. It is
                            // mapped through checkNetWork(ERR_FAILED) and retried.
                            if (contentLen < 0) {
                                String excMsg = "contentLen is negative! " + contentLen + ", url : " + url;
                                Log.e(TAG, excMsg);
                                throw new Exception(excMsg);
                            }
                            // A 200 to a Range request carries the whole file, so the partial file
                            // is emptied and its bytes taken off the completed size.
                            if (HttpStatus.SC_OK == httpRespCode && !pOnlyGetSize && currSize > 0) {
                                new FileOutputStream(file).close();
                                addCompleteSize(pDownloadTask, -currSize, true);
                                currSize = 0;
                            }
                            // For example, a 206 with 3000 bytes on disk and a contentLen of 7000
                            // gives 10000. In the size-only pass, currSize is ignored and the
                            // total is contentLen. A stored total of 9000 gives diffSize -1000, so
                            // 1000 is added to both the task and the group.
                            long newTotalSize = (pOnlyGetSize ? 0 : currSize) + contentLen;
                            long preTotalSize = pDownloadTask.getTotalSize();
                            long diffSize = preTotalSize - newTotalSize;
                            if (0 != diffSize) {
                                Log.w(TAG, "pre total size not equals to new total size!"
                                        + " preTotalSize : " + preTotalSize
                                        + ", newTotalSize : " + newTotalSize
                                );
                                addTotalSize(pDownloadTask, -diffSize);
                            }
                            mTotalBytes = newTotalSize;
                            Log.d(TAG, "contentLen : " + contentLen +
                                    ", newTotalSize : " + newTotalSize);

                            // The size-only pass stops after the headers, and releaseResources
                            // aborts the body.
                            if (!pOnlyGetSize) {
                                st = System.currentTimeMillis();
                                InputStream is = mResponse.getEntity().getContent();
                                et = System.currentTimeMillis();
                                Log.d(TAG, "getInputStream, time : " + (et - st) + "ms");

                                transferData(is, mRequest, pDownloadTask);

                                // 正常退出时(即非中断退出)，刷新文件，确保文件写入
                                if (mFileCacheWriter != null) {
                                    Log.d(TAG, "download thread normal exit, flush file");
                                    // transferData leaves the last partial cache in the writer.
                                    // The flush writes it, and a failure during the flush shows up
                                    // in mWriteFileException.
                                    mFileCacheWriter.flush();

                                    if (mWriteFileException != null) {
                                        throw mWriteFileException;
                                    }
                                }
                            }
                            break;

                        case HttpStatus.SC_SEE_OTHER:
                        case HttpStatus.SC_TEMPORARY_REDIRECT:
                        case HttpStatus.SC_MOVED_PERMANENTLY:
                        case HttpStatus.SC_MOVED_TEMPORARILY:
                            Log.w(TAG, "_executeDownload, redirect");
                            break;

                        default:
                            // 4xx and 5xx statuses become the error code itself, such as 404. Any
                            // other status becomes ERR_FAILED. shouldExit is set next, so these
                            // are not retried.
                            errCode = onHttpRequestError(mResponse);
                            break;
                    }

                    // Reached only when a response was handled without an exception. The loop then
                    // returns after cleanup instead of retrying.
                    shouldExit = true;

                } catch (ConnectException e) {
                    // ConnectException is a SocketException, so it must be caught before
                    // SocketException to be reported as server unavailable. checkNetWork replaces
                    // the code with no-network when the device is offline. Like the other network
                    // catches, this one leaves shouldExit false, so the attempt is retried.
                    e.printStackTrace();
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_SERVER_UNAVAILABLE);
                } catch (SocketException e) {
                    e.printStackTrace();
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_NETWORK_ERROR);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_NETWORK_ERROR);
                } catch (NoHttpResponseException e) {
                    // NoHttpResponseException and the exceptions near it are IOExceptions. They
                    // are caught before the generic IOException handler so that each gets its own
                    // network error code.
                    e.printStackTrace();
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_SERVER_UNAVAILABLE);
                } catch (HttpRetryException e) {
                    e.printStackTrace();
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_NETWORK_ERROR);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_SERVER_UNAVAILABLE);
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is an IOException, so it is caught ahead of that
                    // handler. The file's permissions pick the code, write before read, and the
                    // error is final.
                    e.printStackTrace();
                    File file = new File(pDownloadTask.getFilePath());
                    if (!file.canWrite()) {
                        errCode = DownloadConstants.ErrorCode.ERR_FILE_COULD_NOT_WRITE;
                    } else if (!file.canRead()) {
                        errCode = DownloadConstants.ErrorCode.ERR_FILE_COULD_NOT_READ;
                    } else {
                        errCode = DownloadConstants.ErrorCode.ERR_FILE_NOT_EXIST;
                    }
                    shouldExit = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // handleIOError maps the exception, for example to a disk space error, with
                    // ERR_FAILED as the default.
                    errCode = DownloadUtils.handleIOError(mContext, mGroupTaskInfo, pDownloadTask.getFilePath(), e, DownloadConstants.ErrorCode.ERR_FAILED);
                    Log.d(TAG, "_executeDownload, handleIOError, errCode : " + errCode);
                    // Codes from ERR_FILE_TOO_LARGE (-116) to ERR_DISK_NOT_ENOUGH_SPACE (-108)
                    // end the download. Any other IO error code is retried.
                    if (errCode >= DownloadConstants.ErrorCode.ERR_FILE_TOO_LARGE
                            && errCode <= DownloadConstants.ErrorCode.ERR_DISK_NOT_ENOUGH_SPACE) {
                        shouldExit = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "_executeDownload unknown exception!");
                    errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_FAILED);
                } finally {
                    // Closes the file, request, stream, response and client after every attempt,
                    // so each retry starts with fresh objects.
                    releaseResources();
                }

                // If the network is lost after a failed attempt, the loop stops instead of
                // retrying. The errCode already set is reported as it is.
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    shouldExit = true;
                }

                if (shouldExit || shouldExit(mRequest)) {
                    return;
                }

                // The sleep is measured against the start time. An early wake that is not a stop
                // sleeps only for what is left; for example, waking 400 ms into a 1000 ms pause
                // sleeps about 600 ms more.
                long startTime = System.currentTimeMillis();
                long retryInterval = DownloadConstants.SLEEP_BEFORE_RETRY;
                while (System.currentTimeMillis() - startTime < retryInterval) {
                    long sleepTime = retryInterval - (System.currentTimeMillis() - startTime);
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "Thread.sleep is interrupted but we still have to check whether this download should exit? " + shouldExit(mRequest));
                            // Only an interrupt during a stop ends the pause. It is rethrown to
                            // the outer catch, and the errCode from the failed attempt is still
                            // sent as FAILURE.
                            if (shouldExit(mRequest)) {
                                throw e;
                            }
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(TAG, "_executeDownload is interrupted!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "_executeDownload unknown exception!");
            // Catches exceptions thrown outside the per-attempt try, such as from the retry sleep
            // logic. They are mapped like the unknown errors inside it.
            errCode = checkNetWork(DownloadConstants.ErrorCode.ERR_FAILED);
        } finally {
            Log.d(TAG, "_executeDownload end! errCode : " + errCode);
            // The cleanup runs again here because the early return in the outer try skips the
            // inner finally block.
            releaseResources();

            // errCode 0 means success or a stop without an error, so no FAILURE callback is sent. A
            // -100 also records the download in the manager's no-network list.
            if (DownloadConstants.ErrorCode.ERR_NORMAL != errCode) {
                if (DownloadConstants.ErrorCode.ERR_NETWORK_NO_AVAIALBE == errCode) {
                    mDownloadManager.addNoNetworkDownloads(mRequest.getDownloadId());
                }
                DownloadBL.callBack(mRequest, mGroupTaskInfo, mDelivery, mRequest.getDownloadId(), DownloadConstants.Status.FAILURE, errCode, null);
            }
        }
    }

    /**
     * Turns a non-data status into an error code and logs a short error body for diagnosis.
     */
    private int onHttpRequestError(CloseableHttpResponse pHttpResponse) {
        int errCode = 0;

        int statusCode = pHttpResponse.getStatusLine().getStatusCode();
        Log.d(TAG, "onHttpRequestError, statusCode : " + statusCode);
        // For example, 503 returns 503, while a status such as 304 returns ERR_FAILED.
        if (statusCode >= 400 && statusCode < 500) {
            Log.e(TAG, "onHttpRequestError, Client Error");
            errCode = statusCode;
        } else if (statusCode >= 500 && statusCode < 600) {
            Log.e(TAG, "onHttpRequestError, Server Error");
            errCode = statusCode;
        } else {
            errCode = DownloadConstants.ErrorCode.ERR_FAILED;
        }

        HttpEntity entity = pHttpResponse.getEntity();

        if (entity != null) {
            long len = entity.getContentLength();
            // The body is read only when its length is known (-1 means unknown) and below 2048
            // bytes, so that a large error page is not pulled into memory.
            if (len != -1 && len < 2048) {
                try {
                    String response = EntityUtils.toString(entity);
                    Log.w(TAG, "onHttpRequestError, response : " + response);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return errCode;
    }

    /**
     * Every network-related failure goes through here. When the device is offline, the outer
     * finally block also adds the download to the manager's no-network list.
     */
    private int checkNetWork(int status) {
        // 网络是否可用
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(mContext);
        return (isNetworkAvailable ? status : DownloadConstants.ErrorCode.ERR_NETWORK_NO_AVAIALBE);
    }

    /**
     * Appends the response body to the task's file until the file reaches the task's total size,
     * the stream ends, or a stop is requested. Bytes go through mFileCacheWriter, and its cached
     * tail is left for the caller to flush.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void transferData(InputStream is, DownloadRequest request, DownloadTaskInfo pDownloadTask) throws IOException {
        if (is == null) {
            return;
        }

        if (shouldExit(request)) {
            return;
        }

        File file = new File(pDownloadTask.getFilePath());
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            // mkdirs can fail when the directory already exists, so the error is raised only if
            // the directory is still missing afterwards.
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs() && !parentFile.isDirectory()) {
                Log.e(TAG, "Creating missing parent directories failed!");
                throw new IOException("Creating missing parent directories failed!");
            }
        }

        // "rw" creates the file when it is missing and keeps any existing bytes, which the resume
        // depends on.
        mRaf  = new RandomAccessFile(file, "rw");
        long readFileLen = mRaf.length();
        // Writing starts at the current end of the file, matching the Range start sent in the
        // request.
        if (readFileLen > 0) {
            mRaf.seek(readFileLen);
        }

        // 缓冲读取网络输入流
        long st = System.currentTimeMillis();
        InputStream bufferedIs = new BufferedInputStream(is);
        // Reads go through the buffer first and then the limiter, so the speed limit applies to
        // data as the loop reads it.
        if (null != mBandwidthLimiter) {
            mIs = new DownloadLimiterInputStream(bufferedIs, mBandwidthLimiter);
        } else {
            mIs = bufferedIs;
        }
        long et = System.currentTimeMillis();
        Log.d(TAG, "getInputStream, time : " + (et - st) + "ms");
        if (mIs != null) {
            // The read buffer is allocated once and reused for every file and attempt of this
            // downloader.
            if (mBuffer == null) {
                mBuffer = new byte[DownloadConstants.BUFFER_SIZE];
            }
            // The error and cache are cleared so that state from an earlier file or attempt does
            // not trigger a false error or write stale bytes.
            mWriteFileException = null;
            mFileCacheWriter.reset();

            long totalBytes = pDownloadTask.getTotalSize();

            // readFileLen counts bytes already on disk plus bytes read in this call. For example,
            // with a total of 10000 and 3000 on disk, a read of 4096 moves it to 7096, and the
            // loop stops once it reaches 10000.
            while (totalBytes > readFileLen) {
                if (shouldExit(request)) {
                    Log.d(TAG, "download has canceled, download id: " + request.getDownloadId());
                    break;
                }

                // Blocks until data arrives. An abort from close() makes this read fail, which
                // ends the loop with an IOException.
                int len = readFromInputStream(mBuffer, mIs);

                if (-1 == len) {
                    Log.d(TAG, "break download because we get END of STREAM.");
                    break;
                } else {
                    if (mFileCacheWriter != null) {
                        // The writer may only cache the bytes. Any disk error from onWrite is
                        // rethrown right away, so the loop does not keep reading after a failed
                        // write.
                        mFileCacheWriter.write(mBuffer, 0, len);

                        if (mWriteFileException != null) {
                            throw mWriteFileException;
                        }
                    } else {
                        writeFile(mBuffer, len);
                    }

                    // This counts bytes read, not bytes confirmed on disk. Bytes still held in the
                    // cache are written by the later flush.
                    readFileLen += len;
                }
            }
        }
    }

    /**
     * Called from onWrite. It appends the bytes at the file position and counts them toward
     * mCurDownloadTaskInfo and the group.
     */
    private void writeFile(byte[] pBuffer, int pLength) throws IOException {
        mRaf.write(pBuffer, 0, pLength);
        DownloadTaskInfo downloadTask = mCurDownloadTaskInfo;
        addCompleteSize(downloadTask, pLength, false);
        if (downloadTask.isFinish()) {
            Log.d(TAG, "finish task, id : " + downloadTask.getId());
        }
    }

    /**
     * Adjusts the file's task and the group by the same signed amount, so the group total stays
     * equal to the sum of the files. The listener is told every time.
     */
    private void addTotalSize(DownloadTaskInfo pDownloadTask, long pSize) {
        pDownloadTask.addTotalSize(pSize);

        if (mGroupTaskInfo != null) {
            mGroupTaskInfo.addTotalSize(pSize);
        }

        if (mOnUpdateDownloadTaskInfoListener != null) {
            mOnUpdateDownloadTaskInfoListener.onUpdate(pDownloadTask);
        }
    }

    /**
     * Adjusts completed bytes for the task and the group by a signed amount. The listener is
     * notified on completion, on a forced update, or when UPDATE_DOWNLOAD_TASK_INTERVAL has passed
     * since the last notification; other updates are counted but not reported.
     */
    private void addCompleteSize(DownloadTaskInfo pDownloadTask, long pAddSizeValue, boolean pForceUpdate) {
        pDownloadTask.addCompleteSize(pAddSizeValue);

        if (mGroupTaskInfo != null) {
            mGroupTaskInfo.addCompleteSize(pAddSizeValue);
        }

        if (mOnUpdateDownloadTaskInfoListener != null) {
            long currTime = System.currentTimeMillis();

            // 下载完成、强制更新、每秒更新一次，改善实时显示下载速度
            if (pDownloadTask.isFinish() || pForceUpdate || (currTime - mLastUpdateTime >= DownloadConstants.UPDATE_DOWNLOAD_TASK_INTERVAL)) {
                mOnUpdateDownloadTaskInfoListener.onUpdate(pDownloadTask);
                mLastUpdateTime = currTime;
            }
        }
    }

    /**
     * Returns the number of bytes read, up to the buffer length, or -1 at the end of the stream.
     */
    private int readFromInputStream(byte[] pBuff, InputStream is) throws IOException {
        return is.read(pBuff);
    }

    /**
     * Closes every per-attempt object. Each step sits in its own try block, so one failure does
     * not skip the rest. It may be called from the worker thread or from close() on another
     * thread.
     */
    private void releaseResources() {
        closeFile();

        // Aborting the request makes a read blocked on the worker thread fail. This is how close()
        // stops a transfer that is in progress.
        if (mHttpGet != null) {
            try {
                long st = System.currentTimeMillis();
                mHttpGet.abort();
                long et = System.currentTimeMillis();
                Log.d(TAG, "httpGet abort time : " + (et - st) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                long st = System.currentTimeMillis();
                mHttpGet.releaseConnection();
                long et = System.currentTimeMillis();
                Log.d(TAG, "httpGet releaseConnection time : " + (et - st) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The stream is closed after the request is aborted, so closing does not wait on a live
        // connection.
        if (mIs != null) {
            try {
                long st = System.currentTimeMillis();
                mIs.close();
                long et = System.currentTimeMillis();
                Log.d(TAG, "InputStream close time : " + (et - st) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // closeQuietly swallows IO errors. The try block here only guards against other
        // exceptions.
        if (mResponse != null) {
            try {
                long st = System.currentTimeMillis();
                HttpClientUtils.closeQuietly(mResponse);
                long et = System.currentTimeMillis();
                Log.d(TAG, "response close time : " + (et - st) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mHttpClient != null) {
            try {
                long st = System.currentTimeMillis();
                HttpClientUtils.closeQuietly(mHttpClient);
                long et = System.currentTimeMillis();
                Log.d(TAG, "httpclient close time : " + (et - st) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭文件
     */
    public void closeFile() {
        // Closes the file handle if one was opened. The field is not cleared, so a later call
        // closes the same handle again.
        if (mRaf != null) {
            try {
                long st = System.currentTimeMillis();
                mRaf.close();
                long et = System.currentTimeMillis();
                Log.d(TAG, "RandomAccessFile.close() time : " + (et - st) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void silentCloseInputStream(final InputStream is) {
        new Thread() {
            public void run() {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "close input stream exception", e);
                }
            }
        }.start();
    }

    /**
     * The single stop test polled throughout the download. It is true after quit(), when the
     * request is cancelled, or when DownloadBL already counts it as failed.
     */
    private boolean shouldExit(DownloadRequest request) {
        // 停止下载
        if (isQuit() || request.isCanceled() || DownloadBL.isDownloadFailed(request)) {
            return true;
        }

        return false;
    }

    protected void setQuit(boolean pQuit) {
        mQuit = pQuit;
    }

    protected boolean isQuit() {
        return mQuit;
    }

    /**
     * The flag makes every later shouldExit check return true. The interrupt wakes the worker
     * thread from the sleep between retries.
     */
    protected void quit() {
        setQuit(true);

        if (getThread() != null) {
            getThread().interrupt();
        }

        Log.d(TAG, "download quit!");
    }

    private HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            if (executionCount >= DownloadConstants.MAX_RETRY_COUNT) {
                // Do not retry if over max retry count
                return false;
            }

            if (exception instanceof InterruptedIOException) {
                // Timeout
                return false;
            }

            if (exception instanceof UnknownHostException) {
                // Unknown host
                return false;
            }

            if (exception instanceof ConnectTimeoutException) {
                // Connect timeout
                return false;
            }

            if (exception instanceof SSLException) {
                // SSL handshake exception
                return false;
            }

            HttpClientContext clientContext = HttpClientContext
                    .adapt(context);
            HttpRequest request = clientContext.getRequest();
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            if (idempotent) {
                // Retry if the request is considered idempotent
                return true;
            }
            return false;
        }
    };

    /**
     * Usually called from another thread. It sets the quit flag, aborts the connection to unblock
     * the worker, and stops receiving speed limit changes.
     */
    @Override
    public void close() {
        Log.d(TAG, "close");
        quit();

        releaseResources();

        if (mDownloadManager != null) {
            mDownloadManager.removeOnDownloadSpeedLimitChangeListener(this);
        }
    }

    /**
     * Synchronized because the worker thread sets the thread and the closing thread reads it.
     */
    public synchronized Thread getThread() {
        return mThread;
    }

    public synchronized void setThread(Thread pThread) {
        mThread = pThread;
    }
}
