package com.evlavex.pos;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferencias del dispositivo: cuenta conectada y ajustes de la aplicación. */
final class AppPrefs {

    // Cuenta conectada a la terminal. La clave se guarda cifrada.
    private static final String SERVIDOR = "servidor";
    /**
     * These keys describe the connected account. cerrarCuenta only removes CLAVE and clears
     * ACTIVA.
     */
    private static final String BASE = "base";
    private static final String USUARIO = "usuario";
    private static final String NOMBRE = "nombre";
    private static final String CLAVE = "clave";
    private static final String ACTIVA = "activa";

    private static final String CERTIFICADOS_PROPIOS = "certificados_propios";

    // Modos de pantalla; cualquier valor desconocido se trata como móvil.
    static final String MODO_MOVIL = "1";
    static final String MODO_ESCRITORIO = "0";

    static final String ORIENTACION_VERTICAL = "vertical";
    static final String ORIENTACION_HORIZONTAL = "horizontal";
    static final String ORIENTACION_AUTO = "auto";

    private final SharedPreferences prefs;
    private final boolean telefono;

    /**
     * The preferences are opened from the application context. The phone check uses the context
     * that was passed in.
     */
    AppPrefs(Context context) {
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences("evlavex_pos", Context.MODE_PRIVATE);
        // Below 600 dp of smallest width counts as a phone. This is decided once, when the object
        // is built.
        telefono = context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    String servidor() {
        return prefs.getString(SERVIDOR, "");
    }

    String baseDatos() {
        return prefs.getString(BASE, "");
    }

    String usuario() {
        return prefs.getString(USUARIO, "");
    }

    String nombreUsuario() {
        return prefs.getString(NOMBRE, "");
    }

    /** true si la cuenta usa certificados propios. */
    boolean certificadosPropios() {
        return prefs.getBoolean(CERTIFICADOS_PROPIOS, false);
    }

    String contrasena() {
        return SecureStore.descifrar(prefs.getString(CLAVE, ""));
    }

    boolean tieneContrasena() {
        // This checks the encrypted value without decrypting it.
        return !prefs.getString(CLAVE, "").isEmpty();
    }

    /** Hay una cuenta activa en este dispositivo. */
    boolean tieneCuenta() {
        // All three conditions are required, so an account closed by cerrarCuenta reads as having
        // no account even though it keeps its server and user.
        return !servidor().isEmpty() && !usuario().isEmpty() && prefs.getBoolean(ACTIVA, false);
    }

    void guardarCuenta(String servidor, String base, String usuario, String nombre,
                       String contrasena, boolean certificadosPropios) {
        // A null base or name is stored as "". The server and user are stored exactly as received.
        prefs.edit()
                .putString(SERVIDOR, servidor)
                .putString(BASE, base == null ? "" : base)
                .putString(USUARIO, usuario)
                .putString(NOMBRE, nombre == null ? "" : nombre)
                .putString(CLAVE, SecureStore.cifrar(contrasena))
                .putBoolean(CERTIFICADOS_PROPIOS, certificadosPropios)
                .putBoolean(ACTIVA, true)
                .apply();
    }

    /** Actualiza la base solo si el nombre recibido no está vacío. */
    void guardarBase(String base) {
        if (base != null && !base.isEmpty()) {
            prefs.edit().putString(BASE, base).apply();
        }
    }

    /** Cierra la sesión: borra la clave pero conserva servidor y usuario. */
    void cerrarCuenta() {
        prefs.edit().remove(CLAVE).putBoolean(ACTIVA, false).apply();
    }

    /** Modo de pantalla guardado; móvil por defecto. */
    String modoPantalla() {
        String guardado = prefs.getString("modo", MODO_MOVIL);
        return MODO_ESCRITORIO.equals(guardado) ? MODO_ESCRITORIO : MODO_MOVIL;
    }

    void setModoPantalla(String modo) {
        // Saving normalizes the value the same way as reading it, so only "0" or "1" is ever
        // stored.
        prefs.edit().putString("modo", MODO_ESCRITORIO.equals(modo) ? MODO_ESCRITORIO : MODO_MOVIL).apply();
    }

    /** Indica si la pantalla debe mantenerse encendida. */
    boolean pantallaEncendida() {
        return prefs.getBoolean("pantalla_encendida", false);
    }

    void setPantallaEncendida(boolean activa) {
        prefs.edit().putBoolean("pantalla_encendida", activa).apply();
    }

    /** Por defecto vertical en teléfonos y automática en pantallas más grandes. */
    String orientacion() {
        String predeterminada = telefono ? ORIENTACION_VERTICAL : ORIENTACION_AUTO;
        return prefs.getString("orientacion", predeterminada);
    }

    void setOrientacion(String orientacion) {
        // The value is stored without validation, and orientacion() returns it as is.
        prefs.edit().putString("orientacion", orientacion).apply();
    }

    /** Sonido al leer un código con el escáner; activado por defecto. */
    boolean sonidoEscaner() {
        return prefs.getBoolean("escaner_sonido", true);
    }

    void setSonidoEscaner(boolean activo) {
        prefs.edit().putBoolean("escaner_sonido", activo).apply();
    }

    boolean vibracionEscaner() {
        return prefs.getBoolean("escaner_vibracion", true);
    }

    void setVibracionEscaner(boolean activa) {
        prefs.edit().putBoolean("escaner_vibracion", activa).apply();
    }

    boolean avisoMostrado(String permiso) {
        // Each permission gets its own key, made of "aviso_" plus the name received.
        return prefs.getBoolean("aviso_" + permiso, false);
    }

    void marcarAviso(String permiso) {
        prefs.edit().putBoolean("aviso_" + permiso, true).apply();
    }

    long ultimaRevisionActualizacion() {
        // The default of 0 makes the first automatic check always run.
        return prefs.getLong("revision_actualizacion", 0);
    }

    void setUltimaRevisionActualizacion(long instante) {
        prefs.edit().putLong("revision_actualizacion", instante).apply();
    }
}
