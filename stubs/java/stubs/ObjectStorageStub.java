/*
 * Stand-in for the object storage that the OSS SDK talks to and for the CDN that downloads read
 * (neither can be had here). Storage is path style on a loopback endpoint ("/<bucket>/<key>"):
 * put, get, head, copy (x-oss-copy-source) and the multipart calls of a resumable upload
 * (initiate, upload part, list parts, complete, abort), answered with the XML and headers the SDK
 * parses. A request must carry an access key and security token that the cloud stand-in issued.
 * The CDN lives under "/cdn/<key>": it checks the auth_key that DownloadPaths.buildDownloadUrl
 * signs with the bucket's url_key, refuses a bad or expired one, and serves the stored object.
 * Objects are kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObjectStorageStub {
    public static final String BUCKET = "halo-bucket";
    private final HttpServer server;
    /** "bucket/key" -> bytes. */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** upload id -> part number -> bytes. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    /** access key id -> security token, as issued by getSTS. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final String urlKey = UUID.randomUUID().toString().replace("-", "");

    public ObjectStorageStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/cdn/", this::handleCdn);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String cdnDomain() {
        return endpoint() + "/cdn";
    }

    public void stop() {
        server.stop(0);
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
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            return false;
        }
        String keyId = auth.substring(4, auth.indexOf(':'));
        return token != null && token.equals(tokens.get(keyId));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!authorized(exchange)) {
                error(exchange, 403, "AccessDenied", "unknown access key or security token");
                return;
            }
            if (path.indexOf('/') < 0) {
                error(exchange, 400, "InvalidObjectName", "no object key in " + path);
                return;
            }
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
                String source = exchange.getRequestHeaders().getFirst("x-oss-copy-source");
                byte[] data = body;
                if (source != null) {
                    data = objects.get(URLDecoder.decode(source, "UTF-8").replaceFirst("^/", ""));
                    if (data == null) {
                        error(exchange, 404, "NoSuchKey", "no source object " + source);
                        return;
                    }
                }
                objects.put(path, data);
                exchange.getResponseHeaders().add("ETag", etag(data));
                if (source != null) {
                    xml(exchange, "<CopyObjectResult><LastModified>" + new Date().toInstant()
                            + "</LastModified><ETag>" + etag(data) + "</ETag></CopyObjectResult>");
                } else {
                    reply(exchange, 200, new byte[0]);
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                byte[] data = objects.get(path);
                if (data == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                exchange.getResponseHeaders().add("ETag", etag(data));
                exchange.getResponseHeaders().add("Last-Modified", gmt(new Date()));
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    reply(exchange, 200, data);
                }
            } else if ("DELETE".equals(method)) {
                objects.remove(path);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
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
            parts.put(Integer.parseInt(params.get("partNumber")), body);
            exchange.getResponseHeaders().add("ETag", etag(body));
            reply(exchange, 200, new byte[0]);
        } else if ("GET".equals(method)) {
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
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        }
    }

    /** "/cdn/<key>?auth_key=<expiry>-<rand>-0-<md5("/<key>-<expiry>-<rand>-0-<url_key>")>". */
    private void handleCdn(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring("/cdn".length());
            String[] auth = query(exchange.getRequestURI().getRawQuery()).getOrDefault("auth_key", "").split("-");
            boolean valid = auth.length == 4 && Long.parseLong(auth[0]) > System.currentTimeMillis() / 1000
                    && auth[3].equals(CloudApiStub.md5(path + "-" + auth[0] + "-" + auth[1] + "-0-" + urlKey));
            byte[] data = objects.get(BUCKET + path);
            if (!valid) {
                reply(exchange, 403, "bad auth_key".getBytes(StandardCharsets.UTF_8));
            } else if (data == null) {
                reply(exchange, 404, "no such object".getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                reply(exchange, 200, data);
            }
        } catch (Exception e) {
            reply(exchange, 403, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void xml(HttpExchange exchange, String xml) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        reply(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String requestId = UUID.randomUUID().toString();
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        reply(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
