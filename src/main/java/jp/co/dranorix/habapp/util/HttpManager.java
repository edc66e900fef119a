/*
 * Sends GET requests, url-encoded POST requests and single-file multipart POST requests over
 * HttpURLConnection. Each public method opens a connection through open, which sets the connect
 * and read timeouts, then writes any body and calls readResponse. readResponse checks the status,
 * reads the whole body as UTF-8 and disconnects, so callers get either the complete body text or
 * an IOException.
 */
package jp.co.dranorix.habapp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * サーバーとのHTTP(S)通信を行うクラス。
 * どのメソッドも応答の本文(UTF-8)を返し、通信失敗や2xx以外の応答ではIOExceptionを投げる。
 */
public class HttpManager {

    /**
     * Timeouts are in milliseconds: 15 seconds to connect and 30 seconds between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public HttpManager() {
    }

    /**
     * GETリクエストを送信する。
     *
     * @param url 接続先URL
     * @return 応答の本文
     */
    public String doGet(String url) throws IOException {
        HttpURLConnection con = open(url);
        return readResponse(con);
    }

    /**
     * フォーム(application/x-www-form-urlencoded)をPOSTする。
     *
     * @param url     接続先URL
     * @param params  フォーム項目
     * @param charset 値のエンコードに使う文字コード
     * @return 応答の本文
     */
    public String doPost(String url, Map<String, String> params, String charset) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are percent-encoded in the given charset and joined in the map's
            // iteration order, so entries q="a b" and n="1" become q=a+b&n=1.
            form.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
        }
        // URLEncoder output contains only ASCII characters, so encoding the form as US-ASCII keeps
        // every byte.
        byte[] body = form.toString().getBytes(StandardCharsets.US_ASCII);

        HttpURLConnection con = open(url);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        // Fixed-length streaming sends the body without buffering it and requires exactly
        // body.length bytes to be written.
        con.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body);
        }
        return readResponse(con);
    }

    /**
     * データを1つのファイルとしてmultipart/form-dataで送信する。
     *
     * @param url       接続先URL
     * @param fieldName 項目名
     * @param fileName  ファイル名
     * @param data      ファイルの中身
     * @return 応答の本文
     */
    public String doFileUpload(String url, String fieldName, String fileName, byte[] data) throws IOException {
        return upload(url, fieldName, fileName, new ByteArrayInputStream(data), data.length);
    }

    /**
     * 端末内のファイルをmultipart/form-dataで送信する。ファイル名はパスの最後の部分。
     *
     * @param url       接続先URL
     * @param fieldName 項目名
     * @param filePath  ファイルの絶対パス
     * @return 応答の本文
     */
    public String doFileUpload(String url, String fieldName, String filePath) throws IOException {
        File file = new File(filePath);
        try (InputStream in = new FileInputStream(file)) {
            // try-with-resources closes the stream after the upload, and file.length supplies the
            // byte count that the fixed-length body needs.
            return upload(url, fieldName, file.getName(), in, file.length());
        }
    }

    private String upload(String url, String fieldName, String fileName, InputStream data, long length) throws IOException {
        // A random boundary makes it unlikely that the separator also appears inside the file
        // data.
        String boundary = "----HttpManager" + UUID.randomUUID().toString().replace("-", "");
        // The part's Content-Type is guessed from the file name's extension and falls back to
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection con = open(url);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // 動画でもメモリに溜めずに送る
        con.setFixedLengthStreamingMode(head.length + length + tail.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(head);
            byte[] buf = new byte[8192];
            int n;
            while ((n = data.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.write(tail);
        }
        return readResponse(con);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setReadTimeout(READ_TIMEOUT);
        return con;
    }

    private String readResponse(HttpURLConnection con) throws IOException {
        try {
            int code = con.getResponseCode();
            // Any status outside 200–299 becomes an IOException carrying the code and the URL, so
            // callers never receive the body of an error response.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + con.getURL());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting in finally releases the connection whether reading succeeds or throws.
            con.disconnect();
        }
    }
}
