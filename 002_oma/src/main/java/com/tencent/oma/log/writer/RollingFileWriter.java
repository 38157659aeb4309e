/*
 * Appends text lines to one capped file and shifts the numbered files up when it fills, so a
 * bounded set of older files stays on disk. println opens the current file lazily, adds each
 * line's encoded bytes to size, and rolls once size reaches the limit. close clears writer and
 * size, so the next println reopens and recounts. All public methods lock the instance, and roll
 * runs inside println's lock.
 */
package com.tencent.oma.log.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes lines to numbered files: "${n}" in the pattern is the file number. The file being written
 * is always number minIndex, the smallest name, which LogReporterBase holds back. Once it passes
 * maxRolledFileSize it is closed and every file moves up one number; the file that would pass
 * maxRolledFiles, the oldest, is dropped.
 */
public class RollingFileWriter {

    private static final String TAG = "RollingFileWriter";
    private static final String INDEX_TOKEN = "${n}";

    private final String pattern;
    private final Charset charset;
    private final long maxRolledFileSize;
    private final int maxRolledFiles;
    private final int minIndex;

    /**
     * null means no file is open; println reopens on demand.
     */
    private Writer writer = null;
    /**
     * Bytes in the current file in charset's encoding, counted from the file's length at open.
     */
    private long size = 0;

    public RollingFileWriter(String pattern, String charset, long maxRolledFileSize, int maxRolledFiles,
                             int minIndex) {
        this.pattern = pattern;
        this.charset = Charset.forName(charset);
        this.maxRolledFileSize = maxRolledFileSize;
        this.maxRolledFiles = maxRolledFiles;
        this.minIndex = minIndex;
    }

    private File file(int index) {
        return new File(pattern.replace(INDEX_TOKEN, String.valueOf(index)));
    }

    public synchronized void println(String line) {
        try {
            if (writer == null) {
                File current = file(minIndex);
                File parent = current.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // Starting from the existing length lets a file that was appended to earlier still
                // roll at the limit.
                size = current.length();
                // Opened in append mode, so lines already in the current file are kept.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(current, true), charset));
            }
            String text = line + "\n";
            writer.write(text);
            // Bytes are counted, not chars, so a character that is two bytes in UTF-8 adds two.
            size += text.getBytes(charset).length;
            // The check comes after the write, so a file can pass the limit by up to one line. A
            // limit of 1, as in LogJobsTest, rolls after every line.
            if (size >= maxRolledFileSize) {
                roll();
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "can't write " + pattern, e);
        }
    }

    private void roll() throws IOException {
        // Closing first flushes buffered text and releases the file before it is renamed.
        close();
        // For example, minIndex 0 and 3 files give last 2: r2 is deleted, r1 becomes r2 and r0
        // becomes r1, leaving no r0 until the next println.
        int last = minIndex + maxRolledFiles - 1;
        file(last).delete();
        // Renaming from the highest index down frees each target name before it is reused.
        for (int i = last - 1; i >= minIndex; i--) {
            File from = file(i);
            if (from.exists()) {
                from.renameTo(file(i + 1));
            }
        }
    }

    public synchronized void flush() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "can't flush " + pattern, e);
        }
    }

    public synchronized void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "can't close " + pattern, e);
        }
        writer = null;
        size = 0;
    }
}
