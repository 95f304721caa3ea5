/*
 * Base for a downloader whose blocking run can be ended from outside through Closeable.
 */
package com.belvirio.download.downloader;

import java.io.Closeable;

/**
 * executeDownload runs on the download thread; close may be called from another thread to stop it.
 */
public abstract class AbsCloseableDownloader implements Closeable {

    public abstract void executeDownload();

    @Override
    public abstract void close();
}
