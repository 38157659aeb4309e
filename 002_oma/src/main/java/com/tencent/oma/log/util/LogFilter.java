/*
 * Decides for each log call whether its line is kept. LevelFilter passes a call whose level is at
 * or after its own in Log.LEVEL's declared order.
 */
package com.tencent.oma.log.util;

public abstract class LogFilter {

    /**
     * @return true when the line is to be logged
     */
    public abstract boolean accept(Log.LEVEL level, String tag, String msg, Throwable tr);

    /**
     * Passes its level and those above it.
     */
    public static class LevelFilter extends LogFilter {
        private final Log.LEVEL level;

        public LevelFilter(Log.LEVEL level) {
            this.level = level;
        }

        @Override
        public boolean accept(Log.LEVEL level, String tag, String msg, Throwable tr) {
            // The parameter level is the call's and this.level is the threshold. A null level is
            // rejected. With WARN set, LogJobsTest expects INFO dropped and ERROR kept.
            return level != null && level.compareTo(this.level) >= 0;
        }
    }
}
