/*
 * Reads a whole stream into memory, refusing one longer than the caller's limit, so that a picked
 * file or a server reply can never fill the memory.
 */
package pe.lannodor.capture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Streams {
  private Streams() { }

  static byte[] read(InputStream in, int max) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
      if (out.size() > max) throw new IOException("Longer than " + max + " bytes");
    }
    return out.toByteArray();
  }
}
