/*
 * Sends the pings queued in PingStore to the API base URL stored in Prefs, and first refreshes the
 * bearer token when it is older than 72 hours. flush is synchronized on the class, so only one
 * flush runs at a time. It posts up to 200 pings, deletes the ids the server lists as accepted or
 * rejected, and repeats until a short batch, an error or an empty answer. Failures go to Prefs
 * rather than being thrown, and the count left in the queue is returned.
 */
package app.lorvetro;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Uploader {

    private static final int BATCH = 200;
    /**
     * 72 h = 259200000 ms.
     */
    private static final long REFRESH_AFTER_MS = 72L * 3600 * 1000;

    private Uploader() {}

    /** Sends queued pings in batches. Returns how many remain in the local queue. */
    static synchronized long flush(Context context) {
        PingStore store = PingStore.get(context);
        SharedPreferences p = Prefs.of(context);
        String base = p.getString(Prefs.API, null);
        String token = p.getString(Prefs.TOKEN, null);
        if (base == null || token == null) return store.count();

        try {
            // A missing TOKEN_AT reads as 0, so the first flush always refreshes. A refresh code
            // other than 200 or 401 keeps the old token and goes on.
            if (System.currentTimeMillis() - p.getLong(Prefs.TOKEN_AT, 0) > REFRESH_AFTER_MS) {
                Response r = post(base + "/auth/refresh", token, "{}");
                if (r.code == 200) {
                    token = new JSONObject(r.body).getString("token");
                    p.edit().putString(Prefs.TOKEN, token)
                            .putLong(Prefs.TOKEN_AT, System.currentTimeMillis()).apply();
                } else if (r.code == 401) {
                    p.edit().putBoolean(Prefs.NEEDS_LOGIN, true).apply();
                    return store.count();
                }
            }

            while (true) {
                JSONArray batch = store.oldest(BATCH);
                if (batch.length() == 0) break;
                Response r = post(base + "/pings", token,
                        new JSONObject().put("items", batch).toString());
                if (r.code == 401) {
                    p.edit().putBoolean(Prefs.NEEDS_LOGIN, true).apply();
                    break;
                }
                if (r.code != 200) {
                    p.edit().putString(Prefs.LAST_ERROR, "HTTP " + r.code).apply();
                    break;
                }
                JSONObject res = new JSONObject(r.body);
                List<String> done = new ArrayList<>();
                for (String key : new String[]{"accepted", "rejected"}) {
                    JSONArray ids = res.optJSONArray(key);
                    if (ids == null) continue;
                    for (int i = 0; i < ids.length(); i++) done.add(ids.getString(i));
                }
                // A reply that acknowledges no ids stops the loop, so the same batch is not posted
                // again and again.
                if (done.isEmpty()) break;
                // Rejected ids are deleted too, so they do not stay at the front of the queue.
                store.delete(done);
                p.edit().putLong(Prefs.LAST_SENT, System.currentTimeMillis())
                        .putBoolean(Prefs.NEEDS_LOGIN, false)
                        .remove(Prefs.LAST_ERROR)
                        .apply();
                // A short batch means the queue is empty; e.g. 450 pings go as 200, 200, then 50.
                if (batch.length() < BATCH) break;
            }
        } catch (Exception e) {
            // Any network or JSON error ends this flush; pings that were not acknowledged stay
            // queued for the next one.
            p.edit().putString(Prefs.LAST_ERROR, String.valueOf(e.getMessage())).apply();
        }
        return store.count();
    }

    private static final class Response {
        int code;
        String body;
    }

    private static Response post(String url, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            Response r = new Response();
            r.code = c.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which can be null.
            InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                in.close();
            }
            r.body = out.toString("UTF-8");
            return r;
        } finally {
            c.disconnect();
        }
    }
}
