package com.google.firebase.database;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realtime Database REST API (not part of the client API): GET, PUT, PATCH and
 * DELETE on /&lt;path&gt;.json answer from and change the process's tree, as a server would call
 * them. It listens on 127.0.0.1 at the port in the system property firebase.rest.port (default
 * 9000), on a daemon thread. Query parameters (auth=...) are ignored.
 */
class RestServer implements HttpHandler {

    private static final String TAG = "FirebaseRest";

    private final LocalDatabase db;

    private RestServer(LocalDatabase db) {
        this.db = db;
    }

    /** Starts the server from a daemon thread, so that its own threads are daemons too. */
    static void start(final LocalDatabase db) {
        final int port = Integer.getInteger("firebase.rest.port", 9000);
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpServer server = HttpServer.create(
                            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    server.createContext("/", new RestServer(db));
                    server.start();
                } catch (IOException e) {
                    Log.w(TAG, "REST endpoint not started on port " + port, e);
                }
            }
        }, "firebase-rest-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String response;
        try {
            // getPath drops the query string, so auth is never checked and parameters such as
            // orderBy or shallow have no effect, whereas the REST API applies them.
            String uriPath = exchange.getRequestURI().getPath();
            if (!uriPath.endsWith(".json")) {
                throw new IllegalArgumentException("Paths must end in .json");
            }
            List<String> path = LocalDatabase.parsePath(uriPath.substring(0, uriPath.length() - 5));
            String method = exchange.getRequestMethod();
            Object result;
            if (method.equals("GET")) {
                result = db.read(path);
            } else if (method.equals("PUT")) {
                db.set(path, fromJson(new JSONTokener(readBody(exchange.getRequestBody())).nextValue()));
                result = db.read(path);
            } else if (method.equals("PATCH")) {
                Object body = fromJson(new JSONTokener(readBody(exchange.getRequestBody())).nextValue());
                if (!(body instanceof Map)) {
                    throw new IllegalArgumentException("PATCH needs an object");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) body;
                db.update(path, values);
                Map<String, Object> written = new LinkedHashMap<>();
                for (String key : values.keySet()) {
                    List<String> keyPath = new ArrayList<>(path);
                    keyPath.addAll(LocalDatabase.parsePath(key));
                    written.put(key, db.read(keyPath));
                }
                result = written;
            } else if (method.equals("DELETE")) {
                db.set(path, null);
                result = null;
            } else {
                // POST falls through to here and is answered with 400, whereas the REST API
                // accepts POST to push a child under a generated key and answers with that key's
                // name.
                throw new IllegalArgumentException("Unsupported method " + method);
            }
            response = toJson(LocalDatabase.toPlain(result));
        } catch (JSONException | RuntimeException e) {
            status = 400;
            response = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = response.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** org.json values as maps, lists and plain values. */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** A value as getValue() gives it, as JSON text. */
    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        StringBuilder json = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.append(json.length() == 0 ? "{" : ",").append(JSONObject.quote(String.valueOf(e.getKey())))
                        .append(':').append(toJson(e.getValue()));
            }
            return json.length() == 0 ? "{}" : json.append('}').toString();
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                json.append(json.length() == 0 ? "[" : ",").append(toJson(item));
            }
            return json.length() == 0 ? "[]" : json.append(']').toString();
        }
        return String.valueOf(value);
    }
}
