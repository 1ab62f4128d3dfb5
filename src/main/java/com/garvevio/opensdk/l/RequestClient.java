/*
 * Runs one blocking request. It opens the connection, sets the timeouts, method and headers and
 * writes the body if there is one. It then reads the status, reason and body into an HttpResponse
 * and always disconnects. Network failures and timeouts reach the caller as IOException.
 */
package com.garvevio.opensdk.l;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HttpURLConnection 实现（https 地址得到 HttpsURLConnection，使用系统默认的信任库）
 */
public class RequestClient implements HttpClient {

    private static final int TIMEOUT_MILLIS = 15000;

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // 15 s each for connecting and for reading.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod().toString());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getBody() != null) {
                // Output is enabled only when there is a body, so body-less requests send nothing
                // after the headers.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            HttpResponse response = new HttpResponse();
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            // Statuses of 400 and above are read from the error stream, which can be null; for
            // example a 404 reads the error body and a 302 reads the normal one.
            InputStream in = response.getCode() < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            response.setSource(in == null ? "" : read(in));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read fails. The bytes are collected
        // whole before UTF-8 decoding, so multi-byte characters are never split across buffers.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
