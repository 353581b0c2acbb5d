/*
 * Stand-in for the business's server, which can't be had here: a small working server over HTTPS
 * on localhost (the JDK's HttpsServer, with the key that the build makes in target/localhost.p12)
 * for the three endpoints that the app calls. It issues one-time pairing codes, printed as links,
 * keeps the payments that paired devices deliver, and answers their heartbeats.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Server {
  public final String origin;
  /** The payments received, by event id, each with the paymentId given to it. */
  public final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
  private final Set<String> codes = ConcurrentHashMap.newKeySet();
  private final Map<String, String> devices = new ConcurrentHashMap<>();
  private final HttpsServer https;

  public Server() throws Exception {
    https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    https.createContext("/", this::handle);
    origin = "https://localhost:" + https.getAddress().getPort();
    https.start();
  }

  /** A new pairing link, printed for the adviser to hand on. */
  public String issue() {
    String code = UUID.randomUUID().toString().replace("-", ""); codes.add(code);
    String link = origin + "/mobile/connect.html#" + code;
    System.out.println("[server] pairing link: " + link);
    return link;
  }

  public void stop() { https.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    JSONObject reply = new JSONObject();
    int status;
    try {
      JSONObject body;
      try { body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
      catch (Exception unreadable) { body = null; }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String device = auth == null || !auth.startsWith("Bearer ") ? null : devices.get(auth.substring(7));
      if (!"POST".equals(exchange.getRequestMethod())) status = 405;
      else if (path.equals("/api/v1/devices/pair")) {
        if (body == null || !codes.remove(body.optString("pairingCode"))) status = 404;
        else {
          String token = UUID.randomUUID().toString(); String id = UUID.randomUUID().toString(); devices.put(token, id);
          reply.put("baseUrl", origin).put("deviceToken", token).put("deviceId", id); status = 200;
          issue(); // the next link, for a device connected later
        }
      } else if (!path.equals("/api/v1/events/payment-notification") && !path.equals("/api/v1/devices/heartbeat")) status = 404;
      else if (device == null) status = 401;
      else if (body == null) status = 422;
      else if (path.equals("/api/v1/devices/heartbeat")) {
        status = device.equals(body.optString("deviceId")) ? 202 : 403; reply.put("accepted", status == 202);
      } else if (body.optString("eventId").isEmpty()) status = 422;
      else {
        JSONObject kept = payments.putIfAbsent(body.optString("eventId"), body.put("paymentId", UUID.randomUUID().toString()));
        reply.put("paymentId", (kept == null ? body : kept).getString("paymentId")).put("duplicate", kept != null); status = 202;
      }
    } catch (Exception e) { status = 500; }
    System.out.println("[server] " + path + " -> " + status);
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
