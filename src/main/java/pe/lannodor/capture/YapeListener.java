/*
 * Receives the phone's notifications once the user grants notification access. Those of the Yape
 * app are saved encrypted in the queue as pending, and an immediate delivery is requested. A save
 * that fails sets the "health" flag capture_error, which the status screen reports.
 */
package pe.lannodor.capture;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public final class YapeListener extends NotificationListenerService {
  @Override public void onNotificationPosted(StatusBarNotification notification) {
    if (!"com.bcp.innovacxion.yapeapp".equals(notification.getPackageName())) return;
    SharedPreferences health = getSharedPreferences("health", MODE_PRIVATE);
    try (Store store = new Store(this)) {
      Bundle extras = notification.getNotification().extras;
      String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
      String text = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
      // The same notification posted again gets the same event id, so the server can tell a repeat.
      String event = notification.getKey() + "|" + notification.getPostTime() + "|" + title + "|" + text;
      store.insert(Secrets.encrypt(new JSONObject().put("eventId", UUID.nameUUIDFromBytes(event.getBytes(StandardCharsets.UTF_8)).toString())
        .put("title", title).put("text", text).put("postedAt", notification.getPostTime()).toString()));
      health.edit().putLong("last_capture", System.currentTimeMillis()).apply();
    } catch (Exception e) {
      health.edit().putBoolean("capture_error", true).apply();
      return;
    }
    ImmediateDelivery.request(this);
  }
}
