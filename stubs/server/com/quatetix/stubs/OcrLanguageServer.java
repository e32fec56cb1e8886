/*
 * Stand-in for the OCR language download servers that PageDownloadAndInstallOcrLanguageFragment
 * calls (tesseract-ocr.googlecode.com's files and the get_ocr_language.php link service), which
 * can't be reached. It listens on 127.0.0.1; start() points the app at it with the system property
 * "ocr.language.server". It serves:
 *   /files/tesseract-ocr-3.02.<code>.tar.gz          a tesseract 3.02 style language pack holding
 *                                                    tesseract-ocr/tessdata/<code>.traineddata and
 *                                                    the spell check's dictionaries/<code>.txt
 *   /tesslanguages/get_ocr_language.php?lang=<code>  the link of that pack on this server
 * The pack holds the language data of Debian's installed Tesseract (tesseract-ocr-<code>) and the
 * Debian word list of the language (wamerican for English); a language not installed is not found.
 */
package com.quatetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class OcrLanguageServer {

    private static final Pattern PACK = Pattern.compile("/files/tesseract-ocr-3\\.02\\.([a-z_]+)\\.tar\\.gz");
    /** Where Debian's tesseract-ocr-<code> packages install the language data. */
    public static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
    /** The Debian word lists (/usr/share/dict) of the languages that have one. */
    private static final Map<String, String> WORDS = Map.of("eng", "american-english", "deu", "ngerman",
            "fra", "french", "spa", "spanish", "ita", "italian", "nld", "dutch", "por", "portuguese");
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
        File data = new File(TESSDATA, (m.matches() ? m.group(1) : "") + ".traineddata");
        if (!m.matches() || !data.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(pack))) {
            for (String dir : new String[] {"tesseract-ocr/", "tesseract-ocr/tessdata/", "dictionaries/"}) {
                tar.putArchiveEntry(new TarArchiveEntry(dir));
                tar.closeArchiveEntry();
            }
            add(tar, "tesseract-ocr/tessdata/" + data.getName(), data);
            File words = new File("/usr/share/dict", WORDS.getOrDefault(m.group(1), "-"));
            if (words.isFile())
                add(tar, "dictionaries/" + m.group(1) + ".txt", words);
        }
        send(exchange, 200, pack.toByteArray());
    }

    private static void add(TarArchiveOutputStream tar, String name, File file) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(file.length());
        tar.putArchiveEntry(entry);
        Files.copy(file.toPath(), tar);
        tar.closeArchiveEntry();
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
