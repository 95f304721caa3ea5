/*
 * Keeps a process-wide registry of download tasks, where each task is a group record plus one
 * record per file, and drives them through a shared request queue. Records are loaded from the DAO
 * into an in-memory cache keyed by download id, and the list head is always the group record. add,
 * resume, pause and remove go through the cache, the request queue and the DAO. A single-thread
 * executor writes progress updates to the DAO. Storage mount broadcasts and network broadcasts
 * cancel affected downloads, remember their ids and resume them once the volume or the network
 * comes back.
 */
package com.belvirio.download;

import static com.belvirio.download.util.CommonUtils.isEmpty;
import static com.belvirio.download.util.FileUtils.deleteRecursively;
import static com.belvirio.download.util.NetworkUtils.getFileNameFromUrl;
import static com.belvirio.download.util.NetworkUtils.isNetworkAvailable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvirio.download.aidl.DownloadTaskInfo;
import com.belvirio.download.bl.DownloadBL;
import com.belvirio.download.dao.DaoHelper;
import com.belvirio.download.dao.IDao;
import com.belvirio.download.delivery.DownloadDelivery;
import com.belvirio.download.receiver.MountReceiver;
import com.belvirio.download.receiver.MountReceiver.MountState;
import com.belvirio.download.request.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager implements IDownloadManager, 
	MountReceiver.OnMountStateChangeListener {

	private static final String TAG = DownloadManager.class.getSimpleName();
	
	/** 单例的实例对象 */
	private volatile static DownloadManager MANAGER = null;
	
	/**
	 * Guards init and release so that each runs at most once per cycle; read and written only
	 * through the synchronized accessors.
	 */
	private boolean mInit;
	private Context mContext;
	private DownloadRequestQueue mDownloadRequestQueue;
	/**
	 * Cache from download id to its task records: index 0 is the group record and the children
	 * follow, as built by add or getDownloadTaskInfos.
	 */
	private Map<String, List<DownloadTaskInfo>> mTaskInfosMap;
	/**
	 * Ids of downloads cancelled because their storage volume was unmounted; the mount handler
	 * resumes them when a matching volume is mounted.
	 */
	private Queue<String> mBadRemoveDownloads;
	private IDao<DownloadTaskInfo> mIDao;
	
	private ExecutorService mExecutorServiceUpdateDao;
	private ExecutorService mExecutorServiceOnMountChange;
		
	private DownloadDelivery mDelivery;

	private OnUpdateDownloadTaskInfoListener mUpdateDownloadTaskInfoListener;

	private StringBuilder mSb;
	
	private MountReceiver mMountReceiver;
	/**
	 * Mount state by volume path, written on each mount or unmount event.
	 */
	private Map<String, Boolean> mMountDeviceStatus;
	
	private BroadcastReceiver mNetworkStateReceiver;
	/**
	 * Ids that were downloading when the network went down; NetWorkStateReceiver resumes them when
	 * connectivity returns.
	 */
	private Queue<String> mNoNetworkDownloads;
	
	private boolean mIsDownloadSpeedLimit = false;
	private int mMaxDownloadSpeed = 0;
	private Set<OnDownloadSpeedLimitChangeListener> mListeners;
	
	/** 单例模式 */
	public static DownloadManager getInstance(Context context) {
		// Lock-free fast path; the second null check inside the lock stops two threads from both
		// creating an instance. The context is used only on first creation.
		if(MANAGER == null) {
			synchronized(DownloadManager.class) {
				if(MANAGER == null) {
					MANAGER = new DownloadManager(context);
				}
			}
		}
		
		// Re-runs init if release was called, so a released singleton is usable again.
		if(!MANAGER.isInit()) {
			MANAGER.init(0);
		}
		
		return MANAGER;
	}
	
	/** 单例模式 */
	private DownloadManager(Context context) {
		mContext = context;
		
		// The constructor sets mInit, so the init call in getInstance is a no-op right after
		// construction.
		init(0);
	}
	
	private DownloadManager(Context context, int pThreadPoolSize) {
		mContext = context;
		
		init(pThreadPoolSize);
	}

	public synchronized void init(int pThreadPoolSize) {
		Log.d(TAG, "init");
		
		// Idempotent: a second call, or a call with a different pool size, is ignored until
		// release resets the flag.
		if(isInit()) {
			return;
		}
		
		setInit(true);
		
		// Two separate single-thread executors keep DAO writes ordered among themselves and mount
		// handling ordered among themselves, and neither blocks the caller.
		mExecutorServiceUpdateDao = Executors.newSingleThreadExecutor();
		mExecutorServiceOnMountChange = Executors.newSingleThreadExecutor();
		
		mListeners = new LinkedHashSet<OnDownloadSpeedLimitChangeListener>();
		
		mSb = new StringBuilder();
		mTaskInfosMap = new ConcurrentHashMap<String, List<DownloadTaskInfo>>();
		mBadRemoveDownloads = new ConcurrentLinkedQueue<String>();
		mNoNetworkDownloads = new ConcurrentLinkedQueue<String>();
		mIDao = DaoHelper.getInstance(mContext);
		mDelivery = new DownloadDelivery(new Handler(Looper.getMainLooper()), mContext);
		mUpdateDownloadTaskInfoListener = new UpdateDownloadTaskInfoListener();
		
		// A pool size of zero or less selects the queue's own default constructor.
		if(pThreadPoolSize <= 0) {
			mDownloadRequestQueue = new DownloadRequestQueue(mDelivery, 
					mUpdateDownloadTaskInfoListener);
		} else {
			mDownloadRequestQueue = new DownloadRequestQueue(pThreadPoolSize, 
					mDelivery, mUpdateDownloadTaskInfoListener);
		}
		mDownloadRequestQueue.start();
		
		registerReceiver();
		
		// Warms the cache with every persisted task in grouped form, so cache-only lookups (such
		// as the mount handler's) can find tasks from earlier runs.
		List<String> ids = mIDao.getAllDownloadTaskID();
        if(ids != null) {
            for (String id : ids) {
                Log.d(TAG, "getAllDownloadTaskID, id : " + id);
                getDownloadTaskInfos(true, id);
            }
        }
	}
	
	public synchronized void release() {
		Log.d(TAG, "release");
		
		// The flag is cleared first so that getInstance calls init again on next use.
		if(!isInit()) {
			return;
		}
		setInit(false);
		
		mBadRemoveDownloads.clear();
		mNoNetworkDownloads.clear();
		
		if(mDownloadRequestQueue != null) {
			mDownloadRequestQueue.release();
		}
		
		// shutdown lets already submitted DAO writes and mount tasks finish but refuses new ones;
		// the submitters check isShutdown and silently drop later work.
		shutdownExecutor(mExecutorServiceUpdateDao);
		shutdownExecutor(mExecutorServiceOnMountChange);
		
		unregisterReceiver();
	}

	private void shutdownExecutor(ExecutorService executorService) {
		if(executorService != null 
				&& !executorService.isShutdown()) {
			executorService.shutdown();
		}
	}
	
	public synchronized void registerReceiver() {
		// Recreated on every registration, so mount history from before a release is discarded.
		mMountDeviceStatus = new HashMap<String, Boolean>();
		mMountReceiver = new MountReceiver(mContext, this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver's constructor records the current connectivity, so only a real change of
		// availability in a later broadcast triggers pausing or resuming.
		mNetworkStateReceiver = new NetWorkStateReceiver();
		mContext.registerReceiver(mNetworkStateReceiver, filter);
		
        Log.d(TAG, "registerReceiver");
	}

	public synchronized void unregisterReceiver() {
		if(mMountReceiver != null) {
			mContext.unregisterReceiver(mMountReceiver);
		}
		
		if(mNetworkStateReceiver != null) {
			mContext.unregisterReceiver(mNetworkStateReceiver);	
		}
		
		Log.d(TAG, "unregisterReceiver");
	}
	
	@Override
	public void onMountStateChange(final String pPath, final MountState pState) {
		// Events with no state or an empty path are dropped before reaching the executor.
		if(pState == null || isEmpty(pPath)) {
			return;
		}
		
		Log.d(TAG, "onMountStateChange, path : " + pPath + ", state : " + pState);
		_onMountStateChange(pPath, pState);
	}
	
	private void _onMountStateChange(final String pPath, final MountState pState) {
		// After release the executor is shut down and the event is ignored rather than rejected.
		if(mExecutorServiceOnMountChange == null 
				|| mExecutorServiceOnMountChange.isShutdown()) {
			return;
		}
				
		Runnable task = new Runnable() {
			public void run() {
				if(MountState.Mount == pState) {
					mMountDeviceStatus.put(pPath, true);
					// Nothing to resume when the cache has no tasks at all.
					List<String> ids = getAllDownloadTaskIds();
					if(ids == null || ids.size() <= 0) {
						return;
					}
					
					List<String> downloadIds = null;
					// Matching ids are collected and removed through the iterator first, then
					// resumed after the loop, so resume never runs while the queue is being
					// walked.
					Iterator<String> iterator = mBadRemoveDownloads.iterator();
					while(iterator.hasNext()) {
						String id = iterator.next();
						// Cache-only lookup: a task removed meanwhile yields null and is skipped,
						// but stays in the queue.
						DownloadTaskInfo taskInfo = getDownloadTaskInfo(id, true);
						if(taskInfo == null) {
							continue;
						}
						
						String filePath = taskInfo.getFilePath();
						if(isEmpty(filePath)) {
							continue;
						}
						
						// A task belongs to the volume when its file path lies under the volume
						// path.
						if((filePath + "/").startsWith(pPath + "/")) {
							Log.d(TAG, "resume the corresponding download request, id : " 
									+ id + ", file path : " + filePath);
							iterator.remove();
							if(downloadIds == null) {
								downloadIds = new ArrayList<String>();
							}
							downloadIds.add(id);
						}
					}
					
					if(downloadIds != null) {
						for(String downloadId : downloadIds) {
							boolean success = resume(downloadId);
							if(success) {
								// Only a successful resume is reported as an automatic resume.
								DownloadBL.callbackAutoResume(mContext, downloadId);
							}
						}
					}
				} else {
					mMountDeviceStatus.put(pPath, false);
					// Only active requests are considered; paused or finished tasks on the volume
					// are not recorded for later resume.
					List<String> downloadIds = getAllDownloadingTaskIds();
					if(downloadIds == null) {
						return;
					}
					
					for(String id : downloadIds) {
						DownloadTaskInfo taskInfo = getDownloadTaskInfo(id, false);
						if(taskInfo == null) {
							continue;
						}
						
						String filePath = taskInfo.getFilePath();
						if(filePath == null) {
							continue;
						}
						
						// Appending "/" to both sides makes the prefix test match whole path
						// segments: volume "/mnt/sdcard" matches "/mnt/sdcard/a.apk" and
						// "/mnt/sdcard" itself, but not "/mnt/sdcard2/a.apk".
						if((filePath + "/").startsWith(pPath + "/")) {
							Log.d(TAG, "cancel the corresponding download request, id : " 
									+ id + ", file path : " + filePath);
							// Recorded before cancelling so that the id is already queued for the
							// mount handler when the request stops.
							mBadRemoveDownloads.add(id);
							cancel(id);
						}
					}
				}
			}
		};
		
		mExecutorServiceOnMountChange.submit(task);
	}

	public boolean isDownloading(String downloadId) {
		return mDownloadRequestQueue.isDownloading(downloadId);
	}

	public int getTaskSize() {
		// Returns 0 rather than throwing when the queue has not been created.
		return mDownloadRequestQueue == null ? 0 : mDownloadRequestQueue.getDownloadingSize();
	}
	
	public boolean cancel(String downloadId) {
		if(isEmpty(downloadId)) {
			return false;
		}
		
		// The call is timed only to log how long the queue takes to stop the request.
		long st = System.currentTimeMillis();
		boolean success = mDownloadRequestQueue.cancel(downloadId);
		long et = System.currentTimeMillis();
		
		Log.d(TAG, "cancel, downloadId : " + downloadId + ", time : " + (et - st) + "ms");
		return success;
	}

	public void cancelAll() {
		mDownloadRequestQueue.cancelAll();
	}
	
	@Override
	public synchronized DownloadTaskInfo getDownloadTaskInfo(String id, boolean onlyGetFromCache) {
		if(id == null) {
			return null;
		}
		
		DownloadTaskInfo taskInfo = null;
		List<DownloadTaskInfo> taskInfos = null;
		
		if(onlyGetFromCache) {
			if(mTaskInfosMap != null) {
				taskInfos = mTaskInfosMap.get(id);
			}
		} else {
			taskInfos = getDownloadTaskInfos(true, id);
		}
		
		if(taskInfos != null && taskInfos.size() > 0) {
			taskInfo = taskInfos.get(0);
		}
		
		return taskInfo;
	}
	
	@Override
	public List<String> getAllDownloadingTaskIds() {
		// Lists only requests the queue currently holds, unlike getAllDownloadTaskIds, which lists
		// every cached task.
		return mDownloadRequestQueue.getAllDownloadRequestId();
	}
	
	@Override
	public List<String> getAllDownloadTaskIds() {
		// Returns a snapshot of the cache keys; an empty list means no tasks, and null is returned
		// only when the cache map does not exist.
		List<String> taskIds = null;
		if(mTaskInfosMap != null) {
			taskIds = new ArrayList<String>();
			Set<Entry<String, List<DownloadTaskInfo>>> entries = mTaskInfosMap.entrySet();
			for(Entry<String, List<DownloadTaskInfo>> entry : entries) {
				taskIds.add(entry.getKey());
			}
			return taskIds;
		}
		return taskIds;
	}
	
	public void pauseAllDownload() {
		Log.d(TAG, "pauseAllDownload");
		
		// Pausing is cancelling: the requests stop but records stay in the cache and the DAO, so
		// resume can restart them.
		cancelAll();
	}
	
	/**
	 * Cache first, then DAO. The cache is keyed by id alone, so whichever form is loaded first is
	 * what later calls for that id get. Only a non-null DAO result is cached.
	 */
	public synchronized List<DownloadTaskInfo> getDownloadTaskInfos(boolean isGroup,
			String id) {
		if(id == null) {
			return null;
		}
		
		List<DownloadTaskInfo> taskInfos = null;
		
		if(mTaskInfosMap != null) {
			taskInfos = mTaskInfosMap.get(id);
		}
		
		if(taskInfos == null) {
			taskInfos = mIDao.getDownloadTaskInfo(isGroup, id);
			
			if(taskInfos != null) {
				// Reorders DAO rows so that the first row whose id equals its group id becomes the
				// head, with totals summed from all other rows. Example: rows A(total 100, done
				// 40), G, B(total 50, done 50) give G(total 150, done 90), A, B. With no such row
				// the list holds children only.
				if(isGroup) {
					DownloadTaskInfo groupDownloadTaskInfo = null;
					List<DownloadTaskInfo> downloadTaskInfos = new LinkedList<DownloadTaskInfo>();
					
					long totalSize = 0L;
					long completeSize = 0L;
					
	                for (DownloadTaskInfo downloadTaskInfo : taskInfos) {
	                    String downloadId = downloadTaskInfo.getId();
	                    String groupId = downloadTaskInfo.getGroupId();
	                    
	                    if(groupDownloadTaskInfo == null 
	                            && downloadId != null 
	                            && groupId != null 
	                            && downloadId.equals(groupId)) {
	                        groupDownloadTaskInfo = downloadTaskInfo;
	                    } else {
	                        downloadTaskInfos.add(downloadTaskInfo);
	                        
	                        totalSize += downloadTaskInfo.getTotalSize();
	                        completeSize += downloadTaskInfo.getCompleteSize();
	                    }
	                }
	                
	                if(groupDownloadTaskInfo != null) {
	                    groupDownloadTaskInfo.setCompleteSize(completeSize);
	                    groupDownloadTaskInfo.setTotalSize(totalSize);
	                    downloadTaskInfos.add(0, groupDownloadTaskInfo);
	                }
	                
	                taskInfos = downloadTaskInfos;
				}
			
				mTaskInfosMap.put(id, taskInfos);
			}
		}
		
		return taskInfos;
	}

	@Override
	public synchronized String add(DownloadRequest request, String[] urls, long[] fileSizes) {
		if(urls == null) {
			throw new IllegalArgumentException("Download urls cannot be null");
		}
		
		// 检查request
		String downloadId = checkAdd(request);
		
		if(isEmpty(downloadId)) {
			Log.d(TAG, "checkAdd failed! add download method return.");
			return null;
		}
		
		List<DownloadTaskInfo> taskInfos = new ArrayList<DownloadTaskInfo>();
		for(int i = 0; i < urls.length; ++i) {
			String url = urls[i];
			DownloadTaskInfo tmpInfo = new DownloadTaskInfo();
			tmpInfo.setUrl(url);
			// Read after checkAdd, so a generated id is used as the group id when the request had
			// none.
			tmpInfo.setGroupId(request.getDownloadId());
			tmpInfo.setTotalSize(fileSizes[i]);
			taskInfos.add(tmpInfo);
		}
		
		return add(request, taskInfos);
	}

	@Override
	public String add(DownloadRequest request, List<DownloadTaskInfo> pTaskInfos) {
		Log.d(TAG, "add");
		if(pTaskInfos == null) {
			throw new IllegalArgumentException("Download task infos cannot be null");
		}
		
		// 检查request
		String downloadId = checkAdd(request);
		
		if(isEmpty(downloadId)) {
			Log.d(TAG, "checkAdd failed! add download method return.");
			return null;
		}
		
		List<DownloadTaskInfo> taskInfos = new ArrayList<DownloadTaskInfo>();
		DownloadTaskInfo groupDownloadInfo = new DownloadTaskInfo();
		// The group record is marked by having its id equal to its group id, the rule
		// getDownloadTaskInfos uses to find the head again.
		groupDownloadInfo.setId(downloadId);
		groupDownloadInfo.setGroupId(downloadId);
		groupDownloadInfo.setTaskType(request.getDownloadTaskType());
		groupDownloadInfo.setFilePath(request.getDestFilePath());
		groupDownloadInfo.setReserve(request.getReserve());
		taskInfos.add(0, groupDownloadInfo);
		taskInfos.addAll(pTaskInfos);
		
		return _add(downloadId, request, taskInfos, true) ? downloadId : null;
	}
	
	/**
	 * Shared by add (isNew true) and resume (isNew false). Reconciles the records with the files
	 * on disk, caches them, attaches them to the request, then either reports success straight
	 * away or queues the request. Returns whether either path succeeded.
	 */
	private boolean _add(String downloadId, DownloadRequest request, List<DownloadTaskInfo> taskInfos, boolean isNew) {
		Log.d(TAG, "_add, downloadId : " + downloadId + ", isNew : " + isNew);
		
		if(isEmpty(downloadId) 
				|| taskInfos == null 
				|| taskInfos.size() == 0) {
			return false;
		}
		
		// 检测当前任务是否正在下载
		if(isDownloading(downloadId)) {
			Log.e(TAG, "the download requst is already downloading");
			return false;
		}
		
		String destFilePath = request.getDestFilePath();
				
		// Takes the group record from index 0, so the list must already be in grouped form.
		DownloadTaskInfo groupDownloadInfo = updateDownloadTaskInfo(downloadId, destFilePath, isNew, taskInfos);
		
		mTaskInfosMap.put(downloadId, taskInfos);
		
		request.setTaskInfos(taskInfos);
		
		boolean retVal = false;
		// When the group record already reports finished, the SUCCESSFUL callback is delivered at
		// once and nothing is queued, yet the call still counts as a success.
		if(groupDownloadInfo.isFinish()) {
			Log.w(TAG, "already finish! downloadId : " + downloadId);
			
			DownloadBL.callBack(request, groupDownloadInfo, mDelivery, downloadId, 
					DownloadConstants.Status.SUCCESSFUL, 0, null);
			retVal = true;
		} else {
			retVal = mDownloadRequestQueue.add(request);
		}
		
		return retVal;
	}
	
	@Override
	public DownloadTaskInfo forceUpdateDownloadTaskInfo(String pId) {
		Log.d(TAG, "forceUpdateDownloadTaskInfo, id : " + pId);
		DownloadTaskInfo groupDownloadTaskInfo = null;
		List<DownloadTaskInfo> taskInfos = getDownloadTaskInfos(true, pId);
		if(taskInfos != null && taskInfos.size() > 0) {
			groupDownloadTaskInfo = taskInfos.get(0);
			groupDownloadTaskInfo = updateDownloadTaskInfo(pId, 
					groupDownloadTaskInfo.getFilePath(), false, taskInfos);
		}
		return groupDownloadTaskInfo;
	}

	/**
	 * Expects the group record at index 0 and children after it. Sets each child's completed size
	 * to the length of its file on disk and sums the children into the group. For new tasks it
	 * assigns ids and inserts all rows; for existing ones it writes only changed rows.
	 */
	private DownloadTaskInfo updateDownloadTaskInfo(String downloadId, String destFilePath, boolean isNew, List<DownloadTaskInfo> taskInfos) {
		Log.d(TAG, "updateDownloadTaskInfo, downloadId : " + downloadId + ", isNew : " + isNew);
		
		int size = taskInfos.size();
		
		DownloadTaskInfo groupDownloadInfo = taskInfos.get(0);
		
		long completeSize = 0;
		long totalSize = 0;
		for(int i = 1; i < size; ++i) {
			DownloadTaskInfo tmpInfo = taskInfos.get(i);
			
			String filepath = tmpInfo.getFilePath();
			// A child without a path gets destFilePath, a separator, then the name
			// getFileNameFromUrl derives from its URL.
			if(filepath == null) {
				String fileName = getFileNameFromUrl(tmpInfo.getUrl());
				filepath = destFilePath + File.separatorChar + fileName;
				tmpInfo.setFilePath(filepath);
			}
			
			File file = new File(filepath);
			
			if(isNew) {
				// Child ids come from the group id and the URL, so the same URL within one group
				// always maps to the same child id.
				synchronized (this) {
					String taskId = DownloadTaskInfo.getChildTaskID(downloadId, tmpInfo.getUrl());
					tmpInfo.setId(taskId);
				}
				tmpInfo.setGroupId(downloadId);
			}
			
			long fileLength = 0;
			long preCompleteSize = tmpInfo.getCompleteSize();
			// The file on disk is the source of truth for progress; a missing file counts as 0
			// bytes, so a deleted file restarts that child from zero.
			if(file.exists()) {
				fileLength = file.length();
			} else {
				fileLength = 0;
			}
			
			if(fileLength != preCompleteSize) {
				Log.w(TAG, "Warning, detect file size change! pre size : " + preCompleteSize + ", current size : " 
						+ fileLength + ", file : " + file.getAbsolutePath());
				tmpInfo.setCompleteSize(fileLength);
				// New records are not yet in the DAO and are inserted in one pass below; existing
				// ones are updated row by row here.
				if(!isNew) {
					boolean success = mIDao.updateDownloadTaskInfo(tmpInfo);
					if(!success) {
						Log.w(TAG, "update download info to sql failed! id : " + tmpInfo.getId());
					}
				}
			}
			
			// Example: children with on-disk lengths 30 and 20 and totals 100 and 50 give the
			// group 50 of 150.
			completeSize += tmpInfo.getCompleteSize();
			totalSize += tmpInfo.getTotalSize();
		}
		
		boolean update = false;
		
		long preCompleteSize = groupDownloadInfo.getCompleteSize();
		long preTotalSize = groupDownloadInfo.getTotalSize();
		if(preCompleteSize != completeSize 
				|| preTotalSize != totalSize) {
			update = true;
		}
		
		groupDownloadInfo.setCompleteSize(completeSize);
		groupDownloadInfo.setTotalSize(totalSize);
		
		if(isNew) {
			// 插入到数据库
			for(DownloadTaskInfo downloadTaskInfo : taskInfos) {
				String id = downloadTaskInfo.getId();
				
				// Deleting by id before inserting replaces any stale row left under the same id,
				// so the insert cannot clash with it.
				mIDao.deleteDownloadTaskInfo(id);
				
				boolean success = mIDao.addDownloadTaskInfo(downloadTaskInfo);
				if(!success) {
					Log.w(TAG, "add download info to sql failed! id : " + id);
				}
			}
			
			return groupDownloadInfo;
		} 
		
		// For existing tasks the group row is written only when its summed sizes actually changed.
		if(update) {
			// 更新数据库
			boolean success = mIDao.updateDownloadTaskInfo(groupDownloadInfo);
			if(!success) {
				Log.w(TAG, "update download info to sql failed! id : " + downloadId);
			}
		}
		
		return groupDownloadInfo;
	}
	
	/** 通过对比各个taskInfo的totalSize和文件大小，判断是否全部下载完成 */
	public synchronized boolean isFinish(String downloadId) {
		List<DownloadTaskInfo> taskInfos = getDownloadTaskInfos(true, downloadId);
		
		// A list with only a group record, or none, never counts as finished.
		if(taskInfos == null || taskInfos.size() <= 1) {
			return false;
		}
		
		DownloadTaskInfo childTaskInfo = null;
		int size = taskInfos.size();
		
		for(int i = 1; i < size; ++i) {
			childTaskInfo = taskInfos.get(i);
			
			// A child whose total size is unknown (0 or less) cannot be judged complete, so the
			// whole group is reported unfinished.
			if(childTaskInfo.getTotalSize() <= 0) {
				return false;
			}
			
			long fileLength = 0;
			File file = new File(childTaskInfo.getFilePath());
			if(file.exists()) {
				fileLength = file.length();
			} else {
				fileLength = 0;
			}
			
			// Example: total 100 with 80 bytes on disk is unfinished; 100 or more bytes is
			// finished.
			if(fileLength < childTaskInfo.getTotalSize()) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public synchronized boolean remove(String downloadId, boolean deleteFile) {
		// The two-argument form always drops the cache and DAO records.
		return remove(downloadId, true, deleteFile);
	}

	@Override
	public boolean remove(String downloadId, boolean deleteCache, boolean deleteFile) {
		Log.d(TAG, "remove, downloadId : " + downloadId + ", deleteCache : " + deleteCache + ", deleteFile : " + deleteFile);
		
		if(isEmpty(downloadId)) {
			return false;
		}
		
		long st = System.currentTimeMillis();
		
		boolean retVal = false;
		
		// Cancelling first stops workers from writing progress or files while the records and
		// files are being deleted.
		boolean cancelSuccess = cancel(downloadId);
		
		// Clearing both pending queues stops a later mount or network event from resuming a
		// removed download.
		mBadRemoveDownloads.remove(downloadId);
		mNoNetworkDownloads.remove(downloadId);
		
		if(deleteCache) {
			DownloadTaskInfo groupTaskInfo = getDownloadTaskInfo(downloadId, false);
			List<DownloadTaskInfo> taskInfos = getDownloadTaskInfos(true, downloadId);
			
			// Returns before the REMOVE callback when the id has no records, so listeners hear
			// nothing in that case.
			if(groupTaskInfo == null || taskInfos == null || taskInfos.size() == 0) {
				Log.w(TAG, "remove failed. No such task : " + downloadId);
				long et = System.currentTimeMillis();
				Log.d(TAG, "remove, time : " + (et - st) + "ms");
				return false;
			}
			
			if(mTaskInfosMap != null) {
				mTaskInfosMap.remove(downloadId);
			}
			
			if(taskInfos != null) {
				for(DownloadTaskInfo downloadTaskInfo : taskInfos) {
					mIDao.deleteDownloadTaskInfo(downloadTaskInfo.getId());
				}
			}
			
			// The group's path is the destination directory and is deleted recursively; each child
			// file is then tried too, and files already gone are skipped.
			if(deleteFile) {
				if(groupTaskInfo != null) {
					File file = new File(groupTaskInfo.getFilePath());
					if(file.exists()) {
						deleteRecursively(file);
					}
				}
				
				if(taskInfos != null) {
					for(DownloadTaskInfo downloadTaskInfo : taskInfos) {
						File file = new File(downloadTaskInfo.getFilePath());
						if(file.exists()) {
							deleteRecursively(file);
						}
					}
				}
			}
			
			retVal = true;
		} else {
			retVal = cancelSuccess;
		}
		
		DownloadBL.callBack(null, null, mDelivery, downloadId, 
				DownloadConstants.Status.REMOVE, 0, null);
		
		long et = System.currentTimeMillis();
		
		Log.d(TAG, "remove, time : " + (et - st) + "ms");
		
		return retVal;
	}
	
	@Override
	public boolean resume(String downloadId) {
		Log.d(TAG, "resume, id : " + downloadId);
		
		if(isEmpty(downloadId)) {
			return false;
		}
		
		DownloadTaskInfo groupTaskInfo = getDownloadTaskInfo(downloadId, false);
		List<DownloadTaskInfo> taskInfos = getDownloadTaskInfos(true, downloadId);
		
		if(groupTaskInfo == null || taskInfos == null || taskInfos.size() == 0) {
			Log.w(TAG, "resume failed. No such task : " + downloadId);
			return false;
		}
		
		DownloadRequest request = new DownloadRequest();
		request.setAllowedNetworkTypes(mContext, 2);
		request.setDownloadId(downloadId);
		request.setDownloadGroupId(downloadId);
		request.setDestFilePath(groupTaskInfo.getFilePath());
		request.setTaskInfos(taskInfos);
		
		return _add(downloadId, request, taskInfos, false);
	}
	
	@Override
	public boolean pause(String pId) {
		Log.d(TAG, "pause, downloadId : " + pId);
		
		if(isEmpty(pId)) {
			return false;
		}
		
		// Same as cancel; records are kept so resume can continue from the bytes already on disk.
		return cancel(pId);
	}
	
	/** 检查添加，该方法有可能会修改Request中downloadId信息 */
	private String checkAdd(DownloadRequest request) throws IllegalArgumentException {
		// Returns the id to use, or null when records for the request's id already exist in the
		// cache or the DAO. An empty id is replaced with the queue's next sequence number, written
		// into the request.
		if(request == null) {
			throw new IllegalArgumentException("DownloadRequest cannot be null");
		}
		
		String downloadId = request.getDownloadId();
		
		Log.d(TAG, "checkAdd, downloadId : " + downloadId);

		// 检测当前任务是否已经存在
		DownloadTaskInfo taskInfo = getDownloadTaskInfo(request.getDownloadId(), false);
		if(taskInfo != null) {
			Log.w(TAG, "download already exist! downloadId : " + downloadId);
			return null;
		}
		
		if(isEmpty(downloadId)) {
			int id = mDownloadRequestQueue.getSequenceNumber();
			Log.w(TAG, "download id is empty! generate one : " + id);
			request.setDownloadId(String.valueOf(id));
		}
		
		return request.getDownloadId();
	}
	
	/**
	 * Passed to the request queue in init, which calls it with updated records. Each call is
	 * turned into a DAO update on the single-thread executor, so writes run in order and off the
	 * calling thread; after release the update is dropped.
	 */
	class UpdateDownloadTaskInfoListener implements OnUpdateDownloadTaskInfoListener {
		@Override
		public void onUpdate(final DownloadTaskInfo pTaskInfo) {
			if(mIDao != null) {
				if(mExecutorServiceUpdateDao == null 
						|| mExecutorServiceUpdateDao.isShutdown()) {
					return;
				}
				
				mExecutorServiceUpdateDao.submit(new Runnable() {
					@Override
					public void run() {
						mIDao.updateDownloadTaskInfo(pTaskInfo);
					}
				});
			}
		}
	}

	public synchronized boolean isInit() {
		return mInit;
	}

	public synchronized void setInit(boolean pInit) {
		mInit = pInit;
	}
	
	class NetWorkStateReceiver extends BroadcastReceiver {
		private boolean mLastNetworkAvailable;
		
		NetWorkStateReceiver() {
			mLastNetworkAvailable = isNetworkAvailable(mContext);
		}
		
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// Acts only on transitions between the current and the last seen availability, so
			// repeated broadcasts with the same state do nothing.
			boolean networkAvailable = isNetworkAvailable(pContext);
			Log.d(TAG, "onReceive, network state change. network available : " + networkAvailable
					+ ", last network available : " + mLastNetworkAvailable);
			
			// On losing the network, the downloads active at that moment are remembered so they
			// can be resumed automatically.
			if(!networkAvailable && mLastNetworkAvailable) {
				// 记录断网时正在下载的任务，网络恢复后自动继续
				List<String> downloadIds = getAllDownloadingTaskIds();
				Log.d(TAG, "onReceive, getAllDownloadingTaskIds : " + downloadIds);
				if(downloadIds != null && downloadIds.size() > 0) {
					addNoNetworkDownloads(downloadIds);
				}
			}
			
			if(networkAvailable && !mLastNetworkAvailable) {
				List<String> ids = null;
				// Copy and clear happen together under the queue's monitor, so the ids resumed are
				// exactly those taken out of it.
				synchronized (mNoNetworkDownloads) {
					if(mNoNetworkDownloads.size() > 0) {
						ids = new ArrayList<String>();
						ids.addAll(mNoNetworkDownloads);
					}
					mNoNetworkDownloads.clear();
				}
				
				if(ids != null) {
					for(String downloadId : ids) {
						boolean success = resume(downloadId);
						if(success) {
							DownloadBL.callbackAutoResume(mContext, downloadId);
						}
					}
				}
			}
			// Updated last so that both transition checks above compare against the previous
			// broadcast.
			mLastNetworkAvailable = networkAvailable;
		}
	}
	/**
	 * Adds each id through the single-id form, which skips nulls and ids already queued.
	 */
	public synchronized void addNoNetworkDownloads(Collection<String> downloadIds) {
		if(downloadIds == null) {
			return;
		}
		
		for(String id : downloadIds) {
			addNoNetworkDownloads(id);
		}
	}
	public synchronized void addNoNetworkDownloads(String downloadId) {
		if(downloadId == null) {
			return;
		}
		
		// Skips ids already queued, so a download is resumed once per reconnection.
		if(!mNoNetworkDownloads.contains(downloadId)) {
			mNoNetworkDownloads.add(downloadId);
		}
	}

	/**
	 * The LinkedHashSet keeps registration order for notification and ignores duplicates; returns
	 * whether the set changed.
	 */
	public synchronized boolean addOnDownloadSpeedLimitChangeListener(OnDownloadSpeedLimitChangeListener listener) {
		return mListeners.add(listener);
	}
	public synchronized boolean removeOnDownloadSpeedLimitChangeListener(OnDownloadSpeedLimitChangeListener listener) {
		return mListeners.remove(listener);
	}
	
	public synchronized boolean isDownloadSpeedLimit() {
		return mIsDownloadSpeedLimit;
	}
	/**
	 * Every setter notifies all listeners synchronously, even when the value did not change.
	 */
	public synchronized void setDownloadSpeedLimit(boolean pIsDownloadSpeedLimit) {
		mIsDownloadSpeedLimit = pIsDownloadSpeedLimit;
		notifyDownloadSpeedLimitChange();
	}
	public synchronized int getMaxDownloadSpeed() {
		return mMaxDownloadSpeed;
	}
	public synchronized void setMaxDownloadSpeed(int pMaxDownloadSpeed) {
		mMaxDownloadSpeed = pMaxDownloadSpeed;
		notifyDownloadSpeedLimitChange();
	}
	/**
	 * Listeners run on the caller's thread while the manager's monitor is held, and each receives
	 * both the current flag and the maximum speed.
	 */
	private synchronized void notifyDownloadSpeedLimitChange() {
		Log.d(TAG, "notifyDownloadSpeedLimitChange");
		for(OnDownloadSpeedLimitChangeListener listener : mListeners) {
			listener.onDownloadSpeedLimitChange(isDownloadSpeedLimit(), getMaxDownloadSpeed());
		}
	}
	
	public interface OnDownloadSpeedLimitChangeListener {
		public void onDownloadSpeedLimitChange(boolean isDownloadSpeedLimit, int maxDownloadSpeed);
	}
}
