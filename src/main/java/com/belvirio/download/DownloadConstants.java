/*
 * Holds shared constants for the download code: intent action names, size and retry limits, timing
 * intervals, HTTP status and header names, and thread names. Nested classes group the integer
 * codes for intent extra keys, error results, actions, task types and task status. Every member is
 * a compile-time constant except FILE_CACHE_SIZE, which is a mutable static.
 */
package com.belvirio.download;

public class DownloadConstants {

    /**
     * The three action strings below share the package prefix; AUTO_RESUME_ACTION does not.
     */
    public static final String DOWNLOAD_ACTION = "com.belvirio.download.download_action";
    public static final String TASK_ACTION = "com.belvirio.download.task_action";
    public static final String BAD_REMOVE_USB_ACTION = "com.belvirio.download.bad_remove_usb_action";
    public static final String AUTO_RESUME_ACTION = "auto_resume_action";

    /**
     * The L suffixes keep the product in long arithmetic, giving 4,294,967,296 bytes; with plain
     * int factors, 2^32 would overflow and wrap to 0.
     */
    public static final long FOUR_GB_MAX_SIZE = 1024L * 1024L * 1024L * 4L; //4*1024*1024*1024

    public static final boolean DOWNLOAD_RETRY_FOREVER = true;
    public static final boolean DOWNLOAD_WRITE_CACHE = true;
    /**
     * Not final, so this 65,536-byte value can be reassigned at runtime and is not inlined by the
     * compiler like the final constants around it.
     */
    public static int FILE_CACHE_SIZE = 64 * 1024;
    /**
     * Same value as MAX_RETRY_COUNT below; the two are separate constants, so changing one leaves
     * the other at 5.
     */
    public static final int DOWNLOAD_MAX_RETRY_TIMES = 5;

    /**
     * Both intervals are 1000 ms, one second.
     */
    public static final int UPDATE_DOWNLOAD_TASK_INTERVAL = 1000; //ms
    public static final int CALC_DOWNLOAD_SPEED_PERIOD = 1000;  //ms

    /**
     * The values are distinct powers of two, so they can be OR-ed into one mask and tested bit by
     * bit, e.g. HTTP_INVALID | HTTP_ERROR_NETWORK = 1 | 4 = 5.
     */
    public static final int HTTP_INVALID = 1;
    public static final int HTTP_ERROR_SIZE = 2;
    public static final int HTTP_ERROR_NETWORK = 4;//1<<2

    public static final int SLEEP_BEFORE_DOWNLOAD = 50; //ms
    /**
     * 5,000 ms, a hundred times SLEEP_BEFORE_DOWNLOAD.
     */
    public static final int SLEEP_BEFORE_RETRY = 5 * 1000; //ms


    /**
     * Both timeouts are 20,000 ms, i.e. 20 seconds.
     */
    public static final int CONNECT_TIME_OUT = 20 * 1000; //ms
    public static final int SOCKET_TIME_OUT = 20 * 1000; //ms
    public static final int BUFFER_SIZE = 4096;

    public static final int MAX_REDIRECTION = 5;
    public static final int MAX_RETRY_COUNT = 5;

    /**
     * Standard HTTP status codes: 416 is Range Not Satisfiable and 307 is Temporary Redirect.
     */
    public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    public static final int HTTP_TEMP_REDIRECT = 307;
    /**
     * HTTP header field names; header names are case-insensitive in HTTP, so the exact casing here
     * does not matter when matching.
     */
    public static final String ACCPET_ENCODING = "Accept-Encoding";
    public static final String TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String LOCATION = "Location";

    public static final String END_OF_STREAM = "unexpected end of stream";

    public static final String DEFAULT_THREAD_NAME = "DownloadDispatcher";
    /**
     * Evaluates to "DownloadDispatcher-Idle".
     */
    public static final String IDLE_THREAD_NAME = DEFAULT_THREAD_NAME + "-Idle";
    public static final String ID_SEPARATOR = "__,__";


    /**
     * String keys for Intent extras.
     */
    public static final class Intents {
        public static final String DOWNLOAD_INTENT_ID = "download_intent_id";
        public static final String DOWNLOAD_INTENT_ACTION = "download_intent_action";
        public static final String DOWNLOAD_INTENT_STATUS = "download_intent_status";
        public static final String DOWNLOAD_INTENT_URLS = "download_intent_urls";
        public static final String DOWNLOAD_INTENT_FILE_SIZES = "download_intent_file_sizes";
        public static final String DOWNLOAD_INTENT_PATH = "download_intent_path";
        public static final String DOWNLOAD_INTENT_RESERVE = "download_intent_reserve";
        public static final String DOWNLOAD_INTENT_ERRCODE = "download_intent_errcode";
        public static final String DOWNLOAD_INTENT_ERRMSG = "download_intent_errmsg";
        public static final String DOWNLOAD_INTENT_TASKINFO = "download_intent_taskinfo";
        public static final String DOWNLOAD_INTENT_TASKTYPE = "download_intent_tasktype";
    }

