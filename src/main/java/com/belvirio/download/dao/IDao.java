package com.belvirio.download.dao;

import java.util.List;

/**
 * 描述：数据库接口
 */
public interface IDao<T> {

    /**
     * 描述：获取下载listjavabean，如果没有，返回null
     */
    List<T> getDownloadTaskInfo(boolean pIsGroup, String pId);

    /**
     * 描述：获取所有下载 GroupId
     */
    List<String> getAllDownloadTaskID();

    /**
     * 描述：添加下载内容
     *
     * @param item 下载内容对象
     * @return 返回值 true成功 false失败
     */
    boolean addDownloadTaskInfo(T item);

    /**
     * 描述：删除下载内容
     *
     * @param id 下载内容id
     * @return 返回值 true成功 false失败
     */
    boolean deleteDownloadTaskInfo(String id);

    /**
     * 描述：更新下载状态
     *
     * @param item 要更新的内容对象
     * @return 返回值 true成功 false失败
     */
    boolean updateDownloadTaskInfo(T item);

}
