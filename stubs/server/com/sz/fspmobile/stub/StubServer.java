/*
 * Stands in for the FSPmobile server, for tests only. Small and plain: JDK HttpServer, org.json.
 * Data: stubs/data (system property stub.data), port: stubs/server.properties (stub.port overrides).
 * Start (from the repository root):
 *   AA=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   javac -d /tmp/stubc -cp $AA $(find stubs/server -name '*.java')
 *   java -cp /tmp/stubc:$AA com.sz.fspmobile.stub.StubServer
 * In tests: StubServer s = StubServer.start(); s.reset(); ...
 */
package com.sz.fspmobile.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    /** Error codes answered in the envelope. */
    public static final String E_REJECTED = "9800";
    public static final String E_BAD_REQUEST = "1000";
    public static final String E_UNKNOWN_USER = "1001";
    public static final String E_WRONG_PASSWORD = "1002";
    public static final String E_MISSING = "1003";
    public static final String E_UNKNOWN_REQ = "1004";
    public static final String E_UNKNOWN_SERVER = "1005";
    public static final String E_CRYPTO = "1006";
    public static final String E_UNKNOWN_MSG = "1007";
    public static final String E_LOCKED = "1021";
    public static final String E_SERVICE = "1099";

    /** A device request as the stub keeps it. STAT is Q (waiting), A (approved) or R (rejected). */
    public static class DeviceRequest {
        public final String reqNo;
        public final String userId;
        public final JSONObject request; // the body as sent, without PWD (Token, UUID, Model, ...)
        public volatile String stat = "Q";
        public volatile String deviceId = "";
        public volatile String statDt = "";
        public volatile String rejectReason = "";

        DeviceRequest(String reqNo, String userId, JSONObject request) {
            this.reqNo = reqNo;
            this.userId = userId;
            this.request = request;
        }

        public String token() {
            return request.optString("Token", "");
        }

        public JSONObject statusInfo() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("STAT", stat);
            o.put("DEVICE_ID", deviceId);
            o.put("STAT_DT", statDt);
            o.put("REJECT_REASON", rejectReason);
            return o;
        }
    }

    private static StubServer instance;

    // ---- state tests may read or change between steps ----
    public volatile String connKey;
    public volatile JSONObject config;      // stubs/data/config.json
    public volatile JSONArray servers;      // stubs/data/servers.json
    public volatile JSONObject xplatformServer; // stubs/data/xplatform.json, not listed: the XPlatform flavour's start names it
    public volatile JSONObject users;       // stubs/data/users.json {DeviceAuthDefault, users:[...]}
    public volatile JSONObject menu;        // stubs/data/menu.json {Menu, MenuBar}
    public volatile boolean stallFiles;     // /files/: the headers, then nothing (a download that breaks off)
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();   // push.json + addPush
    public final Map<String, DeviceRequest> deviceRequests = new ConcurrentHashMap<>();
    public final Set<String> rejectedDevices = ConcurrentHashMap.newKeySet();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();  // JSESSIONID -> user id
    public final Map<String, String> aesKeys = new ConcurrentHashMap<>();   // ConnKey -> AES master key
    public final Map<String, Set<String>> delivered = new ConcurrentHashMap<>(); // device -> MSG_IDs
    public final List<JSONObject> confirmations = new CopyOnWriteArrayList<>(); // {UserID, MessageID, TIME}
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();      // bodies posted to LogSaveURL
    public final List<String> requestLog = new CopyOnWriteArrayList<>();    // "METHOD /path"
    public final XPlatformService xplatform = new XPlatformService();       // XPlatform datasets

    public final int port;
    public final File dataDir;
    private final String defaultConnKey;
    private final KeyPair rsa;
    private final SecureRandom random = new SecureRandom();
    private volatile HttpServer http;
    private ExecutorService pool;
    private int reqSeq;
    private int devSeq;

    private StubServer(int port, File dataDir, String connKey) throws Exception {
        this.port = port;
        this.dataDir = dataDir;
        this.defaultConnKey = connKey;
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        this.rsa = g.generateKeyPair();
        reset();
    }

    // =====================================================================================
    // API for tests
    // =====================================================================================

    /** Starts the server once per class loader; later calls return the running instance. */
    public static synchronized StubServer start() {
        try {
            if (instance == null) {
                Properties p = loadProperties();
                int port = Integer.parseInt(System.getProperty("stub.port", p.getProperty("port", "18765")).trim());
                File data = new File(System.getProperty("stub.data", "stubs/data"));
                instance = new StubServer(port, data, p.getProperty("connKey", "com.sz.fspmobile").trim());
            }
            if (instance.http == null) instance.listen();
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start: " + e, e);
        }
    }

    /** Stops listening; start() listens again. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** Reloads the data files and forgets all state (requests, sessions, keys, pushes, logs). */
    public synchronized void reset() {
        try {
            connKey = defaultConnKey;
            stallFiles = false;
            config = new JSONObject(readText("config.json"));
            servers = new JSONArray(readText("servers.json"));
            xplatformServer = new JSONObject(readText("xplatform.json"));
            users = new JSONObject(readText("users.json"));
            menu = new JSONObject(readText("menu.json"));
            pushes.clear();
            JSONArray pa = new JSONArray(readText("push.json"));
            for (int i = 0; i < pa.length(); i++) pushes.add(normalizePush(pa.getJSONObject(i)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot load stub data from " + dataDir.getAbsolutePath() + ": " + e, e);
        }
        deviceRequests.clear();
        rejectedDevices.clear();
        sessions.clear();
        aesKeys.clear();
        delivered.clear();
        confirmations.clear();
        logs.clear();
        requestLog.clear();
        reqSeq = 0;
        devSeq = 0;
    }

    /** "http://127.0.0.1:port/" — the SvrRootURL answered. */
    public String rootUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The server's RSA public key in the client's key text form (answered as CryptoLoginKey). */
    public String publicKeyText() {
        RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
        return b64(k.getModulus().toByteArray()) + ":" + b64(k.getPublicExponent().toByteArray());
    }

    /** Text the client encrypted with publicKeyText() (RSA, Base64), decrypted with the server's key. */
    public String decryptRsa(String base64) throws Exception {
        return new String(rsaDecrypt(b64d(base64)), StandardCharsets.UTF_8);
    }

    /** Queues a push message for every device; returns its MSG_ID (made up when missing). */
    public synchronized String addPush(JSONObject msg) {
        try {
            JSONObject m = normalizePush(new JSONObject(msg.toString()));
            pushes.add(m);
            return m.getString("MSG_ID");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Approves a device request (gives it a DeviceID). False for an unknown ReqNo. */
    public synchronized boolean approve(String reqNo) {
        DeviceRequest r = deviceRequests.get(reqNo == null ? "" : reqNo);
        if (r == null) return false;
        if (r.deviceId.isEmpty()) r.deviceId = newDeviceId();
        rejectedDevices.remove(r.deviceId);
        r.stat = "A";
        r.rejectReason = "";
        r.statDt = now();
        return true;
    }

    /** Rejects a device request; an already issued DeviceID is rejected at start (9800) too. */
    public synchronized boolean reject(String reqNo, String reason) {
        DeviceRequest r = deviceRequests.get(reqNo == null ? "" : reqNo);
        if (r == null) return false;
        r.stat = "R";
        r.rejectReason = reason == null || reason.isEmpty() ? "rejected by administrator" : reason;
        r.statDt = now();
        if (!r.deviceId.isEmpty()) rejectedDevices.add(r.deviceId);
        return true;
    }

    /** The ReqNo of the latest request of a user (null if none). */
    public String lastReqNo(String userId) {
        String found = null;
        for (DeviceRequest r : sortedRequests()) if (r.userId.equals(userId)) found = r.reqNo;
        return found;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("stub server listening on " + s.rootUrl() + " data " + s.dataDir.getAbsolutePath());
        while (s.http != null) Thread.sleep(500); // until killed, or stopped through /admin/stop
    }

    // =====================================================================================
    // HTTP
    // =====================================================================================

    private void listen() throws IOException {
        HttpServer h = null;
        for (int attempt = 0; h == null; attempt++) {
            try {
                h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                // Another class loader (another Robolectric sandbox) in this JVM, or a stub left
                // running, may hold the port: ask it to stop, then take the port over.
                if (attempt >= 30) throw e;
                if (attempt == 0) askToStop();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        h.setExecutor(pool);
        h.createContext("/", this::handle);
        h.start();
        http = h;
    }

    private void askToStop() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL(rootUrl() + "admin/stop").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            c.getResponseCode();
            c.disconnect();
        } catch (IOException ignored) {
            // not a stub: the bind retries fail and report it
        }
    }

    /** A decoded request. */
    private static final class Req {
        HttpExchange ex;
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        JSONObject body = new JSONObject();
        String cryptoType = "";     // "", "AES" or "RSA" as the request came
        String aesKey;              // key used for an AES body
        boolean gzip;
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getRawPath();
        requestLog.add(r.method + " " + r.path);
        try {
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            if (r.method.equals("GET") && (r.path.startsWith("/icons/") || r.path.startsWith("/files/")
                    || r.path.startsWith("/pages/"))) {
                serveFile(r);
                return;
            }
            if (r.method.equals("POST") && r.path.equals(XPlatformService.PATH)) {
                xplatform.answer(ex);
                return;
            }
            if (r.path.equals("/admin/stop")) { // lets a stub of another class loader take the port
                sendJson(r, ok());
                Thread t = new Thread(this::stop, "stub-server-stop");
                t.setDaemon(true);
                t.start();
                return;
            }
            if (r.path.equals("/admin/device")) {
                if (r.method.equals("POST")) readBody(r);
                synchronized (this) {
                    sendJson(r, admin(r));
                }
                return;
            }
            if (!r.method.equals("POST")) {
                sendStatus(ex, knownPost(r.path) ? 405 : 404);
                return;
            }
            if (!knownPost(r.path)) {
                sendStatus(ex, 404);
                return;
            }
            String bad = readBody(r);
            if (bad != null) {
                sendJson(r, error(bad.startsWith("crypto") ? E_CRYPTO : E_BAD_REQUEST, bad));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = route(r);
            }
            sendJson(r, answer);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] b = ("stub server error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static final String[] POSTS = {"/fsp/start", "/fsp/deviceRequest", "/fsp/deviceRequestStatus",
            "/fsp/aesKey", "/fsp/login", "/fsp/menuAll", "/fsp/menuAuth", "/fsp/push/noSend",
            "/fsp/push/confirm", "/fsp/log", "/svc/echo"};

    private static boolean knownPost(String path) {
        for (String p : POSTS) if (p.equals(path)) return true;
        return false;
    }

    private JSONObject route(Req r) throws Exception {
        JSONObject b = r.body;
        // Every exchange that carries ConnKey must carry the configured one.
        boolean needsKey = r.path.equals("/fsp/start") || r.path.startsWith("/fsp/deviceRequest")
                || r.path.equals("/fsp/aesKey");
        if ((needsKey || b.has("ConnKey")) && !connKey.equals(b.optString("ConnKey", ""))) {
            return error(E_REJECTED, "unknown connection key: " + b.optString("ConnKey"));
        }
        switch (r.path) {
            case "/fsp/start": return start(r);
            case "/fsp/deviceRequest": return deviceRequest(b);
            case "/fsp/deviceRequestStatus": return deviceRequestStatus(b);
            case "/fsp/aesKey": return aesKey(b);
            case "/fsp/login": return login(r);
            case "/fsp/menuAll": return menu(null);
            case "/fsp/menuAuth": return menuAuth(r);
            case "/fsp/push/noSend": return pushNoSend(b);
            case "/fsp/push/confirm": return pushConfirm(b);
            case "/fsp/log": logs.add(new JSONObject(b.toString())); return ok();
            case "/svc/echo": return echo(r);
            default: return error(E_BAD_REQUEST, "no such service " + r.path);
        }
    }

    /** Reads the body: gunzip (Content-Encoding gzip), then AES or RSA (FSP_CompressType). Returns an error text or null. */
    private String readBody(Req r) throws IOException {
        Headers h = r.ex.getRequestHeaders();
        byte[] data = readAll(r.ex.getRequestBody());
        String enc = h.getFirst("Content-Encoding");
        if (enc != null && enc.equalsIgnoreCase("gzip")) {
            r.gzip = true;
            try {
                data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            } catch (IOException e) {
                return "invalid gzip body: " + e.getMessage();
            }
        }
        String type = h.getFirst("FSP_CompressType");
        if ("AES".equals(type)) {
            r.cryptoType = "AES";
            String site = h.getFirst("FSP_SiteKey");
            r.aesKey = aesKeys.get(site == null ? connKey : site);
            if (r.aesKey == null) return "crypto: no AES key exchanged for " + site;
            try {
                data = aes(Cipher.DECRYPT_MODE, r.aesKey, data);
            } catch (Exception e) {
                r.aesKey = null; // cannot answer in kind
                r.cryptoType = "";
                return "crypto: AES body does not decrypt: " + e.getMessage();
            }
        } else if ("RSA".equals(type)) {
            r.cryptoType = "RSA";
            try {
                data = rsaDecrypt(data);
            } catch (Exception e) {
                return "crypto: RSA body does not decrypt: " + e.getMessage();
            }
        }
        String text = new String(data, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return null;
        try {
            r.body = new JSONObject(text);
        } catch (JSONException e) {
            if (r.path.equals("/admin/device")) {
                parseQuery(text, r.query); // a form post
                return null;
            }
            return "request body is not a JSON object: " + e.getMessage();
        }
        return null;
    }

    /** Answers JSON in kind: AES-encrypted if the request was, then gzip if the request was. */
    private void sendJson(Req r, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        Headers h = r.ex.getResponseHeaders();
        h.set("Content-Type", "application/json; charset=utf-8");
        if ("AES".equals(r.cryptoType) && r.aesKey != null) {
            try {
                b = aes(Cipher.ENCRYPT_MODE, r.aesKey, b);
            } catch (Exception e) {
                throw new IOException(e);
            }
            h.set("FSP_CompressType", "AES");
        }
        if (r.gzip) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
                gz.write(b);
            }
            b = bo.toByteArray();
            h.set("Content-Encoding", "gzip");
        }
        r.ex.sendResponseHeaders(200, b.length);
        r.ex.getResponseBody().write(b);
    }

    private static void sendStatus(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
    }

    // =====================================================================================
    // Exchanges
    // =====================================================================================

    /** Start: the configuration, or the server list when there are several servers and no SvrID (body or start URL). */
    private JSONObject start(Req r) throws Exception {
        JSONObject b = r.body;
        String deviceId = b.optString("DeviceID", "");
        if (!deviceId.isEmpty() && rejectedDevices.contains(deviceId)) {
            return error(E_REJECTED, "this device has been rejected");
        }
        String svrId = param(r, "SvrID");
        JSONArray list = servers == null ? new JSONArray() : servers;
        JSONObject server = null;
        if (!svrId.isEmpty()) {
            for (int i = 0; i < list.length(); i++) {
                if (svrId.equals(list.getJSONObject(i).optString("SvrID"))) server = list.getJSONObject(i);
            }
            if (svrId.equals(xplatformServer.optString("SvrID"))) server = xplatformServer;
            if (server == null) return error(E_UNKNOWN_SERVER, "unknown server: " + svrId);
        } else if (list.length() >= 2) {
            JSONArray svrList = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                JSONObject e = new JSONObject();
                e.put("AppName", s.optString("AppName", s.optString("ProjectName", config.optString("ProjectName"))));
                e.put("RootUrl", subst(s.optString("RootUrl", "${SvrRootURL}")));
                e.put("SvrID", s.optString("SvrID"));
                svrList.put(e);
            }
            JSONObject o = ok();
            o.put("Type", "S");
            o.put("SvrList", svrList);
            return o;
        } else if (list.length() == 1) {
            server = list.getJSONObject(0);
        }
        JSONObject c = (JSONObject) substAll(new JSONObject(config.toString()));
        if (server != null) {
            for (Iterator<String> it = server.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("AppName") && !k.equals("RootUrl") && !k.equals("SvrID")) c.put(k, substAll(server.get(k)));
            }
        }
        c.put("SvrRootURL", rootUrl());
        c.put("CryptoLoginKey", publicKeyText());
        JSONArray files = c.optJSONArray("FileList");
        if (files != null) {
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.optJSONObject(i);
                if (f == null) continue;
                File file = dataFile(f.optString("FileURL"));
                long t = file == null ? 0 : fileTime(file);
                if (t > 0) f.put("DeployTime", String.valueOf(t));
            }
        }
        c.put("ErrorCode", "0");
        c.put("ErrorMsg", "");
        return c;
    }

    /** Device request: checks the user (PWD = AES with the UserID as key) and applies the approval mode. */
    private JSONObject deviceRequest(JSONObject b) throws Exception {
        String userId = b.optString("UserID", "");
        String pwd = b.optString("PWD", "");
        JSONObject user = findUser(userId);
        String mode;
        if (!pwd.isEmpty()) {
            if (userId.isEmpty()) return error(E_MISSING, "UserID is required");
            if (user == null) return error(E_UNKNOWN_USER, "unknown user: " + userId);
            String plain;
            try {
                plain = new String(aes(Cipher.DECRYPT_MODE, userId, b64d(pwd)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return error(E_WRONG_PASSWORD, "wrong password for " + userId);
            }
            if (!plain.equals(user.optString("password"))) return error(E_WRONG_PASSWORD, "wrong password for " + userId);
            mode = user.optString("approval", "auto");
        } else {
            // No password: device auth types other than U (also a null UserID).
            mode = user != null ? user.optString("approval", "auto") : users.optString("DeviceAuthDefault", "auto");
        }
        JSONObject kept = new JSONObject(b.toString());
        kept.remove("PWD");
        String reqNo = String.format("REQ%04d", ++reqSeq);
        DeviceRequest r = new DeviceRequest(reqNo, userId, kept);
        r.statDt = now();
        deviceRequests.put(reqNo, r);
        JSONObject o = ok();
        o.put("ReqNo", reqNo);
        if (mode.equals("auto")) {
            approve(reqNo);
            o.put("DeviceID", r.deviceId);
        } else if (mode.equals("reject")) {
            reject(reqNo, "device request of " + (userId.isEmpty() ? "this device" : userId) + " is not allowed");
        }
        return o;
    }

    private JSONObject deviceRequestStatus(JSONObject b) throws Exception {
        String reqNo = b.optString("ReqNo", "");
        if (reqNo.isEmpty()) return error(E_MISSING, "ReqNo is required");
        DeviceRequest r = deviceRequests.get(reqNo);
        if (r == null) return error(E_UNKNOWN_REQ, "unknown request number: " + reqNo);
        JSONObject o = ok();
        o.put("StatusInfo", r.statusInfo());
        return o;
    }

    /** GET or POST /admin/device?reqNo=..&action=approve|reject&reason=.. */
    private JSONObject admin(Req r) throws Exception {
        String reqNo = param(r, "reqNo");
        String action = param(r, "action");
        boolean done;
        if (action.equals("approve")) done = approve(reqNo);
        else if (action.equals("reject")) done = reject(reqNo, param(r, "reason"));
        else return error(E_BAD_REQUEST, "action must be approve or reject");
        if (!done) return error(E_UNKNOWN_REQ, "unknown request number: " + reqNo);
        JSONObject o = ok();
        o.put("ReqNo", reqNo);
        o.put("StatusInfo", deviceRequests.get(reqNo).statusInfo());
        return o;
    }

    /** AES key exchange: checks CryptoConnKey, makes a master key, answers it RSA-encrypted with RSAPubKey. */
    private JSONObject aesKey(JSONObject b) throws Exception {
        String ck = b.optString("ConnKey", "");
        String enc = b.optString("CryptoConnKey", "");
        String pub = b.optString("RSAPubKey", "");
        if (ck.isEmpty() || enc.isEmpty() || pub.isEmpty()) return error(E_MISSING, "ConnKey, CryptoConnKey and RSAPubKey are required");
        String plain;
        try {
            plain = new String(rsaDecrypt(b64d(enc)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return error(E_CRYPTO, "CryptoConnKey does not decrypt with the server key");
        }
        if (!plain.equals(ck)) return error(E_CRYPTO, "CryptoConnKey does not match ConnKey");
        PublicKey clientKey;
        try {
            clientKey = parsePublicKey(pub);
        } catch (Exception e) {
            return error(E_CRYPTO, "RSAPubKey is not a key: " + e.getMessage());
        }
        String key = randomText(16);
        aesKeys.put(ck, key);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, clientKey);
        JSONObject o = ok();
        o.put("CryptoAESKey", b64(c.doFinal(key.getBytes(StandardCharsets.UTF_8))));
        return o;
    }

    /** Login: checks the password (plain, RSA or AES) and opens a session (JSESSIONID cookie). */
    private JSONObject login(Req r) throws Exception {
        JSONObject b = r.body;
        String userId = b.optString("UserID", "");
        String pwd = b.optString("PWD", "");
        String type = b.optString("PWDCryptoType", "");
        if (userId.isEmpty()) return error(E_MISSING, "UserID is required");
        JSONObject user = findUser(userId);
        if (user == null) return error(E_UNKNOWN_USER, "unknown user: " + userId);
        String plain;
        try {
            if (type.isEmpty()) {
                plain = pwd;
            } else if (type.equals("RSA")) {
                plain = new String(rsaDecrypt(b64d(pwd)), StandardCharsets.UTF_8);
            } else if (type.equals("AES")) {
                String key = aesKeys.get(b.optString("ConnKey", connKey));
                if (key == null) return error(E_CRYPTO, "no AES key exchanged for this connection");
                plain = new String(aes(Cipher.DECRYPT_MODE, key, b64d(pwd)), StandardCharsets.UTF_8);
            } else {
                return error(E_CRYPTO, "unknown PWDCryptoType: " + type);
            }
        } catch (Exception e) {
            return error(E_WRONG_PASSWORD, "wrong password for " + userId);
        }
        if (!plain.equals(user.optString("password"))) return error(E_WRONG_PASSWORD, "wrong password for " + userId);
        if (user.optBoolean("locked", false)) return error(E_LOCKED, E_LOCKED);
        String sid = randomHex(16);
        sessions.put(sid, userId);
        r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        JSONObject o = ok();
        o.put("UserID", userId);
        o.put("UserNm", user.optString("name"));
        return o;
    }

    private JSONObject menuAuth(Req r) throws Exception {
        String userId = r.body.optString("UserID", "");
        if (userId.isEmpty()) userId = sessionUser(r);
        if (userId == null || userId.isEmpty()) return error(E_MISSING, "UserID is required");
        JSONObject user = findUser(userId);
        if (user == null) return error(E_UNKNOWN_USER, "unknown user: " + userId);
        return menu(user);
    }

    /** The menu of menu.json (top level limited to the user's "menus" if listed), icon times from the files. */
    private JSONObject menu(JSONObject user) throws Exception {
        JSONArray allow = user == null ? null : user.optJSONArray("menus");
        JSONArray top = menu.optJSONArray("Menu");
        JSONArray out = new JSONArray();
        if (top != null) {
            for (int i = 0; i < top.length(); i++) {
                JSONObject item = top.getJSONObject(i);
                if (allow != null && !contains(allow, item.optString("ID"))) continue;
                out.put(menuItem(item, 1));
            }
        }
        JSONArray bar = menu.optJSONArray("MenuBar");
        JSONArray barOut = new JSONArray();
        if (bar != null) for (int i = 0; i < bar.length(); i++) barOut.put(menuItem(bar.getJSONObject(i), 1));
        JSONObject o = ok();
        o.put("Menu", out);
        o.put("MenuBar", barOut);
        return o;
    }

    private JSONObject menuItem(JSONObject src, int depth) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"ID", "NM", "DESC", "URL", "N_ICON", "S_ICON", "ATTRS"}) o.put(k, src.optString(k, ""));
        o.put("LVL", src.optString("LVL", "1"));
        o.put("N_MT", iconTime(o.getString("N_ICON")));
        o.put("S_MT", iconTime(o.getString("S_ICON")));
        JSONArray kids = src.optJSONArray("SubMenu" + (depth + 1));
        if (kids != null) {
            JSONArray k = new JSONArray();
            for (int i = 0; i < kids.length(); i++) k.put(menuItem(kids.getJSONObject(i), depth + 1));
            o.put("SubMenu" + (depth + 1), k);
        }
        return o;
    }

    private String iconTime(String icon) {
        File f = dataFile(icon);
        return f != null && f.isFile() ? String.valueOf(f.lastModified()) : "0";
    }

    /** Messages not yet handed to this device (UserID = device ID); each goes out once. */
    private JSONObject pushNoSend(JSONObject b) throws Exception {
        String device = b.optString("UserID", "");
        if (device.isEmpty()) return error(E_MISSING, "UserID (device ID) is required");
        Set<String> sent = delivered.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
        JSONArray out = new JSONArray();
        for (JSONObject m : pushes) {
            if (sent.add(m.getString("MSG_ID"))) out.put(new JSONObject(m.toString()));
        }
        JSONObject o = ok();
        o.put("ds_msgNoSend", out);
        return o;
    }

    private JSONObject pushConfirm(JSONObject b) throws Exception {
        String device = b.optString("UserID", "");
        String msgId = b.optString("MessageID", "");
        if (device.isEmpty() || msgId.isEmpty()) return error(E_MISSING, "UserID and MessageID are required");
        if (findPush(msgId) == null) return error(E_UNKNOWN_MSG, "unknown message: " + msgId);
        JSONObject c = new JSONObject();
        c.put("UserID", device);
        c.put("MessageID", msgId);
        c.put("TIME", now());
        confirmations.add(c);
        return ok();
    }

    /** Page transaction: echoes the params, sums their numeric values (numbers or numeric text). */
    private JSONObject echo(Req r) throws Exception {
        JSONObject b = r.body;
        if (b.has("raiseError")) return error(E_SERVICE, b.optString("raiseError"));
        double sum = 0;
        int count = 0;
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            Object v = b.get(it.next());
            Double d = null;
            if (v instanceof Number) d = ((Number) v).doubleValue();
            else if (v instanceof String) {
                try {
                    d = Double.parseDouble(((String) v).trim());
                } catch (NumberFormatException ignored) {
                    // not numeric
                }
            }
            if (d != null) {
                sum += d;
                count++;
            }
        }
        JSONObject o = ok();
        o.put("params", new JSONObject(b.toString()));
        o.put("sum", sum == Math.rint(sum) && Math.abs(sum) < 1e15 ? (Object) (long) sum : (Object) sum);
        o.put("count", count);
        o.put("crypto", r.cryptoType);
        o.put("compressed", r.gzip);
        String user = sessionUser(r);
        o.put("sessionUser", user == null ? "" : user);
        return o;
    }

    // =====================================================================================
    // Files: /icons/, /files/, /pages/ from the data directory
    // =====================================================================================

    private void serveFile(Req r) throws IOException {
        String rel = URLDecoder.decode(r.path.substring(1), StandardCharsets.UTF_8);
        File f = dataFile(rel);
        File area = dataFile(r.path.substring(1, r.path.indexOf('/', 1))); // icons, files or pages
        if (f != null && (area == null || !f.toPath().startsWith(area.toPath()))) f = null;
        if (f == null || !(f.isFile() || zipFolder(f) != null)) {
            sendStatus(r.ex, 404);
            return;
        }
        long t = fileTime(f);
        Headers h = r.ex.getResponseHeaders();
        h.set("Last-Modified", HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneOffset.UTC)));
        String ims = r.ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (ims != null) {
            try {
                long since = ZonedDateTime.parse(ims.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                if (since / 1000 >= t / 1000) {
                    sendStatus(r.ex, 304);
                    return;
                }
            } catch (Exception ignored) {
                // unreadable date: send the file
            }
        }
        byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : zip(zipFolder(f));
        h.set("Content-Type", contentType(f.getName()));
        r.ex.sendResponseHeaders(200, b.length);
        if (stallFiles && r.path.startsWith("/files/")) {
            r.ex.getResponseBody().flush();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
                // stopped
            }
            return;
        }
        r.ex.getResponseBody().write(b);
    }

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /** The data file a relative path names (null if outside the data directory or empty/absolute URL). */
    private File dataFile(String rel) {
        if (rel == null || rel.isEmpty() || rel.contains("://") || rel.startsWith("%")) return null;
        try {
            File base = dataDir.getCanonicalFile();
            File f = new File(base, rel).getCanonicalFile();
            return f.toPath().startsWith(base.toPath()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** For x.zip with no such file: the folder x/ beside it, zipped on request. */
    private static File zipFolder(File f) {
        String n = f.getName();
        if (f.exists() || !n.toLowerCase(Locale.ROOT).endsWith(".zip")) return null;
        File dir = new File(f.getParentFile(), n.substring(0, n.length() - 4));
        return dir.isDirectory() ? dir : null;
    }

    /** lastModified of a file, or the newest file of the folder a .zip is built from. */
    private static long fileTime(File f) {
        if (f.isFile()) return f.lastModified();
        File dir = zipFolder(f);
        return dir == null ? 0 : newest(dir);
    }

    private static long newest(File dir) {
        long t = dir.lastModified();
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) t = Math.max(t, k.isDirectory() ? newest(k) : k.lastModified());
        return t;
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            addToZip(z, dir, "");
        }
        return bo.toByteArray();
    }

    private static void addToZip(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        java.util.Arrays.sort(kids);
        for (File k : kids) {
            if (k.isDirectory()) {
                addToZip(z, k, prefix + k.getName() + "/");
            } else {
                ZipEntry e = new ZipEntry(prefix + k.getName());
                e.setTime(k.lastModified());
                z.putNextEntry(e);
                try (InputStream in = new FileInputStream(k)) {
                    in.transferTo(z);
                }
                z.closeEntry();
            }
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // =====================================================================================
    // Helpers
    // =====================================================================================

    private static JSONObject ok() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ErrorCode", "0");
        o.put("ErrorMsg", "");
        return o;
    }

    private static JSONObject error(String code, String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ErrorCode", code);
            o.put("ErrorMsg", msg);
        } catch (JSONException ignored) {
            // cannot happen for strings
        }
        return o;
    }

    private JSONObject findUser(String id) {
        JSONArray list = users.optJSONArray("users");
        if (id == null || id.isEmpty() || list == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.optJSONObject(i);
            if (u != null && id.equals(u.optString("id"))) return u;
        }
        return null;
    }

    private JSONObject findPush(String msgId) {
        for (JSONObject m : pushes) if (msgId.equals(m.optString("MSG_ID"))) return m;
        return null;
    }

    private JSONObject normalizePush(JSONObject m) throws JSONException {
        if (m.optString("MSG_ID", "").isEmpty()) {
            int n = pushes.size() + 1;
            while (findPush("P" + n) != null) n++;
            m.put("MSG_ID", "P" + n);
        }
        if (!m.has("MSG_TYPE")) m.put("MSG_TYPE", "N");
        if (!m.has("CONFIRM_YN")) m.put("CONFIRM_YN", "N");
        if (!m.has("PUSH_TIME")) m.put("PUSH_TIME", now());
        return m;
    }

    private String sessionUser(Req r) {
        String cookie = r.ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JSESSIONID")) return sessions.get(kv[1]);
        }
        return null;
    }

    private List<DeviceRequest> sortedRequests() {
        List<DeviceRequest> l = new ArrayList<>(deviceRequests.values());
        l.sort((a, b) -> a.reqNo.compareTo(b.reqNo));
        return l;
    }

    private String newDeviceId() {
        return String.format("DEV%04d", ++devSeq);
    }

    private static boolean contains(JSONArray a, String v) {
        for (int i = 0; i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    /** Replaces ${SvrRootURL} in a text. */
    private String subst(String s) {
        return s.replace("${SvrRootURL}", rootUrl());
    }

    private Object substAll(Object v) throws JSONException {
        if (v instanceof String) return subst((String) v);
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) o.put(k, substAll(o.get(k)));
            return o;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, substAll(a.get(i)));
            return a;
        }
        return v;
    }

    private static String param(Req r, String name) {
        String v = r.query.get(name);
        if (v == null) v = r.body.optString(name, "");
        return v;
    }

    private static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String p : q.split("&")) {
            String[] kv = p.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private String readText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Properties loadProperties() throws IOException {
        Properties p = new Properties();
        File f = new File(System.getProperty("stub.properties", "stubs/server.properties"));
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    private String randomText(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ---- crypto in the client's formats ----

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] b64d(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    /** AES/ECB/PKCS5Padding, key = first 16 UTF-8 bytes of the text, right-padded with 0x00. */
    static byte[] aes(int mode, String key, byte[] data) throws Exception {
        byte[] raw = new byte[16];
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(k, 0, raw, 0, Math.min(16, k.length));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(raw, "AES"));
        return c.doFinal(data);
    }

    private byte[] rsaDecrypt(byte[] data) throws Exception {
        PrivateKey k = rsa.getPrivate();
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(data);
    }

    /** Key text base64(modulus):base64(exponent), each read by new BigInteger(bytes). */
    static PublicKey parsePublicKey(String text) throws Exception {
        int i = text.indexOf(':');
        if (i < 0) throw new IllegalArgumentException("no ':' in key text");
        BigInteger mod = new BigInteger(b64d(text.substring(0, i)));
        BigInteger exp = new BigInteger(b64d(text.substring(i + 1)));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(mod, exp));
    }
}
