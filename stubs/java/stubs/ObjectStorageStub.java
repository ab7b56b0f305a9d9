/*
 * Stand-in for the object storage that the OSS SDK talks to and for the CDN that downloads read
 * (neither can be had here). Storage is path style on a loopback endpoint ("/<bucket>/<key>"):
 * put, get, head, copy (x-oss-copy-source) and the multipart calls of a resumable upload
 * (initiate, upload part, list parts, complete, abort), answered with the XML and headers the SDK
 * parses. A request must carry an access key and security token that the cloud stand-in issued.
 * The CDN lives under "/cdn/<key>": it checks the auth_key that DownloadPaths.buildDownloadUrl
 * signs with the bucket's url_key, refuses a bad or expired one, and serves the stored object.
 * Objects are kept in memory. It speaks HTTP/1.1 over a plain socket, because the SDK reads reply
 * headers such as "Content-Type" with their exact case, which the JDK's HttpServer changes.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectStorageStub {
    public static final String BUCKET = "halo-bucket";
    private final ServerSocket server;
    /** "bucket/key" -> bytes. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** upload id -> part number -> bytes. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** access key id -> security token, as issued by getSTS. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final String urlKey = UUID.randomUUID().toString().replace("-", "");
    /** Slows transfers down (per uploaded part, per 8 KB served) so that they can be seen running. */
    public volatile int delayMillis;
    /** Parts of multipart uploads received so far. */
    public final AtomicInteger partsReceived = new AtomicInteger();

    public ObjectStorageStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "storage-stub").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "storage-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One request as read from the socket, and its reply with header names kept as written. */
    static final class HttpExchange {
        String method;
        String rawPath;
        String rawQuery;
        final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        int status;
        byte[] response = new byte[0];

        String header(String name) {
            return requestHeaders.get(name);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                HttpExchange exchange = new HttpExchange();
                String[] parts = requestLine.split(" ");
                exchange.method = parts[0];
                int q = parts[1].indexOf('?');
                exchange.rawPath = q < 0 ? parts[1] : parts[1].substring(0, q);
                exchange.rawQuery = q < 0 ? null : parts[1].substring(q + 1);
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    exchange.requestHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                String length = exchange.header("Content-Length");
                exchange.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
                if (delayMillis > 0 && "PUT".equals(exchange.method)) {
                    Thread.sleep(delayMillis);
                }
                if (exchange.rawPath.startsWith("/cdn/")) {
                    handleCdn(exchange);
                } else {
                    handle(exchange);
                }
                StringBuilder head = new StringBuilder("HTTP/1.1 " + exchange.status + " S\r\n");
                exchange.responseHeaders.put("Content-Length", String.valueOf(exchange.response.length));
                for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                for (int i = 0; !"HEAD".equals(exchange.method) && i < exchange.response.length; i += 8192) {
                    out.write(exchange.response, i, Math.min(8192, exchange.response.length - i));
                    if (delayMillis > 0) {
                        out.flush();
                        Thread.sleep(delayMillis);
                    }
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the connection
        }
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public String cdnDomain() {
        return endpoint() + "/cdn";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public byte[] get(String key) {
        return objects.get(BUCKET + "/" + key);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02X", b));
        }
        return sb.append('"').toString();
    }

    private static String gmt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private boolean authorized(HttpExchange exchange) {
        String auth = exchange.header("Authorization");
        String token = exchange.header("x-oss-security-token");
        // Only the key id before the colon and the security token are compared with what getSTS
        // issued; the signature after the colon is ignored, whereas the OSS service recomputes it
        // from the access key secret and refuses a mismatch with SignatureDoesNotMatch.
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            return false;
        }
        String keyId = auth.substring(4, auth.indexOf(':'));
        return token != null && token.equals(tokens.get(keyId));
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            String path = URLDecoder.decode(exchange.rawPath.substring(1), "UTF-8");
            Map<String, String> params = query(exchange.rawQuery);
            String method = exchange.method;
            byte[] body = exchange.body;
            if (!authorized(exchange)) {
                error(exchange, 403, "AccessDenied", "unknown access key or security token");
                return;
            }
            if (path.indexOf('/') < 0) {
                error(exchange, 400, "InvalidObjectName", "no object key in " + path);
                return;
            }
            // Any bucket name in the path is accepted and simply becomes part of the object's map
            // key, whereas OSS answers NoSuchBucket for a bucket that does not exist.
            String bucket = path.substring(0, path.indexOf('/'));
            String key = path.substring(bucket.length() + 1);
            if ("POST".equals(method) && params.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, new TreeMap<>());
                xml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (params.containsKey("uploadId")) {
                multipart(exchange, method, bucket, key, params, body);
            } else if ("PUT".equals(method)) {
                String source = exchange.header("x-oss-copy-source");
                byte[] data = body;
                if (source != null) {
                    data = objects.get(URLDecoder.decode(source, "UTF-8").replaceFirst("^/", ""));
                    if (data == null) {
                        error(exchange, 404, "NoSuchKey", "no source object " + source);
                        return;
                    }
                }
                objects.put(path, data);
                exchange.responseHeaders.put("ETag", etag(data));
                if (source != null) {
                    xml(exchange, "<CopyObjectResult><LastModified>" + new Date().toInstant()
                            + "</LastModified><ETag>" + etag(data) + "</ETag></CopyObjectResult>");
                } else {
                    reply(exchange, 200, new byte[0]);
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                // A Range header is ignored here: the whole object always comes back with 200,
                // whereas OSS answers a ranged GET with 206 and only the requested bytes.
                byte[] data = objects.get(path);
                if (data == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.responseHeaders.put("ETag", etag(data));
                // Last-Modified is the time of this request, not the time the object was stored,
                // which is what OSS reports.
                exchange.responseHeaders.put("Last-Modified", gmt(new Date()));
                exchange.responseHeaders.put("Content-Type", "application/octet-stream");
                reply(exchange, 200, data);
            } else if ("DELETE".equals(method)) {
                objects.remove(path);
                reply(exchange, 204, new byte[0]);
            } else {
                error(exchange, 405, "MethodNotAllowed", method);
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private void multipart(HttpExchange exchange, String method, String bucket, String key,
                           Map<String, String> params, byte[] body) throws Exception {
        String uploadId = params.get("uploadId");
        TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
        if (parts == null) {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        if ("PUT".equals(method)) {
            // The part is stored without checking a Content-MD5 header, which OSS verifies when
            // the client sends one.
            parts.put(Integer.parseInt(params.get("partNumber")), body);
            partsReceived.incrementAndGet();
            exchange.responseHeaders.put("ETag", etag(body));
            reply(exchange, 200, new byte[0]);
        } else if ("GET".equals(method)) {
            // All parts come back in one page with IsTruncated false, and max-parts and
            // part-number-marker are ignored, whereas OSS pages the list.
            StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId><PartNumberMarker>0</PartNumberMarker>"
                    + "<NextPartNumberMarker>" + (parts.isEmpty() ? 0 : parts.lastKey())
                    + "</NextPartNumberMarker><MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>");
            for (Map.Entry<Integer, byte[]> part : parts.entrySet()) {
                xml.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><LastModified>")
                        .append(new Date().toInstant()).append("</LastModified><ETag>").append(etag(part.getValue()))
                        .append("</ETag><Size>").append(part.getValue().length).append("</Size></Part>");
            }
            xml(exchange, xml.append("</ListPartsResult>").toString());
        } else if ("POST".equals(method)) {
            // Only the part numbers in the completion XML are read; the listed ETags are not
            // compared and part sizes are not checked, whereas OSS rejects a mismatched ETag with
            // InvalidPart and a non-final part under 100 KB with EntityTooSmall.
            Matcher numbers = Pattern.compile("<PartNumber>(\\d+)</PartNumber>")
                    .matcher(new String(body, StandardCharsets.UTF_8));
            java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
            while (numbers.find()) {
                byte[] part = parts.get(Integer.parseInt(numbers.group(1)));
                if (part == null) {
                    error(exchange, 400, "InvalidPart", "part " + numbers.group(1) + " was not uploaded");
                    return;
                }
                whole.write(part);
            }
            uploads.remove(uploadId);
            objects.put(bucket + "/" + key, whole.toByteArray());
            xml(exchange, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + bucket + "/" + key
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>"
                    + etag(whole.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
        } else if ("DELETE".equals(method)) {
            uploads.remove(uploadId);
            reply(exchange, 204, new byte[0]);
        }
    }

    /** "/cdn/<key>?auth_key=<expiry>-<rand>-0-<md5("/<key>-<expiry>-<rand>-0-<url_key>")>". */
    private void handleCdn(HttpExchange exchange) {
        try {
            String path = URLDecoder.decode(exchange.rawPath, "UTF-8").substring("/cdn".length());
            String[] auth = query(exchange.rawQuery).getOrDefault("auth_key", "").split("-");
            boolean valid = auth.length == 4 && Long.parseLong(auth[0]) > System.currentTimeMillis() / 1000
                    && auth[3].equals(CloudApiStub.md5(path + "-" + auth[0] + "-" + auth[1] + "-0-" + urlKey));
            byte[] data = objects.get(BUCKET + path);
            if (!valid) {
                reply(exchange, 403, "bad auth_key".getBytes(StandardCharsets.UTF_8));
            } else if (data == null) {
                reply(exchange, 404, "no such object".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.responseHeaders.put("Content-Type", "application/octet-stream");
                reply(exchange, 200, data);
            }
        } catch (Exception e) {
            reply(exchange, 403, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void xml(HttpExchange exchange, String xml) {
        exchange.responseHeaders.put("Content-Type", "application/xml");
        reply(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) {
        String requestId = UUID.randomUUID().toString();
        exchange.responseHeaders.put("Content-Type", "application/xml");
        reply(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) {
        exchange.responseHeaders.put("x-oss-request-id", UUID.randomUUID().toString());
        exchange.status = code;
        exchange.response = body;
    }
}
