/*
 * Phone stand-in, for the start command and the tests: Robolectric plays the phone, and this class
 * does the part of the phone that Robolectric leaves out. It creates only what Android would (the
 * activity from its intent, the notification listener once access is granted, the job service when
 * a job runs), hands them the user's actions and other apps' notifications, and prints what the
 * phone shows. The start command runs use() with JUnitCore: one action a line from standard input.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pe.lannodor.capture.DeliveryJob;
import pe.lannodor.capture.MainActivity;
import pe.lannodor.capture.YapeListener;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
  public final Context context = RuntimeEnvironment.getApplication();
  /** What the app asked the system to open since the screen was last printed. */
  public final List<Intent> opened = new ArrayList<>();
  private ActivityController<MainActivity> app;
  private YapeListener listener;
  private Intent picker;
  private int toasts, notifications;

  @Test public void use() throws Exception {
    new Server().issue();
    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); settle();
    System.out.println(screen());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      System.out.println("> " + line.trim());
      try { act(line.trim()); System.out.println(screen()); } catch (RuntimeException e) { System.out.println("! " + e.getMessage()); }
    }
  }

  /** Installs the phone's key store and starts the app's screen with the intent, as the launcher or a link does. */
  public void start(Intent intent) {
    AndroidKeyStore.install();
    app = Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  public void act(String line) throws Exception {
    String[] word = line.split(" ", 2); String rest = word.length > 1 ? word[1].trim() : "";
    switch (word[0]) {
      case "tap" -> tap(rest);
      case "type" -> {
        AlertDialog dialog = dialog();
        if (dialog == null) throw new IllegalStateException("no dialog is open");
        only(all(dialog.getWindow().getDecorView(), EditText.class), "text field").setText(rest);
      }
      case "choose" -> choose(rest);
      case "link" -> {
        String[] part = rest.split(" ");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(part[0]));
        if (part.length > 1) link.putExtra("pairingCode", part[1]);
        app.newIntent(link);
      }
      case "pick" -> pick(new File(rest));
      case "grant" -> grant();
      case "exempt" -> shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
      case "notify" -> {
        String[] part = rest.split(" ", 2); String[] words = (part.length > 1 ? part[1] : "").split("\\|", 2);
        notify(part[0], words[0].trim(), words.length > 1 ? words[1].trim() : "");
      }
      case "jobs" -> jobs();
      default -> throw new IllegalArgumentException("unknown action " + word[0] + ": tap, type, choose, link, pick, grant, exempt, notify or jobs");
    }
    settle();
  }

  /** Taps a button of the open dialog, or of the screen when no dialog is open. */
  private void tap(String label) {
    AlertDialog dialog = dialog();
    View root = (dialog != null ? dialog.getWindow() : app.get().getWindow()).getDecorView();
    List<Button> buttons = all(root, Button.class); buttons.removeIf(button -> !label.contentEquals(button.getText()));
    only(buttons, "button " + label).performClick();
  }

  private void choose(String item) {
    AlertDialog dialog = dialog();
    ListView list = dialog == null ? null : dialog.getListView();
    for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
      if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) { shadowOf(dialog).clickOnItem(i); return; }
    }
    throw new IllegalArgumentException("no list item " + item);
  }

  /** The document picker returns the file to the app. */
  private void pick(File file) {
    if (picker == null) throw new IllegalStateException("the document picker is not open");
    shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
    picker = null;
  }

  /** The user enables the app's listener in the notification access settings, and the system binds it. */
  private void grant() {
    Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", new ComponentName(context, YapeListener.class).flattenToString());
    listener = Robolectric.buildService(YapeListener.class).create().get();
  }

  /** Another app posts a notification; the system hands it to the listener that has access. */
  private void notify(String pkg, String title, String text) {
    if (listener == null) throw new IllegalStateException("no app has notification access");
    Notification notification = new Notification.Builder(context, "payments").setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(title).setContentText(text).build();
    listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, ++notifications, null, 10100, 0, notification,
      Process.myUserHandle(), null, System.currentTimeMillis()));
  }

  /** The system runs each scheduled job through a new DeliveryJob and, as it does, drops a finished one-shot job. */
  private void jobs() throws InterruptedException {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      ServiceController<DeliveryJob> service = Robolectric.buildService(DeliveryJob.class).create();
      service.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
      for (int waited = 0; !shadowOf(service.get()).getIsJobFinished(); waited += 10) {
        if (waited > 60000) throw new IllegalStateException("job " + job.getId() + " did not finish");
        Thread.sleep(10);
      }
      if (!job.isPeriodic() && !shadowOf(service.get()).getIsRescheduleNeeded()) scheduler.cancel(job.getId());
      service.destroy();
    }
  }

  /** Lets the app's background threads and main looper finish, then one tick of the screen's refresh. */
  public void settle() throws InterruptedException {
    for (int quiet = 0, waited = 0; quiet < 5 && waited < 60000; waited += 10) {
      shadowOf(Looper.getMainLooper()).idle();
      quiet = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("pool-")
        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) ? 0 : quiet + 1;
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    for (Intent intent; (intent = shadowOf(app.get()).getNextStartedActivity()) != null; opened.add(intent)) {
      if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) picker = intent;
    }
  }

  /** The screen's texts and buttons, then an open dialog, a new toast and what the app opened. */
  public String screen() {
    StringBuilder out = new StringBuilder("--- screen\n").append(texts(app.get().getWindow().getDecorView()));
    AlertDialog dialog = dialog();
    if (dialog != null) {
      out.append("--- dialog\n").append(texts(dialog.getWindow().getDecorView()));
    }
    if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); out.append("--- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n'); }
    for (Intent intent : opened) out.append("--- the app opens: ").append(intent.toUri(0)).append('\n');
    opened.clear();
    return out.toString();
  }

  private static AlertDialog dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private static String texts(View root) {
    StringBuilder out = new StringBuilder();
    for (TextView view : all(root, TextView.class)) {
      String text = view.getText().toString();
      if (view instanceof EditText) out.append("  [field: ").append(text.isEmpty() ? view.getHint() : text).append("]\n");
      else if (view instanceof Button) out.append("  [").append(text).append("]\n");
      else if (view.getParent() instanceof ListView) out.append("  - ").append(text).append('\n');
      else if (!text.isEmpty()) out.append("  ").append(text.replace("\n", "\n  ")).append('\n');
    }
    return out.toString();
  }

  private static <T extends View> List<T> all(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return found;
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
    return found;
  }

  private static <T> T only(List<T> found, String what) {
    if (found.size() != 1) throw new IllegalArgumentException(found.isEmpty() ? "no " + what : "more than one " + what);
    return found.get(0);
  }
}
