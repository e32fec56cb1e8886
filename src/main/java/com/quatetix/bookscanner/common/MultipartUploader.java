/*
 * Streams a multipart/form-data request body over an HttpURLConnection and reports whether the
 * server answered 200. The constructor sets up the connection and opens its output stream.
 * addField and addFile then each write one part marked by the shared boundary, and finish writes
 * the closing delimiter. Text headers pass through the PrintWriter while file bytes go straight to
 * the raw stream, so the writer is flushed before raw bytes to keep them in order.
 */
package com.quatetix.bookscanner.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class MultipartUploader {
    private final String boundary;
    private HttpURLConnection connection;
    private PrintWriter writer;
    private OutputStream outputStream;

    public MultipartUploader(HttpURLConnection connection, String charset) throws IOException {
        // The boundary is a dash prefix plus the current millisecond time, so two uploaders made
        // in the same millisecond share one boundary.
        boundary = "---------------------------" + System.currentTimeMillis();
        this.connection = connection;
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // Headers are set before this call because request properties cannot be changed once the
        // output stream is opened.
        outputStream = connection.getOutputStream();
        // The charset argument is not applied; the platform default encoding is used.
        OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
        streamWriter.getEncoding();
        writer = new PrintWriter(streamWriter, true);
    }

    public void addField(String key, String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append("\r\n");
        writer.append("\r\n");
        writer.append(value);
        writer.flush();
        writer.append("\r\n");
        writer.flush();
    }

    public void addFile(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        writer.append("\r\n");
        writer.flush();
    }

    public boolean finish() throws IOException {
        // The last part already ends with the CRLF that begins the closing delimiter.
        writer.flush();
        // Closing the writer also closes the connection's output stream, so no parts can be added
        // afterwards.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        // getResponseCode waits for the server's reply, and any status other than 200 gives false.
        return (connection.getResponseCode() == 200);
    }
}
