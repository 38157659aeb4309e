package com.tencent.oma.push;

import com.tencent.oma.push.message.PushMessage;

import java.util.List;

/**
 * PushService implements this to write flow records on connect and register and to forward
 * received messages.
 */
public interface MessageListener {

    /**
     * 在连接通道建立之后调用<br/>
     *
     * @param serverAddr
     *            建立连接的机器地址
     */
    void onConnect(int result, String serverAddr);

    /**
     * 在成功发送注册消息后调用<br/>
     * 注册消息序列号:echo
     */
    void onRegister(int result, String echo);

    /**
     * 在成功接受推送消息之后调用<br/>
     *
     * @param msg
     *            推送消息
     */
    void onReceive(List<PushMessage> msg);

}
