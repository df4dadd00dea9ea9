// Stand-in for the app's server, for tests and the start command: one HTTPS server (okhttp's
// MockWebServer) that answers every path of shared/docs/server.md from an in-memory store seeded
// from stubs/backend/data.json, routing on the path alone, and upgrades any request that asks for
// it to the WebSocket of the live notification badge.
package backend;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    private static Backend running;

    final MockWebServer server = new MockWebServer();
    /** The store: one JSON array per collection of data.json (accounts, posts, comments...). */
    final Map<String, JSONArray> db = new HashMap<>();
    /** Files served back, by relative path ("media/x.png"). */
    final Map<String, byte[]> media = new HashMap<>();
    /** Login session key -> ipost of the account it names ("" while the login is not done). */
    final Map<String, String> sessions = new HashMap<>();
    /** Open badge sockets by ipost. */
    final Map<String, List<WebSocket>> sockets = new HashMap<>();
    final List<WebSocket> open = new ArrayList<>();
    final Api api = new Api(this);
    long now;

    /** Seeds the store from System property backend.data (default stubs/backend/data.json) and starts. */
    public static synchronized Backend start() throws Exception {
        if (running != null) return running;
        Backend b = new Backend();
        b.seed(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"))), StandardCharsets.UTF_8));
        b.server.useHttps(sslContext().getSocketFactory(), false);
        b.server.setProtocolNegotiationEnabled(false);
        b.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return b.dispatch(request);
            }
        });
        b.server.start(InetAddress.getByName(System.getProperty("backend.ip", "127.0.0.1")), 443);
        running = b;
        return b;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend listening on 443");
        Thread.currentThread().join();
    }

    public void stop() throws Exception {
        synchronized (this) {
            for (WebSocket ws : open) ws.close(1001, "stop");
            open.clear();
            sockets.clear();
        }
        running = null;
        try {
            server.shutdown();
        } catch (java.io.IOException busy) {
            // the listening socket is closed first; a call still being answered only delays the rest
        }
    }

    /** First object of a collection whose field equals value, or null. */
    public synchronized JSONObject find(String collection, String field, String value) {
        JSONArray a = all(collection);
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i) != null && a.optJSONObject(i).optString(field).equals(value)) return a.optJSONObject(i);
        }
        return null;
    }

    /** The live array of a collection (empty when unknown). */
    public synchronized JSONArray all(String collection) {
        JSONArray a = db.get(collection);
        if (a == null) db.put(collection, a = new JSONArray());
        return a;
    }

    /** Bytes stored at a relative media path, or null. */
    public synchronized byte[] file(String path) {
        return media.get(path.replaceFirst("^/+", ""));
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("backend.password", "changeit").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx;
        try {
            // Robolectric's clients run on Conscrypt; a SunJSSE server fails their handshake there.
            ctx = SSLContext.getInstance("TLS", "Conscrypt");
        } catch (Exception noConscrypt) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    void seed(String text) throws Exception {
        now = System.currentTimeMillis() / 1000;
        JSONObject data = new JSONObject(text);
        JSONArray names = data.names();
        for (int i = 0; i < names.length(); i++) {
            String n = names.getString(i);
            if (data.get(n) instanceof JSONArray) db.put(n, data.getJSONArray(n));
        }
        for (String c : new String[]{"posts", "comments", "statuts", "notifications"}) {
            JSONArray a = all(c);
            for (int i = 0; i < a.length(); i++) {
                for (String f : new String[]{"timestamp", "date"}) {
                    if (a.getJSONObject(i).optLong(f) < 0) a.getJSONObject(i).put(f, now + a.getJSONObject(i).getLong(f));
                }
            }
        }
        JSONObject m = data.optJSONObject("media");
        if (m != null) {
            JSONObject files = m.getJSONObject("files");
            JSONArray kinds = files.names();
            for (int i = 0; i < kinds.length(); i++) {
                JSONArray list = files.getJSONArray(kinds.getString(i));
                for (int j = 0; j < list.length(); j++) {
                    media.put("media/" + list.getString(j), Base64.getDecoder().decode(m.getString(kinds.getString(i))));
                }
            }
        }
    }

    MockResponse dispatch(RecordedRequest r) {
        String path = r.getPath() == null ? "/" : r.getPath();
        String query = "";
        if (path.contains("?")) {
            query = path.substring(path.indexOf('?') + 1);
            path = path.substring(0, path.indexOf('?'));
        }
        path = path.replaceFirst("^(%20| )+", "").replaceAll("/+", "/").replace("/%20", "/");
        if (!path.startsWith("/")) path = "/" + path;
        if ("websocket".equalsIgnoreCase(r.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Badge());
        }
        try {
            JSONObject p = new JSONObject();
            params(p, query);
            String body = r.getBody().readUtf8();
            String type = r.getHeader("Content-Type");
            if (type != null && type.contains("json") && body.trim().startsWith("{")) {
                JSONObject j = new JSONObject(body);
                JSONArray names = j.names();
                for (int i = 0; names != null && i < names.length(); i++) p.put(names.getString(i), String.valueOf(j.get(names.getString(i))));
            } else {
                params(p, body);
            }
            synchronized (this) {
                return api.answer(path, p);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    static void params(JSONObject p, String form) throws Exception {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Sends {"return": "<unread notifications of ipost>"} to each socket that account opened. */
    synchronized void push(String ipost) {
        List<WebSocket> list = sockets.get(ipost);
        if (list == null) return;
        try {
            String msg = new JSONObject().put("return", api.unread(ipost).toString()).toString();
            for (WebSocket ws : list) ws.send(msg);
        } catch (Exception ignored) {
        }
    }

    /** A badge socket: the client's first message names its account with the session fields. */
    class Badge extends WebSocketListener {
        String ipost;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            synchronized (Backend.this) {
                open.add(ws);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (Backend.this) {
                try {
                    JSONObject me = api.me(new JSONObject(text));
                    if (me != null && ipost == null) {
                        ipost = me.getString("ipost");
                        List<WebSocket> list = sockets.get(ipost);
                        if (list == null) sockets.put(ipost, list = new ArrayList<>());
                        list.add(ws);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            drop(ws);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            drop(ws);
        }

        void drop(WebSocket ws) {
            synchronized (Backend.this) {
                open.remove(ws);
                if (ipost != null && sockets.get(ipost) != null) sockets.get(ipost).remove(ws);
            }
        }
    }
}
