/*
 * Finds the server behind a typed address, logs in over JSON-RPC and checks whether a stored
 * session still holds. candidatos turns the input into one or two base URLs, and detectarServidor
 * tries them through confirmarServidor; listarBases, ingresar and verificar then call endpoints
 * under the chosen base. Every JSON-RPC call goes through rpc, while the two login-form requests
 * call Http.peticion directly, and both paths turn SSL faults into a Fallo through fallaTls and
 * other I/O faults into a RED Fallo. Failures surface as Fallo with a tipo code the screen uses to
 * pick its message, while verificar returns a SESION_ constant instead of throwing.
 */
package com.evlavex.pos;

import android.net.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detecta servidores Odoo + autentica por JSON-RPC + valida sesiones.
 */
final class OdooAuth {

    /**
     * Results of verificar, which returns only these three values and never throws.
     */
    static final int SESION_VALIDA    = 0;
    static final int SESION_VENCIDA   = 1;
    /** No se pudo comprobar la sesión */
    static final int SESION_DESCONOCIDA = 2;

    /** Motivos de fallo de ingreso, para que la pantalla muestre la frase correcta. */
    static final int RED = 1;
    /**
     * Used for an access-denied error, for authenticate replies without a positive uid or session
     * id, and when the form login ends without session info or a base-related alert.
     */
    static final int CREDENCIALES = 2;
    /**
     * Used when the error text mentions a database, when the login page redirects to a
     * /web/database/ URL, or when the form alert mentions a base.
     */
    static final int BASE = 3;
    /**
     * Used for empty input, a host that answers without server_version, unreadable replies and any
     * other rejection.
     */
    static final int SERVIDOR = 4;
    /**
     * Produced only when a CertificateException sits in an SSLException's cause chain;
     * detectarServidor stops trying other schemes on it.
     */
    static final int CERTIFICADO = 5;

    /**
     * Checked exception whose tipo holds one of the codes RED to CERTIFICADO; the message is
     * already worded for the user.
     */
    static final class Fallo extends Exception {
        final int tipo;
        Fallo(int tipo, String mensaje) { super(mensaje); this.tipo = tipo; }
    }

    /**
     * Plain holder filled by the two login paths; id is the session value later passed as
     * sessionId to rpc, as verificar does.
     */
    static final class Sesion {
        String servidor;
        String base;
        String id;
        int uid;
        String nombre;
    }

    /**
     * Captures the csrf_token input's value from the login HTML; name must come before value with
     * only whitespace between them.
     */
    private static final Pattern CSRF =
            Pattern.compile("name=\"csrf_token\"\\s+value=\"([^\"]+)\"");
    /**
     * Captures the first text run inside an element whose attributes contain alert-danger, up to
     * the next tag.
     */
    private static final Pattern ALERTA =
            Pattern.compile("alert-danger[^>]*>\\s*([^<]+)<");

    private OdooAuth() {}

    // ── Servidor ────────────────────────────────────────────────────────────

    /**
     * "servidor.example/web/login" → posibles URLs, en orden de probarlas.
     * Si el usuario escribe el esquema explícito, ese manda.
     */
    static List<String> candidatos(String entrada) {
        List<String> lista = new ArrayList<>();
        // All whitespace is removed, not just trimmed, so " mi servidor.com " becomes
        // "miservidor.com".
        String texto = entrada == null ? "" : entrada.trim().replaceAll("\\s+", "");
        // Null or blank input yields an empty list, which detectarServidor reports as SERVIDOR.
        if (texto.isEmpty()) return lista;

        String esquema = null;
        String resto = texto;
        String inicio = texto.toLowerCase(Locale.ROOT);
        // The scheme is matched case-insensitively but cut from the original text; the host is
        // lowercased later.
        if (inicio.startsWith("https://")) { esquema = "https://"; resto = texto.substring(8); }
        else if (inicio.startsWith("http://")) { esquema = "http://"; resto = texto.substring(7); }

        // Quitar ruta/consulta → solo host[:puerto]
        int corte = resto.length();
        // Cuts at the earliest of /, ? or #, so "Srv.example:8069/web/login?x=1" leaves
        // "Srv.example:8069", lowercased to "srv.example:8069".
        for (char c : new char[]{'/', '?', '#'}) {
            int p = resto.indexOf(c);
            if (p >= 0 && p < corte) corte = p;
        }
        String host = resto.substring(0, corte).toLowerCase(Locale.ROOT);
        if (host.isEmpty()) return lista;

        if (esquema != null) {
            lista.add(esquema + host);
        } else {
            lista.add("https://" + host);
            lista.add("http://" + host);
        }
        return lista;
    }

