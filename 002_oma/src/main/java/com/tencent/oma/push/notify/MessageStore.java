/*
 * Keeps received push texts as MessageRecords in one ordered set, persisted as a single serialized
 * file under the directory given to init. It also answers which records still need a broadcast.
 * init must run before any other call, because both the file path and the set come from it. Public
 * operations synchronize on the singleton, and disk writes happen only in flush, which rewrites
 * the whole set.
 */
package com.tencent.oma.push.notify;

import com.tencent.oma.log.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/* package */ class MessageStore {

    /**
     * The constant is 43,200,000 ms. Records are kept and offered only within this distance of the
     * current time, in either direction.
     */
    private static final long HALF_DAY_IN_MILL = 1000 * 60 * 60 * 12;
    private static final String MSG_HISTORY = "messagehhhistorys.d";
    /**
     * Records whose attempt count exceeds 20 are no longer offered.
     */
    private static final int MAX_TRY_DISPLAY_TIMES = 20;

    private TreeSet<MessageRecord> msgSet = null;
    private String storeDir = null;

    private MessageStore(){
    }

    private static class MessageStoreHolder{
        private static final  MessageStore instance = new MessageStore();
    }

    public static MessageStore getInstance(){
        return MessageStoreHolder.instance;
    }

    public void init(String storeDir) {
        this.storeDir = storeDir;
        load();
    }

    private String getStoreFile() {
        if (storeDir == null) {
            throw new RuntimeException("message store directory is unset");
        }
        return storeDir + File.separator + MSG_HISTORY;
    }

    private void load(){
        // The file is loaded only once; a later init call changes the directory used by flush but
        // keeps the set already in memory.
        if (msgSet == null) {
            loadHistory();
        }
    }

    private Set<MessageRecord> loadHistory() {
        return loadHistory(System.currentTimeMillis() - HALF_DAY_IN_MILL,
                System.currentTimeMillis() + HALF_DAY_IN_MILL);
    }

    private synchronized Set<MessageRecord> loadHistory(long timeMinLimited,
            long timeMaxLimited) {
        msgSet = (TreeSet<MessageRecord>) FileUtils.readObjectFromFile(getStoreFile());

        // When the read yields null, an empty set is started instead.
        if (msgSet == null) {
            msgSet = new TreeSet<MessageRecord>();
            return msgSet;
        }

        // Records outside the window are dropped in memory; for example, one stamped 13 hours ago
        // is removed, and the file keeps it until the next flush.
        if (msgSet.size() > 0) {
            Iterator<MessageRecord> iterator = msgSet.iterator();
            while (iterator.hasNext()) {
                MessageRecord msg = iterator.next();
                if (!inRange(msg.getTime(), timeMinLimited, timeMaxLimited)) {
                    iterator.remove();
                }
            }
        }
        return msgSet;
    }

    private boolean inRange(long time, long min, long max) {
        return time >= min && time <= max;
    }

    public synchronized boolean flush() {
        return FileUtils.writeObjectToFile(msgSet, getStoreFile());
    }

    private boolean addMessage(MessageRecord msg) {
        return addMessage(msg, true);
    }

    private boolean addMessage(MessageRecord msg, boolean save) {
        if (msg == null) {
            return false;
        }
        // The set's ordering finds the existing record. Removing it first lets the new record take
        // its place with a fresh time, zero attempts and the received state, because add alone
        // would keep the old one.
        if (msgSet.contains(msg)) {
            msgSet.remove(msg);
            msgSet.add(msg);
        } else {
            msgSet.add(msg);
        }
        if (save) {
            flush();
        }
        return true;
    }

    /**
     * Skips texts whose stored record is already notified, replaces un-notified ones, and writes
     * to disk once for the whole batch. Replaced records are included in the returned count.
     */
    public synchronized int addMessage(List<String> msgs) {
        if (msgs == null || msgs.size() == 0) {
            return 0;
        }
        int count = 0;
        for (String msg : msgs) {
            MessageRecord record = new MessageRecord(msg);
            if (isDisplayed(record)) {//message is duplicated, just ignore it
                continue;
            }

            addMessage(record, false);
            ++count;
        }
        flush();
        return count;
    }

    public synchronized ArrayList<MessageRecord> getNotifyMessage() {
        ArrayList<MessageRecord> result = new ArrayList<MessageRecord>();
        long mid = System.currentTimeMillis() - HALF_DAY_IN_MILL;
        long max = System.currentTimeMillis() + HALF_DAY_IN_MILL;

        for (MessageRecord message : msgSet) {
            if (!message.isNotified() && inRange(message.getTime(), mid, max)
                    && message.getAttemptTimes() <= MAX_TRY_DISPLAY_TIMES) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Uses the same filter but returns only the first count matches in set order, which are the
     * newest un-notified records. With six matches and a count of 4, the four newest are returned;
     * n keeps counting past the limit, so the whole set is still visited.
     */
    public synchronized ArrayList<MessageRecord> getNotifyMessage(int count) {
        ArrayList<MessageRecord> result = new ArrayList<MessageRecord>();
        long mid = System.currentTimeMillis() - HALF_DAY_IN_MILL;
        long max = System.currentTimeMillis() + HALF_DAY_IN_MILL;

        int n = 0;
        for (MessageRecord message : msgSet) {
            if (!message.isNotified() && inRange(message.getTime(), mid, max)
                    && message.getAttemptTimes() <= MAX_TRY_DISPLAY_TIMES)
                if(n++ <count){
                    result.add(message);
                }
        }
        return result;
    }

    private boolean isDisplayed(MessageRecord message) {

        // A null record counts as displayed, so the caller skips it.
        if (message == null) {
            return true;
        }

        if (!msgSet.contains(message)) {
            return false;
        }

        for (MessageRecord record : msgSet) {
            if (record.equals(message) && record.isNotified()) {// message is
                // already
                // displayed
                Log.w("Duplicate message " + message);
                return true;
            }
        }
        return false;
    }

    public synchronized int grossMessageCount(){
        return msgSet.size();
    }

    public synchronized int figureOutUnNotifyMessageCount(){
        int count = 0;
        for (MessageRecord record : msgSet) {
            if (!record.isNotified()) {
               count++;
            }
        }

        return count;
    }

}
