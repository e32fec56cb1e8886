/*
 * Stand-in for the DOC/EPUB conversion service that DocumentExportTask calls (the address in the
 * code is a documentation placeholder that can't be reached). It listens on 127.0.0.1; point the
 * app at it with the system property "ocr.service.url" (see getUrl()).
 *
 * POST /api/pdf takes the multipart form (output_format 0 = Word, 8 = EPUB; uploaded_file = the
 * PDF) and answers <TaskDetails> with a new TaskID; the conversion runs in the background.
 * GET /api/pdf/<TaskID> answers the same XML while it runs, the converted file as
 * application/octet-stream when it is done, and <State>3</State> when it failed.
 * The conversions are made from the PDF's text (PDFBox): Word gets an RTF document (Word opens it
 * as .doc), EPUB an EPUB 3 book with one section per page.
 */
package com.quatetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ConversionServer {
    private final HttpServer server;
    private final ExecutorService converter = Executors.newSingleThreadExecutor();
    private final Map<String, Future<byte[]>> tasks = new ConcurrentHashMap<>();

    private ConversionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/pdf", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static ConversionServer start() throws IOException {
        return new ConversionServer();
    }

    /** The base address to put in the "ocr.service.url" system property. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        converter.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/pdf")) {
                Map<String, byte[]> form = parseForm(exchange);
                String format = new String(form.getOrDefault("output_format", new byte[0]), StandardCharsets.UTF_8);
                String language = new String(form.getOrDefault("primary_lang", new byte[0]), StandardCharsets.UTF_8);
                byte[] pdf = form.get("uploaded_file");
                String id = UUID.randomUUID().toString();
                tasks.put(id, converter.submit(() -> convert(pdf, format, language)));
                reply(exchange, 200, "application/xml", taskDetails(id, 1));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/api/pdf/")) {
                String id = path.substring("/api/pdf/".length());
                Future<byte[]> task = tasks.get(id);
                if (task == null) {
                    reply(exchange, 404, "text/plain", "No such task".getBytes(StandardCharsets.UTF_8));
                } else if (!task.isDone()) {
                    reply(exchange, 200, "application/xml", taskDetails(id, 1));
                } else {
                    byte[] converted;
                    try {
                        converted = task.get();
                    } catch (Exception e) {
                        reply(exchange, 200, "application/xml", taskDetails(id, 3));
                        return;
                    }
                    reply(exchange, 200, "application/octet-stream", converted);
                }
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] taskDetails(String id, int state) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><TaskDetails><TaskID>" + id + "</TaskID><State>" + state
                + "</State></TaskDetails>").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> parseForm(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the file's bytes pass through unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, byte[]> form = new HashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part);
            if (headersEnd < 0 || !m.find() || m.start() > headersEnd) {
                continue;
            }
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            form.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return form;
    }

    private static byte[] convert(byte[] pdf, String format, String language) throws IOException {
        List<String> pages = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                pages.add(stripper.getText(doc).trim());
            }
        }
        if (format.equals("0")) {
            return rtf(pages);
        } else if (format.equals("8")) {
            return epub(pages, language);
        }
        throw new IOException("Unknown output format " + format);
    }

    /** An RTF document: one paragraph per line, a page break between pages. */
    private static byte[] rtf(List<String> pages) {
        StringBuilder sb = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times New Roman;}}\n");
        for (int p = 0; p < pages.size(); p++) {
            if (p > 0) {
                sb.append("\\page\n");
            }
            for (String line : pages.get(p).split("\n")) {
                for (char c : line.trim().toCharArray()) {
                    if (c == '\\' || c == '{' || c == '}') {
                        sb.append('\\').append(c);
                    } else if (c > 127) {
                        sb.append("\\u").append((int) (short) c).append('?');
                    } else {
                        sb.append(c);
                    }
                }
                sb.append("\\par\n");
            }
        }
        return sb.append("}\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** An EPUB 3 book: the mimetype entry (stored, first), the container, the package, nav and text. */
    private static byte[] epub(List<String> pages, String language) throws IOException {
        String code = "und";
        for (String iso : Locale.getISOLanguages()) {
            if (new Locale(iso).getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language)) {
                code = iso;
            }
        }
        StringBuilder text = new StringBuilder();
        for (int p = 0; p < pages.size(); p++) {
            text.append("<section id=\"page").append(p + 1).append("\">");
            for (String line : pages.get(p).split("\n")) {
                text.append("<p>").append(escape(line.trim())).append("</p>");
            }
            text.append("</section>");
        }
        String xhtml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<head><title>Document</title></head><body>%s</body></html>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"id\">urn:uuid:" + UUID.randomUUID() + "</dc:identifier><dc:title>Document</dc:title>"
                    + "<dc:language>" + code + "</dc:language><meta property=\"dcterms:modified\">"
                    + java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS) + "</meta></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"text\"/></spine></package>");
            put(zip, "OEBPS/nav.xhtml", String.format(xhtml.replace("<html ", "<html xmlns:epub=\"http://www.idpf.org/2007/ops\" "),
                    "<nav epub:type=\"toc\"><ol><li><a href=\"text.xhtml\">Document</a></li></ol></nav>"));
            put(zip, "OEBPS/text.xhtml", String.format(xhtml, text));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
