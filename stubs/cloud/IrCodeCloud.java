// Stand-in for the IR code and family cloud (a server that can't be had here). It serves the
// catalogue in catalogue.json and keeps family records in memory; it checks no licence.
// Start: java cloud.IrCodeCloud <port, 0 for any free one> [catalogue file]
package cloud;

import cn.com.broadlink.base.BLCommonTools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IrCodeCloud {

    /** The key prefix and IV that the client decrypts scripts with. */
    private static final String KEY_PREFIX = "<key-prefix>";
    private static final byte[] IV = {
            (byte) 0xea, (byte) 0xa4, (byte) 0x7a, (byte) 0x3a, (byte) 0xeb, (byte) 0x08, (byte) 0x22, (byte) 0xa2,
            (byte) 0x19, (byte) 0x18, (byte) 0xc5, (byte) 0xd7, (byte) 0x1d, (byte) 0x36, (byte) 0x15, (byte) 0xaa};

    private final JSONObject catalogue;
    /** familyid -> endpointId -> record. */
    private final Map<String, Map<String, JSONObject>> families = new HashMap<>();

    private IrCodeCloud(JSONObject catalogue) {
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/cloud/catalogue.json");
        System.out.println("IR code cloud stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String cataloguePath) throws Exception {
        IrCodeCloud cloud = new IrCodeCloud(new JSONObject(new String(Files.readAllBytes(Paths.get(cataloguePath)), "UTF-8")));
        // The server binds only to the loopback address, so unlike the remote cloud it stands in
        // for, it answers only clients running on the same machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                cloud.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(exchange.getRequestBody()).readFully(body);
        if (path.equals("/ircode/script/download")) {
            download(exchange);
            return;
        }
        String family = exchange.getRequestHeaders().getFirst("familyid");
        boolean isFamily = path.startsWith("/appsync/group/ircode/");
        JSONObject reply = new JSONObject();
        if (exchange.getRequestHeaders().getFirst("userid") == null
                || exchange.getRequestHeaders().getFirst("loginsession") == null || isFamily && family == null) {
            reply.put("msg", "no session");
        } else if (isFamily) {
            familyCall(path.substring("/appsync/group/ircode/".length()), new JSONObject(new String(body, "UTF-8")),
                    families.computeIfAbsent(family, k -> new HashMap<>()), reply);
        } else if (path.equals("/ircode/recognize")) {
            found(reply, catalogue.getJSONObject("codes").opt(BLCommonTools.bytes2HexString(body)));
        } else {
            irCodeCall(path, new JSONObject(new String(body, "UTF-8")), reply);
        }
        if (!reply.has("status") && !reply.has("error")) {
            reply.put(isFamily ? "status" : "error", -1);
        }
        send(exchange, 200, reply.toString().getBytes("UTF-8"));
    }

    private void irCodeCall(String path, JSONObject request, JSONObject reply) throws Exception {
        switch (path) {
            case "/ircode/type/query":
                found(reply, catalogue.get("types"));
                break;
            case "/ircode/brand/query":
                found(reply, catalogue.getJSONObject("brands").opt(request.optString("devtypeid")));
                break;
            case "/ircode/area/query":
                found(reply, catalogue.getJSONObject("areas").opt(request.optString("locateid")));
                break;
            case "/ircode/stb/provider/query":
                found(reply, catalogue.getJSONObject("providers").opt(request.optString("locateid")));
                break;
            case "/ircode/stb/brand/query":
                found(reply, catalogue.getJSONObject("stbBrands").opt(request.optString("provider1stname") + "/"
                        + request.optString("provider2ndname") + "/" + request.optString("provider3rdname")));
                break;
            case "/ircode/stb/channel/query":
                found(reply, catalogue.getJSONObject("channels").opt(request.optString("locateid") + "/"
                        + request.optString("providerid")));
                break;
            case "/ircode/script/url":
            case "/ircode/stb/script/url":
            case "/ircode/cloud/script/url":
                // Every script whose fields match all those of the request.
                JSONArray urls = new JSONArray();
                for (Object item : catalogue.getJSONArray("scripts")) {
                    JSONObject script = (JSONObject) item;
                    boolean match = true;
                    for (String key : request.keySet()) {
                        match &= String.valueOf(request.get(key)).equals(script.opt(key) + "");
                    }
                    if (match) {
                        urls.put(new JSONObject().put("name", script.getString("name"))
                                .put("url", "/ircode/script/download?name=" + script.getString("name")));
                    }
                }
                found(reply, urls.length() > 0 ? urls : null);
                break;
            default:
                reply.put("msg", "unknown call");
        }
    }

    private static void found(JSONObject reply, Object respbody) {
        if (respbody == null) {
            reply.put("error", -1).put("msg", "not found");
        } else {
            reply.put("error", 0).put("msg", "ok").put("respbody", respbody);
        }
    }

    private void download(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
            query.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        String script = null;
        for (Object item : catalogue.getJSONArray("scripts")) {
            if (((JSONObject) item).getString("name").equals(query.get("name"))) {
                script = ((JSONObject) item).getString("script");
            }
        }
        if (script == null || !query.containsKey("mkey")) {
            send(exchange, script == null ? 414 : 416, new byte[0]);
            return;
        }
        String key = BLCommonTools.aeskeyDecrypt(KEY_PREFIX + query.get("mkey"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV));
        send(exchange, 200, cipher.doFinal(script.getBytes("UTF-8")));
    }

    private static void familyCall(String call, JSONObject request, Map<String, JSONObject> records,
                                   JSONObject reply) {
        String endpointId = request.optString("endpointId");
        JSONObject record = records.get(endpointId);
        if (call.equals("add")) {
            record = new JSONObject().put("endpointId", endpointId).put("ircodeDesc", request.opt("ircodeDesc"))
                    .put("irData", request.optJSONArray("irData") == null ? new JSONArray() : request.get("irData"));
            records.put(endpointId, record);
        } else if (record == null) {
            reply.put("status", -1).put("msg", "unknown endpoint");
            return;
        } else if (call.equals("query")) {
            reply.put("data", record);
        } else if (call.equals("del")) {
            records.remove(endpointId);
        } else if (call.equals("updatefunction") || call.equals("delfunction")) {
            // Both drop the stored items of the functions named; an update then stores the new ones.
            for (Object item : request.getJSONArray("irData")) {
                String function = ((JSONObject) item).getString("function");
                for (Iterator<Object> it = record.getJSONArray("irData").iterator(); it.hasNext(); ) {
                    if (((JSONObject) it.next()).getString("function").equals(function)) {
                        it.remove();
                    }
                }
                if (call.equals("updatefunction")) {
                    record.getJSONArray("irData").put(item);
                }
            }
        } else {
            reply.put("status", -1).put("msg", "unknown call");
            return;
        }
        reply.put("status", 0).put("msg", "ok");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
