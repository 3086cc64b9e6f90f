/*
 * Keeps location pings in a local SQLite table until they are sent: add stores one, oldest returns
 * a batch as JSON, and delete removes the ids that were sent. A single process-wide instance is
 * built on the application context, and every data method is synchronized on it, so callers on
 * different threads never interleave.
 */
package app.lorvetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Base local (SQLite) de pings pendientes de envío.
final class PingStore extends SQLiteOpenHelper {

  private static PingStore instance;

  static synchronized PingStore get(Context ctx) {
    // Using the application context means the shared instance does not hold on to whichever
    // activity or service first asked for it.
    if (instance == null) instance = new PingStore(ctx.getApplicationContext());
    return instance;
  }

  private PingStore(Context c) {
    super(c, "pings.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE pings (id TEXT PRIMARY KEY, ts TEXT NOT NULL, lat REAL NOT NULL,"
        + " lng REAL NOT NULL, accuracy REAL, battery REAL, source TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {}

  synchronized void add(String id, String ts, double lat, double lng,
                        Float accuracy, Double battery, String source) {
    ContentValues v = new ContentValues();
    v.put("id", id);
    v.put("ts", ts);
    v.put("lat", lat);
    v.put("lng", lng);
    if (accuracy != null) v.put("accuracy", accuracy);
    if (battery != null) v.put("battery", battery);
    v.put("source", source);
    // CONFLICT_IGNORE skips a row whose id already exists, so adding the same ping again keeps the
    // first copy.
    getWritableDatabase().insertWithOnConflict("pings", null, v, SQLiteDatabase.CONFLICT_IGNORE);
  }

  synchronized long count() {
    return DatabaseUtils.queryNumEntries(getReadableDatabase(), "pings");
  }

  // Los más viejos primero: preserva el orden cronológico hacia el servidor.
  synchronized JSONArray oldest(int limit) throws JSONException {
    JSONArray out = new JSONArray();
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT id, ts, lat, lng, accuracy, battery, source FROM pings ORDER BY ts LIMIT " + limit, null)) {
      while (c.moveToNext()) {
        JSONObject p = new JSONObject();
        p.put("id", c.getString(0));
        p.put("ts", c.getString(1));
        p.put("lat", c.getDouble(2));
        p.put("lng", c.getDouble(3));
        // Optional columns left NULL by add are omitted from the object instead of being sent as
        // null.
        if (!c.isNull(4)) p.put("accuracy", c.getDouble(4));
        if (!c.isNull(5)) p.put("battery", c.getDouble(5));
        p.put("source", c.getString(6));
        out.put(p);
      }
    }
    return out;
  }

  synchronized void delete(List<String> ids) {
    SQLiteDatabase db = getWritableDatabase();
    // All deletions commit in one transaction: either every listed row goes or, on an exception,
    // none do; ids not in the table delete nothing.
    db.beginTransaction();
    try {
      for (String id : ids) db.delete("pings", "id = ?", new String[] { id });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
