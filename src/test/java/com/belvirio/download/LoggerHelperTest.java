/*
 * Checks that after LoggerHelper.initLog, an ordinary logger's messages at every level land in
 * log.log in the app's files folder, in the "[LEVEL::simple class name] - message" form, while
 * loggers named under org.apache keep only errors.
 */
package com.belvirio.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvirio.download.util.LoggerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerHelperTest {

    @Test
    public void messagesLandInLogFileBelowFilesFolder() throws Exception {
        LoggerHelper.initLog(App.gContext);

        LoggerHelper.info(LoggerFactory.getLogger(LoggerHelperTest.class), "info line");
        LoggerHelper.debug(LoggerFactory.getLogger(LoggerHelperTest.class), "debug line");
        // The logger name alone puts these two calls under the org.apache rule: the warning must
        // be dropped and the error kept.
        LoggerHelper.warn(LoggerFactory.getLogger("org.apache.http.wire"), "apache warning");
        LoggerHelper.error(LoggerFactory.getLogger("org.apache.http.wire"), "apache error");

        // The file is read right after logging, so the messages must already be written to disk
        // and not still held in a buffer.
        String log = new String(Files.readAllBytes(new File(App.gContext.getFilesDir(), "log.log").toPath()));
        assertTrue(log, log.contains("[INFO::LoggerHelperTest] - info line"));
        assertTrue(log, log.contains("debug line"));
        assertFalse("org.apache logs errors only", log.contains("apache warning"));
        assertTrue(log, log.contains("apache error"));
    }
}