    /**
     * Zero means normal and every failure is negative, grouped in blocks: -1 to -13 for task and
     * request state, -100 to -118 for network, storage and file errors, and -200 to -209 for the
     * last group.
     */
    public static final class ErrorCode {
        public static final int ERR_NORMAL = 0;
        public static final int ERR_FAILED = -1;
        public static final int ERR_FATAL_ERROR = -2;
        public static final int ERR_ADD_DOWNLOAD_REQUEST = -3;
        public static final int ERR_MAX_TASK = -4;
        public static final int ERR_TASK_NOT_EXIST = -5;
        public static final int ERR_TASK_EXIST_ALREADY = -6;
        public static final int ERR_TASK_PAUSING_ALREADY = -7;
        public static final int ERR_TASK_HAS_PAUSE = -8;
        public static final int ERR_TASK_DOWNLOADING_ALREADY = -9;
        public static final int ERR_TASK_DELETEING_ALREADY = -10;
        public static final int ERR_TASK_HAS_DELETE = -11;
        public static final int ERR_TASK_COMPLETE_ALREADY = -12;
        public static final int ERR_TASK_WAITING_LAST_ACTION = -13;

        public static final int ERR_NETWORK_NO_AVAIALBE = -100;
        public static final int ERR_NETWORK_ERROR = -101;
        public static final int ERR_SOCKET_TIME_OUT = -102;
        public static final int ERR_URL_INVALID = -103;
        public static final int ERR_CONNECTION_CLOSED = -104;
        public static final int ERR_SERVER_UNAVAILABLE = -105;
        public static final int ERR_SERVER_INTERNAL_ERROR = -106;
        public static final int ERR_GET_FILE_INFO_FAILED = -107;
        public static final int ERR_DISK_NOT_ENOUGH_SPACE = -108;
        public static final int ERR_FILE_COULD_NOT_CREATE = -109;
        public static final int ERR_FILE_COULD_NOT_READ = -110;
        public static final int ERR_FILE_COULD_NOT_WRITE = -111;
        public static final int ERR_FILE_NOT_EXIST = -112;
        public static final int ERR_STORAGE_DEVICE_NOT_EXIST = -113;
        public static final int ERR_STORAGE_DEVICE_BAD_REMOVE = -114;
        public static final int ERR_FILE_ERROR = -115;
        public static final int ERR_FILE_TOO_LARGE = -116;
        public static final int ERR_IO_ERROR = -117;
        public static final int ERR_MD5_ERROR = -118;
        
        public static final int ERR_DIVX_ICP_LOAD_LIBRARY_FAILURE = -200;
        public static final int ERR_DIVX_DVS_INTERNAL_FAILURE = -201;
        public static final int ERR_DIVX_DVS_RENTAL_INVALID = -202;
        public static final int ERR_DIVX_DVS_RENTAL_EXPIRED = -203;
        public static final int ERR_DIVX_DVS_SERVICE_FAILURE = -204;
        public static final int ERR_DIVX_STOREFRONTBRIDGE_DVS_NO_SECURE_CONNECTIVITY = -205;
        public static final int ERR_DIVX_DVS_REGISTRATION_MUST_DEREGISTER = -206;
        public static final int ERR_DIVX_DVS_REGISTRATION_REQUIRES_CONFIRMATION = -207;
        public static final int ERR_DIVX_DVS_APP_UPDATE_REQUIRED = -208;
        public static final int ERR_DIVX_DVS_REQUESTED_ABORT = -209;
    }

    /**
     * INVALID is -1; the real actions are numbered 0 through 6.
     */
    public static final class Action {
        public static final int INVALID = -1;
        public static final int ADD = 0;
        public static final int PAUSE = 1;
        public static final int RESUME = 2;
        public static final int REMOVE = 3;
        public static final int PAUSE_ALL = 4;
        public static final int ADD_TASK = 5;
        public static final int REMOVE_TASK = 6;
    }

    /**
     * Task type codes 0, 1 and 2.
     */
    public static final class DownloadTaskType {
        public static final int TASKTYPE_DEFAULT = 0;
        public static final int TASKTYPE_DIVX = 1;
        public static final int TASKTYPE_KDM = 2;
    }

    /**
     * INVALID is -1, outside the 0 to 8 range of the other status values.
     */
    public static final class Status {
        public static final int INVALID = -1;
        public static final int PENDING = 0;
        public static final int START = 1;
        public static final int RUNNING = 2;
        public static final int STOPPING = 3;
        public static final int STOPPED = 4;
        public static final int SUCCESSFUL = 5;
        public static final int FAILURE = 6;
        public static final int RETRY = 7;
        public static final int REMOVE = 8;
    }
}
