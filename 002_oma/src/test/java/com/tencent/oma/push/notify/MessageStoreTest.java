package com.tencent.oma.push.notify;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    @Test
    public void aNotifiedMessageIsNotStoredAgainWhileAWaitingOneIsKeptOnce() {
        MessageStore store = MessageStore.getInstance();
        store.init(FileUtils.getRootPath(RuntimeEnvironment.getApplication()));
        int before = store.grossMessageCount();

        List<String> msgs = Arrays.asList("store-a", "store-b");
        assertEquals(2, store.addMessage(msgs));
        assertEquals(1, store.addMessage(Arrays.asList("store-b")));
        assertEquals(before + 2, store.grossMessageCount());

        for (MessageRecord record : store.getNotifyMessage()) {
            record.setNotified();
        }
        assertEquals(0, store.addMessage(msgs));
        assertEquals(0, store.figureOutUnNotifyMessageCount());
    }
}
