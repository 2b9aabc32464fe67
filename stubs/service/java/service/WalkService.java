// Stand-in for the walk web service (http(s)://service.example/...) and for the directions service
// (https://maps.googleapis.com/maps/api/directions/xml) that the app asks; neither can be had here.
// A small working server, written from the app's callers only (HttpUtils, UploadTask,
// MultipartUploader, SyncManager, the db models and the screens that send requests). It answers
// from its data folder (walks.json: the walks with their stops and codes; the pages and the files
// those name) and keeps what it receives (purchases, walk instances, user media and uploaded
// files). Tests and the start runner reach it through Java's proxy settings, which start() sets,
// so the app's own URLs stay unchanged: http through the http proxy, https through a CONNECT
// tunnel to its TLS listener, whose certificate (made by the JDK's keytool) the JVM trusts.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalkService {

    private static final String WALKS_FILE = "walks.json";
    private static final int DIRECTION_STEPS = 3;
    private static final String STORE_PASSWORD = "walkservice";

    private final File dataDir;
    private final File uploadDir;
    private final JSONArray walks;
    private final int port;
    private int securePort;
    private int proxyPort;

    private HttpServer server;
    private HttpsServer secureServer;
    private ServerSocket proxy;
    private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
    private ExecutorService executor;
    private boolean stopped;

    private final Map<String, String> failures = new HashMap<>();
    private final Set<String> cuts = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> plainRequests = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    private final List<JSONObject> walkInstances = new ArrayList<>();
    private final List<JSONObject> media = new ArrayList<>();
    private final List<String> uploadedFiles = new ArrayList<>();

    // ---- Start and stop ----

    /** The data folder that ships beside this class; tests run with the project root as working directory. */
    public static File defaultDataDir() {
        return new File("stubs/service/data");
    }

    /**
     * Loads dataDir/walks.json, binds 127.0.0.1 on free ports, starts serving and points the
     * JVM's http and https proxies at it. Uploaded files go into a fresh temporary folder (uploadDir()).
     */
    public static WalkService start(File dataDir) {
        try {
            WalkService service = new WalkService(dataDir);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(service.port));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", Integer.toString(service.proxyPort));
            return service;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private WalkService(File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        String json = new String(Files.readAllBytes(new File(this.dataDir, WALKS_FILE).toPath()), StandardCharsets.UTF_8);
        try {
            this.walks = new JSONObject(json).getJSONArray("walks");
        } catch (JSONException e) {
            throw new IOException("bad " + WALKS_FILE + ": " + e.getMessage(), e);
        }
        Path uploads = Files.createTempDirectory("walkservice-uploads");
        this.uploadDir = uploads.toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(uploads)));
        this.port = listen(0);
    }

    /** Stops serving and clears the proxy properties (when they still point here). */
    public synchronized void stop() {
        stopped = true;
        unlisten();
        if (Integer.toString(port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (Integer.toString(proxyPort).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    public int port() {
        return port;
    }

    // ---- Test controls ----

    /**
     * true: the service is down (it stops listening, so requests get "connection refused");
     * false: it listens again on the same port.
     */
    public synchronized void setDown(boolean down) {
        if (stopped) throw new IllegalStateException("service stopped");
        if (down) {
            unlisten();
        } else if (server == null) {
            try {
                listen(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The next request for path (e.g. "/uploadWalkData.php") fails inside the service and does no
     * work: a .php answers the service's error reply {"code":1,"error":error}, anything else HTTP 500.
     */
    public synchronized void failNext(String path, String error) {
        failures.put(path, error);
    }

    /** The next request for path (a file, e.g. "/images/walk1_logo.png") gets half its body, then the connection drops. */
    public synchronized void cutNext(String path) {
        cuts.add(path);
    }

    /** The service updates a walk: its "updated" becomes epochSeconds (the app compares Unix seconds). */
    public synchronized void setUpdated(String walkId, long epochSeconds) {
        JSONObject walk = findWalk(walkId);
        if (walk == null) throw new IllegalArgumentException("no walk " + walkId);
        try {
            walk.put("updated", Long.toString(epochSeconds));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- What it holds (copies) ----

    /** Paths of the requests received, in order, e.g. "/getMaxID.php", "/getWalks.php". */
    public synchronized List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** The paths among requests() that came over plain http, not https. */
    public synchronized List<String> plainRequests() {
        return Collections.unmodifiableList(new ArrayList<>(plainRequests));
    }

    /** walkPurchased records: device, walkID, sku, order, signature, received. */
    public synchronized List<JSONObject> purchases() {
        return copies(purchases);
    }

    /** Walk instances as uploadWalkData received them, plus "device" and, with a group photo, "groupPhoto" (path under uploadDir()). */
    public synchronized List<JSONObject> walkInstances() {
        return copies(walkInstances);
    }

    /** User media records as uploadMedia received them, plus "device" and, with a file, "file" (path under uploadDir()). */
    public synchronized List<JSONObject> media() {
        return copies(media);
    }

    /** Every file part received, in order, as a path under uploadDir(); a file sent twice is listed twice. */
    public synchronized List<String> uploadedFiles() {
        return Collections.unmodifiableList(new ArrayList<>(uploadedFiles));
    }

    public File uploadDir() {
        return uploadDir;
    }

    // ---- Serving ----

    private int listen(int onPort) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), onPort), 0);
        s.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "walk-service");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        HttpsServer tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), securePort), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tls.createContext("/", this::handle);
        tls.setExecutor(executor);
        tls.start();
        secureServer = tls;
        securePort = tls.getAddress().getPort();
        ServerSocket p = new ServerSocket();
        p.setReuseAddress(true);
        p.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort));
        proxy = p;
        proxyPort = p.getLocalPort();
        executor.execute(() -> acceptTunnels(p));
        return s.getAddress().getPort();
    }

    private void unlisten() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (secureServer != null) {
            secureServer.stop(0);
            secureServer = null;
        }
        if (proxy != null) {
            closeQuietly(proxy);
            proxy = null;
        }
        for (Socket s : tunnels) closeQuietly(s);
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        boolean dropped = false;
        try {
            String path = ex.getRequestURI().getPath();
            Request req = Request.read(ex);
            String failure;
            boolean cut;
            synchronized (this) {
                cut = cuts.remove(path);
                requests.add(path);
                if (!(ex instanceof HttpsExchange)) plainRequests.add(path);
                failure = failures.remove(path);
            }
            if (failure != null) {
                if (path.endsWith(".php")) {
                    sendJson(ex, error(1, failure));
                } else {
                    send(ex, 500, "text/plain; charset=utf-8", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            switch (path) {
                case "/getWalks.php": sendJson(ex, getWalks(req)); break;
                case "/getWalkDetails.php": sendJson(ex, getWalkDetails(req)); break;
                case "/getMaxID.php": sendJson(ex, getMaxID(req)); break;
                case "/verifyCode.php": sendJson(ex, verifyCode(req)); break;
                case "/walkPurchased.php": sendJson(ex, walkPurchased(req)); break;
                case "/getSyncedMedia.php": sendJson(ex, getSyncedMedia(req)); break;
                case "/uploadWalkData.php": sendJson(ex, uploadWalkData(req)); break;
                case "/uploadMedia.php": sendJson(ex, uploadMedia(req)); break;
                case "/maps/api/directions/xml":
                    send(ex, 200, "application/xml; charset=utf-8", directions(req).getBytes(StandardCharsets.UTF_8));
                    break;
                default: serveFile(ex, path, cut);
            }
        } catch (Cut e) {
            // the server closes the connection without ending the body
            dropped = true;
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // the response was already under way
            }
        } finally {
            if (!dropped) ex.close();
        }
    }

    // ---- https: the proxy's CONNECT tunnels and the TLS key ----

    private void acceptTunnels(ServerSocket p) {
        while (!p.isClosed()) {
            try {
                Socket client = p.accept();
                ExecutorService pool = executor;
                if (pool == null) closeQuietly(client); else pool.execute(() -> tunnel(client));
            } catch (IOException | RuntimeException e) {
                return;
            }
        }
    }

    /** Reads the proxy request's head; a CONNECT is joined to the TLS listener byte for byte. */
    private void tunnel(Socket client) {
        tunnels.add(client);
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) head.append((char) b);
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (Socket tls = new Socket(InetAddress.getLoopbackAddress(), securePort)) {
                tunnels.add(tls);
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread back = new Thread(() -> pipe(tls, c), "walk-service-tunnel");
                back.setDaemon(true);
                back.start();
                pipe(c, tls);
                back.join();
            } finally {
                tunnels.removeIf(Socket::isClosed);
            }
        } catch (IOException | InterruptedException e) {
            // the client or the listener went away
        } finally {
            tunnels.remove(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /**
     * The TLS key for service.example and maps.googleapis.com. keytool makes it once per JVM, with
     * a trust store holding its certificate, which becomes the JVM's javax.net.ssl.trustStore.
     */
    private static synchronized SSLContext tls() throws IOException {
        String made = System.getProperty("walkservice.keyStore");
        File keys = made == null ? null : new File(made);
        if (keys == null || !keys.isFile()) {
            Path dir = Files.createTempDirectory("walkservice-tls");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
            keys = dir.resolve("service.p12").toFile();
            String cert = dir.resolve("service.crt").toString();
            String trust = dir.resolve("trust.p12").toString();
            keytool("-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=service.example", "-ext", "SAN=dns:service.example,dns:maps.googleapis.com",
                    "-keystore", keys.getPath());
            keytool("-exportcert", "-alias", "service", "-keystore", keys.getPath(), "-file", cert);
            keytool("-importcert", "-noprompt", "-alias", "service", "-file", cert, "-keystore", trust);
            System.setProperty("javax.net.ssl.trustStore", trust);
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("walkservice.keyStore", keys.getPath());
        }
        try (InputStream in = new FileInputStream(keys)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Collections.addAll(command, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    // ---- The walk service ----

    /** {"walks":[walk without stops and codes, …]}; with wID, only that walk. */
    private synchronized JSONObject getWalks(Request req) throws JSONException {
        String wID = req.get("wID") == null ? null : req.get("wID").trim();
        JSONArray list = new JSONArray();
        for (int i = 0; i < walks.length(); i++) {
            JSONObject walk = walks.getJSONObject(i);
            if (wID == null || idOf(walk).equals(wID)) {
                JSONObject summary = copy(walk);
                summary.remove("stops");
                summary.remove("codes");
                list.put(summary);
            }
        }
        return new JSONObject().put("walks", list);
    }

    /** {"walks": the walk with its stops, as one object}. */
    private synchronized JSONObject getWalkDetails(Request req) throws JSONException {
        String wID = req.get("wID");
        if (wID == null) return error(1, "Missing walk id (wID)");
        JSONObject walk = findWalk(wID);
        if (walk == null) return error(1, "No walk with id " + wID);
        JSONObject detail = copy(walk);
        detail.remove("codes");
        if (!detail.has("stops")) detail.put("stops", new JSONArray());
        return new JSONObject().put("walks", detail);
    }

    /** {"maxID": the highest user media id received from this device (l), 0 before any}. */
    private synchronized JSONObject getMaxID(Request req) throws JSONException {
        String device = req.get("l");
        long max = 0;
        for (JSONObject m : media) {
            if (device != null && !device.equals(m.optString("device"))) continue;
            try {
                max = Math.max(max, Long.parseLong(m.optString("id").trim()));
            } catch (NumberFormatException ignored) {
                // not a numeric id
            }
        }
        return new JSONObject().put("maxID", max);
    }

    /** {"valid":1} when c is one of the walk's codes (case and surrounding blanks ignored), else {"valid":0}. */
    private synchronized JSONObject verifyCode(Request req) throws JSONException {
        String code = req.get("c");
        String wID = req.get("wID");
        if (code == null || wID == null) return error(1, "Missing code (c) or walk id (wID)");
        JSONObject walk = findWalk(wID);
        int valid = 0;
        JSONArray codes = walk == null ? null : walk.optJSONArray("codes");
        if (codes != null) {
            for (int i = 0; i < codes.length(); i++) {
                if (codes.optString(i).trim().equalsIgnoreCase(code.trim())) valid = 1;
            }
        }
        return new JSONObject().put("valid", valid);
    }

    /** Records the purchase (w walk id, o order info, s signature) for the device (l). */
    private synchronized JSONObject walkPurchased(Request req) throws JSONException {
        String wID = req.get("w");
        if (wID == null) return error(1, "Missing walk id (w)");
        JSONObject walk = findWalk(wID);
        if (walk == null) return error(1, "No walk with id " + wID);
        JSONObject purchase = new JSONObject()
                .put("device", nullToEmpty(req.get("l")))
                .put("walkID", wID)
                .put("sku", walk.optString("sku"))
                .put("order", nullToEmpty(req.get("o")))
                .put("signature", nullToEmpty(req.get("s")))
                .put("received", Instant.now().toString());
        // the same order sent again replaces its record
        for (int i = 0; i < purchases.size(); i++) {
            JSONObject p = purchases.get(i);
            if (p.optString("device").equals(purchase.optString("device"))
                    && p.optString("walkID").equals(wID)
                    && p.optString("order").equals(purchase.optString("order"))) {
                purchases.set(i, purchase);
                return new JSONObject().put("code", 0);
            }
        }
        purchases.add(purchase);
        return new JSONObject().put("code", 0);
    }

    /** {"extIDs":[ids of the user media already received from this device (l)]}. */
    private synchronized JSONObject getSyncedMedia(Request req) throws JSONException {
        String device = nullToEmpty(req.get("l"));
        JSONArray ids = new JSONArray();
        for (JSONObject m : media) {
            if (device.equals(m.optString("device"))) ids.put(m.optString("id"));
        }
        return new JSONObject().put("extIDs", ids);
    }

    /**
     * w: JSON array of walk instances; media[i]: group photos, which an instance names by its
     * groupImgIdx. Stores them for the device (l); an instance sent again replaces its record.
     */
    private synchronized JSONObject uploadWalkData(Request req) throws JSONException, IOException {
        String w = req.get("w");
        if (w == null) return error(1, "No walk data received");
        JSONArray list;
        try {
            list = new JSONArray(w);
        } catch (JSONException e) {
            return error(1, "Walk data is not a JSON array");
        }
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i) == null) return error(1, "Walk data item " + i + " is not an object");
        }
        String device = nullToEmpty(req.get("l"));
        Map<String, Part> photos = new LinkedHashMap<>(req.files);
        for (int i = 0; i < list.length(); i++) {
            JSONObject instance = copy(list.getJSONObject(i));
            instance.put("device", device);
            if (instance.has("groupImgIdx")) {
                Part photo = photos.remove("media[" + instance.optInt("groupImgIdx", -1) + "]");
                if (photo != null) instance.put("groupPhoto", saveUpload(device, "group_" + instance.optString("id"), photo));
            }
            int old = indexOf(walkInstances, device, instance.optString("id"));
            if (old >= 0) {
                JSONObject previous = walkInstances.get(old);
                if (!instance.has("groupPhoto") && previous.has("groupPhoto")) {
                    instance.put("groupPhoto", previous.getString("groupPhoto"));
                }
                walkInstances.set(old, instance);
            } else {
                walkInstances.add(instance);
            }
        }
        // a photo that no instance names is kept all the same
        for (Map.Entry<String, Part> rest : photos.entrySet()) {
            saveUpload(device, "group_unclaimed" + rest.getKey().replaceAll("\\D", ""), rest.getValue());
        }
        return new JSONObject().put("code", 0);
    }

    /**
     * user_media: the record JSON (id, code, stopID, taskID, isVideo, caption, deleted); media: its
     * file, when sent. Stores both for the device (l); a record sent again replaces its record.
     */
    private synchronized JSONObject uploadMedia(Request req) throws JSONException, IOException {
        String json = req.get("user_media");
        if (json == null) return error(1, "No media data received");
        JSONObject record;
        try {
            record = new JSONObject(json);
        } catch (JSONException e) {
            return error(1, "Media data is not a JSON object");
        }
        String id = record.optString("id", "");
        if (id.isEmpty()) return error(1, "Media data has no id");
        String device = nullToEmpty(req.get("l"));
        record.put("device", device);
        Part file = req.files.get("media");
        if (file != null) record.put("file", saveUpload(device, "media_" + id, file));
        int old = indexOf(media, device, id);
        if (old >= 0) {
            JSONObject previous = media.get(old);
            if (!record.has("file") && previous.has("file")) record.put("file", previous.getString("file"));
            media.set(old, record);
        } else {
            media.add(record);
        }
        return new JSONObject().put("code", 0);
    }

    // ---- The directions service ----

    /** A straight route from origin to destination ("lat,lng" each), split into DIRECTION_STEPS steps. */
    private static String directions(Request req) {
        double[] from = parsePoint(req.get("origin"));
        double[] to = parsePoint(req.get("destination"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
        if (from == null || to == null) {
            return xml.append(" <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n").toString();
        }
        xml.append(" <status>OK</status>\n <route>\n  <leg>\n");
        for (int i = 0; i < DIRECTION_STEPS; i++) {
            double f0 = (double) i / DIRECTION_STEPS;
            double f1 = (double) (i + 1) / DIRECTION_STEPS;
            xml.append("   <step>\n")
                    .append("    <start_location>").append(latLng(from, to, f0)).append("</start_location>\n")
                    .append("    <end_location>").append(latLng(from, to, f1)).append("</end_location>\n")
                    .append("   </step>\n");
        }
        return xml.append("  </leg>\n </route>\n</DirectionsResponse>\n").toString();
    }

    private static double[] parsePoint(String value) {
        if (value == null) return null;
        String[] parts = value.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String latLng(double[] from, double[] to, double f) {
        double lat = f >= 1 ? to[0] : from[0] + (to[0] - from[0]) * f;
        double lng = f >= 1 ? to[1] : from[1] + (to[1] - from[1]) * f;
        return String.format(Locale.ROOT, "<lat>%.7f</lat><lng>%.7f</lng>", lat, lng);
    }

    // ---- Files from the data folder ----

    private void serveFile(HttpExchange ex, String path, boolean cut) throws IOException {
        File file = new File(dataDir, path).getCanonicalFile();
        boolean inside = file.toPath().startsWith(dataDir.toPath()) && !file.equals(dataDir);
        if (!inside || !file.isFile() || file.getName().equals(WALKS_FILE)) {
            send(ex, 404, "text/plain; charset=utf-8", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(ex, 405, "text/plain; charset=utf-8", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (cut) {
            // chunked, so the client sees the drop as an error and not as the end of the body
            ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            throw new Cut();
        }
        send(ex, 200, contentType(file.getName()), body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---- Helpers ----

    /** Saves an uploaded file as uploadDir/device/prefix_filename and returns "device/prefix_filename". */
    private String saveUpload(String device, String prefix, Part part) throws IOException {
        String dirName = safe(device.isEmpty() ? "unknown-device" : device);
        File dir = new File(uploadDir, dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        String name = safe(prefix + "_" + (part.filename == null || part.filename.isEmpty() ? "file" : part.filename));
        Files.write(new File(dir, name).toPath(), part.data);
        String relative = dirName + "/" + name;
        uploadedFiles.add(relative);
        return relative;
    }

    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private JSONObject findWalk(String wID) {
        for (int i = 0; i < walks.length(); i++) {
            JSONObject walk = walks.optJSONObject(i);
            if (walk != null && idOf(walk).equals(wID.trim())) return walk;
        }
        return null;
    }

    private static String idOf(JSONObject walk) {
        return String.valueOf(walk.opt("id"));
    }

    private static int indexOf(List<JSONObject> records, String device, String id) {
        for (int i = 0; i < records.size(); i++) {
            JSONObject r = records.get(i);
            if (r.optString("device").equals(device) && r.optString("id").equals(id)) return i;
        }
        return -1;
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) out.add(copy(o));
        return Collections.unmodifiableList(out);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort at exit
        }
    }

    /** A response cut short by cutNext. */
    private static final class Cut extends IOException {
    }

    /** One uploaded file part. */
    private static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /**
     * The request's parameters (query string, then a form-encoded or multipart body) and its file
     * parts. Values are UTF-8, as HttpUtils and MultipartUploader write them.
     */
    private static final class Request {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();

        String get(String key) {
            return fields.get(key);
        }

        static Request read(HttpExchange ex) throws IOException {
            Request req = new Request();
            req.parseForm(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                String boundary = boundaryOf(type);
                if (boundary != null) req.parseMultipart(body, boundary);
            } else if (body.length > 0) {
                req.parseForm(new String(body, StandardCharsets.UTF_8));
            }
            return req;
        }

        private void parseForm(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    // a malformed pair is left out
                }
            }
        }

        private static String boundaryOf(String contentType) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                    String b = p.substring("boundary=".length());
                    if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                    return b.isEmpty() ? null : b;
                }
            }
            return null;
        }

        /**
         * Parts are separated by "--boundary"; each part's content ends before the CRLF that
         * precedes the next one. MultipartUploader.finish writes one more CRLF before the closing
         * "--boundary--", so the last part loses that extra CRLF too.
         */
        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int end = endsWithCrlf(body, start, next) ? next - 2 : next;
                boolean closing = next + delimiter.length + 1 < body.length
                        && body[next + delimiter.length] == '-' && body[next + delimiter.length + 1] == '-';
                if (closing && endsWithCrlf(body, start, end)) end -= 2;
                addPart(body, start, end);
                pos = next;
            }
        }

        private static boolean endsWithCrlf(byte[] b, int start, int end) {
            return end - start >= 2 && b[end - 2] == '\r' && b[end - 1] == '\n';
        }

        private void addPart(byte[] body, int start, int end) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) return;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
            String name = null;
            String filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                name = attribute(line, "name");
                filename = attribute(line, "filename");
            }
            if (name == null) return;
            if (filename != null) {
                files.put(name, new Part(filename, content));
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }

        private static String attribute(String header, String attr) {
            for (String param : header.split(";")) {
                String p = param.trim();
                if (p.startsWith(attr + "=")) {
                    String v = p.substring(attr.length() + 1);
                    if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