    /**
     * Prueba los candidatos y devuelve el primero que sea un Odoo real.
     *
     * No basta con que el host conteste: se exige que version_info traiga
     * "server_version".
     */
    static String detectarServidor(String entrada, boolean certPropio) throws Fallo {
        List<String> lista = candidatos(entrada);
        if (lista.isEmpty()) {
            throw new Fallo(SERVIDOR, "Escribe el dominio o la IP del servidor.");
        }
        // The first failure is kept, so a later http attempt cannot replace the reason the https
        // attempt failed.
        Fallo ultimo = null;
        for (String base : lista) {
            try {
                return confirmarServidor(base, certPropio, 0);
            } catch (Fallo e) {
                if (ultimo == null) ultimo = e;
                // Certificado no válido: no se prueba otro esquema
                if (e.tipo == CERTIFICADO) break;
            }
        }
        // Reached only after every candidate failed; the list is not empty here, so a Fallo is
        // always set.
        throw ultimo;
    }

    /**
     * Sigue hasta dos redirecciones para fijar la URL final del servidor.
     */
    private static String confirmarServidor(String base, boolean certPropio, int intento)
            throws Fallo {
        // Posts an empty JSON-RPC call; redirects are followed only while intento is below 2, so a
        // third redirect is checked like any other reply and must carry server_version itself.
        Http.Respuesta resp = rpc(base + "/web/webclient/version_info", new JSONObject(), null, certPropio);
        // Solo esquema://host[:puerto]: la ruta de la redirección no se conserva.
        if (resp.codigo >= 300 && resp.codigo < 400 && resp.ubicacion != null && intento < 2) {
            Uri nueva = Uri.parse(resp.ubicacion);
            // A relative Location has no scheme or host, so it is not followed and the reply goes
            // on to the JSON check.
            if (nueva.getScheme() != null && nueva.getHost() != null) {
                int puerto = nueva.getPort();
                String destino = nueva.getScheme() + "://" + nueva.getHost()
                        + (puerto > 0 ? ":" + puerto : "");
                return confirmarServidor(destino.toLowerCase(Locale.ROOT), certPropio, intento + 1);
            }
        }
        JSONObject json = json(resp);
        JSONObject result = json == null ? null : json.optJSONObject("result");
        if (result == null || !result.has("server_version")) {
            throw new Fallo(SERVIDOR, "La dirección responde, pero no es un sistema EVLAVEX.");
        }
        // Returns the URL that actually answered, which after a redirect is the redirect target
        // rather than the input.
        return base;
    }

    // ── Bases de datos ──────────────────────────────────────────────────────

