/*
 * Builds one parsed request from an HttpExchange in its constructor. The raw path loses repeated
 * slashes and its edge slashes, then splits into decoded segments. The Host header, or the local
 * port, gives the base URL. Parameters come first from the query, then from the body. A multipart
 * body is cut at its boundary: parts with a filename become Part entries in files, and other named
 * parts become parameters. A key already in params is never replaced, so a query value wins over a
 * body value of the same name. vars stays empty here until a route binds it. p with a default, i
 * and has treat a blank value as absent, and i also treats an unparsable one as absent.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request to the stand-in school server: method, path segments, the values the route pattern
 * bound, and every parameter from the query, a form-urlencoded body or a multipart body. File parts
 * of a multipart body are kept as {@link Part}s (any part name is accepted).
 */
public class Req {

    /** One uploaded file part of a multipart body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String method;
    public final String path;
    public final List<String> segments;
    public final Map<String, String> vars = new LinkedHashMap<String, String>();
    public final Map<String, String> params = new LinkedHashMap<String, String>();
    public final List<Part> files = new ArrayList<Part>();
    /** Base URL of this server as the client reached it, ending with "/". */
    public final String host;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        String raw = ex.getRequestURI().getRawPath();
        String collapsed = raw.replaceAll("/{2,}", "/");
        if (collapsed.startsWith("/")) {
            collapsed = collapsed.substring(1);
        }
        if (collapsed.endsWith("/")) {
            collapsed = collapsed.substring(0, collapsed.length() - 1);
        }
        segments = new ArrayList<String>();
        if (collapsed.length() > 0) {
            for (String s : collapsed.split("/")) {
                segments.add(decodePath(s));
            }
        }
        path = String.join("/", segments);
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        if (hostHeader == null) {
            hostHeader = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        host = "http://" + hostHeader + "/";
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        if (body.length > 0) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, type);
            } else {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }
    }

    /** Path variable bound by the route pattern. */
    public String var(String name) {
        return vars.get(name);
    }

    /** Parameter, or null when absent. */
    public String p(String name) {
        return params.get(name);
    }

    /** Parameter, or the given default when absent or blank. */
    public String p(String name, String def) {
        String v = params.get(name);
        return v == null || v.trim().length() == 0 ? def : v;
    }

    public int i(String name, int def) {
        String v = params.get(name);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean has(String name) {
        String v = params.get(name);
        return v != null && v.trim().length() > 0;
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            k = decodeQuery(k);
            v = decodeQuery(v);
            // The first value wins, so a value the client appended raw (the token's
            // "&timestamp=...") cannot replace a real parameter.
            if (!params.containsKey(k)) {
                params.put(k, v);
            }
        }
    }

    private void parseMultipart(byte[] body, String type) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                boundary = piece.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // skip CRLF after the delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            readPart(body, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] body, int start, int end) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, sep, start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String contentType = null;
        String charset = "UTF-8";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = headerAttr(line, "name");
                fileName = headerAttr(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring(13).trim();
                String cs = headerAttr(line, "charset");
                if (cs != null) {
                    charset = cs;
                }
            }
        }
        int dataStart = headerEnd + sep.length;
        byte[] data = new byte[Math.max(0, end - dataStart)];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            files.add(new Part(name, fileName, contentType, data));
        } else if (name != null) {
            String value;
            try {
                value = new String(data, charset);
            } catch (java.io.UnsupportedEncodingException e) {
                value = new String(data, StandardCharsets.UTF_8);
            }
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    private static String headerAttr(String line, String attr) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(attr)) {
                String v = piece.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decodeQuery(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Decodes %XX escapes only ('+' stays a plus sign in a path). */
    private static String decodePath(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
