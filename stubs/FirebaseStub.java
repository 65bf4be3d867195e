/* Test stand-in for the outside servers that InboxJob calls, which can't be had here, on 127.0.0.1: the sign-in
 * token service (plain: a registered refresh token gets a new id token, any other 400) and a small working
 * Firestore list (rows a caller adds, Bearer-checked, newest first, cut at pageSize, typed JSON).
 * https://HOST/PATH goes to http://127.0.0.1:PORT/HOST/PATH. */
package stubs;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.*;

public class FirebaseStub {
    private static final String PORT = "firebase.stub.port";
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, String> refreshUids = new HashMap<>(), idUids = new HashMap<>();
    private final Map<String, List<JSONObject>> inbox = new HashMap<>();

    public FirebaseStub() throws IOException {
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT, "" + server.getAddress().getPort());
        if (System.setProperty(PORT + ".set", "y") != null) return;   // once per JVM, whatever the class loader
        URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }

    public void stop() { server.stop(0); }

    public synchronized void signUp(String uid, String refresh) { refreshUids.put(refresh, uid); }

    public synchronized void add(String uid, String id, String title, String body, String orderId, long at, boolean read) throws JSONException {
        JSONObject f = new JSONObject().put("title", typed("stringValue", title)).put("body", typed("stringValue", body))
                .put("orderId", typed("stringValue", orderId)).put("at", typed("integerValue", "" + at))
                .put("read", typed("booleanValue", read));
        inbox.computeIfAbsent(uid, k -> new ArrayList<>()).add(new JSONObject().put("id", id).put("at", at).put("fields", f));
    }

    private static JSONObject typed(String type, Object value) throws JSONException { return new JSONObject().put(type, value); }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        JSONObject out = new JSONObject();
        int code = 200;
        try {
            if (path.startsWith("/securetoken.googleapis.com/")) {
                String refresh = param(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "refresh_token");
                // The stub never reads the API key that the real token service requires.
                String id = UUID.randomUUID().toString(), uid = refreshUids.get(refresh);
                if (uid == null) code = 400;
                else { idUids.put(id, uid); out.put("id_token", id).put("refresh_token", refresh); }
            } else {
                String uid = path.replaceAll(".*/users/([^/]*)/inbox$", "$1");
                String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
                if (!uid.equals(idUids.get(auth.replace("Bearer ", "")))) code = 401;
                else {
                    List<JSONObject> rows = new ArrayList<>(inbox.getOrDefault(uid, List.of()));
                    // The stub always sorts newest first by "at" and reads only pageSize. It
                    // ignores orderBy and paging, unlike Firestore, which honours them and returns
                    // a nextPageToken.
                    rows.sort(Comparator.comparingLong(r -> -r.optLong("at")));
                    int size = Math.min(rows.size(), Integer.parseInt(param(x.getRequestURI().getRawQuery(), "pageSize")));
                    JSONArray docs = new JSONArray();
                    for (JSONObject r : rows.subList(0, size)) docs.put(new JSONObject()
                            .put("name", path.substring(path.indexOf("projects/")) + "/" + r.getString("id")).put("fields", r.get("fields")));
                    if (size > 0) out.put("documents", docs);
                }
            }
        } catch (JSONException e) { throw new IOException(e); }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static String param(String form, String name) throws IOException {
        for (String kv : form.split("&")) if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
        return null;
    }
}
