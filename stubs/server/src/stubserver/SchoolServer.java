package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's school-platform HTTP server (the server behind the httpUtils host
 * setting, http://127.0.0.1:8686/): it answers every call the app makes (services/lexin/...,
 * resource/..., account/{uid}/avatar, download/..., and the web pages the app opens) from real
 * state kept in memory, seeded from stubs/server/seed.json, with seeded and uploaded files kept in a
 * data dir. Plain JDK (com.sun.net.httpserver) plus Gson; no Android class.
 *
 * Start it (from the project root, /work/main):
 *
 *   GSON=$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
 *   javac -cp $GSON -d /tmp/stubserver $(find stubs/server/src -name '*.java')
 *   java -cp /tmp/stubserver:$GSON stubserver.SchoolServer [port, default 8686] [dataDir, default $TMPDIR/stubserver-data]
 *
 * The seed file is -Dstubserver.seed=FILE, else stubs/server/seed.json (or seed.json) under the
 * working folder or one of its parents. Each start begins again from the seed (the data dir's files/
 * folder is emptied). Requests are logged to stdout (-Dstubserver.log=false to silence; in-process
 * starts log only with -Dstubserver.log=true). GET http://127.0.0.1:8686/ lists every handled path.
 *
 * Seeded logins (user name / password): teacher/teacher123 (Li Wei), chen/chen123 (Chen Jing),
 * student/student123 (Zhang Xiao, class join code of the child STU1002), parent/parent123 (Zhang Ming,
 * Zhang Xiao's father), wang/wang123, liu/liu123, wangli/wangli123, admin/admin123 (school admin),
 * newcomer/newcomer123 (no name and no school yet). Class join codes: R1C1, R1C2, R7C1, H8C1.
 * Login: GET services/lexin/login/{cipher}, the cipher being the app's CustomPrivateKeyCipher
 * (key "CIPHER_KEY_PLACEHOLDER", -Dstubserver.cipherKey=... to change) over {"username","password"}.
 *
 * In-process (tests): SchoolServer.start(port, dataDir) ... SchoolServer.stop(); port 0 picks a free
 * port (getPort()/getHost() tell which); setSetting("apkVersion", "2.0") changes the version the
 * update check answers.
 */
public class SchoolServer {

    public static final int DEFAULT_PORT = 8686;

    /** A request handler bound to a method and a path pattern. */
    public interface Handler {
        Reply handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String pattern;
        final String[] parts;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.parts = pattern.length() == 0 ? new String[0] : pattern.split("/");
            this.handler = handler;
            int n = 0;
            for (String p : parts) {
                if (!p.startsWith("{")) {
                    n++;
                }
            }
            this.literals = n;
        }

        boolean matches(List<String> segs) {
            if (parts.length > 0 && parts[parts.length - 1].equals("{rest...}")) {
                if (segs.size() < parts.length) {
                    return false;
                }
            } else if (segs.size() != parts.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].startsWith("{") && !parts[i].equals(segs.get(i))) {
                    return false;
                }
            }
            return true;
        }

        void bind(Req r) {
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("{rest...}")) {
                    r.vars.put("rest", String.join("/", r.segments.subList(i, r.segments.size())));
                } else if (parts[i].startsWith("{")) {
                    r.vars.put(parts[i].substring(1, parts[i].length() - 1), r.segments.get(i));
                }
            }
        }
    }

    private static SchoolServer current;

    final Store store;
    private final HttpServer http;
    private final Front front;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<Route>();
    private final boolean log;
    final LoginCipher cipher;

    private SchoolServer(int port, File dataDir, File seedFile, boolean log) throws IOException {
        this.log = log;
        this.store = new Store(seedFile, dataDir);
        this.cipher = new LoginCipher(System.getProperty("stubserver.cipherKey", LoginCipher.DEFAULT_KEY));
        new AccountRoutes(this).register();
        new ContactRoutes(this).register();
        new FeedRoutes(this).register();
        new StudyRoutes(this).register();
        new AppRoutes(this).register();
        new FileRoutes(this).register();
        new WebPages(this).register();
        get("", new Handler() {
            @Override
            public Reply handle(Req r) {
                return index();
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        try {
            front = new Front(port, http.getAddress().getPort());
        } catch (IOException e) {
            http.stop(0);
            pool.shutdownNow();
            throw e;
        }
    }

    // ---- static API for tests ---------------------------------------------------------------

    /** Starts the server on 127.0.0.1:port (0 = any free port) with its state seeded afresh. */
    public static synchronized SchoolServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, findSeed());
    }

    public static synchronized SchoolServer start(int port, File dataDir, File seedFile) throws IOException {
        if (current != null) {
            current.shutdown();
        }
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot create " + dataDir);
        }
        current = new SchoolServer(port, dataDir, seedFile, Boolean.getBoolean("stubserver.log"));
        return current;
    }

    /** Stops the server started by {@link #start}, if any. */
    public static synchronized void stop() {
        if (current != null) {
            current.shutdown();
            current = null;
        }
    }

    /** The running server started by {@link #start}, or null. */
    public static synchronized SchoolServer current() {
        return current;
    }

    public int getPort() {
        return front.port();
    }

    /** Base URL, e.g. "http://127.0.0.1:8686/" (the app's host setting). */
    public String getHost() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Changes a server setting, e.g. ("apkVersion", "2.0"), ("apkInfo", text), ("apkForce", "true"),
     * ("apkUrl", url). The update check answers from these.
     */
    public void setSetting(String key, String value) {
        synchronized (store) {
            store.settings.addProperty(key, value);
        }
    }

    public String getSetting(String key) {
        synchronized (store) {
            return J.sn(store.settings, key);
        }
    }

    /** The SMS code register/captcha last gave the mobile number (no SMS goes out), or null. */
    public String sentCaptcha(String mobile) {
        synchronized (store) {
            return J.sn(store.first("captchas", "mobile", mobile), "code");
        }
    }

    private void shutdown() {
        front.close();
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = args.length > 1 ? new File(args[1])
                : new File(System.getProperty("java.io.tmpdir"), "stubserver-data");
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("cannot create " + dataDir);
        }
        File seed = findSeed();
        SchoolServer s = new SchoolServer(port, dataDir, seed, !"false".equals(System.getProperty("stubserver.log")));
        current = s;
        System.out.println("stand-in school server on " + s.getHost() + " (seed " + seed + ", data " + dataDir + ")");
    }

    static File findSeed() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) {
            return new File(prop);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/server/seed.json");
            if (f.isFile()) {
                return f;
            }
            f = new File(dir, "seed.json");
            if (f.isFile()) {
                return f;
            }
            dir = dir.getParentFile();
        }
        try {
            File code = new File(SchoolServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File d = code; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/seed.json");
                if (f.isFile()) {
                    return f;
                }
            }
        } catch (Exception e) {
            // no code source: fall through
        }
        throw new IOException("seed.json not found (set -Dstubserver.seed=FILE)");
    }

    // ---- routing -----------------------------------------------------------------------------

    void get(String pattern, Handler h) {
        routes.add(new Route("GET", pattern, h));
    }

    void post(String pattern, Handler h) {
        routes.add(new Route("POST", pattern, h));
    }

    private Route find(Req r) {
        Route best = null;
        boolean bestExact = false;
        String method = r.method.equals("HEAD") ? "GET" : r.method;
        for (Route route : routes) {
            if (!route.matches(r.segments)) {
                continue;
            }
            boolean exact = route.method.equals(method);
            // Exact method first, then the pattern with more literal segments.
            if (best == null || (exact && !bestExact)
                    || (exact == bestExact && route.literals > best.literals)) {
                best = route;
                bestExact = exact;
            }
        }
        return best;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Req r = new Req(ex);
            Route route = find(r);
            if (route == null) {
                reply = Reply.notFound(r.path);
            } else {
                route.bind(r);
                synchronized (store) {
                    reply = route.handler.handle(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = null;
        }
        try {
            if (reply == null) {
                byte[] b = "server error".getBytes();
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } else {
                ex.getResponseHeaders().set("Content-Type", reply.contentType);
                if (reply.location != null) {
                    ex.getResponseHeaders().set("Location", reply.location);
                }
                boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
                ex.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
                if (!head && reply.body.length > 0) {
                    OutputStream out = ex.getResponseBody();
                    out.write(reply.body);
                }
            }
            if (log) {
                System.out.println(line + " -> " + (reply == null ? 500 : reply.status));
            }
        } finally {
            ex.close();
        }
    }

    private Reply index() {
        StringBuilder sb = new StringBuilder("<html><head><meta charset='utf-8'><title>Stand-in school server</title></head><body>");
        sb.append("<h1>Stand-in school server</h1><p>Handled paths:</p><ul>");
        for (Route route : routes) {
            sb.append("<li>").append(route.method).append(" /").append(WebPages.esc(route.pattern)).append("</li>");
        }
        sb.append("</ul></body></html>");
        return Reply.html(sb.toString());
    }

    /** Text listing of the routes (method and pattern), one a line. */
    public String routeList() {
        StringBuilder sb = new StringBuilder();
        for (Route route : routes) {
            sb.append(route.method).append(' ').append('/').append(route.pattern).append('\n');
        }
        return sb.toString();
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    JsonObject settings() {
        return store.settings;
    }
}
