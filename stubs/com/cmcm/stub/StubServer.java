package com.cmcm.stub;

import com.cmcm.support.util.FileMd5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's servers, which can't be had: the cloud config host (version files,
 * upgrade and popup settings, app recommendation, feature config), the APK download host and
 * the report server (POST /c/ stores each upload, GET /c/ reads them back), the feedback server
 * (POST /feedback stores each multipart post's fields and attached log) and the profile pages.
 * It listens on 127.0.0.1 and serves the files under stubs/data by their path, with
 * Content-Length, Last-Modified, an MD5 header and Range requests (206 + Content-Range).
 * More endpoints are added with route(prefix, handler), in the constructor or by a test.
 * Standalone: java -cp target/classes com.cmcm.stub.StubServer [port [dataDir]]
 */
public class StubServer {
    /** The port that src/main/assets/local_cloud_setting_config.json and stubs/data name. */
    public static final int PORT = 18089;

    private final HttpServer mServer;
    private final File mDataDir;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /** "METHOD /path" of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The report server's uploads (POST /c/), each body whole, in order; GET /c/ answers them. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** The feedback server's posts (POST /feedback): each one's multipart fields by name, an
     *  attached file's content under its field's name; GET /feedback answers them. */
    public final List<Map<String, String>> feedback =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public StubServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // a thread per request, so the ranged parts of one download run side by side
        mServer.setExecutor(mExecutor);
        // The data files answer every path that no other route claims.
        route("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serveFile(ex);
            }
        });
        route("/c/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if ("POST".equals(ex.getRequestMethod())) {
                    reports.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                send(ex, "text/plain", String.join("\n", reports));
            }
        });
        route("/feedback", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if ("POST".equals(ex.getRequestMethod())) {
                    feedback.add(multipart(ex));
                    send(ex, "application/json", "{\"code\":0}");
                } else {
                    send(ex, "text/plain", String.valueOf(feedback));
                }
            }
        });
        // The profile pages: /facebook.com/search/results.php?q=NAME and /twitter.com/NAME give
        // the profile of NAME kept in profile/people.properties, with its picture profile/NAME.jpg.
        HttpHandler profile = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                profilePage(ex);
            }
        };
        route("/facebook.com/", profile);
        route("/twitter.com/", profile);
    }

    /** Adds an endpoint for a path prefix (before or after start). */
    public StubServer route(String path, HttpHandler handler) {
        mServer.createContext(path, logged(handler));
        return this;
    }

    public StubServer start() {
        mServer.start();
        return this;
    }

    /** Lets the exchanges under way finish (for up to a second), then stops. */
    public void stop() {
        mServer.stop(1);
        mExecutor.shutdown();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    private HttpHandler logged(final HttpHandler h) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                try {
                    h.handle(ex);
                } finally {
                    ex.close();
                }
            }
        };
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** The fields of a multipart/form-data body, each part's content decoded as UTF-8. */
    private static Map<String, String> multipart(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return fields;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find() || name.start() > end) {
                continue;
            }
            String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            fields.put(name.group(1), new String(value.getBytes("ISO-8859-1"), "UTF-8"));
        }
        return fields;
    }

    private void profilePage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String account = null;
        if (path.startsWith("/twitter.com/")) {
            account = path.substring("/twitter.com/".length());
        } else if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("q=")) {
                    account = URLDecoder.decode(kv.substring(2), "UTF-8");
                }
            }
        }
        Properties people = new Properties();
        File file = new File(mDataDir, "profile/people.properties");
        if (file.isFile()) {
            Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                people.load(in);
            } finally {
                in.close();
            }
        }
        String name = account == null ? null : people.getProperty(account);
        if (name == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String picture = "http://" + ex.getRequestHeaders().getFirst("Host") + "/profile/"
                + URLEncoder.encode(account, "UTF-8") + ".jpg";
        send(ex, "text/html", "<html><body><div class=\"ProfileAvatar\"><img class=\"ProfileAvatar-image\" src=\""
                + picture + "\" alt=\"" + name.replace("&", "&amp;").replace("<", "&lt;")
                .replace("\"", "&quot;") + "\"></div></body></html>");
    }

    private void serveFile(HttpExchange ex) throws IOException {
        File f = new File(mDataDir, ex.getRequestURI().getPath());
        if (!f.isFile() || !f.getCanonicalPath().startsWith(mDataDir.getCanonicalPath())) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long len = f.length();
        long start = 0, end = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            if (se[0].isEmpty()) { // suffix range: the last N bytes
                start = Math.max(0, len - Long.parseLong(se[1]));
            } else {
                start = Long.parseLong(se[0]);
                if (!se[1].isEmpty()) {
                    end = Math.min(end, Long.parseLong(se[1]));
                }
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(f.lastModified())));
        ex.getResponseHeaders().set("Content-Type",
                f.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
        ex.getResponseHeaders().set("MD5", FileMd5.getMd5(f));
        long count = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            OutputStream out = ex.getResponseBody();
            in.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while (count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0) {
                out.write(buf, 0, n);
                count -= n;
            }
        } finally {
            in.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer s = new StubServer(port, dir).start();
        System.out.println("stand-in server on http://127.0.0.1:" + s.getPort() + "/ serving " + dir);
    }
}
