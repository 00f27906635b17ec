package com.solvifen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the speech-recognition endpoint SpeechRecognizer posts to, on loopback. It takes the
 * POSTed FLAC segment (query lang and key) and answers with the endpoint's two-line JSON reply. No
 * package here recognises speech, so the transcript is computed from the audio received: the
 * language and the segment's length read from the FLAC stream header, e.g. "en_us 1.20 s".
 * A wrong key gets 403.
 */
public class SpeechServer {
    private final HttpServer server;
    private final String key;

    public SpeechServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::recognize);
        server.start();
    }

    /** The endpoint URL, without query. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/speech-api/v2/recognize";
    }

    public void stop() {
        server.stop(0);
    }

    public static String transcript(String lang, double seconds) {
        return String.format(Locale.US, "%s %.2f s", lang, seconds);
    }

    private void recognize(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        byte[] flac = ex.getRequestBody().readAllBytes();
        if (!query.contains("key=" + key)) {
            ex.sendResponseHeaders(403, -1);
            ex.close();
            return;
        }
        String lang = query.replaceAll(".*lang=([^&]*).*", "$1");
        // STREAMINFO follows "fLaC" and its 4-byte block header: sample rate in 20 bits at byte 18,
        // total samples in the 36 bits from the low half of byte 21.
        int rate = (flac[18] & 0xff) << 12 | (flac[19] & 0xff) << 4 | (flac[20] & 0xff) >> 4;
        long samples = (long) (flac[21] & 0x0f) << 32 | (flac[22] & 0xffL) << 24 | (flac[23] & 0xff) << 16
                | (flac[24] & 0xff) << 8 | (flac[25] & 0xff);
        String body = "{\"result\":[]}\n{\"result\":[{\"alternative\":[{\"transcript\":\""
                + transcript(lang, (double) samples / rate)
                + "\",\"confidence\":0.9}],\"final\":true}],\"result_index\":0}\n";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
