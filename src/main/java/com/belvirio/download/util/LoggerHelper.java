/*
 * Sets up log4j output through LogConfigurator, always to logcat and, when LOG_TO_FILE holds, also
 * to log.log in the app's private files directory with a size cap. It also offers thin wrappers
 * that pass messages to an slf4j Logger. initLog derives the path from the Context and then calls
 * configure, which can also be called directly with another file and size.
 */
package com.belvirio.download.util;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Level;
import org.slf4j.Logger;

public class LoggerHelper
{

    private static final boolean LOG_TO_FILE = true;

    private static final String LOG_FILE_NAME = "log.log";
    
    // 5M
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024L;

    public static String generateLogPath(String root)
    {
        return root + File.separatorChar + LOG_FILE_NAME;
    }

    public static void initLog(Context context)
    {
        String logDir = context.getFilesDir().getAbsolutePath();
        String logPath = logDir;
        if (LOG_TO_FILE)
        {
            logPath = generateLogPath(logDir);
            try
            {
                // Opening in append mode creates the file if it is missing without truncating
                // existing logs. The stream is closed at once, and a failure here is only printed,
                // so configuration still runs.
                FileOutputStream fos = context.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE | Context.MODE_APPEND);
                fos.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        configure(logPath, MAX_FILE_SIZE);
    }

    public static void configure(String fileName, long maxFileSize)
    {
        // A zero or negative size falls back to the 5 MB default.
        if(maxFileSize <=0 ){
            maxFileSize = MAX_FILE_SIZE;
        }
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setUseLogCatAppender(true);
        // A null fileName leaves only the logcat appender.
        if (LOG_TO_FILE && fileName != null)
        {
            logConfigurator.setUseFileAppender(true);
            logConfigurator.setFileName(fileName);
            logConfigurator.setMaxFileSize(maxFileSize);
        }
        logConfigurator.setRootLevel(Level.DEBUG);
        // Each line gives the date, the level, the last segment of the logger name and the
        // message.
        logConfigurator.setFilePattern("%d - [%p::%c{1}] - %m%n");
        logConfigurator.configure();
        // Limits org.apache loggers to errors while everything else logs from DEBUG up. Set after
        // configure, which resets every logger's level.
        logConfigurator.setLevel("org.apache", Level.ERROR);
    }

    /**
     * The four wrappers pass msg unchanged to the matching level; whether it appears depends on
     * the levels set in configure.
     */
    public static void info(Logger log, String msg)
    {
        log.info(msg);
    }

    public static void debug(Logger log, String msg)
    {
        log.debug(msg);
    }

    public static void warn(Logger log, String msg)
    {
        log.warn(msg);
    }

    public static void error(Logger log, String msg)
    {
        log.error(msg);
    }

}
