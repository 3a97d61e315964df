// Stand-in del equipo, no el AndroidKeyStore real (Robolectric no lo trae): llaves AES reales en
// memoria, bajo su alias. Lo registran las pruebas y el arranque, nunca la app.
package dispositivo;

import android.security.keystore.KeyGenParameterSpec;

import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

public final class AlmacenLlaves extends Provider {

    private static final Map<String, SecretKey> LLAVES = new ConcurrentHashMap<>();

    private AlmacenLlaves() {
        super("AndroidKeyStore", "1.0", "Stand-in del AndroidKeyStore");
        servicio("KeyStore", "AndroidKeyStore", Almacen::new);
        servicio("KeyGenerator", "AES", Generador::new);
    }

    /** Una vez; si quedó el de otro cargador de clases (otro sandbox), pone el de este. */
    public static synchronized void registrar() {
        Provider actual = Security.getProvider("AndroidKeyStore");
        if (actual != null && actual.getClass() == AlmacenLlaves.class) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AlmacenLlaves());
    }

    /** Crea la SPI con su clase ya cargada, sin buscarla por nombre. */
    private void servicio(String tipo, String algoritmo, Supplier<Object> fabrica) {
        putService(new Service(this, tipo, algoritmo, getClass().getName(), null, null) {
            @Override public Object newInstance(Object parametro) { return fabrica.get(); }
        });
    }

    static final class Almacen extends KeyStoreSpi {
        /**
         * Loading is ignored and the keys live only in this process's memory, while the real
         * AndroidKeyStore keeps them on the device.
         */
        @Override public void engineLoad(InputStream in, char[] clave) { }
        @Override public boolean engineContainsAlias(String a) { return LLAVES.containsKey(a); }
        @Override public boolean engineIsKeyEntry(String a) { return LLAVES.containsKey(a); }
        @Override public Key engineGetKey(String a, char[] clave) { return LLAVES.get(a); }
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            return LLAVES.containsKey(a) ? new KeyStore.SecretKeyEntry(LLAVES.get(a)) : null;
        }
        @Override public void engineDeleteEntry(String a) { LLAVES.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(LLAVES.keySet()); }
        @Override public int engineSize() { return LLAVES.size(); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        /**
         * Setting an entry is silently ignored here, while the real AndroidKeyStore can import
         * keys.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] c, Certificate[] d) { }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] d) { }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { }
        @Override public void engineStore(OutputStream out, char[] clave) { }
    }

    static final class Generador extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            spec = (KeyGenParameterSpec) p;
        }
        @Override protected void engineInit(SecureRandom r) { }
        @Override protected void engineInit(int bits, SecureRandom r) { }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            // The key is a plain SecretKeySpec whose bytes can be read back, while AndroidKeyStore
            // keys do not expose their material.
            SecretKey llave = new SecretKeySpec(bytes, "AES");
            LLAVES.put(spec.getKeystoreAlias(), llave);
            return llave;
        }
    }
}
