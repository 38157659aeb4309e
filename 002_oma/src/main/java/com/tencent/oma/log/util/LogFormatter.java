/*
 * Turns a log call into one pipe-separated line; DefaultFormatter is the implementation provided
 * here.
 */
package com.tencent.oma.log.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.oma.log.Utils;

public abstract class LogFormatter {

    private final static String FIELD_SEPARATOR = "|";

    public abstract String format(Log.LEVEL level, String tag, String msg, Throwable tr);

    public static class DefaultFormatter extends LogFormatter {
        private Context context;

        public DefaultFormatter(Context context) {
            this.context = context;
        }

        @Override
        public String format(Log.LEVEL level, String tag, String msg, Throwable tr) {

            // Returns an empty string when level is null or when tag or msg is empty; tag is
            // checked but never written.
            if (level != null && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(msg)) {
                StringBuilder sb = new StringBuilder();
                // Gives network|millis|level|||msg, with two empty fields before msg; for example,
                // "hello" yields "<network>|<millis>|<level>|||hello".
                sb.append(Utils.getNetworkClass(context)).append(FIELD_SEPARATOR);
                sb.append(System.currentTimeMillis()).append(FIELD_SEPARATOR);
                sb.append(level.getLevelString()).append(FIELD_SEPARATOR);
                sb.append("").append(FIELD_SEPARATOR);
                sb.append("").append(FIELD_SEPARATOR);

                sb.append(msg);
                if (tr != null) {
                    // The stack trace brings its own line breaks, so an entry with a throwable
                    // spans several lines.
                    sb.append(" ").append(android.util.Log.getStackTraceString(tr));
                }
                return sb.toString();
            } else {
                return "";
            }
        }
    }
}
