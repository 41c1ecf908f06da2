/*
 * Sends one local file as a multipart POST and returns the reply body as text. The connection is
 * always disconnected, and any I/O failure reaches the caller as an IOException.
 */
package com.lorsabex.hcmobile.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HttpManager {

    /**
     * 以 multipart/form-data 上传文件，返回服务器的回复
     */
    public static String uploadCs(String url, String filePath) throws IOException {
        File file = new File(filePath);
        // The boundary is built from the time in milliseconds, and it must not appear in the
        // file's bytes, or the part would end early.
        String boundary = "hcmobile" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                // The part header names the field file and carries the file's own name, always
                // typed text/plain; the blank line ends the headers.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // The file's bytes are copied unchanged, followed by CRLF and the closing boundary
                // with its two trailing dashes.
                Files.copy(file.toPath(), out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // Opening the input stream sends the request and waits for the reply; an error status
            // of 400 or above makes this throw IOException.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read gives -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
