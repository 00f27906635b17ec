/*
 * Answers update checks and downloads on a loopback HTTP server on a free port, reached through
 * url(). Each check stores its decoded query in lastQuery, replies status 1 when no release is
 * set, and otherwise sets hasUpdate when no version was sent or the release's dotted version is
 * higher, each non-digit character read as a 0 digit. The sign is the file's lowercase hex MD5
 * unless signOverride is set; downloads match by file name against the set releases.
 */
package com.solvifen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app and firmware update server, on loopback. It answers the update checks as
 * AppUpdateChecker and FirmwareApi send them (GET with query parameters) with the JSON reply the app's
 * AppUpdateBean and FirmwareBean read, from the release files it is given (version, notes, the file itself,
 * whose real MD5 is the sign), and serves those files for download.
 */
public class UpdateServer {
    public static class Release {
        final String version;
        final String info;
        final File file;

        public Release(String version, String info, File file) {
            this.version = version;
            this.info = info;
            this.file = file;
        }
    }

    private final HttpServer server;
    private Release app;
    private Release firmware;
    /** Overrides the sign sent for a release, e.g. to check that a wrong MD5 is refused. */
    public String signOverride;
    public final Map<String, String> lastQuery = new HashMap<>();

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app", ex -> reply(ex, check(ex, app, "version")));
        server.createContext("/firmware", ex -> reply(ex, check(ex, firmware, "firmwareVersion")));
        server.createContext("/download/", this::download);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setApp(Release r) {
        app = r;
    }

    public void setFirmware(Release r) {
        firmware = r;
    }

    public void stop() {
        server.stop(0);
    }

    private String check(HttpExchange ex, Release r, String versionKey) throws IOException {
        lastQuery.clear();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                lastQuery.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        }
        if (r == null) return "{\"status\":1,\"msg\":\"no release\"}";
        String have = lastQuery.get(versionKey);
        boolean newer = have == null || compare(r.version, have) > 0;
        String sign = signOverride != null ? signOverride : md5(r.file);
        String result = "\"hasUpdate\":" + newer + ",\"info\":\"" + r.info + "\",\"file\":\"" + url("/download/" + r.file.getName())
                + "\",\"sign\":\"" + sign + "\",";
        result += "version".equals(versionKey)
                ? "\"mustUpdate\":false,\"version\":\"" + r.version + "\""
                : "\"firmwareVersion\":\"" + r.version + "\",\"appNeedUpdate\":false,\"appVersion\":\"\"";
        return "{\"status\":0,\"msg\":\"ok\",\"result\":{" + result + "}}";
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        File f = null;
        for (Release r : new Release[]{app, firmware}) if (r != null && r.file.getName().equals(name)) f = r.file;
        if (f == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    static String md5(File f) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
