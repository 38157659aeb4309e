/*
 * Static, synchronized logger shared by the whole process. Setters change the flags, tag,
 * formatter and filters. Each message must pass the enabled flag and then every filter, in the
 * order added. It then goes to android.util.Log and, when file output is on and both a directory
 * and a formatter are set, to a RollingFileWriter created on first use. Changing the directory or
 * the file size closes the writer, so the next message opens a new one with the new settings.
 */
package com.tencent.oma.log.util;

import com.tencent.oma.log.writer.RollingFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs to the console (android.util.Log) and, once file output is on, to rolling files in the log
 * directory, where LogReporter picks up the finished ones.
 */
public class Log {

    public enum LEVEL {
        DEBUG("D"), INFO("I"), WARN("W"), ERROR("E");

        private final String levelString;

        LEVEL(String levelString) {
            this.levelString = levelString;
        }

        public String getLevelString() {
            return levelString;
        }
    }

    /**
     * This name pattern, the size and the count below are handed to RollingFileWriter when it is
     * created.
     */
    private static final String FILE_NAME_PATTERN = "log${n}";
    private static final int MAX_ROLLED_FILES = 10;

    private static boolean enabled = true;
    private static String globalTag = "oma";
    private static boolean log2Console = true;
    private static boolean log2File = false;
    private static String logDir = null;
    /**
     * 64 * 1024 = 65536 bytes per file.
     */
    private static long maxRolledFileSize = 64 * 1024L;
    private static LogFormatter formatter = null;
    /**
     * A filter that returns false drops the message from both the console and the file.
     */
    private static final List<LogFilter> filters = new ArrayList<LogFilter>();
    private static RollingFileWriter writer = null;

    public static synchronized void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    public static synchronized void setGlobalTag(String tag) {
        globalTag = tag;
    }

    public static synchronized void setLog2ConsoleEnabled(boolean enabled) {
        log2Console = enabled;
    }

    public static synchronized void setLog2FileEnabled(boolean enabled) {
        // Turning file output off leaves the writer open, and it is reused when output is turned
        // on again.
        log2File = enabled;
    }

    public static synchronized void setLogDir(String dir) {
        logDir = dir;
        // Closed while holding the lock, so nothing is written to the old directory after this
        // returns.
        closeWriter();
    }

    public static synchronized void setMaxRolledFileSize(long size) {
        maxRolledFileSize = size;
        closeWriter();
    }

    public static synchronized void setLogFormatter(LogFormatter logFormatter) {
        formatter = logFormatter;
    }

    public static synchronized void addLogFilter(LogFilter filter) {
        filters.add(filter);
    }

    public static void d(String msg) {
        log(LEVEL.DEBUG, msg, null);
    }

    public static void d(String msg, Throwable tr) {
        log(LEVEL.DEBUG, msg, tr);
    }

    public static void i(String msg) {
        log(LEVEL.INFO, msg, null);
    }

    public static void i(String msg, Throwable tr) {
        log(LEVEL.INFO, msg, tr);
    }

    public static void w(String msg) {
        log(LEVEL.WARN, msg, null);
    }

    public static void w(String msg, Throwable tr) {
        log(LEVEL.WARN, msg, tr);
    }

    public static void e(String msg) {
        log(LEVEL.ERROR, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(LEVEL.ERROR, msg, tr);
    }

    /**
     * All logging holds the class lock, so lines from different threads never interleave in the
     * file.
     */
    private static synchronized void log(LEVEL level, String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        for (LogFilter filter : filters) {
            if (!filter.accept(level, globalTag, msg, tr)) {
                return;
            }
        }
        if (log2Console) {
            toConsole(level, msg, tr);
        }
        // Without a directory or a formatter, file output is skipped silently, even when enabled.
        if (log2File && logDir != null && formatter != null) {
            if (writer == null) {
                writer = new RollingFileWriter(logDir + File.separator + FILE_NAME_PATTERN, "utf-8",
                        maxRolledFileSize, MAX_ROLLED_FILES, 0);
            }
            writer.println(formatter.format(level, globalTag, msg, tr));
            // Flushing after every line keeps the file current for anyone reading it.
            writer.flush();
        }
    }

    private static void toConsole(LEVEL level, String msg, Throwable tr) {
        switch (level) {
            case DEBUG:
                android.util.Log.d(globalTag, msg, tr);
                break;
            case INFO:
                android.util.Log.i(globalTag, msg, tr);
                break;
            case WARN:
                android.util.Log.w(globalTag, msg, tr);
                break;
            // ERROR and any level added later go to Log.e.
            default:
                android.util.Log.e(globalTag, msg, tr);
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            writer.close();
            // Clearing the field makes log build a fresh writer on the next file message.
            writer = null;
        }
    }
}
