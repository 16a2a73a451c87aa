/*
 * Stand-in for the app's API server (the https addresses in NetworkManager), which can't be had
 * here. A small HTTPS server on 127.0.0.1:443 (the JVM is pointed at it by -Djdk.net.hosts.file and
 * trusts its certificate through -Djavax.net.ssl.trustStore; both are made by the build) that keeps
 * each device's push record in memory for its run. The signing-hash check (cfmNdef) is an integrity
 * check like a licence check: this stand-in never confirms it.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    /** One device's push record. Each setting holds its last code: W/w, B/b, N/n, M/m. */
    public static final class Device {
        public String marketing;
        public String comment;
        public String chat;
        public String etiquette;
        public String timeStart;
        public String timeEnd;
        public String memberSeq;
        public String agreeDate;
        public String os;
        public String version;
    }

    private static ApiServer running;

    private final HttpsServer server;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final File uploadDir;
    private volatile String minVersion;

    private ApiServer(String minVersion) throws Exception {
        this.minVersion = minVersion;
        uploadDir = Files.createTempDirectory("api-uploads").toFile();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("api.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server, or gives the running one, requiring at least minVersion of the app. */
    public static synchronized ApiServer start(String minVersion) throws Exception {
        if (running == null) {
            running = new ApiServer(minVersion);
        }
        running.minVersion = minVersion;
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public void clear() {
        devices.clear();
    }

    public File uploadDir() {
        return uploadDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        try {
            if (path.equals("/v1/S/cfmNdef/")) {
                // The request's parameters are never read, so this answer is fixed at result N for
                // every device and every signing hash.
                body = "{\"code\":1,\"result\":\"N\"}";
            } else if (path.equals("/api/pushDeviceInitSet.php")) {
                body = initDevice(query);
            } else if (path.equals("/api/pushConfigDeviceSave.php")) {
                body = saveConfig(query);
            } else if (path.equals("/api/pushDeviceMember.php")) {
                body = linkMember(query);
            } else if (path.equals("/api/pushDeviceRefreshSet.php")) {
                body = refreshDevice(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            } else if (path.equals("/api/appCompulsionUpdateCheck.php")) {
                body = updateCheck(query);
            } else if (path.equals("/action/image.action.php")) {
                body = upload(exchange);
            } else {
                status = 404;
                body = "not found";
            }
        } catch (RuntimeException e) {
            status = 500;
            body = "server error";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String initDevice(Map<String, String> q) {
        Device device = new Device();
        device.comment = q.get("defaultBbSet");
        device.chat = q.get("defaultNnSet");
        device.etiquette = q.get("defaultMmSet");
        device.timeStart = q.get("defaultTimeStart");
        device.timeEnd = q.get("defaultTimeEnd");
        device.os = q.get("deviceOS");
        device.version = q.get("deviceVer");
        setMarketing(device, q.get("deviceSet"));
        devices.put(required(q, "deviceID"), device);
        return "{\"result\":true}";
    }

    private String saveConfig(Map<String, String> q) {
        Device device = devices.computeIfAbsent(required(q, "deviceID"), id -> new Device());
        String set = required(q, "deviceSet");
        switch (Character.toUpperCase(set.charAt(0))) {
            case 'W':
                setMarketing(device, set);
                break;
            case 'B':
                device.comment = set;
                break;
            case 'N':
                device.chat = set;
                break;
            case 'M':
                device.etiquette = set;
                if (q.containsKey("deviceTimeStart")) device.timeStart = q.get("deviceTimeStart");
                if (q.containsKey("deviceTimeEnd")) device.timeEnd = q.get("deviceTimeEnd");
                break;
            default:
                throw new IllegalArgumentException(set);
        }
        return "{\"result\":true}";
    }

    private String linkMember(Map<String, String> q) {
        Device device = devices.computeIfAbsent(required(q, "deviceID"), id -> new Device());
        String set = required(q, "deviceSet");
        if (set.equals("BN")) {
            device.memberSeq = required(q, "memberSeq");
        } else if (set.equals("bn")) {
            device.memberSeq = null;
        } else {
            throw new IllegalArgumentException(set);
        }
        return "{\"result\":true}";
    }

    private String refreshDevice(Map<String, String> form) {
        Device device = devices.remove(required(form, "deviceID"));
        if (device == null) {
            return "{\"result\":false}";
        }
        devices.put(required(form, "newDeviceID"), device);
        return "{\"result\":true}";
    }

    private String updateCheck(Map<String, String> q) {
        Device device = devices.get(String.valueOf(q.get("deviceId")));
        boolean answered = device != null && device.marketing != null;
        boolean agreed = answered && device.marketing.equals("W");
        int code = compareVersions(String.valueOf(q.get("appVersion")), minVersion) < 0 ? 2 : 1;
        return "{\"code\":" + code + ",\"resultPush\":\"" + (agreed ? "Y" : "N") + "\",\"pushAgreeFlag\":\""
                + (answered ? "Y" : "N") + "\",\"agreeDate\":\"" + (agreed ? device.agreeDate : "0000-00-00") + "\"}";
    }

    private String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return "{\"rslt\":false}";
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = readAll(exchange.getRequestBody());
        Map<String, String> fields = new HashMap<>();
        File stored = null;
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(data, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(data, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            int contentEnd = next - 2;
            if (fileName != null && name != null && name.equals("file") && contentEnd > headerEnd + 4) {
                stored = new File(uploadDir, System.nanoTime() + "_" + new File(fileName).getName());
                Files.write(stored.toPath(), java.util.Arrays.copyOfRange(data, headerEnd + 4, contentEnd));
            } else if (name != null) {
                fields.put(name, new String(data, headerEnd + 4, Math.max(0, contentEnd - headerEnd - 4), StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (stored == null || !"androidUpload".equals(fields.get("Action"))) {
            return "{\"rslt\":false}";
        }
        // The src address points at a fixed host, and no context here serves uploaded files, so
        // the bytes stay only in uploadDir, where a test can read them.
        return "{\"rslt\":true,\"src\":\"https://auto.pricecompare.example/upload/" + stored.getName() + "\"}";
    }

    private static void setMarketing(Device device, String set) {
        if (!"W".equals(set) && !"w".equals(set)) {
            throw new IllegalArgumentException(set);
        }
        device.marketing = set;
        device.agreeDate = set.equals("W") ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : null;
    }

    private static String required(Map<String, String> values, String name) {
        String value = values.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name);
        }
        return value;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    /** Compares dotted versions number by number: 3.1.50 is above 3.1.9. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseOrZero(x[i]) : 0;
            int q = i < y.length ? parseOrZero(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseOrZero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
