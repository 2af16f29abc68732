// Stand-in for the Kingdee Cosmic platform: the invoice cloud (an outside HTTP service) as a JDK HttpServer on loopback that answers the calls the
// code makes (token, invoice details by serial numbers, invoice status update, temporary attachments, invoice image files) from its own data.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class InvoiceCloud {
    /** Its paths, to which the run's settings (er_stdconfig) point. */
    public static final String TOKEN = "/api/token";
    public static final String QUERY = "/api/invoice/query";
    public static final String STATUS = "/api/invoice/status";
    public static final String ATTACHMENTS = "/api/attachment/query";
    public static final String FILES = "/file/";

    private static HttpServer server;
    private static JSONObject data = new JSONObject();
    private static final Set<String> TOKENS = new HashSet<>();
    /** Invoice status by serial number, as the updates left it. */
    public static final Map<String, String> STATUSES = new LinkedHashMap<>();

    private InvoiceCloud() {
    }

    /** Starts (or restarts with new data) the server on loopback; returns its "host:port". */
    public static synchronized String start(JSONObject cloudData) throws IOException {
        data = cloudData;
        TOKENS.clear();
        STATUSES.clear();
        for (Object o : invoices()) {
            JSONObject invoice = (JSONObject) o;
            STATUSES.put(invoice.getString("serialNo"), invoice.getString("status") == null ? "0" : invoice.getString("status"));
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", InvoiceCloud::handle);
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static JSONArray invoices() {
        return data.getJSONArray("invoices") == null ? new JSONArray() : data.getJSONArray("invoices");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = null;
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("access_token=")) {
                token = p.substring("access_token=".length());
            }
        }
        JSONObject answer;
        synchronized (InvoiceCloud.class) {
            if (path.equals(TOKEN)) {
                answer = token(JSON.parseObject(body));
            } else if (path.startsWith(FILES)) {
                answer = null;
            } else if (!TOKENS.contains(token)) {
                answer = error("1300", "token失效");
                answer.put("responseCode", 403);
            } else if (path.equals(QUERY)) {
                answer = query(JSON.parseObject(body));
            } else if (path.equals(STATUS)) {
                answer = status(JSON.parseObject(body));
            } else if (path.equals(ATTACHMENTS)) {
                answer = attachments(JSON.parseObject(body));
            } else {
                answer = error("4040", "no such api " + path);
            }
        }
        if (path.startsWith(FILES)) {
            // an attachment file of the cloud: its text from the "files" data, by name
            String file = data.getJSONObject("files") == null ? null : data.getJSONObject("files").getString(path.substring(FILES.length()));
            byte[] bytes = file == null ? new byte[0] : file.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        String text = answer.toJSONString();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String code, String description) {
        JSONObject o = new JSONObject(true);
        o.put("errcode", code);
        o.put("description", description);
        return o;
    }

    /** A token for a client whose sign is md5(client_id + client_secret + timestamp). */
    private static JSONObject token(JSONObject req) {
        JSONArray clients = data.getJSONArray("clients") == null ? new JSONArray() : data.getJSONArray("clients");
        for (Object o : clients) {
            JSONObject client = (JSONObject) o;
            if (client.getString("client_id").equals(req.getString("client_id"))
                    && md5(client.getString("client_id") + client.getString("client_secret") + req.getString("timestamp")).equals(req.getString("sign"))) {
                String token = "tk-" + client.getString("client_id") + "-" + (TOKENS.size() + 1);
                TOKENS.add(token);
                JSONObject ok = error("0000", "操作成功");
                ok.put("access_token", token);
                return ok;
            }
        }
        return error("1001", "client_id或签名错误");
    }

    /** The invoices of the serial numbers asked ("serialNos", comma separated), in the order asked. */
    private static JSONObject query(JSONObject req) {
        JSONArray found = new JSONArray();
        for (String serialNo : req.getString("serialNos").split(",")) {
            for (Object o : invoices()) {
                if (serialNo.trim().equals(((JSONObject) o).getString("serialNo"))) {
                    found.add(o);
                }
            }
        }
        JSONObject ok = error("0000", "操作成功");
        ok.put("data", found);
        return ok;
    }

    /** Sets the status of the invoices named in "invoiceData"; an unknown serial number fails the whole update. */
    private static JSONObject status(JSONObject req) {
        List<String> serialNos = new ArrayList<>();
        for (Object o : req.getJSONArray("invoiceData")) {
            serialNos.add(((JSONObject) o).getString("serialNo"));
        }
        for (String serialNo : serialNos) {
            if (!STATUSES.containsKey(serialNo)) {
                return error("0001", "发票不存在：" + serialNo);
            }
        }
        serialNos.forEach(s -> STATUSES.put(s, req.getString("invoiceStatus")));
        return error("0000", "操作成功");
    }

    /** The temporary attachments uploaded for a draft bill ("expenseId"). */
    private static JSONObject attachments(JSONObject req) {
        JSONArray found = new JSONArray();
        JSONArray all = data.getJSONArray("attachments") == null ? new JSONArray() : data.getJSONArray("attachments");
        for (Object o : all) {
            if (req.getString("expenseId").equals(((JSONObject) o).getString("expenseId"))) {
                found.add(o);
            }
        }
        JSONObject ok = error("0000", "操作成功");
        ok.put("data", found);
        return ok;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server (the runner's main does, so that the run ends). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
