/*
 * Keeps the login session as the session_id cookie in the WebView's shared CookieManager, keyed by
 * the cash register's base URL. Writes and deletions are flushed right away so they persist.
 * actual pulls the value back out of the combined cookie string. mismoServidor decides whether a
 * URL belongs to the same host and effective port as that base.
 */
package com.evlavex.pos;

import android.net.Uri;
import android.webkit.CookieManager;

/**
 * Guarda, lee y borra la cookie `session_id` en el CookieManager del WebView.
 */
final class SesionWeb {

    // 90 días en segundos.
    private static final int NOVENTA_DIAS = 86400 * 90;

    private SesionWeb() {
    }

    static void guardar(String base, String sesion) {
        CookieManager gestor = CookieManager.getInstance();
        gestor.setAcceptCookie(true);
        // Secure is added only for https bases; a Secure cookie would not be sent over plain http.
        boolean segura = base.startsWith("https://");
        gestor.setCookie(base, "session_id=" + sesion
                + "; Path=/; Max-Age=" + NOVENTA_DIAS
                + (segura ? "; Secure" : "")
                + "; HttpOnly; SameSite=Lax");
        gestor.flush();
    }

    static String actual(String base) {
        // getCookie returns all cookies for the URL as one string, such as "a=1; session_id=xyz",
        // which is split on semicolons below.
        String bruto = CookieManager.getInstance().getCookie(base);
        if (bruto == null) return null;
        for (String parte : bruto.split(";")) {
            parte = parte.trim();
            if (parte.startsWith("session_id=")) {
                String valor = parte.substring("session_id=".length()).trim();
                // An empty value, as left after borrar, counts as no session.
                return valor.isEmpty() ? null : valor;
            }
        }
        return null;
    }

    static void borrar(String base) {
        CookieManager gestor = CookieManager.getInstance();
        // Path=/ matches the cookie written by guardar, so this replaces it; Max-Age=0 expires it
        // at once.
        gestor.setCookie(base, "session_id=; Path=/; Max-Age=0");
        gestor.flush();
    }

    /**
     * True cuando el destino tiene el mismo host y puerto que la dirección base
     * de la caja.
     */
    static boolean mismoServidor(String base, Uri destino) {
        if (destino == null || destino.getHost() == null) return false;
        Uri caja = Uri.parse(base);
        return destino.getHost().equalsIgnoreCase(caja.getHost())
                && puerto(destino) == puerto(caja);
    }

    private static int puerto(Uri uri) {
        if (uri.getPort() > 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
