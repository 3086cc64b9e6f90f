/*
 * Tests Uploader.flush under Robolectric against a local HTTP server. That server is either
 * ApiServer, which checks tokens, or one built by serve(), which records each posted body in
 * batches and answers with a chosen code and body. Each test writes apiUrl, token and tokenAt into
 * the prefs, queues pings, calls flush, and then checks three things: the count flush returns
 * against the pings left, the prefs it set, and the batches sent. The last test checks PingStore's
 * own order and duplicate rule, with no server.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

  /**
   * Phone has to be built first, since it sets PingStore's static instance to null; the field
   * initializers below run in order, so PingStore.get opens the store for this test's app and not
   * one left from an earlier test.
   */
  private final Application app = new Phone().app;
  private final SharedPreferences prefs = Prefs.of(app);
  private final PingStore store = PingStore.get(app);
  /**
   * Every request body the serve() server parsed, in arrival order; the batch tests count and
   * inspect these.
   */
  private final List<JSONObject> batches = new ArrayList<>();
  private HttpServer server;

  @After
  public void tearDown() {
    // A test that failed before making a server leaves it null.
    if (server != null) server.stop(0);
  }

  // A server that answers each /pings batch with the code and the body that reply gives.
  private void serve(int code, Function<JSONArray, String> reply) throws Exception {
    // Port 0 lets the system choose a free port, read back below for the apiUrl.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      JSONObject body;
      String out;
      try {
        // The body is recorded before items is read, so a JSON body with no items is still
        // counted, while a body that is not JSON is not; both get "{}".
        body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        batches.add(body);
        out = reply.apply(body.getJSONArray("items"));
      } catch (Exception e) {
        out = "{}";
      }
      byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(code, bytes.length);
      ex.getResponseBody().write(bytes);
      ex.close();
    });
    server.start();
    // tokenAt is now, so the token is fresh and the tests built on serve() see only /pings
    // batches, unlike the 73-hour-old token in the first test.
    session("http://127.0.0.1:" + server.getAddress().getPort(), "tok", System.currentTimeMillis());
  }

  private void session(String url, String token, long tokenAt) {
    prefs.edit().putString("apiUrl", url).putString("token", token).putLong("tokenAt", tokenAt).apply();
  }

  private void queue(int n) {
    // Ids are p0, p1, … and the timestamps rise with i: for i = 75, i / 60 % 60 = 1 and i % 60 =
    // 15 give 00:01:15, so queue order by time matches id order up to 3600 pings.
    for (int i = 0; i < n; i++) store.add("p" + i, String.format("2026-01-01T00:%02d:%02d.000Z", i / 60 % 60, i % 60), 1, 2, null, null, "gps");
  }

  private static String ids(JSONArray items, int from, int to) {
    JSONArray ids = new JSONArray();
    // The range is cut at the array's end: with 50 items, ids(items, 0, 200) lists all 50.
    for (int i = from; i < Math.min(to, items.length()); i++) ids.put(items.optJSONObject(i).optString("id"));
    return ids.toString();
  }

  @Test
  public void anOldTokenIsRefreshedBeforeTheUpload() throws Exception {
    ApiServer api = new ApiServer(0, "tok");
    server = api.http;
    // A token issued 73 hours ago is expected to be swapped for a new one before the upload; the
    // check on tokenAt shows the new one was stamped within the last minute.
    session("http://127.0.0.1:" + server.getAddress().getPort(), "tok", System.currentTimeMillis() - 73 * 3600_000L);
    queue(1);
    assertEquals(0, Uploader.flush(app));
    assertNotEquals("tok", prefs.getString("token", null));
    assertTrue(System.currentTimeMillis() - prefs.getLong("tokenAt", 0) < 60_000);
  }

  @Test
  public void unauthorizedRefreshOrUploadAsksForLoginAndKeepsTheQueue() throws Exception {
    // This server knows only "other", so "tok" gets 401 both on the refresh (tokenAt 0 makes it
    // old) and, in the second half, on the upload itself.
    ApiServer api = new ApiServer(0, "other");
    server = api.http;
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    queue(2);
    session(url, "tok", 0);
    assertEquals(2, Uploader.flush(app));
    assertTrue(prefs.getBoolean("needsLogin", false));
    // The flag is cleared so that the second check proves the upload's own 401 set it again; both
    // times both pings stay queued.
    prefs.edit().remove("needsLogin").apply();
    session(url, "tok", System.currentTimeMillis());
    assertEquals(2, Uploader.flush(app));
    assertTrue(prefs.getBoolean("needsLogin", false));
  }

  @Test
  public void aServerErrorIsKeptAsLastError() throws Exception {
    serve(500, items -> "{}");
    queue(1);
    assertEquals(1, Uploader.flush(app));
    // A 500 leaves the ping queued and records the status as lastError.
    assertEquals("HTTP 500", prefs.getString("lastError", null));
  }

  @Test
  public void onlyListedIdsAreDeletedAndAnEmptyReplyStopsTheLoop() throws Exception {
    // Of p0, p1 and p2, p0 is accepted and p1 is rejected, and both are deleted; p2, listed in
    // neither, stays, so flush returns 1.
    serve(200, items -> "{\"accepted\":" + ids(items, 0, 1) + ",\"rejected\":" + ids(items, 1, 2) + "}");
    queue(3);
    assertEquals(1, Uploader.flush(app));
    assertEquals("p2", store.oldest(10).getJSONObject(0).getString("id"));
    batches.clear();
    // The old server is stopped before serve() builds a new one and points apiUrl at its port.
    server.stop(0);
    serve(200, items -> "{\"accepted\":[]}");
    assertEquals(1, Uploader.flush(app));
    // An empty accepted list ends flush after one batch instead of resending p2 forever.
    assertEquals(1, batches.size());
  }

  @Test
  public void largeQueuesGoInBatchesOf200() throws Exception {
    // With 450 queued, the batches hold 200, 200 and 50, each fully accepted, so nothing is left.
    serve(200, items -> "{\"accepted\":" + ids(items, 0, 200) + "}");
    queue(450);
    assertEquals(0, Uploader.flush(app));
    assertEquals(3, batches.size());
    assertEquals(200, batches.get(0).getJSONArray("items").length());
    assertEquals(50, batches.get(2).getJSONArray("items").length());
  }

  @Test
  public void theQueueGivesTheOldestFirstAndKeepsTheFirstRowOfAnId() throws Exception {
    store.add("b", "2026-01-01T10:00:00.000Z", 1, 1, null, null, "gps");
    store.add("a", "2026-01-01T09:00:00.000Z", 2, 2, 3f, 0.5, "mock");
    // A second row for id b, though timestamped earlier, is expected to be ignored: b keeps lat 1
    // and its 10:00 time, so a at 09:00 comes first.
    store.add("b", "2026-01-01T08:00:00.000Z", 9, 9, null, null, "gps");
    JSONArray rows = store.oldest(10);
    assertEquals(2, rows.length());
    assertEquals("a", rows.getJSONObject(0).getString("id"));
    assertEquals(1, rows.getJSONObject(1).getDouble("lat"), 0);
    // A null accuracy is left out of the row rather than written as null.
    assertFalse(rows.getJSONObject(1).has("accuracy"));
  }
}
