/*
 * Keeps one non-blocking TCP connection to the push server on its own thread, reconnecting a
 * bounded number of times and then handing incoming pushes to a MessageListener. run drives the
 * cycle: connect opens the socket and queues a register request, then doIO loops on a selector,
 * writing queued messages, reading framed replies and queuing heartbeats. Other threads add
 * outgoing messages through enqueueMessage, which shares outputQueue and the selector with the
 * worker; a pending counter keeps the worker from selecting while such a call is registering write
 * interest. Any I/O error or a failed register clears running, which closes the connection and
 * fires the close callback once.
 */
package com.tencent.oma.push.connection;

import com.tencent.oma.log.util.Log;
import com.tencent.oma.push.MessageListener;
import com.tencent.oma.push.WakeLock;
import com.tencent.oma.push.connection.io.IOUtils;
import com.tencent.oma.push.connection.io.NetUtils;
import com.tencent.oma.push.message.HeartbeatRequest;
import com.tencent.oma.push.message.MessageHeader;
import com.tencent.oma.push.message.PushAckResponse;
import com.tencent.oma.push.message.PushMessage;
import com.tencent.oma.push.message.PushRequest;
import com.tencent.oma.push.message.RegisterResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SocketPushService extends Thread implements NetworkService {

    private final static long HEARTBEAT_INTERVAL_IN_MIL = 300 * 1000;
    private final static long FAILURE_SLEEP = 1000;
    private static final int DEFAULT_SOCKET_TIMEOUT_IN_MILL = 3000;
    private static final int MAX_RETRIES = 3;
    private boolean tcpNoDelay = true;
    private boolean tcpKeepAlive = true;
    private InetSocketAddress remoteAddress;
    private Selector selector = null;
    private SocketChannel channel = null;
    private Socket socket = null;
    private MessageListener listener;
    private final LinkedList<PushMessage> outputQueue = new LinkedList<PushMessage>();
    private final static int MAX_MSG_NUMBER_IN_ONE_GO = 10;

    /**
     * Holds the fixed-size start of every frame: the STX byte plus six header bytes, read before
     * the payload length is known.
     */
    private ByteBuffer headerBuff = ByteBuffer.allocate(7);
    private MessageHeader messageHeader = null;
    private ByteBuffer receiveBuffer = null;
    private ByteBuffer sendBuffer = null;

    /**
     * A value of -1 means no heartbeat has been queued yet, so the first doIO pass always sends
     * one.
     */
    private long lastHeartBeatTime = -1l;

    /**
     * Written by caller threads in startService and stopService and read by the worker loop, hence
     * volatile.
     */
    private volatile boolean running = false;
    /**
     * Set only by stopService so that a stop the caller asked for does not also fire the close
     * callback.
     */
    private volatile boolean stoppedByForce = false;

    private volatile ConnectCallback connectCallback = null;
    private volatile CloseCallback closeCallback = null;

    public SocketPushService(CloseCallback closeCallback, MessageListener listener) {
        this.closeCallback = closeCallback;
        this.listener = listener;
        setName("socket-service");
    }

    @Override
    public void run() {
        remoteAddress = NetworkManager.getRemoteAddress();
        Log.i(getName() + " starting");
        // connect returns at once while a channel exists, so after the first pass each loop turn
        // is just one doIO cycle.
        while (running) {
            try {
                connect();
            } catch (Throwable t) {
                Log.e("Can't connect to " + remoteAddress + t.toString(), t);
                closeConnection();
                running = false;
                // Both listener and connectCallback are nulled after use so each hears about this
                // failure only once.
                if (listener != null) {
                    listener.onConnect(-1, t.toString());
                    listener = null;
                }

                if (connectCallback != null) {
                    connectCallback.onError();
                    connectCallback = null;
                } else {
                    Log.d("connect error,invoke closeCallback");
                    invokeCloseCallback();
                }
                return;
            }
            doIO();
        }
        Log.i("Stopping " + getName());
        closeConnection();
        running = false;
        invokeCloseCallback();
    }

    /**
     * Fires at most once, because the callback is nulled afterwards, and never after stopService.
     */
    private void invokeCloseCallback() {
        if (closeCallback != null && !stoppedByForce) {
            closeCallback.onClose();
            closeCallback = null;
        }
    }

    /**
     * Failures are counted per kind: timeouts and other IOExceptions each get three retries with a
     * one-second sleep, and the fourth failure of either kind is rethrown to run. For example,
     * three timeouts followed by four refused connections make seven failed attempts before giving
     * up.
     */
    private void connect() throws IOException {
        if (channel != null) {
            return;
        }

        short ioFailures = 0;
        short timeoutFailures = 0;

        Log.d("Connecting to " + remoteAddress);
        while (running) {
            try {
                selector = Selector.open();
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                socket = channel.socket();
                socket.setTcpNoDelay(tcpNoDelay);
                socket.setKeepAlive(tcpKeepAlive);

                NetUtils.connect(socket, remoteAddress, DEFAULT_SOCKET_TIMEOUT_IN_MILL);
                Log.e("Connected to " + remoteAddress);

                // Queued before the key is registered; enqueueMessage registers write-only
                // interest here, and the register call below then widens it to read plus write.
                enqueueMessage(NetworkManager.getRegisterRequest());
                Log.i("Send register message");
                channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

                if (connectCallback != null) {
                    connectCallback.onSuccess();
                }
                listener.onConnect(0, "connected");
                return;
            } catch (SocketTimeoutException toe) {
                // The count before incrementing is passed, so attempts 0, 1 and 2 sleep and retry
                // while attempt 3 throws.
                short curRetries = timeoutFailures++;
                handleConnectionFailure(curRetries, MAX_RETRIES, toe);
            } catch (final IOException ie) {
                short curRetries = ioFailures++;
                handleConnectionFailure(curRetries, MAX_RETRIES, ie);
            }
        }
    }


    /**
     * One selector round: it waits for any enqueue in progress, selects for up to 150 seconds,
     * queues a heartbeat if due, then serves each ready key. A negative count from a read or
     * write, or any exception, closes the connection and clears running so run stops looping.
     */
    private void doIO() {
        SelectionKey key = null;

        try {
            // Keeps the worker from entering select while another thread is inside enqueueMessage
            // registering write interest on this selector.
            waitPending();

            selector.select(150000);
            WakeLock.acquireServiceWakeLock();

            // Runs after every wakeup, not only on timeouts; with a 150-second select limit and a
            // 300-second interval a heartbeat is late by at most one select period.
            sendHeartbeatIfNecessary();

            Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
            while (iter.hasNext()) {
                key = iter.next();
                iter.remove();
                int count = 0;
                if (key.isValid()) {
                    // Writing takes precedence; a key that is both writable and readable is read
                    // on a later round.
                    if (key.isWritable()) {
                        count = doWrite(key);
                    } else if (key.isReadable()) {
                        count = doRead(key);
                    }
                }
                key = null;
                if (count < 0) {
                    throw new IOException("connection closed");
                }
            }
        } catch (Throwable t) {
            Log.d(t.toString(), t);
            closeConnection();
            running = false;
            return;
        } finally {
            WakeLock.releaseServiceWakeLock();
        }
    }

    /**
     * Sends up to ten queued messages per call, each serialized once into sendBuffer. A partial
     * write leaves the rest in sendBuffer and returns, so the next writable event resumes the same
     * message; a message leaves the queue only once fully written. Holding the outputQueue lock
     * keeps enqueueMessage from adding while the queue is being drained.
     */
    private int doWrite(SelectionKey key) throws IOException {
        synchronized (outputQueue) {
            int msgSendNum = 0;
            try {
                while (msgSendNum++ < MAX_MSG_NUMBER_IN_ONE_GO) {
                    if (sendBuffer == null) {
                        PushMessage pushMessage = outputQueue.peek();
                        if (pushMessage == null) {
                            return 0;
                        }
                        sendBuffer = ByteBuffer.wrap(pushMessage.toBytes());
                        Log.d("Send message : " + pushMessage.toString());
                    }

                    int count = channelWrite(channel, sendBuffer);
                    if (count < 0) {
                        Log.d("channel write error " + count);
                        return count;
                    }
                    if (sendBuffer.remaining() == 0) {
                        outputQueue.poll();
                        sendBuffer = null;
                    } else {
                        return count;
                    }
                }
            } finally {
                // Write interest is dropped only when nothing is queued or half-sent; otherwise
                // the selector would report the idle socket writable on every round.
                if (outputQueue.size() == 0 && sendBuffer == null) {
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                    Log.d("unregister write interest");
                }
            }

            return 0;
        }
    }

    /**
     * Reads a frame in two stages that may each span several calls: first the seven-byte header,
     * then a payload buffer sized from the header's length. For a length of 20, payloadLen is 20 -
     * 7 = 13 bytes, whose last byte must be ETX. A return of -1 signals a framing error or end of
     * stream, which makes doIO close the connection.
     */
    private int doRead(SelectionKey key) throws IOException {
        int count;
        if (headerBuff.remaining() > 0) {
            count = channelRead(channel, headerBuff);
            if (count < 0) {
                Log.d("channel read error " + count);
            }
            // An incomplete header returns the positive byte count, so the caller keeps the
            // connection and waits for more data.
            if (count < 0 || headerBuff.remaining() > 0) {
                return count;
            }
        }

        if (receiveBuffer == null) {
            // Runs only once per frame because receiveBuffer stays non-null until the payload is
            // complete.
            headerBuff.flip();
            // first byte must be STX (0x02)
            if (headerBuff.get() != PushMessage.STX) {
                Log.e("error, received message don't start with STX");
                return -1;
            }

            messageHeader = MessageHeader.fromBytes(headerBuff);
            int payloadLen = messageHeader.getLength() - 1 - 6;
            // payload must at least hold the trailing ETX byte
            if (payloadLen < 1) {
                Log.e("error, received message has invalid length " + messageHeader.getLength());
                return -1;
            }
            receiveBuffer = ByteBuffer.allocate(payloadLen);
        }

        // A count of -1 here when the payload is incomplete is passed back to doIO, which treats
        // it as a closed connection.
        count = channelRead(channel, receiveBuffer);
        if (receiveBuffer.remaining() == 0) {
            // last byte must be ETX (0x03)
            if (receiveBuffer.get(receiveBuffer.limit() - 1) != PushMessage.ETX) {
                Log.e("error,received message don't end with ETX");
                return -1;
            }
            // Clearing the header buffer and nulling receiveBuffer resets framing so the next read
            // starts a new frame.
            headerBuff.clear();
            receiveBuffer.flip();
            processData();
            receiveBuffer = null;
        }

        return count;
    }

    private void processData() throws IOException {
        // Wraps the same array without copying, with length limit - 1 so the trailing ETX byte is
        // left out of what is parsed.
        ByteBuffer buffer = ByteBuffer.wrap(receiveBuffer.array(),
                receiveBuffer.arrayOffset() + receiveBuffer.position(),
                receiveBuffer.limit() - 1);
        PushMessage pushMsg = PushMessage.deserializeResponse(messageHeader, buffer);
        if (pushMsg == null) {
            Log.e("Can't deserialize received response");
            return;
        }
        Log.d("receive message : " + pushMsg.toString());
        if (interceptResponse(pushMsg)) return;
        processPushRequest(pushMsg);
    }

    /**
     * Returns true for replies the service consumes itself, heartbeat and register, so they never
     * reach processPushRequest.
     */
    private boolean interceptResponse(PushMessage pushMsg) {
        // heartbeat response
        if (pushMsg.getCommand() == MessageHeader.OpCode.HEARTBEAT) {
            Log.d("receive heartbeat response");
            return true;
        }
        // register response
        if (pushMsg.getCommand() == MessageHeader.OpCode.REGISTER) {
            RegisterResponse response = (RegisterResponse) pushMsg;
            if (response.getResult() == 0) {
                listener.onRegister(0, "success");
                Log.e("receive register success response");
            } else {
                // Only the low eight bits of a non-zero result are reported, so a result of -1
                // reaches the listener as 255.
                listener.onRegister(response.getResult() & 0xFF, "register error");
                // Clearing running makes run exit after this doIO round, closing the connection
                // and firing the close callback.
                running = false;
                Log.i("register failed, try to close connection");
            }
            return true;
        }
        return false;
    }

    private void processPushRequest(PushMessage pushMsg) {
        if (!(pushMsg instanceof PushRequest)) {
            Log.e("receive message type error " + pushMsg.toString());
            return;
        }

        // The ack is queued before the listener runs, so a slow or failing listener does not delay
        // the acknowledgement.
        sendAckMessage((PushRequest) pushMsg);

        Log.d("deliver push message to listener");
        List<PushMessage> msgs = new ArrayList<>();
        msgs.add(pushMsg);
        listener.onReceive(msgs);
    }

    private void sendAckMessage(PushRequest push) {
        int seq = push.getSeq();
        PushAckResponse response = new PushAckResponse(seq);
        enqueueMessage(response);
        Log.d("Send ack response for push message with seq  : " + seq);
    }

    private void sendHeartbeatIfNecessary() {
        long current = System.currentTimeMillis();
        Log.d("Check heartbeat is necessary, current :  " + current + ", last : " + lastHeartBeatTime);
        // With a 300,000 ms interval, a last time of 1,000 and a current time of 301,001, the gap
        // of 300,000 is not greater than the interval, so nothing is sent until the next check.
        if (lastHeartBeatTime < 0 || current - lastHeartBeatTime > HEARTBEAT_INTERVAL_IN_MIL) {
            enqueueMessage(HeartbeatRequest.getInstance());
            lastHeartBeatTime = current;
            Log.d("heartbeat is triggered");
        }
    }

    /**
     * Counts enqueueMessage calls in progress; guarded by this object's monitor, the same one
     * waitPending waits on.
     */
    private int pending = 0;

    private synchronized void incPending() {
        pending++;
    }

    private synchronized void decPending() {
        pending--;
        notify();
    }

    private synchronized void waitPending() throws InterruptedException {
        while (pending > 0) {
            wait();
        }
    }

    /**
     * Resets framing and send state along with the queue, so messages not yet sent are discarded
     * and a later connection starts on a frame boundary. Shares this object's monitor with the
     * pending counter and the start and stop methods.
     */
    private synchronized void closeConnection() {
        receiveBuffer = null;
        sendBuffer = null;
        messageHeader = null;
        headerBuff.clear();

        outputQueue.clear();
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ignored) {
            }
        }

        selector = null;
        if (channel != null && channel.isOpen()) {
            try {
                channel.close();
            } catch (Exception ignored) {
            }
        }

        channel = null;
        IOUtils.closeSocket(socket);
        socket = null;
    }

    /**
     * Can be called from any thread. Only the transition from an empty to a one-element queue
     * wakes the selector and re-adds write interest, since doWrite clears that interest only once
     * the queue is empty. A closed channel clears running so the worker stops.
     */
    public void enqueueMessage(PushMessage message) {
        synchronized (outputQueue) {
            incPending();
            try {
                outputQueue.add(message);
                // The wakeup comes before register so a worker blocked in select returns and the
                // registration is not held behind it.
                if (outputQueue.size() == 1) {
                    selector.wakeup();
                    SelectionKey selectionKey = channel.keyFor(selector);
                    if (selectionKey == null) {
                        channel.register(selector, SelectionKey.OP_WRITE);
                    } else {
                        channel.register(selector, selectionKey.interestOps() | SelectionKey.OP_WRITE);
                    }
                    Log.d("register write interest");
                }
            } catch (ClosedChannelException e) {
                Log.w(e.toString(), e);
                running = false;
            } finally {
                decPending();
            }
        }
    }

    @Override
    public synchronized void startService() {
        if (!running) {
            running = true;
            start();
        }
    }

    /**
     * When the service is already running, the callback is told of success at once even if the
     * connection is still being made.
     */
    public synchronized void startService(ConnectCallback callback) {
        if (!running) {
            running = true;
            if (callback != null) {
                connectCallback = callback;
            }
            start();
        } else {
            if (callback != null) {
                callback.onSuccess();
            }
        }

    }

    @Override
    public synchronized void stopService() {
        if (running) {
            running = false;
            stoppedByForce = true;
            // null while the worker sleeps between connect attempts
            if (selector != null) {
                // Makes a blocked select return so the worker sees running cleared without waiting
                // for the 150-second timeout.
                selector.wakeup();
            }
        }
    }

    /**
     * Forces the current select to return early, which also reruns the heartbeat check.
     */
    public synchronized void wakeup() {
        if (running && selector != null) {
            selector.wakeup();
        }
    }

    /**
     * Closes whatever the failed attempt opened and nulls the fields, so the next attempt builds a
     * fresh selector and channel and connect's early return on a non-null channel does not
     * trigger. Rethrows once the retry limit is reached; otherwise it sleeps one second before the
     * caller loops.
     */
    private void handleConnectionFailure(int curRetries, int maxRetries, IOException ioe) throws IOException {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ignored) {
            }
        }
        selector = null;

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Log.w("Not able to close a socket channel", e);
            }
        }
        channel = null;

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w("Not able to close a socket", e);
            }
        }

        socket = null;
        if (curRetries >= maxRetries) {
            throw ioe;
        }
        try {
            Thread.sleep(FAILURE_SLEEP);
        } catch (InterruptedException ignored) {
        }

        Log.i("Retrying connect to server: " + remoteAddress.getAddress() + " after sleeping "
                + FAILURE_SLEEP + "ms. Already tried " + curRetries + " time(s).");
    }


    /**
     * onSuccess runs on the worker thread after the register request is queued, and onError runs
     * when connect gives up.
     */
    public interface ConnectCallback {
        void onSuccess();

        void onError();
    }


    /**
     * Maximum number of bytes handed to a single channel read or write call.
     */
    private static int NIO_BUFFER_LIMIT = 8 * 1024;

    /**
     * Writes the buffer to the channel; buffers larger than {@link #NIO_BUFFER_LIMIT}
     * are written in chunks via {@link #channelIO(ReadableByteChannel, WritableByteChannel,
     *                                      ByteBuffer)}.
     *
     * @param channel
     * @param buffer
     * @return
     * @throws IOException
     */
    protected static int channelWrite(WritableByteChannel channel, ByteBuffer buffer) throws IOException {
        // At or below the limit a single write is issued, which may transfer fewer bytes than
        // remain.
        return buffer.remaining() <= NIO_BUFFER_LIMIT ?
                channel.write(buffer) : channelIO(null, channel, buffer);
    }


    /**
     * Reads from the channel into the buffer; buffers larger than {@link #NIO_BUFFER_LIMIT}
     * are read in chunks.
     *
     * @param channel
     * @param buffer
     * @return
     * @throws IOException
     */
    protected static int channelRead(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        return buffer.remaining() <= NIO_BUFFER_LIMIT ?
                channel.read(buffer) : channelIO(channel, null, buffer);
    }


    /**
     * Helper function to {@link #channelRead(ReadableByteChannel, ByteBuffer)} and
     * {@link #channelWrite(WritableByteChannel, ByteBuffer)} which reads or writes in chunks
     * of at most {@link #NIO_BUFFER_LIMIT} bytes until the buffer is done or a chunk is
     * only partially transferred.
     * <p/>
     * This method executes read and write by modifying {@link ByteBuffer#limit()}.
     * <p/>
     * Makes buffer's position to reflect the actual number of bytes read.
     *
     * @param readCh
     * @param writeCh
     * @param buf
     * @return number of bytes read and updates the buffer position.
     * @throws IOException
     */
    private static int channelIO(ReadableByteChannel readCh, WritableByteChannel writeCh, ByteBuffer buf) throws IOException {
        // For a 20,000-byte buffer the chunks are 8,192, 8,192 and 3,616 bytes; if the second
        // chunk moves only 5,000 bytes the loop stops and returns 13,192.
        int originalLimit = buf.limit();
        int initialRemaining = buf.remaining();
        int ret = 0;

        while (buf.remaining() > 0) {
            try {
                int ioSize = Math.min(buf.remaining(), NIO_BUFFER_LIMIT);
                buf.limit(buf.position() + ioSize);

                ret = (readCh == null) ? writeCh.write(buf) : readCh.read(buf);
                if (ret < ioSize) {
                    break;
                }
            } finally {
                // Restoring the limit after each chunk keeps the buffer's full range visible to
                // the caller even when a read or write throws.
                buf.limit(originalLimit);
            }
        }
        int nBytes = initialRemaining - buf.remaining();
        // When nothing moved, the last call's result is returned as is, so an end-of-stream -1
        // still reaches the caller.
        return (nBytes > 0) ? nBytes : ret;
    }
}
