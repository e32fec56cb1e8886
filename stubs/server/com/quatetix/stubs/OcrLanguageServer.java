/*
 * Stand-in for the OCR language download servers that PageDownloadAndInstallOcrLanguageFragment
 * calls (tesseract-ocr.googlecode.com's files and the get_ocr_language.php link service), which
 * can't be reached. It listens on 127.0.0.1; start() points the app at it with the system property
 * "ocr.language.server". It serves:
 *   /files/tesseract-ocr-3.02.<code>.tar.gz          a tesseract 3.02 style language pack holding
 *                                                    tesseract-ocr/tessdata/<code>.traineddata
 *   /tesslanguages/get_ocr_language.php?lang=<code>  the link of that pack on this server
 * The traineddata is a placeholder: the OCR engine (tess-two) is a stand-in too.
 */
package com.quatetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class OcrLanguageServer {

    private static final Pattern PACK = Pattern.compile("/files/tesseract-ocr-3\\.02\\.([a-z_]+)\\.tar\\.gz");
    private static final Pattern LANG = Pattern.compile("lang=([a-z_]+)");

    private final HttpServer server;

    private OcrLanguageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", this::sendPack);
        server.createContext("/tesslanguages/get_ocr_language.php", this::sendLink);
        server.start();
    }

    /** Starts a server on a free port and points the app's language downloads at it. */
    public static OcrLanguageServer start() throws IOException {
        OcrLanguageServer languageServer = new OcrLanguageServer();
        System.setProperty("ocr.language.server", languageServer.getAddress());
        return languageServer;
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("ocr.language.server");
        server.stop(0);
    }

    private void sendPack(HttpExchange exchange) throws IOException {
        Matcher m = PACK.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] data = ("placeholder traineddata: " + m.group(1) + "\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(pack))) {
            TarArchiveEntry entry = new TarArchiveEntry("tesseract-ocr/tessdata/" + m.group(1) + ".traineddata");
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        send(exchange, 200, pack.toByteArray());
    }

    private void sendLink(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Matcher m = LANG.matcher(query != null ? query : "");
        if (!m.matches()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, (getAddress() + "/files/tesseract-ocr-3.02." + m.group(1) + ".tar.gz").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
