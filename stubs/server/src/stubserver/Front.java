// Part of the stand-in for the school platform's HTTP server (see SchoolServer.java).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The listening socket in front of the JDK HttpServer. The JDK server refuses a request target that
 * starts with "//" (400 Bad request URI), but the app builds two such URLs (host + "/static/..." and
 * host + "/feed/share/..."). This front reads each connection's request head, collapses the leading
 * slashes, asks for "Connection: close" (one request a connection), and pipes the bytes to the
 * HttpServer on an internal port and back.
 */
final class Front {

    private final ServerSocket socket;
    private final int target;
    private volatile boolean running = true;

    Front(int port, int targetPort) throws IOException {
        this.target = targetPort;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        Thread t = new Thread(this::acceptLoop, "stubserver-front");
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        running = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "stubserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getByName("127.0.0.1"), target)) {
            InputStream in = c.getInputStream();
            byte[] head = readHead(in);
            if (head == null) {
                return;
            }
            OutputStream toServer = server.getOutputStream();
            toServer.write(rewrite(new String(head, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            Thread up = new Thread(() -> pipe(in, toServer), "stubserver-up");
            up.setDaemon(true);
            up.start();
            pipe(server.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // client or server went away
        }
    }

    /** Reads up to and including the blank line that ends the request head. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int state = 0;
        int b;
        while ((b = in.read()) >= 0) {
            out.write(b);
            if (b == '\r' && (state == 0 || state == 2)) {
                state++;
            } else if (b == '\n' && (state == 1 || state == 3)) {
                state++;
                if (state == 4) {
                    return out.toByteArray();
                }
            } else {
                state = 0;
            }
            if (out.size() > 65536) {
                return out.toByteArray();
            }
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    private static String rewrite(String head) {
        String[] lines = head.split("\r\n", -1);
        StringBuilder sb = new StringBuilder();
        String[] first = lines[0].split(" ", 3);
        if (first.length == 3 && first[1].startsWith("//")) {
            first[1] = first[1].replaceFirst("^/{2,}", "/");
        }
        sb.append(String.join(" ", first)).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            if (l.length() == 0) {
                continue;
            }
            String lower = l.toLowerCase();
            if (lower.startsWith("connection:") || lower.startsWith("keep-alive:")) {
                continue;
            }
            sb.append(l).append("\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        return sb.toString();
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        }
    }
}
