package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the push server. TCP frames: STX, header (length of the whole frame, version,
 * opcode; shorts), body, ETX. It answers register (result 0) and heartbeat, prints each ack's seq,
 * closes a connection on a malformed frame, and pushes each line of its standard input to every
 * registered connection with a rising seq. The same lines wait for the next HTTP pull of
 * /push/conn, which answers {"msg","code","seq","flag"} with a non-zero code when nothing waits.
 *
 * Usage: PushServer tcpPort httpPort
 */
public class PushServer {
    static final short REGISTER = 0x0101;
    static final short HEARTBEAT = 0x0102;
    static final short PUSH = 0x0203;
    static final short ACK = 0x0204;

    private final ServerSocket serverSocket;
    private final HttpServer http;
    private final List<DataOutputStream> registered = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();
    private final AtomicInteger seq = new AtomicInteger();
    public final List<Integer> acks = new CopyOnWriteArrayList<>();

    public PushServer(int tcpPort, int httpPort) throws IOException {
        serverSocket = new ServerSocket(tcpPort);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/push/conn", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String line = pending.poll();
            String json = line == null
                    ? "{\"msg\":\"\",\"code\":1,\"seq\":0,\"flag\":0}"
                    : "{\"msg\":" + Json.quote(line) + ",\"code\":0,\"seq\":" + seq.get() + ",\"flag\":0}";
            System.out.println("pull " + exchange.getRequestURI() + " -> " + json);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public int tcpPort() {
        return serverSocket.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int registered() {
        return registered.size();
    }

    public void start() {
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "push-connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("push server on tcp " + tcpPort() + ", pull on http " + httpPort());
    }

    public void stop() throws IOException {
        serverSocket.close();
        http.stop(0);
        for (DataOutputStream out : registered) {
            out.close();
        }
        registered.clear();
    }

    /**
     * Sends the line to every registered connection and keeps it for the next pull.
     */
    public void push(String line) {
        int n = seq.incrementAndGet();
        byte[] msg = line.getBytes(StandardCharsets.UTF_8);
        ByteBuffer body = ByteBuffer.allocate(1 + 4 + 2 + msg.length);
        body.put((byte) 0).putInt(n).putShort((short) msg.length).put(msg);
        pending.add(line);
        for (DataOutputStream out : registered) {
            try {
                send(out, PUSH, body.array());
            } catch (IOException e) {
                registered.remove(out);
            }
        }
        System.out.println("push seq=" + n + " to " + registered.size() + " connection(s): " + line);
    }

    private void serve(Socket socket) {
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int stx = in.read();
                if (stx < 0) {
                    break;
                }
                int length = in.readShort();
                in.readShort();
                short opCode = in.readShort();
                if (stx != 2 || length < 8) {
                    System.out.println("malformed frame, closing " + s.getRemoteSocketAddress());
                    break;
                }
                byte[] rest = new byte[length - 7];
                in.readFully(rest);
                if (rest[rest.length - 1] != 3) {
                    System.out.println("frame without ETX, closing " + s.getRemoteSocketAddress());
                    break;
                }
                ByteBuffer body = ByteBuffer.wrap(rest, 0, rest.length - 1);
                if (opCode == REGISTER) {
                    short bid = body.getShort();
                    int uin = body.getInt();
                    byte[] devId = new byte[32];
                    body.get(devId);
                    System.out.println("register bid=" + bid + " uin=" + uin + " did="
                            + new String(devId, StandardCharsets.UTF_8).trim());
                    send(out, REGISTER, new byte[]{0});
                    registered.add(out);
                } else if (opCode == HEARTBEAT) {
                    System.out.println("heartbeat");
                    send(out, HEARTBEAT, new byte[0]);
                } else if (opCode == ACK) {
                    int ackSeq = body.getInt();
                    System.out.println("ack seq=" + ackSeq);
                    acks.add(ackSeq);
                } else {
                    System.out.println("unknown opcode " + opCode);
                }
            }
        } catch (IOException e) {
            System.out.println("connection closed: " + e);
        } finally {
            registered.remove(out);
        }
    }

    static void send(DataOutputStream out, short opCode, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(frame);
        d.writeByte(2);
        d.writeShort(1 + 6 + body.length + 1);
        d.writeShort(200);
        d.writeShort(opCode);
        d.write(body);
        d.writeByte(3);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        server.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (!line.isEmpty()) {
                server.push(line);
            }
        }
    }
}
