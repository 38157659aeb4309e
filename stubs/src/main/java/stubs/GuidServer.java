package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the GUID server: HTTPS /pivos-tvbin/auth/get_guid. It checks the request's sign,
 * keeps one GUID for each device (device_id, mac_address, mac_wire) and binds the PT of the Q-UA
 * to a known GUID when flag=4. A bad sign or an unknown GUID gets a non-zero ret.
 *
 * Usage: GuidServer [port, default 443] [keystore, default stubs/target/stub.jks] [sign magic]
 */
public class GuidServer {
    static final String PASSWORD = "changeit";

    private final HttpsServer https;
    private final String magic;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> guidOfDevice = new ConcurrentHashMap<>();
    public final Map<String, String> ptOfGuid = new ConcurrentHashMap<>();

    public GuidServer(int port, String keystore, String magic) throws Exception {
        this.magic = magic;
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/pivos-tvbin/auth/get_guid", exchange -> {
            String json = answer(query(exchange.getRequestURI().getRawQuery()));
            System.out.println("get_guid " + exchange.getRequestURI().getRawQuery() + " -> " + json);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public void start() {
        https.start();
        System.out.println("guid server on https " + https.getAddress().getPort());
    }

    public void stop() {
        https.stop(0);
    }

    private String answer(Map<String, String> q) throws IOException {
        String qua = q.getOrDefault("Q-UA", "");
        String sign = sha1("mac_address=" + URLEncoder.encode(q.getOrDefault("mac_address", ""), "UTF-8")
                + "&mac_wire=" + URLEncoder.encode(q.getOrDefault("mac_wire", ""), "UTF-8")
                + "&magic=" + magic
                + "&qua=" + URLEncoder.encode(qua, "UTF-8")
                + "&version=" + q.getOrDefault("version", ""));
        if (!sign.equals(q.get("sign"))) {
            return "{\"result\":{\"ret\":1,\"msg\":\"bad sign\"}}";
        }
        String[] guid;
        if ("4".equals(q.get("flag"))) {
            guid = guidOfDevice.values().stream().filter(g -> g[0].equals(q.get("guid"))).findFirst().orElse(null);
            if (guid == null) {
                return "{\"result\":{\"ret\":2,\"msg\":\"unknown guid\"}}";
            }
        } else {
            String device = q.get("device_id") + "|" + q.get("mac_address") + "|" + q.get("mac_wire");
            guid = guidOfDevice.computeIfAbsent(device, d -> new String[]{hex(16), hex(16)});
        }
        ptOfGuid.put(guid[0], ptOf(qua));
        return "{\"result\":{\"ret\":0},\"data\":{\"guid\":\"" + guid[0] + "\",\"guid_secret\":\"" + guid[1] + "\"}}";
    }

    private static String ptOf(String qua) {
        for (String pair : qua.split("&")) {
            if (pair.startsWith("PT=")) {
                return pair.substring(3);
            }
        }
        return "";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String sha1(String s) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        new GuidServer(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                args.length > 1 ? args[1] : "stubs/target/stub.jks",
                args.length > 2 ? args[2] : "YOUR_SIGN_MAGIC").start();
    }
}
