/*
 * Device stand-in: the phone's key store, which Robolectric lacks. A java.security.Provider named
 * AndroidKeyStore, installed by the phone stand-in (Phone), that makes AES keys for a
 * KeyGenParameterSpec alias and keeps them in memory for the process, so that the app's own
 * key-store code (Secrets) runs unchanged. The JDK's AES/GCM cipher then uses the key.
 */
package phone;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Device stand-in for the Android key store");
    put("KeyStore.AndroidKeyStore", Keys.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs the key store as a phone has it; a provider left by an earlier app process is replaced. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec is needed"); }
    @Override protected void engineInit(int size, SecureRandom random) { engineInit(random); }
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE"); generator.init(256);
        SecretKey key = generator.generateKey(); KEYS.put(alias, key); return key;
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
  }

  public static final class Keys extends java.security.KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
