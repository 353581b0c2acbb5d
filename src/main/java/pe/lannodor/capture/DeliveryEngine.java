/*
 * Sends pending payment-notification events from the local store to the server, one HTTPS POST per
 * event, and records accepted or permanently rejected outcomes. run takes a process-wide lock so
 * only one pass runs at a time, then builds an engine whose deliver walks up to 20 of the oldest
 * pending rows. A pass stops at a 45-second budget, on a stop request, or at the first reply that
 * must be retried. Unless stopped, it then posts a heartbeat. The boolean result tells callers
 * whether pending events remain so they can reschedule, and the Transport parameter lets the HTTPS
 * poster be replaced.
 */
package pe.lannodor.capture;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class DeliveryEngine {
  interface Transport { Reply post(JSONObject config, String endpoint, JSONObject body) throws Exception; }
  static final class Reply { final int status; final String body; Reply(int s,String b){status=s;body=b;} }
  private static final ReentrantLock SEND_LOCK = new ReentrantLock();
  private final Context context;
  private final Transport transport;
  /**
   * Only the application context is kept, so the engine never holds on to the calling Service.
   */
  private DeliveryEngine(Context c,Transport t){context=c.getApplicationContext();transport=t;}

  static boolean run(Context c, BooleanSupplier stopRequested) throws Exception {
    return run(c, stopRequested, DeliveryEngine::post);
  }

  // Returns true when work remains; a concurrent run counts as remaining work.
  static boolean run(Context c, BooleanSupplier stopRequested, Transport transport) throws Exception {
    // tryLock does not wait: while another thread holds the lock, returning true makes the caller
    // reschedule instead of blocking.
    if (!SEND_LOCK.tryLock()) return true;
    try { return new DeliveryEngine(c, transport).deliver(stopRequested); }
    finally { SEND_LOCK.unlock(); }
  }

  private static Reply post(JSONObject config, String endpoint, JSONObject body) throws Exception {
    // Trailing slashes are stripped so that a baseUrl ending in "/" joined to an endpoint starting
    // with "/" gives a single slash.
    HttpsURLConnection conn=(HttpsURLConnection)new URL(config.getString("baseUrl").replaceAll("/+$","")+endpoint).openConnection();
    try {
      // Redirects are not followed, so a 3xx reply comes back as a non-202 status, which deliver
      // treats as retry later.
      conn.setInstanceFollowRedirects(false); conn.setRequestMethod("POST"); conn.setDoOutput(true); conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
      conn.setRequestProperty("Content-Type","application/json"); conn.setRequestProperty("Authorization","Bearer "+config.getString("deviceToken"));
      try (OutputStream out=conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int status=conn.getResponseCode();
      // Only a 202 body is read; any other status returns an empty body, which deliver never
      // parses.
      if(status!=202) return new Reply(status,"");
      try (InputStream in=conn.getInputStream()) { return new Reply(status,new String(Streams.read(in,8192),StandardCharsets.UTF_8)); }
    } finally { conn.disconnect(); }
  }

  private void heartbeat(JSONObject config) {
    try { String v="android-"+context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
      Reply hb=transport.post(config,"/api/v1/devices/heartbeat",new JSONObject().put("deviceId",config.getString("deviceId")).put("captureVersion",v));
      // last_connection is updated only for a 202 whose "accepted" is Boolean true. Every failure,
      // including unparsable JSON, is swallowed so the heartbeat can never fail the pass.
      if(hb.status==202 && Boolean.TRUE.equals(new JSONObject(hb.body).opt("accepted"))) context.getSharedPreferences("health",Context.MODE_PRIVATE).edit().putLong("last_connection",System.currentTimeMillis()).apply();
    } catch(Exception ignored){}
  }

  private boolean deliver(BooleanSupplier stopRequested) throws Exception {
    try (Store store=new Store(context)) {
      JSONObject config=store.config(); if(config==null) return false;
      // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the 45-second
      // budget.
      long deadline=SystemClock.elapsedRealtime()+45000;
      try (Cursor rows=store.getReadableDatabase().rawQuery("SELECT id, payload FROM events WHERE state='pending' ORDER BY created LIMIT 20",null)) {
        // Stop and deadline are checked only before each row, so a POST already in flight always
        // completes and its outcome is recorded.
        while(!stopRequested.getAsBoolean() && SystemClock.elapsedRealtime()<deadline && rows.moveToNext()){
          // A payload that fails to decrypt or parse throws out of deliver to the caller, and the
          // row stays pending.
          String id=rows.getString(0); JSONObject body=new JSONObject(Secrets.decrypt(rows.getString(1)));
          Reply reply=transport.post(config,"/api/v1/events/payment-notification",body); int status=reply.status;
          // Accepted with a valid acknowledgement or permanently rejected: record it; anything else is retried later.
          if(status==202){ JSONObject ack=new JSONObject(reply.body); if(ack.opt("paymentId") instanceof String && ack.getString("paymentId").matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") && ack.opt("duplicate") instanceof Boolean) store.outcome(id,true,status); else return true; }
          else if(status==400||status==401||status==403||status==409||status==422) store.outcome(id,false,status);
          else return true;
        }
      }
      if(!stopRequested.getAsBoolean()) heartbeat(config);
      // True when rows are still pending, for example rows past the 20-row limit, rows left by an
      // early stop, or rows whose reply needs a retry.
      return store.count("state='pending'")>0;
    }
  }
}
