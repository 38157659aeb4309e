/*
 * Records one pushed text with its arrival time, whether it has been broadcast, and how many
 * display attempts were counted. It is serializable so MessageStore can persist its TreeSet, and
 * its ordering decides which records that store hands out first.
 */
package com.tencent.oma.push.notify;

import com.tencent.oma.push.util.Objects;

import java.io.Serializable;

public class MessageRecord implements Serializable, Comparable<MessageRecord> {

    private static final long serialVersionUID = -7290590243887154255L;
    private static final int MSG_RECEIVED_STATE = 1;
    private static final int MSG_NOTIFIED_STATE = 2;

    private String msg;
    private long time;
    private int state;
    private int tryTimes;

    /**
     * Re-creating a record from the same text resets its time, its state and its attempt count.
     */
    public MessageRecord(String msg) {
        this.msg = msg;
        time = System.currentTimeMillis();
        state = MSG_RECEIVED_STATE;
        tryTimes = 0;
    }

    public void setNotified() {
        state = MSG_NOTIFIED_STATE;
    }

    public void incAttempt() {
        ++tryTimes;
    }

    public boolean isNotified() {
        return state == MSG_NOTIFIED_STATE;
    }

    public String getMsg() {
        return msg;
    }

    public long getTime() {
        return time;
    }

    public int getAttemptTimes() {
        return tryTimes;
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("msg", msg);
        helper.add("time", time);
        helper.add("state", state == MSG_RECEIVED_STATE ? "MSG_RECEIVED_STATE" : MSG_NOTIFIED_STATE);
        helper.add("try-times", tryTimes);
        return helper.toString();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (!(other instanceof MessageRecord)) {
            return false;
        }
        MessageRecord m = (MessageRecord) other;
        // Identity is the text alone; time, state and attempts are ignored here and in hashCode.
        return msg.equals(m.msg);
    }

    @Override
    public int hashCode() {
        return msg.hashCode();
    }

    /**
     * Un-notified records sort before notified ones, and within a state newer records come first.
     * For example, with A at time 100 and B at time 200, both un-notified, B comes first, and a
     * notified C at time 300 follows both.
     */
    @Override
    public int compareTo(MessageRecord other) {
        if(other == null){
            return -1;
        }
        if (msg.equals(other.msg)) {
            return 0;
        }
        if(state == other.state){
            return time < other.time ? 1: -1;
        }
        return isNotified() ? 1 : -1;
    }
}
