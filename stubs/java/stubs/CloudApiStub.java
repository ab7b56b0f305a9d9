/*
 * Stand-in for the cloud drive's API server (the real one cannot be had here). It speaks the
 * app's wire format: a POST form whose "data" field is Base64 of the encrypted request JSON,
 * signed by the "token" query parameter, answered with Base64 of the encrypted reply JSON keyed
 * by the method name. It keeps users, issued codes, tokens and each user's files in memory; its
 * getSTS and globalConfig replies point at the object-storage and CDN stand-in it starts.
 */
package stubs;

import com.fenrovio.desktop.encrypt.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CloudApiStub {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** phone -> code issued and not yet used; read by tests and the start command (no SMS here). */
    public final Map<String, String> issuedCodes = new HashMap<>();
    final Map<String, JsonObject> usersByPhone = new HashMap<>();
    final Map<String, String> uidByToken = new HashMap<>();
    public final Map<String, List<JsonObject>> filesByUid = new HashMap<>();
    public final ObjectStorageStub storage = new ObjectStorageStub();
    /** uid -> bytes withheld for downloads; a file above withholdLimit is refused. */
    public final Map<String, Long> withheld = new HashMap<>();
    public long withholdLimit = 1L << 30;
    /** The size from which the app asks to withhold download traffic (globalConfig). */
    public long maxFileDownWithhold = 100L << 20;
    /** The newest release that checkUpdate offers, or null; days until the VIP level ends. */
    public JsonObject release;
    public int vipDays = 30;
    /** Records per getFileList page; pagesServed counts the pages answered. */
    public int pageSize = 100;
    public int pagesServed;
    private long nextFid = 1000;
    private long clock = 1;

    public CloudApiStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
        storage.stop();
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = null;
            for (String pair : form.split("&")) {
                if (pair.startsWith("data=")) {
                    data = URLDecoder.decode(pair.substring(5), "UTF-8");
                }
            }
            String query = exchange.getRequestURI().getRawQuery();
            String expected = "token=" + md5("acme_" + md5(String.valueOf(data)) + "_desktop");
            if (data == null || query == null || !query.contains(expected)) {
                reply(exchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] cipher = Base64.getDecoder().decode(data);
            JsonObject request = JsonParser.parseString(CryptUtil.decode(null, cipher, cipher.length)).getAsJsonObject();
            String method = request.get("method").getAsString();
            JsonObject result = answer(method, request.getAsJsonObject("params"), uidOf(request));
            JsonObject body = new JsonObject();
            body.add(method, result);
            reply(exchange, 200, Base64.getEncoder().encode(CryptUtil.encode(null, body.toString())));
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String uidOf(JsonObject request) {
        JsonElement token = request.get("token");
        return token == null || token.isJsonNull() ? null : uidByToken.get(token.getAsString());
    }

    private static JsonObject result(int errno, String msg, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("errno", errno);
        result.addProperty("msg", msg);
        result.add("data", data);
        return result;
    }

    JsonObject answer(String method, JsonObject params, String uid) {
        switch (method) {
            case "getPhoneVerifyCode": {
                String ans = params.has("ans") && !params.get("ans").isJsonNull() ? params.get("ans").getAsString() : "";
                if (ans.isEmpty()) {
                    return result(1018, "请先完成滑动验证", null);
                }
                issuedCodes.put(params.get("phone").getAsString(), String.format("%06d", random.nextInt(1000000)));
                return result(0, "", new JsonObject());
            }
            case "loginOrRegister": {
                String phone = params.get("phone").getAsString();
                String code = params.get("code").getAsString();
                if (!code.equals(issuedCodes.get(phone))) {
                    return result(1003, "验证码错误", null);
                }
                issuedCodes.remove(phone);
                JsonObject user = usersByPhone.get(phone);
                if (user == null) {
                    user = new JsonObject();
                    user.addProperty("account", String.valueOf(100000 + usersByPhone.size()));
                    user.addProperty("nickname", "用户" + phone.substring(phone.length() - 4));
                    user.addProperty("logo", "");
                    user.addProperty("level", 1);
                    usersByPhone.put(phone, user);
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                user.addProperty("token", token);
                uidByToken.put(token, user.get("account").getAsString());
                return result(0, "", user);
            }
            case "checkToken": {
                JsonObject level = new JsonObject();
                level.addProperty("valid", uid != null);
                level.addProperty("level", uid != null ? 1 : -1);
                return result(0, "", level);
            }
            default:
                break;
        }
        if (uid == null) {
            return result(1, "未登录", null);
        }
        switch (method) {
            case "userLimit": {
                JsonObject vip = new JsonObject();
                vip.addProperty("vip_level", "gold");
                vip.addProperty("vip_level_name", "黄金会员");
                vip.addProperty("vip_end_day", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                        .format(new Date(System.currentTimeMillis() + vipDays * 24L * 3600 * 1000)));
                long used = 0;
                for (JsonObject file : filesByUid.getOrDefault(uid, new ArrayList<>())) {
                    used += file.get("size").getAsLong();
                }
                vip.addProperty("used_space", String.valueOf(used));
                vip.addProperty("basic_space", String.valueOf(10L << 30));
                vip.addProperty("tmp_space", "0");
                vip.addProperty("month_down_total", String.valueOf(5L << 30));
                vip.addProperty("month_down_used", "0");
                vip.addProperty("tmp_down_total", "0");
                vip.addProperty("tmp_down_used", "0");
                vip.addProperty("down_flow_withhold", String.valueOf(withheld.getOrDefault(uid, 0L)));
                return result(0, "", vip);
            }
            case "getFileList": {
                long since = Long.parseLong(params.get("max_tm").getAsString());
                List<JsonObject> changed = new ArrayList<>();
                for (JsonObject file : filesByUid.getOrDefault(uid, new ArrayList<>())) {
                    if (Long.parseLong(file.get("op_tm").getAsString()) > since) {
                        changed.add(file);
                    }
                }
                changed.sort((a, b) -> Long.compare(a.get("op_tm").getAsLong(), b.get("op_tm").getAsLong()));
                JsonArray list = new JsonArray();
                long max = since;
                for (JsonObject file : changed.subList(0, Math.min(pageSize, changed.size()))) {
                    list.add(file.deepCopy());
                    max = Math.max(max, file.get("op_tm").getAsLong());
                }
                pagesServed++;
                JsonObject page = new JsonObject();
                page.addProperty("max_tm", String.valueOf(max));
                page.addProperty("count", list.size());
                page.addProperty("is_end", changed.size() <= pageSize);
                page.add("list", list);
                return result(0, "", page);
            }
            case "operateFileObject": {
                JsonArray results = new JsonArray();
                for (JsonElement element : params.getAsJsonArray("list")) {
                    results.add(operate(uid, element.getAsJsonObject()));
                }
                return result(0, "", results);
            }
            case "globalConfig": {
                JsonObject config = new JsonObject();
                config.addProperty("force_sync_all_list", 7);
                config.addProperty("max_file_down_withhold", maxFileDownWithhold);
                JsonObject bucket = new JsonObject();
                bucket.addProperty("bucket", ObjectStorageStub.BUCKET);
                bucket.addProperty("cnd_domain", storage.cdnDomain());
                bucket.addProperty("url_key", storage.urlKey);
                bucket.addProperty("expire_time", 3600);
                JsonArray buckets = new JsonArray();
                buckets.add(bucket);
                config.add("bucket_info", buckets);
                return result(0, "", config);
            }
            case "getSTS": {
                JsonObject credentials = new JsonObject();
                String keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
                String securityToken = UUID.randomUUID().toString();
                credentials.addProperty("AccessKeyId", keyId);
                credentials.addProperty("AccessKeySecret", UUID.randomUUID().toString());
                credentials.addProperty("SecurityToken", securityToken);
                storage.tokens.put(keyId, securityToken);
                JsonObject sts = new JsonObject();
                sts.addProperty("bucketName", ObjectStorageStub.BUCKET);
                sts.addProperty("dir", ObjectStorageStub.BUCKET + "/upload/" + uid + "/");
                sts.addProperty("endpoint", storage.endpoint());
                sts.add("credentials", credentials);
                sts.addProperty("token_expire", System.currentTimeMillis() / 1000 + 3600);
                return result(0, "", sts);
            }
            case "userDownFlowWithhold": {
                long size = params.get("size").getAsLong();
                if (size > withholdLimit) {
                    return result(1021, "下载流量不足", null);
                }
                withheld.merge(uid, size, Long::sum);
                JsonObject withhold = new JsonObject();
                withhold.addProperty("id", withheld.size());
                withhold.addProperty("name", params.get("name").getAsString());
                return result(0, "", withhold);
            }
            case "checkUpdate": {
                boolean newer = release != null
                        && release.get("version_code").getAsInt() > params.get("version_code").getAsInt();
                return result(0, "", newer ? release : new JsonObject());
            }
            default:
                return result(1, "unknown method " + method, null);
        }
    }

    /**
     * One file action: creates answer with the new record, deletes mark the record with its op.
     */
    private JsonObject operate(String uid, JsonObject op) {
        List<JsonObject> files = filesByUid.computeIfAbsent(uid, k -> new ArrayList<>());
        String action = op.get("_action").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("_file_opt_id", op.get("_file_opt_id").getAsString());
        String tm = String.valueOf(clock++);
        if (action.endsWith(".create") || action.equals("file.modify")) {
            String name = op.get("name").getAsString();
            for (JsonObject file : files) {
                long lastOp = file.get("last_op").getAsLong();
                if (file.get("name").getAsString().equals(name) && lastOp != 3 && lastOp != 7
                        && !file.get("fid").equals(op.get("fid"))) {
                    answer.addProperty("_errno", 1001);
                    answer.addProperty("_msg", "文件已存在");
                    return answer;
                }
            }
        }
        if (action.endsWith(".create")) {
            String name = op.get("name").getAsString();
            JsonObject file = new JsonObject();
            file.addProperty("fid", nextFid++);
            file.addProperty("name", name);
            file.addProperty("is_dir", action.startsWith("dir"));
            file.addProperty("md5", op.has("md5") ? op.get("md5").getAsString() : "");
            file.addProperty("size", op.has("size") ? op.get("size").getAsLong() : 0);
            file.addProperty("url", op.has("url") ? op.get("url").getAsString() : "");
            file.addProperty("last_op", action.startsWith("dir") ? 5 : 1);
            file.addProperty("op_tm", tm);
            files.add(file);
            answer.add("fid", file.get("fid"));
            answer.add("op_tm", file.get("op_tm"));
        } else {
            long fid = op.get("fid").getAsLong();
            for (JsonObject file : files) {
                if (file.get("fid").getAsLong() == fid) {
                    if (action.equals("file.modify")) {
                        for (String key : new String[]{"name", "md5", "size", "url"}) {
                            if (op.has(key) && !op.get(key).isJsonNull()) {
                                file.add(key, op.get(key));
                            }
                        }
                        file.addProperty("last_op", 4);
                    } else {
                        file.addProperty("last_op", action.startsWith("dir") ? 7 : 3);
                    }
                    file.addProperty("op_tm", tm);
                    answer.addProperty("fid", fid);
                    answer.addProperty("op_tm", tm);
                    answer.addProperty("_errno", 0);
                    return answer;
                }
            }
            answer.addProperty("_errno", 1002);
            answer.addProperty("_msg", "文件不存在");
            return answer;
        }
        answer.addProperty("_errno", 0);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
