/*
 * A pairing link, https://HOST[:PORT]/mobile/connect.html#CODE, as the business's adviser sends it.
 * parse accepts only that whole form; origin is what the user confirms. redeem trades the one-time
 * code at that origin for the device's configuration (baseUrl, deviceToken, deviceId).
 */
package pe.lannodor.capture;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Pairing {
  final String origin;
  private final String code;
  private Pairing(String origin, String code) { this.origin = origin; this.code = code; }

  static Pairing parse(String link) throws Exception {
    URI uri = new URI(link.trim());
    String code = uri.getFragment();
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
        || !"/mobile/connect.html".equals(uri.getPath()) || code == null || !code.matches("[A-Za-z0-9_-]+")) {
      throw new IllegalArgumentException("Not a whole pairing link");
    }
    return new Pairing("https://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()), code);
  }

  JSONObject redeem() throws Exception {
    HttpsURLConnection conn = (HttpsURLConnection) new URL(origin + "/api/v1/devices/pair").openConnection();
    try {
      conn.setInstanceFollowRedirects(false); conn.setRequestMethod("POST"); conn.setDoOutput(true);
      conn.setConnectTimeout(10000); conn.setReadTimeout(10000); conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(new JSONObject().put("pairingCode", code).toString().getBytes(StandardCharsets.UTF_8));
      }
      if (conn.getResponseCode() != 200) throw new IllegalStateException("Pairing refused: " + conn.getResponseCode());
      try (InputStream in = conn.getInputStream()) { return new JSONObject(new String(Streams.read(in, 8192), StandardCharsets.UTF_8)); }
    } finally { conn.disconnect(); }
  }
}
