/*
 * Encrypts and decrypts short strings with an AES-GCM key held in the Android Keystore under a
 * fixed alias. cifrar and descifrar both get that key from llave, which creates it on first use.
 * cifrar outputs Base64 of one IV-length byte, the IV, then the ciphertext with its tag. descifrar
 * parses that same layout, so the two methods must change together.
 */
package com.evlavex.pos;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Cifrado de los datos de cuenta con una llave AES-256/GCM guardada en el
 * Android Keystore. Cualquier fallo de cifrado o descifrado devuelve cadena vacía.
 */
final class SecureStore {

    /**
     * The key is looked up by this alias. With a different alias llave would generate a new key,
     * and values encrypted earlier would no longer decrypt, so descifrar would return the empty
     * string.
     */
    private static final String ALIAS = "evlavex_pos_cuenta";
    private static final String TRANSFORMACION = "AES/GCM/NoPadding";

    private SecureStore() {
    }

    static String cifrar(String texto) {
        if (texto == null || texto.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMACION);
            // No IV is passed, so the cipher generates a fresh one for this call; getIV on the
            // next line reads it back so it can be stored with the output.
            cipher.init(Cipher.ENCRYPT_MODE, llave());
            byte[] iv = cipher.getIV();
            // With GCM, doFinal returns the ciphertext with the authentication tag appended, so
            // this array is longer than the input.
            byte[] cifrado = cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8));
            // Example: a 12-byte IV and a 5-byte text with a 16-byte tag give 1 + 12 + 21 = 34
            // bytes.
            byte[] salida = new byte[1 + iv.length + cifrado.length];
            // Formato: longitud del IV (1 byte), IV y texto cifrado.
            salida[0] = (byte) iv.length;
            System.arraycopy(iv, 0, salida, 1, iv.length);
            System.arraycopy(cifrado, 0, salida, 1 + iv.length, cifrado.length);
            // NO_WRAP keeps the Base64 on one line, and descifrar decodes with the same flag.
            return Base64.encodeToString(salida, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    static String descifrar(String textoCifrado) {
        if (textoCifrado == null || textoCifrado.isEmpty()) return "";
        try {
            byte[] salida = Base64.decode(textoCifrado, Base64.NO_WRAP);
            // The first byte gives the IV length, so with a 12-byte IV the IV spans offsets 1 to
            // 12 and the ciphertext starts at offset 13.
            int longitudIv = salida[0];
            Cipher cipher = Cipher.getInstance(TRANSFORMACION);
            cipher.init(Cipher.DECRYPT_MODE, llave(),
                    new GCMParameterSpec(128, salida, 1, longitudIv));
            byte[] texto = cipher.doFinal(
                    salida, 1 + longitudIv, salida.length - 1 - longitudIv);
            return new String(texto, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The keystore is reloaded on every call. An existing entry is returned; otherwise a key is
     * generated, stored under ALIAS, and found by later calls.
     */
    private static SecretKey llave() throws Exception {
        KeyStore almacen = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried; it takes no stream,
        // so null is passed.
        almacen.load(null);
        if (almacen.containsAlias(ALIAS)) {
            KeyStore.SecretKeyEntry entrada =
                    (KeyStore.SecretKeyEntry) almacen.getEntry(ALIAS, null);
            return entrada.getSecretKey();
        }
        KeyGenerator generador = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM without padding, matching TRANSFORMACION, so it can only be
        // used with that cipher.
        generador.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generador.generateKey();
    }
}