    /** null = no se pudo listar */
    static List<String> listarBases(String servidor, boolean certPropio) throws Fallo {
        // A JSON-RPC error or a reply without a result array gives null, unlike an empty list when
        // the server lists no databases; network and TLS faults still throw from rpc.
        Http.Respuesta resp = rpc(servidor + "/web/database/list", new JSONObject(), null, certPropio);
        JSONObject json = json(resp);
        if (json == null || json.has("error")) return null;

        JSONArray arr = json.optJSONArray("result");
        if (arr == null) return null;
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) nombres.add(arr.optString(i));
        return nombres;
    }

    // ── Ingreso ─────────────────────────────────────────────────────────────

    /**
     * Ingresa con la BD dada, o por el formulario de login si viene vacía.
     * Con varias BD y ninguna principal, falla con BASE.
     */
    static Sesion ingresar(String servidor, String base, String usuario,
                           String clave, boolean certPropio) throws Fallo {
        // A null or empty base takes the form path; any other name goes straight to authenticate.
        if (base != null && !base.isEmpty()) {
            return ingresarConBase(servidor, base, usuario, clave, certPropio);
        }
        // sin BD: entrar sin db y que Odoo resuelva la principal
        return ingresarPorFormulario(servidor, usuario, clave, certPropio);
    }

    private static Sesion ingresarConBase(String servidor, String base, String usuario,
                                          String clave, boolean certPropio) throws Fallo {
        // put throws only for a null key or a non-finite number, neither possible with these
        // string values.
        JSONObject params = new JSONObject();
        try {
            params.put("db", base);
            params.put("login", usuario);
            params.put("password", clave);
        } catch (Exception ignored) { }

        Http.Respuesta resp = rpc(servidor + "/web/session/authenticate", params, null, certPropio);
        JSONObject json = json(resp);
        // A body that is not JSON, such as an HTML error page, ends here with the HTTP code in the
        // message.
        if (json == null) {
            throw new Fallo(SERVIDOR, "El servidor respondió de forma inesperada ("
                    + resp.codigo + ").");
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            // Matching runs on the lowercased join of data.name, data.message and the top-level
            // message, so any text containing AccessDenied matches.
            String detalle = textoError(error).toLowerCase(Locale.ROOT);
            if (detalle.contains("accessdenied") || detalle.contains("access denied")) {
                throw new Fallo(CREDENCIALES, "Usuario o contraseña incorrectos.");
            }
            // Checked after the credentials test, so text mentioning both access denied and
            // database counts as CREDENCIALES.
            if (detalle.contains("database") || detalle.contains("operationalerror")
                    || detalle.contains("keyerror")) {
                throw new Fallo(BASE, "La base de datos «" + base + "» no existe en este servidor.");
            }
            throw new Fallo(SERVIDOR, "El servidor rechazó el ingreso: " + textoError(error));
        }

        JSONObject result = json.optJSONObject("result");
        int uid = result == null ? 0 : result.optInt("uid", 0);
        // The session cookie from the response wins; the session_id field in the result is only a
        // fallback.
        String id = resp.sesion != null ? resp.sesion
                : (result == null ? "" : result.optString("session_id", ""));
        // A reply without an error but with no positive uid or no session id still counts as a
        // credentials failure.
        if (uid <= 0 || id.isEmpty()) {
            throw new Fallo(CREDENCIALES, "Usuario o contraseña incorrectos.");
        }

        Sesion s = new Sesion();
        s.servidor = servidor;
        s.base = base;
        s.id = id;
        s.uid = uid;
        // result cannot be null here, because a null result leaves uid at 0 and throws above.
        s.nombre = result.optString("name", usuario);
        return s;
    }

    /**
     * Three requests share one cookie in a fixed order: GET the login page, POST the form with its
     * CSRF token and cookie, then ask get_session_info.
     */
    private static Sesion ingresarPorFormulario(String servidor, String usuario,
                                                String clave, boolean certPropio) throws Fallo {
        try {
            // 1) Página de login: trae CSRF y la cookie inicial
            Http.Respuesta pagina = Http.peticion("GET", servidor + "/web/login",
                    null, null, null, certPropio);
            // Salta a la lista de bases → hay varias y ninguna es principal
            if (pagina.codigo >= 300 && pagina.codigo < 400
                    && pagina.ubicacion != null && pagina.ubicacion.contains("/web/database/")) {
                // Raised from the redirect alone, before the page body is parsed.
                throw new Fallo(BASE, "Este servidor tiene varias bases de datos: "
                        + "escribe la tuya en «Base de datos».");
            }
            Matcher csrf = CSRF.matcher(pagina.cuerpo);
            // A missing cookie and a missing token both end as SERVIDOR.
            if (pagina.sesion == null || !csrf.find()) {
                throw new Fallo(SERVIDOR, "No se pudo abrir la página de ingreso del servidor.");
            }

            // 2) Enviar el formulario con la misma cookie
            String form = "csrf_token=" + cod(csrf.group(1))
                    + "&login=" + cod(usuario)
                    + "&password=" + cod(clave)
                    + "&redirect=";
            // The POST reuses the GET's cookie; its own body is kept for the alert check in step
            // 4.
            Http.Respuesta resultado = Http.peticion("POST", servidor + "/web/login",
                    "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8),
                    pagina.sesion, certPropio);

            // A cookie set by the POST replaces the first one; otherwise the first is reused for
            // the session check.
            String cookie = resultado.sesion != null ? resultado.sesion : pagina.sesion;

            // 3) Lo autoritativo: get_session_info sobre la sesión ya autenticada
            Http.Respuesta info = rpc(servidor + "/web/session/get_session_info",
                    new JSONObject(), cookie, certPropio);
            JSONObject json = json(info);
            JSONObject result = json == null ? null : json.optJSONObject("result");
            // Only a positive uid from get_session_info counts as logged in, whatever the POST
            // returned.
            if (result != null && result.optInt("uid", 0) > 0) {
                Sesion s = new Sesion();
                s.servidor = servidor;
                // The database name comes from the server, so an empty base input still records
                // the one it picked; a missing db gives an empty string.
                s.base = result.optString("db", "");
                s.id = info.sesion != null ? info.sesion : cookie;
                s.uid = result.optInt("uid");
                s.nombre = result.optString("name", usuario);
                return s;
            }

            // 4) Distinguir "la clave no fue" de "hay que elegir base"
            Matcher alerta = ALERTA.matcher(resultado.cuerpo);
            // The alert must contain "base" case-insensitively; any other alert, or none, falls
            // through to CREDENCIALES.
            if (alerta.find() && alerta.group(1).toLowerCase(Locale.ROOT).contains("base")) {
                // The user sees the server's own alert text, trimmed.
                throw new Fallo(BASE, alerta.group(1).trim());
            }
            throw new Fallo(CREDENCIALES, "Usuario o contraseña incorrectos.");
        } catch (SSLException e) {
            // These catches cover the two direct Http.peticion calls; faults inside rpc already
            // arrive as Fallo and pass through.
            throw fallaTls(e);
        } catch (IOException e) {
            throw new Fallo(RED, "No hay conexión con el servidor. Revisa la red e inténtalo de nuevo.");
        }
    }

    // ── Validación ──────────────────────────────────────────────────────────

    static int verificar(String servidor, String id, boolean certPropio) {
        // A missing id is treated as expired without any request.
        if (id == null || id.isEmpty()) return SESION_VENCIDA;
        try {
            Http.Respuesta resp = rpc(servidor + "/web/session/check", new JSONObject(), id, certPropio);
            JSONObject json = json(resp);
            // A reply that is not JSON is inconclusive rather than expired.
            if (json == null) return SESION_DESCONOCIDA;
            JSONObject error = json.optJSONObject("error");
            if (error == null) return SESION_VALIDA;
            // Code 100 or error text containing sessionexpired marks the session expired; any
            // other error is inconclusive.
            if (error.optInt("code") == 100
                    || textoError(error).toLowerCase(Locale.ROOT).contains("sessionexpired")) {
                return SESION_VENCIDA;
            }
            return SESION_DESCONOCIDA;
        } catch (Fallo e) {
            // Sin red no se concluye nada: no se expulsa a nadie por estar sin internet
            return SESION_DESCONOCIDA;
        }
    }

    // ── JSON-RPC ────────────────────────────────────────────────────────────

    static Http.Respuesta rpc(String url, JSONObject params, String sessionId, boolean certPropio)
            throws Fallo {
        // Wraps params in a JSON-RPC 2.0 envelope and posts it as UTF-8; the HTTP status is not
        // checked here, so callers read codigo and cuerpo themselves.
        JSONObject llamada = new JSONObject();
        try {
            llamada.put("jsonrpc", "2.0");
            llamada.put("method", "call");
            llamada.put("params", params);
            // The id is the current time modulo 100000, a number from 0 to 99999; replies are not
            // matched against it.
            llamada.put("id", System.currentTimeMillis() % 100000);
        } catch (Exception ignored) { }
        try {
            return Http.peticion("POST", url, "application/json",
                    llamada.toString().getBytes(StandardCharsets.UTF_8), sessionId, certPropio);
        } catch (SSLException e) {
            throw fallaTls(e);
        } catch (IOException e) {
            throw new Fallo(RED, "No hay conexión con el servidor. Revisa la red e inténtalo de nuevo.");
        }
    }

    /** Un fallo de TLS causado por el certificado se informa aparte; el resto, como fallo de red. */
    private static Fallo fallaTls(SSLException e) {
        // Walks the whole cause chain, so a CertificateException wrapped at any depth yields
        // CERTIFICADO; other TLS faults become RED.
        Throwable causa = e;
        while (causa != null) {
            if (causa instanceof CertificateException) {
                return fallaCertificado();
            }
            causa = causa.getCause();
        }
        return new Fallo(RED, "El servidor no respondió por conexión segura.");
    }

    private static Fallo fallaCertificado() {
        return new Fallo(CERTIFICADO, "El certificado de seguridad del servidor no es válido. "
                + "Si es un servidor interno, activa «Aceptar certificado propio».");
    }

    /**
     * A null or non-object body gives null, which callers treat as an unusable reply.
     */
    private static JSONObject json(Http.Respuesta resp) {
        try {
            return new JSONObject(resp.cuerpo);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Joins the three parts with spaces and trims the ends: name "X", empty data.message and top
     * message "Y" give "X  Y".
     */
    private static String textoError(JSONObject error) {
        JSONObject data = error.optJSONObject("data");
        String name = data == null ? "" : data.optString("name", "");
        String message = data == null ? "" : data.optString("message", "");
        String top = error.optString("message", "");
        return (name + " " + message + " " + top).trim();
    }

    /**
     * Form-encodes in UTF-8, turning spaces into + and escaping & and =, so a password containing
     * them stays one field.
     */
    private static String cod(String valor) {
        try { return URLEncoder.encode(valor, "UTF-8"); }
        catch (Exception e) { return valor; }
    }
}
