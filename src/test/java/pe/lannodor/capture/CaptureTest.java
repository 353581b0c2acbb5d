package pe.lannodor.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import server.Server;

/** Each job of the app as its users run it, on the phone stand-in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class CaptureTest {
  private static final String YAPE = "com.bcp.innovacxion.yapeapp";
  private final Phone phone = new Phone();
  private Server server;

  @Before public void serve() throws Exception { server = new Server(); }
  @After public void stop() { server.stop(); }

  private void open(Intent intent) throws Exception { phone.start(intent); phone.settle(); }
  private void open() throws Exception { open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }
  private void act(String... lines) throws Exception { for (String line : lines) phone.act(line); }
  private void shows(String text) { String screen = phone.screen(); assertTrue(screen, screen.contains(text)); }
  private int count(String where) { try (Store store = new Store(phone.context)) { return store.count(where); } }
  private String deviceId() throws Exception { try (Store store = new Store(phone.context)) { return store.config().getString("deviceId"); } }
  private File file(String text) throws Exception { File file = File.createTempFile("config", ".json"); Files.writeString(file.toPath(), text); return file; }

  private void connect() throws Exception { act("tap Conectar mi negocio", "type " + server.issue(), "tap Continuar", "tap Conectar"); }

  private void importConfig(JSONObject config) throws Exception {
    act("tap Ayuda y configuración", "choose Importar archivo de configuración", "pick " + file(config.toString()));
  }

  @Test public void opensOnTheFirstSetupStep() throws Exception {
    open();
    shows("Conecta tu negocio\n  Paso 1");
    shows("  0\n  Por enviar\n  0\n  Requieren ayuda");
    shows("Último aviso guardado: sin registro\n  Última entrega al servidor: sin registro");
    shows("○  Notificaciones: sin permiso");
    shows("Batería optimizada");
  }

  @Test public void pastedLinkConnectsOnceTheOriginIsConfirmed() throws Exception {
    open();
    act("tap Conectar mi negocio", "type " + server.issue(), "tap Continuar");
    shows("Conectar con:\n  " + server.origin);
    act("tap Conectar");
    shows("Negocio conectado\n  localhost");
    shows("Falta un permiso");
  }

  @Test public void linksThatAreNotWholeRefusedOrOverPendingPaymentsDoNotConnect() throws Exception {
    open();
    act("tap Conectar mi negocio", "type " + server.origin + "/mobile/connect.html", "tap Continuar");
    shows("Usa el enlace completo");
    act("tap Entendido", "tap Conectar mi negocio", "type " + server.origin + "/mobile/connect.html#unknown", "tap Continuar", "tap Conectar");
    shows("No se confirmó la conexión");
    act("tap Entendido", "grant", "notify " + YAPE + " Yape | S/ 5");
    act("tap Ayuda y configuración", "choose Conectar con otro enlace", "type " + server.issue(), "tap Continuar");
    shows("Usa el enlace completo");
    shows("Negocio sin conectar");
  }

  @Test public void deepLinksConnectAtLaunchAndWhileOpen() throws Exception {
    String link = server.issue();
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("lannodor://connect?origin=" + server.origin + "#" + link.split("#")[1])));
    shows("Conectar con:\n  " + server.origin);
    act("tap Conectar");
    shows("Negocio conectado");
    String first = deviceId();
    act("link lannodor://connect?origin=" + server.origin + " " + server.issue().split("#")[1], "tap Conectar");
    assertFalse(first.equals(deviceId()));
  }

  @Test public void importsAConfigurationFileAndRefusesAnInvalidOne() throws Exception {
    open();
    importConfig(new JSONObject().put("baseUrl", "http://localhost").put("deviceToken", "t").put("deviceId", "d"));
    shows("No se pudo importar");
    act("tap Entendido");
    importConfig(Pairing.parse(server.issue()).redeem());
    shows("Negocio conectado\n  localhost");
  }

  @Test public void notificationAccessIsAskedThenShown() throws Exception {
    open(); connect();
    act("tap Permitir notificaciones");
    Intent settings = phone.opened.get(0);
    assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", settings.getAction());
    assertEquals("pe.lannodor.capture/pe.lannodor.capture.YapeListener", settings.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"));
    act("grant");
    shows("●  Notificaciones: permiso activo\n  [Comprobar conexión]");
  }

  @Test public void capturesOnlyYapeEncryptedAndSendsPendingOnceConfigured() throws Exception {
    open();
    act("grant", "notify " + YAPE + " Confirmación de Pago | Ana te envió S/ 12.50", "notify com.whatsapp Ana | hola");
    shows("  1\n  Por enviar");
    assertFalse(phone.screen().contains("Último aviso guardado: sin registro"));
    try (Store store = new Store(phone.context); android.database.Cursor row = store.getReadableDatabase().rawQuery("SELECT payload FROM events", null)) {
      row.moveToFirst();
      assertFalse(row.getString(0).contains("Ana"));
      assertEquals("Ana te envió S/ 12.50", new JSONObject(Secrets.decrypt(row.getString(0))).getString("text"));
    }
    importConfig(Pairing.parse(server.issue()).redeem());
    act("tap Enviar pendientes");
    shows("Envío solicitado");
    assertEquals(1, count("state='delivered'"));
    assertEquals("Confirmación de Pago", server.payments.values().iterator().next().getString("title"));
  }

  @Test public void aCaptureThatCannotBeSavedIsReported() throws Exception {
    open();
    Security.removeProvider("AndroidKeyStore");
    act("grant", "notify " + YAPE + " Yape | S/ 5");
    shows("No se pudo guardar un aviso");
    assertEquals(0, count("1"));
  }

  @Test public void deliveredPaymentsAndHeartbeatAreShown() throws Exception {
    open(); connect();
    act("grant", "notify " + YAPE + " Yape | S/ 5");
    assertEquals(1, server.payments.size());
    assertEquals(1, count("state='delivered'"));
    assertFalse(phone.screen().contains("Última entrega al servidor: sin registro"));
    shows("Conexión confirmada");
  }

  @Test public void rejectedPaymentsAreBlockedUntilRetriedFromHelp() throws Exception {
    open();
    importConfig(Pairing.parse(server.issue()).redeem().put("deviceToken", "revoked"));
    act("grant", "notify " + YAPE + " Yape | S/ 5");
    shows("  1\n  Requieren ayuda");
    phone.context.getSystemService(JobScheduler.class).cancelAll();
    act("tap Ayuda y configuración", "choose Reintentar cobros que requieren ayuda");
    assertEquals(1, count("state='pending'"));
    assertNotNull(phone.context.getSystemService(JobScheduler.class).getPendingJob(2));
  }

  @Test public void unreachableServerAndUnacknowledgedAcceptanceLeavePaymentsPending() throws Exception {
    open();
    importConfig(new JSONObject().put("baseUrl", "https://localhost:1").put("deviceToken", "t").put("deviceId", "d"));
    act("grant", "notify " + YAPE + " Yape | S/ 5");
    shows("  1\n  Por enviar");
    assertTrue(DeliveryEngine.run(phone.context, () -> false, (config, endpoint, body) -> new DeliveryEngine.Reply(202, "{\"paymentId\":\"p1\",\"duplicate\":false}")));
    assertEquals(1, count("state='pending'"));
  }

  @Test public void checkingTheConnectionSchedulesTheJobsAndConfirms() throws Exception {
    open(); connect();
    act("grant");
    shows("Conexión por confirmar");
    act("tap Comprobar conexión");
    shows("Comprobación solicitada");
    shows("Conexión confirmada");
  }

  @Test public void scheduledJobsDeliverAndPersist() throws Exception {
    open(); connect();
    JobScheduler scheduler = phone.context.getSystemService(JobScheduler.class);
    assertTrue(scheduler.getPendingJob(1).isPersisted() && scheduler.getPendingJob(1).isPeriodic());
    try (Store store = new Store(phone.context)) { store.insert(Secrets.encrypt(new JSONObject().put("eventId", "e1").put("title", "Yape").toString())); }
    act("jobs");
    assertEquals(1, count("state='delivered'"));
    assertTrue(server.payments.containsKey("e1"));
    assertNull(scheduler.getPendingJob(2));
  }

  @Test public void helpTellsAboutTheCapture() throws Exception {
    open();
    act("tap Ayuda y configuración", "choose Sobre la captura");
    shows("Payment Ops lee los avisos de Yape");
  }

  @Test public void batteryDialogOpensSettingsAndTheLineFollowsTheExemption() throws Exception {
    open();
    act("tap Revisar batería y segundo plano", "tap Abrir ajustes de la app", "tap Revisar batería y segundo plano", "tap Optimización de batería");
    assertEquals("package:pe.lannodor.capture", phone.opened.get(0).getDataString());
    assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", phone.opened.get(1).getAction());
    act("exempt");
    shows("Batería: sin optimización de Android");
  }

  @Test public void pairingTakesOnlyAWholeHttpsLink() throws Exception {
    assertEquals("https://pay.example:8443", Pairing.parse("https://pay.example:8443/mobile/connect.html#AB-1").origin);
    for (String link : new String[]{"http://pay.example/mobile/connect.html#AB", "https://pay.example/connect.html#AB", "https://pay.example/mobile/connect.html?x=1#AB"}) {
      assertThrows(link, IllegalArgumentException.class, () -> Pairing.parse(link));
    }
  }

  @Test public void streamsRefuseWhatIsLongerThanTheLimit() throws Exception {
    assertEquals(4, Streams.read(new ByteArrayInputStream(new byte[4]), 4).length);
    assertThrows(java.io.IOException.class, () -> Streams.read(new ByteArrayInputStream(new byte[5]), 4));
  }
}
