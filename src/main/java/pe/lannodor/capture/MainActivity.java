/*
 * Builds the app's single status-and-setup screen entirely in code, with no layout resources.
 * onCreate assembles cards, labels and buttons through small helpers, and keeps references to the
 * views whose text changes. While the activity is visible, a main-thread ticker calls refresh
 * every 1.5 s. refresh reads configuration and queue counts from Store, timestamps from the
 * "health" preferences and the system's enabled-listener list, and from these picks which setup
 * button shows and what each label says. A business is connected through a pasted or deep-linked
 * pairing URL, which is confirmed by the user and redeemed on a single background thread, or
 * through a JSON file chosen in the document picker.
 */
package pe.lannodor.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * One-button dialog used for every error and informational message on this screen; dismissing it
   * runs no callback.
   */
  private void showError(String message) {
    new AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton("Entendido", null).show();
  }

  private static final int NIGHT = Color.rgb(11, 42, 28);
  private static final int LIME = Color.rgb(184, 245, 106);
  private static final int INK = Color.rgb(12, 42, 31);
  private static final int MUTED = Color.rgb(83, 106, 95);
  private static final int PAPER = Color.rgb(239, 243, 239);
  /**
   * Bound to the main looper, so the ticker and results posted back from the executor always
   * update views on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs pairing redemptions one after another; onDestroy shuts it down so it
   * accepts no further tasks.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private TextView connectionTitle, connectionDetail, status, serverValue, permissionValue;
  private TextView pendingValue, blockedValue, batteryValue, deliveryValue;
  private Button connect, permission, check;
  /**
   * True from the Connect tap until the background result is posted back; it blocks a second
   * redemption, disables the connect button and makes the title read "Conectando…".
   */
  private boolean pairing;
  // Refreshes the status screen periodically while the activity is visible.
  private final Runnable ticker = new Runnable() {
    // Each run schedules the next one, so every post of this Runnable starts its own loop; callers
    // remove pending runs before posting so only one loop is active.
    @Override public void run() { refresh(); handler.postDelayed(this, 1500); }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(NIGHT);
    getWindow().setNavigationBarColor(PAPER);
    // The light-navigation-bar flag is applied only on API 27 and later, giving dark icons on the
    // PAPER navigation bar colour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    LinearLayout root = column(); root.setPadding(dp(20), dp(24), dp(20), dp(28));
    root.setBackgroundColor(PAPER);
    LinearLayout hero = card(root, NIGHT);
    text(hero, "●  KESTRELWORKS   /   PAYMENT OPS", 12, LIME, true);
    text(hero, "Tus cobros,\nen orden.", 34, Color.WHITE, true).setPadding(0, dp(16), 0, dp(8));
    text(hero, "Del aviso de Yape a tu equipo en Telegram.", 16, Color.rgb(210, 229, 216), false);

    LinearLayout phone = card(root, Color.WHITE);
    text(phone, "ESTADO DEL TELÉFONO", 11, MUTED, true);
    connectionTitle = text(phone, "Conecta tu negocio", 23, INK, true); connectionTitle.setPadding(0, dp(12), 0, dp(6));
    connectionDetail = text(phone, "", 14, MUTED, false);
    status = text(phone, "", 14, MUTED, false); status.setPadding(0, dp(10), 0, 0);

    LinearLayout config = card(root, Color.WHITE);
    text(config, "Tu conexión", 19, INK, true);
    serverValue = text(config, "Negocio sin conectar", 14, MUTED, false); serverValue.setPadding(0, dp(10), 0, dp(8));
    permissionValue = text(config, "Notificaciones sin permiso", 14, MUTED, false);
    connect = button(config, "Conectar mi negocio", this::pasteLink);
    // Opens the per-app listener detail screen for YapeListener using its flattened component
    // name; if no activity handles that action, startActivity throws and the general listener list
    // opens instead.
    permission = button(config, "Permitir notificaciones", () -> {
      try { startActivity(new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
        .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", new ComponentName(this, YapeListener.class).flattenToString())); }
      catch (Exception e) { startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")); }
    });
    // Schedules both the periodic job and an immediate attempt; the toast only acknowledges the
    // request, and the ticker shows the real outcome later.
    check = button(config, "Comprobar conexión", () -> { requestDelivery(); Toast.makeText(this, "Comprobación solicitada. El estado se actualizará aquí.", Toast.LENGTH_LONG).show(); });
    batteryValue = text(config, "", 14, MUTED, false); batteryValue.setPadding(0, dp(16), 0, 0);
    // secondary replaces the lime background set by button() with a white outlined one, so the
    // call has to come after button().
    secondary(button(config, "Revisar batería y segundo plano", () -> new AlertDialog.Builder(this)
      .setTitle("Envío con pantalla bloqueada")
      .setMessage("Para el uso de cobros con el teléfono bloqueado, revisa la batería de Payment Ops. En Samsung, retírala de aplicaciones suspendidas y selecciona Sin restricciones si aparece. Esto puede aumentar el consumo. No garantiza entrega inmediata en todos los equipos.")
      .setPositiveButton("Abrir ajustes de la app", (dialog, which) -> startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()))))
      .setNeutralButton("Optimización de batería", (dialog, which) -> {
        // Some devices have no handler for this settings action, so the failure is turned into a
        // message giving the manual path instead.
        try { startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")); }
        catch (Exception e) { showError("Revisa Ajustes → Aplicaciones → Payment Ops → Batería."); }
      })
      .setNegativeButton("Cerrar", null).show()));

    LinearLayout device = card(root, Color.WHITE);
    text(device, "En este teléfono", 19, INK, true);
    LinearLayout numbers = new LinearLayout(this); numbers.setPadding(0, dp(16), 0, dp(12));
    device.addView(numbers);
    LinearLayout left = column(); LinearLayout right = column();
    // A width of 0 with weight 1 on both columns splits the row into two equal halves.
    numbers.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    numbers.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    pendingValue = text(left, "0", 32, INK, true); text(left, "Por enviar", 14, MUTED, false);
    blockedValue = text(right, "0", 32, INK, true); text(right, "Requieren ayuda", 14, MUTED, false);
    text(device, "Los cobros guardados se conservan hasta que el servidor confirme su recepción.", 13, MUTED, false);
    deliveryValue = text(device, "", 13, MUTED, false); deliveryValue.setPadding(0, dp(12), 0, 0);
    secondary(button(device, "Enviar pendientes", () -> { requestDelivery(); Toast.makeText(this, "Envío solicitado", Toast.LENGTH_SHORT).show(); }));
    // Menu choices are identified by their index in this array, so reordering the labels means
    // changing the checks below as well.
    secondary(button(root, "Ayuda y configuración", () -> new AlertDialog.Builder(this)
      .setTitle("¿Qué necesitas hacer?").setItems(new String[]{"Conectar con otro enlace", "Importar archivo de configuración", "Reintentar cobros que requieren ayuda", "Sobre la captura"}, (dialog, choice) -> {
        if (choice == 0) pasteLink();
        // Request code 1 is the value onActivityResult checks before importing the picked file.
        if (choice == 1) startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE), 1);
        // After blocked items are reset, delivery is rescheduled and the labels refresh at once
        // instead of waiting up to 1.5 s for the ticker; the Store closes when the block ends.
        if (choice == 2) { try (Store store = new Store(this)) { store.retryBlocked(); DeliveryJob.schedule(this); refresh(); } }
        if (choice == 3) showError("Payment Ops lee los avisos de Yape; no consulta tu cuenta bancaria. Una conexión reciente no confirma la captura de todos los cobros. Si el teléfono estuvo apagado, contrasta los movimientos en Yape. El ahorro de batería puede retrasar envíos. No borres datos ni desinstales si hay cobros pendientes.");
      }).show()));
    text(root, "Si el teléfono estuvo apagado, revisa tus movimientos en Yape. La app depende de las notificaciones recibidas.", 13, MUTED, false).setPadding(dp(4), dp(14), dp(4), dp(16));
    text(root, "PAYMENT OPS · 0.4.2", 11, MUTED, true).setGravity(Gravity.CENTER);
    // The NIGHT background of the ScrollView fills the padding that the insets listener adds,
    // behind the status and navigation bars.
    ScrollView scroll = new ScrollView(this); scroll.addView(root);
    setContentView(scroll);
    scroll.setBackgroundColor(NIGHT);
    // System-bar insets become padding so content stays clear of the bars; consuming them stops
    // them from being applied a second time to child views.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    // Asks for insets to be dispatched now that the listener is in place, so the padding is set on
    // the first layout.
    scroll.requestApplyInsets();
    // The launching intent may carry a deep link, so it goes through handleLink after the labels
    // are first filled.
    DeliveryJob.schedule(this); refresh(); handleLink(getIntent());
  }
  private void requestDelivery() { DeliveryJob.schedule(this); ImmediateDelivery.request(this); }
  /**
   * Converts dp to pixels with the screen density and rounds; at density 2.75, dp(20) is 55 px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
  private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
  private LinearLayout card(LinearLayout parent, int background) {
    LinearLayout card = column(); card.setPadding(dp(20), dp(22), dp(20), dp(22));
    // MATCH_PARENT and WRAP_CONTENT make each card span the full width and grow
    // with its content.
    card.setBackground(shape(background, 24)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(16); parent.addView(card, params); return card;
  }
  private TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
    view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    // Adds 3 dp of extra spacing between lines with no multiplier change; every label spans the
    // parent's full width.
    view.setLineSpacing(dp(3), 1); parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view;
  }
  private void secondary(Button button) {
    GradientDrawable shape = shape(Color.WHITE, 28); shape.setStroke(dp(1), Color.rgb(203, 218, 207));
    // Ripple alpha 0x18 is lighter than the 0x28 used on primary buttons, matching the lighter
    // outlined style.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x180B2A1C), shape, null));
  }
  private Button button(LinearLayout parent, String label, Runnable action) {
    Button button = new Button(this); button.setText(label); button.setTextSize(15);
    button.setTextColor(INK); button.setAllCaps(false); button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    button.setMinHeight(dp(52)); button.setPadding(dp(16), dp(10), dp(16), dp(10));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x280B2A1C), shape(LIME, 28), null));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(16);
    // The Runnable runs on each click, and the button is returned so callers can keep it or
    // restyle it.
    parent.addView(button, params); button.setOnClickListener(view -> action.run()); return button;
  }

  private void pasteLink() {
    EditText input = new EditText(this); input.setHint("Pega el enlace privado del asesor");
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    // Saving is disabled so the pasted private link is not written into the activity's saved
    // instance state.
    input.setSaveEnabled(false);
    new AlertDialog.Builder(this).setTitle("Conectar mi negocio").setView(input)
      .setPositiveButton("Continuar", (dialog, which) -> confirmLink(input.getText().toString()))
      .setNegativeButton("Cancelar", null).show();
  }
  private void handleLink(Intent intent) {
    // Only VIEW intents that carry data are treated as links; other launches are ignored.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
    // Clear the link from the intent so it is not handled again.
    Uri link = intent.getData(); String pairingCode = intent.getStringExtra("pairingCode");
    // setIntent swaps in a plain intent, so getIntent after a recreation no longer returns the
    // link.
    intent.setData(null); intent.removeExtra("pairingCode"); setIntent(new Intent(this, MainActivity.class));
    if ("lannodor".equals(link.getScheme()) && "connect".equals(link.getHost())) {
      // The pairingCode extra takes precedence over the URI fragment; origin O with code C becomes
      // "O/mobile/connect.html#C", and a missing origin or code drops the link silently.
      String origin = link.getQueryParameter("origin"); String code = pairingCode != null ? pairingCode : link.getFragment();
      if (origin != null && code != null) confirmLink(origin + "/mobile/connect.html#" + code);
    }
  }
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); handleLink(intent); }
  private void confirmLink(String value) {
    try {
      // Parsing comes before the in-progress check, and any exception here, including a parse
      // failure or the pending-queue exception, ends in the same generic error dialog.
      Pairing pairing = Pairing.parse(value);
      if (this.pairing) return;
      // Refuse to switch business while captured payments are still undelivered.
      try (Store preflight = new Store(this)) { if (preflight.count("state != 'delivered'") > 0) throw new Exception("Pending queue"); }
      new AlertDialog.Builder(this).setTitle("Confirma tu negocio")
        .setMessage("Conectar con:\n" + pairing.origin + "\n\nComprueba la dirección con tu asesor.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Conectar", (dialog, which) -> {
          // Checked again at tap time because two confirmation dialogs can be open before either
          // is accepted.
          if (this.pairing) return; this.pairing = true; refresh();
          executor.submit(() -> {
            boolean saved = false;
            try (Store store = new Store(this)) {
              // The queue is checked again on the background thread because items can be captured
              // between the dialog opening and the tap.
              if (store.count("state != 'delivered'") > 0) throw new Exception("Pending queue");
              // saved becomes true only if configure and schedule both finish without throwing;
              // every exception leaves it false.
              store.configure(pairing.redeem()); DeliveryJob.schedule(this); saved = true;
            } catch (Exception ignored) { }
            // Effectively final copy so the posted lambda can read the outcome.
            boolean result = saved;
            // The flag is cleared before the finishing check so it never stays set; view updates
            // and the error dialog are skipped once the activity is finishing or destroyed.
            handler.post(() -> { this.pairing = false; if (isFinishing() || isDestroyed()) return; refresh(); if (!result) showError("No se confirmó la conexión. Conserva los datos y pide un enlace nuevo."); });
          });
        }).show();
    } catch (Exception ignored) { showError("Usa el enlace completo del asesor. Si hay cobros pendientes, resuélvelos antes de volver a conectar."); }
  }
  /**
   * Pending ticks are removed before posting so returning to the foreground never starts a second
   * loop; delivery is also rescheduled on every resume.
   */
  @Override protected void onResume() { super.onResume(); if (status != null) { handler.removeCallbacks(ticker); handler.post(ticker); DeliveryJob.schedule(this); } }
  @Override protected void onPause() { handler.removeCallbacks(ticker); super.onPause(); }
  /**
   * Clears every queued callback and message; a redemption already running can still post later,
   * which is why its result checks isDestroyed.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); executor.shutdown(); super.onDestroy(); }
  private void refresh() {
    // Guards calls that arrive before onCreate has created the views.
    if (status == null) return;
    try (Store store = new Store(this)) {
      JSONObject config = store.config();
      long at = getSharedPreferences("health", MODE_PRIVATE).getLong("last_connection", 0);
      boolean listener = false;
      String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
      // The setting is a colon-separated list of flattened component names; comparing unflattened
      // ComponentNames matches both short and full class forms.
      if (enabled != null) for (String name : enabled.split(":"))
        if (new ComponentName(this, YapeListener.class).equals(ComponentName.unflattenFromString(name))) listener = true;
      // Only one setup button shows at a time: connect without config, permission with config but
      // no listener, check with both.
      connect.setVisibility(config == null ? View.VISIBLE : View.GONE); connect.setEnabled(!pairing);
      permission.setVisibility(config != null && !listener ? View.VISIBLE : View.GONE);
      check.setVisibility(config != null && listener ? View.VISIBLE : View.GONE);
      // Recent means the last connection was within 600,000 ms (10 minutes); a stamp 9 minutes old
      // counts, one 11 minutes old does not.
      boolean recent = at >= System.currentTimeMillis() - 600_000; int pending = store.count("state='pending'"); int blocked = store.count("state='blocked'");
      boolean captureAlert = getSharedPreferences("health", MODE_PRIVATE).getBoolean("capture_error", false);
      // Precedence is pairing, then missing config, then missing permission, then recent versus
      // not yet confirmed.
      connectionTitle.setText(pairing ? "Conectando…" : config == null ? "Conecta tu negocio" : !listener ? "Falta un permiso" : recent ? "Conexión confirmada" : "Conexión por confirmar");
      // Either a capture-error flag or at least one blocked item turns the title brown.
      connectionTitle.setTextColor(captureAlert || blocked > 0 ? Color.rgb(143, 66, 24) : INK);
      connectionDetail.setText(config == null ? "Paso 1 · Usa el enlace privado de tu asesor o importa tu archivo desde Ayuda."
        : !listener ? "Paso 2 · Permite leer las notificaciones para capturar los avisos de Yape."
        : recent ? "El servidor recibió una señal de este teléfono. La captura se comprueba con un Yape real."
        : "Paso 3 · Comprueba la conexión a internet y solicita una nueva señal.");
      // Times are shown in Lima time whatever the device time zone is.
      SimpleDateFormat format = new SimpleDateFormat("dd/MM · HH:mm", Locale.forLanguageTag("es-PE"));
      format.setTimeZone(TimeZone.getTimeZone("America/Lima"));
      status.setText((at == 0 ? "Aún no hay una conexión confirmada" : "Última conexión: " + format.format(new Date(at)))
        + (captureAlert ? "\nNo se pudo guardar un aviso. Solicita ayuda antes de operar." : ""));
      serverValue.setText(config == null ? "Negocio sin conectar"
        : "Negocio conectado\n" + new URI(config.getString("baseUrl")).getHost());
      permissionValue.setText(listener ? "●  Notificaciones: permiso activo" : "○  Notificaciones: sin permiso");
      pendingValue.setText(Integer.toString(pending)); blockedValue.setText(Integer.toString(blocked));
      boolean exempt = getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
      batteryValue.setText(exempt ? "Batería: sin optimización de Android. Samsung puede aplicar límites adicionales."
        : "Batería optimizada: Android puede retrasar los envíos durante el reposo.");
      long lastCapture = getSharedPreferences("health", MODE_PRIVATE).getLong("last_capture", 0);
      long lastSend = getSharedPreferences("health", MODE_PRIVATE).getLong("last_delivery", 0);
      // A stored 0 means never recorded and is shown as "sin registro" rather than as a 1970 date.
      deliveryValue.setText("Último aviso guardado: " + (lastCapture == 0 ? "sin registro" : format.format(new Date(lastCapture)))
        + "\nÚltima entrega al servidor: " + (lastSend == 0 ? "sin registro" : format.format(new Date(lastSend)))
        + "\nLa entrega al servidor no confirma aún su publicación en Telegram.");
    } catch (Exception ignored) { status.setText("No se pudo abrir la configuración o la cola. No borres datos; solicita ayuda."); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Acts only on the picker request from the help menu and only when a document was actually
    // chosen.
    if (request == 1 && result == RESULT_OK && data != null && data.getData() != null) {
      try (InputStream input = getContentResolver().openInputStream(data.getData());
           Store store = new Store(this)) {
        // The file is decoded as UTF-8 and parsed as JSON before configure; an unreadable file,
        // invalid JSON or a configure failure shows the import error and skips the reschedule and
        // refresh.
        store.configure(new JSONObject(new String(Streams.read(input, 8192), StandardCharsets.UTF_8)));
        DeliveryJob.schedule(this);
        refresh();
      } catch (Exception e) { showError("No se pudo importar. Conserva los cobros pendientes y solicita ayuda."); }
    }
  }
}
