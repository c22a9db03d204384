// Stand-in for the app's REST/SOAP/ownCloud servers, for tests and the README start command: HTTP entry point.
package qrstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The stub server on 127.0.0.1:18089: REST under /api/, SOAP at {@link #SOAP_PATH}, WebDAV under /owncloud/,
 * generated images and pages under /static/. State lives in memory, seeded from stubs/server/seed.json.
 */
public final class StubServer implements HttpHandler {
    public static final int PORT = 18089;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static final String SOAP_PATH = "/WebServices/WebServiceQR_Master.asmx";

    private static StubServer instance;
    private static volatile boolean reachable = true;

    final Store store;
    private final Rest rest;
    private final Soap soap;

    /** One recorded QR scan. */
    public static final class Scan {
        public String code, type, userId, date, time, company;
        public double lat, lng;

        @Override
        public String toString() {
            return code + " type " + type + " by " + userId + " at " + date + " " + time;
        }
    }

    /** Ends a request with an HTTP error status and a {code, message} body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StubServer() throws Exception {
        store = new Store(Paths.get("stubs/server/seed.json"));
        rest = new Rest(store);
        soap = new Soap(store);
    }

    /** Starts the server once per JVM (its threads are daemons) and returns it. */
    public static synchronized StubServer ensureStarted() {
        if (instance != null) return instance;
        final Object[] result = new Object[1];
        Thread starter = new Thread(() -> {
            try {
                StubServer s = new StubServer();
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                http.createContext("/", s);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "qrstub");
                    t.setDaemon(true);
                    return t;
                }));
                http.start(); // the dispatcher thread inherits this daemon thread's daemon flag
                result[0] = s;
            } catch (Exception e) {
                result[0] = e;
            }
        }, "qrstub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (result[0] instanceof Exception)
            throw new IllegalStateException("stub server did not start on port " + PORT + " (seed: stubs/server/seed.json under "
                    + Paths.get("").toAbsolutePath() + ")", (Exception) result[0]);
        return instance = (StubServer) result[0];
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stub server listening on " + BASE + " (REST " + BASE + "/api/, SOAP " + BASE + SOAP_PATH
                + ", WebDAV " + BASE + "/owncloud/)");
        new CountDownLatch(1).await();
    }

    /** For tests: while false the host cannot be reached; every connection is closed unanswered. */
    public static void setReachable(boolean value) {
        reachable = value;
    }

    // ---- what tests may look at (live collections; read them while no request is running) ----

    /** Accounts by USERID, as User JSON objects (PASSWORD included). */
    public static Map<String, JsonObject> accounts() {
        return ensureStarted().store.accounts;
    }

    /** Seed rows by name, e.g. "notifications" or "groups"; tests may add rows and take them out again. */
    public static com.google.gson.JsonArray rows(String key) {
        return ensureStarted().store.rows(key);
    }

    /** A copy taken under the server's lock, so a test may read it while scans are still being recorded. */
    public static List<Scan> scans() {
        Store store = ensureStarted().store;
        synchronized (store) {
            return new ArrayList<>(store.scans);
        }
    }

    /** Files stored by WebDAV PUT, by request path, e.g. "/owncloud/remote.php/webdav/QR_OS/a.jpg". */
    public static Map<String, byte[]> files() {
        return ensureStarted().store.files;
    }

    /** Zoom bookings: {CustomerAccID, BookingDate, DurationID, BookingTime}. */
    public static List<JsonObject> bookings() {
        return ensureStarted().store.bookings;
    }

    /** Zoom calls by ReportID: {ZoomID, ReportID, CustomerAccID, open: "Y" | "N", start, end}. */
    public static Map<String, JsonObject> reports() {
        return ensureStarted().store.reports;
    }

    /** InsertRecord uploads and SaveShopForUser claims ({kind: "upload" | "shop", ...the fields sent}). */
    public static List<JsonObject> records() {
        return ensureStarted().store.records;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!reachable) return; // the finally closes the connection without an answer
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (store) {
                if (path.startsWith("/api/")) {
                    if (!method.equals("POST")) throw new Fail(405, "POST only");
                    Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                    JsonElement out = rest.handle(path.substring(5), form, ex.getRequestHeaders().getFirst("UserID"));
                    send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                } else if (path.equalsIgnoreCase(SOAP_PATH) && method.equals("POST")) {
                    int[] status = {200};
                    String xml = soap.handle(body, status);
                    send(ex, status[0], "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/owncloud/")) {
                    webdav(ex, method, path.replaceAll("/{2,}", "/"), body);
                } else if (path.startsWith("/static/") && method.equals("GET")) {
                    staticFile(ex, path.substring(8));
                } else {
                    throw new Fail(404, "Not found: " + method + " " + path);
                }
            }
        } catch (Fail f) {
            JsonObject o = Store.status(f.status, f.getMessage());
            send(ex, f.status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void webdav(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        Map<String, byte[]> files = store.files;
        byte[] data = files.get(path);
        switch (method) {
            case "PUT":
                int status = data == null ? 201 : 204;
                files.put(path, body);
                send(ex, status, null, null);
                return;
            case "GET":
                if (data == null) throw new Fail(404, "No such file");
                send(ex, 200, "application/octet-stream", data);
                return;
            default:
                throw new Fail(405, "Method not allowed");
        }
    }

    /** A generated PNG for *.png names, otherwise a small HTML page titled by the name. */
    private static void staticFile(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.5f, 0.9f)));
            g.fillRect(0, 0, 320, 160);
            g.setColor(Color.BLACK);
            g.drawString(name, 10, 85);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else {
            String html = "<html><head><title>" + Soap.xml(name) + "</title></head><body><h1>" + Soap.xml(name)
                    + "</h1><p>Stub page.</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A null body sends no body at all (201, 204). */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body != null && body.length == 0) body = null;
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }
}
