/*
 * Appends pipe-separated traffic records to a RollingFileWriter and, when it can, starts a
 * FlowReporter on the directory those rolled files land in. The constructors funnel into the
 * five-argument one, which checks writability, opens the writer and then starts the reporter. The
 * metadata setters forward to that reporter. Each logFlow call writes and flushes one line.
 */
package com.tencent.oma.log;

import android.content.Context;

import com.tencent.oma.log.writer.RollingFileWriter;

import java.io.File;
import java.io.IOException;

public class FlowWriter {

    public static final String VERSION = "0.1";
    private static final String FLOW_REPORT_URL = "http://collector.example/flow/report";
    /**
     * 4096, passed to RollingFileWriter as the size limit for each rolled file.
     */
    private static final long DEFAULT_MAX_ROLLED_FILE_SIZE = 4 * 1024L;
    private static final int DEFAULT_MAX_ROLLED_FILES = 1024;
    private static final String FILE_NAME_PATTERN = "flog${n}";

    private RollingFileWriter writer;
    private FlowReporter reporter = null;

    private final static String FIELD_SEPARATOR = "|";

    public FlowWriter(Context context, String fileFolder) throws IOException {
        // Joining the folder and the flog${n} pattern makes the reporter scan fileFolder itself,
        // and it uploads every file listed there, not only files that match the pattern.
        this(context, FLOW_REPORT_URL, fileFolder + File.separator + FILE_NAME_PATTERN);
    }


    public FlowWriter(Context context, String reportUrl, String fileNamePattern) throws IOException {
        this(context, reportUrl, fileNamePattern, DEFAULT_MAX_ROLLED_FILE_SIZE, DEFAULT_MAX_ROLLED_FILES);
    }


    public FlowWriter(Context context, String reportUrl, String fileNamePattern, long maxRolledFileSize,
                      int maxRolledFiles) throws IOException {

        File file = new File(fileNamePattern);
        //检查文件是否能够被写入
        Utils.getExternalFullFileForWrite(file.getAbsolutePath());
        writer = new RollingFileWriter(fileNamePattern, "utf-8", maxRolledFileSize, maxRolledFiles, 0);
        // The reporter starts only after the writer is built, so if an earlier step throws, no
        // reporter thread is left running.
        startReporter(context, reportUrl, fileNamePattern);
    }

    /**
     * The reporter scans the pattern's parent directory, where the writer rolls its files. No
     * reporter is created if reportUrl is null or the pattern has no parent, and the setters and
     * stopReporter below then do nothing.
     */
    private void startReporter(Context context, String reportUrl, String fileNamePattern) {
        File f = new File(fileNamePattern);
        String dir = f.getParent();
        if (dir != null && reportUrl != null) {
            reporter = new FlowReporter(context, reportUrl, dir);
            reporter.startThread();
        }
    }

    public void setAppKey(String appkey) {
        if (reporter != null) {
            reporter.setAppKey(appkey);
        }
    }

    public void setAppid(String appid) {
        if (reporter != null) {
            reporter.setAppid(appid);
        }
    }

    public void setModule(String module) {
        if (reporter != null) {
            reporter.setModule(module);
        }
    }

    public void setOstype(String ostype) {
        if (reporter != null) {
            reporter.setOstype(ostype);
        }
    }

    public void setSdkVersion(String sdkVersion) {
        if (reporter != null) {
            reporter.setSdkVersion(sdkVersion);
        }
    }

    public void stopReporter() {
        if (reporter != null) {
            // This only clears the running flag; the thread exits after its current pass and up to
            // a minute of sleep.
            reporter.stopThread();
        }
    }

    /**
     * Builds seconds|netType|module|cmdId|recode|flow|message. For example, "wifi", "login", 3, 0,
     * 512 and "ok" give "<seconds>|wifi|login|3|0|512|ok". Null strings print as "null", and a "|"
     * inside message adds fields.
     */
    public void logFlow(String netType, String module, int cmdId, int recode, long flow, String message) {
        long now = System.currentTimeMillis() / 1000;

        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(now)).append(FIELD_SEPARATOR);
        sb.append(netType).append(FIELD_SEPARATOR);
        sb.append(module).append(FIELD_SEPARATOR);
        sb.append(String.valueOf(cmdId)).append(FIELD_SEPARATOR);
        sb.append(String.valueOf(recode)).append(FIELD_SEPARATOR);
        sb.append(String.valueOf(flow)).append(FIELD_SEPARATOR);
        sb.append(message);


        // Flushing after every line puts each record in the file at once instead of leaving it
        // buffered.
        writer.println(sb.toString());
        writer.flush();
    }
}
