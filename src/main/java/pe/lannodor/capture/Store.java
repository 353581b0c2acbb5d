/*
 * The app's database: the saved configuration and the queue of captured payment notifications.
 * Each event's payload is stored encrypted (see Secrets) with its state, 'pending', 'delivered' or
 * 'blocked', the status of the server's last reply and the time it was captured. Every caller opens
 * its own Store and closes it with try-with-resources.
 */
package pe.lannodor.capture;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URI;

import org.json.JSONObject;

final class Store extends SQLiteOpenHelper {
  private final Context context;

  Store(Context context) { super(context, "capture.db", null, 1); this.context = context.getApplicationContext(); }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, state TEXT NOT NULL, status INTEGER, created INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE config (id INTEGER PRIMARY KEY CHECK (id = 1), json TEXT NOT NULL)");
  }
  @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { }

  JSONObject config() throws Exception {
    try (Cursor row = getReadableDatabase().rawQuery("SELECT json FROM config WHERE id = 1", null)) {
      return row.moveToFirst() ? new JSONObject(row.getString(0)) : null;
    }
  }

  // Only a configuration that DeliveryEngine can use replaces the saved one.
  void configure(JSONObject config) throws Exception {
    URI base = new URI(config.getString("baseUrl"));
    if (!"https".equals(base.getScheme()) || base.getHost() == null) throw new IllegalArgumentException("baseUrl must be https");
    if (config.getString("deviceToken").isEmpty() || config.getString("deviceId").isEmpty()) throw new IllegalArgumentException("Missing device");
    getWritableDatabase().execSQL("INSERT OR REPLACE INTO config (id, json) VALUES (1, ?)", new Object[]{config.toString()});
  }

  int count(String where) {
    try (Cursor row = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events WHERE " + where, null)) {
      row.moveToFirst(); return row.getInt(0);
    }
  }

  void insert(String payload) {
    ContentValues values = new ContentValues(); values.put("payload", payload); values.put("state", "pending");
    values.put("created", System.currentTimeMillis());
    getWritableDatabase().insertOrThrow("events", null, values);
  }

  void outcome(String id, boolean accepted, int status) {
    getWritableDatabase().execSQL("UPDATE events SET state = ?, status = ? WHERE id = ?", new Object[]{accepted ? "delivered" : "blocked", status, id});
    if (accepted) context.getSharedPreferences("health", Context.MODE_PRIVATE).edit().putLong("last_delivery", System.currentTimeMillis()).apply();
  }

  void retryBlocked() { getWritableDatabase().execSQL("UPDATE events SET state = 'pending' WHERE state = 'blocked'"); }
}
