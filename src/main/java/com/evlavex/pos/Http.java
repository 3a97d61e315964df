/*
 * Sends the app's own HTTP requests with the same User-Agent and session cookie as the web view.
 * abrir opens a connection with timeouts and the shared agente. enviar applies the method, the
 * session cookie and the body, and it does not follow redirects. peticion combines both, then
 * reads the code, Location, the body and any new session_id into a Respuesta before disconnecting.
 * Callers that need the response stream, such as Documentos.descargar, use abrir and enviar
 * directly and handle redirects themselves.
 */
package com.evlavex.pos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Peticiones HTTP propias de la app, con la misma identidad que la web. */
final class Http {

    /** User-Agent del WebView; se envía en cada petición. */
    static String agente;

    /**
     * Respuesta is a plain holder that peticion fills before disconnecting, so the caller has no
     * stream to close.
     */
    static final class Respuesta {
        int codigo;
        String ubicacion;
        String cuerpo;
        /** session_id de Set-Cookie, o null. */
        String sesion;
    }

    private Http() {}

    /** Con certPropio, la conexión https acepta el certificado que presente el servidor. */
    static HttpURLConnection abrir(String url, boolean certPropio) throws IOException {
        // openConnection does not connect yet, so timeouts and headers can still be set here.
        HttpURLConnection cx = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take up to 15 s, and each read may wait up to 30 s.
        cx.setConnectTimeout(15_000);
        cx.setReadTimeout(30_000);
        if (agente != null) cx.setRequestProperty("User-Agent", agente);
        if (certPropio && cx instanceof HttpsURLConnection) {
            HttpsURLConnection s = (HttpsURLConnection) cx;
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] { new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] c, String t) { }
                    @Override public void checkServerTrusted(X509Certificate[] c, String t) { }
                    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                s.setSSLSocketFactory(ctx.getSocketFactory());
            } catch (Exception e) {
                throw new IOException(e);
            }
            s.setHostnameVerifier((host, sesion) -> true);
        }
        return cx;
    }

    /** El cuerpo como texto UTF-8, también el de error; "" si no hay. */
    static String leer(HttpURLConnection cx) throws IOException {
        // Codes of 400 or more read the error stream. If getting the code or the input stream
        // throws, the error stream is tried instead, and a null stream gives "".
        InputStream in;
        try {
            in = cx.getResponseCode() >= 400 ? cx.getErrorStream() : cx.getInputStream();
        } catch (IOException e) {
            in = cx.getErrorStream();
        }
        if (in == null) return "";
        try (InputStream entrada = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = entrada.read(buf)) != -1; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Envía la petición con la cookie de sesión y el cuerpo, sin seguir redirecciones. */
    static void enviar(HttpURLConnection cx, String metodo, String tipo, byte[] cuerpo,
                       String sesion) throws IOException {
        // The method, redirect policy and headers must be set before getOutputStream or
        // getResponseCode connects; afterwards, HttpURLConnection rejects these changes.
        cx.setRequestMethod(metodo);
        // Las redirecciones las decide quien llama (p. ej. /web/login).
        cx.setInstanceFollowRedirects(false);
        if (tipo != null) cx.setRequestProperty("Content-Type", tipo);
        if (sesion != null) cx.setRequestProperty("Cookie", "session_id=" + sesion);
        if (cuerpo != null) {
            // The body is fully written and its stream closed here, before any caller reads the
            // response.
            cx.setDoOutput(true);
            try (OutputStream out = cx.getOutputStream()) { out.write(cuerpo); }
        }
    }

    static Respuesta peticion(String metodo, String url, String tipo, byte[] cuerpo,
                              String sesion, boolean certPropio) throws IOException {
        HttpURLConnection cx = abrir(url, certPropio);
        // Un certificado de otro nombre se rechaza después del saludo TLS y sin causa: se
        // entrega como certificado no válido.
        boolean[] otroNombre = {false};
        if (cx instanceof HttpsURLConnection) {
            HostnameVerifier plataforma = ((HttpsURLConnection) cx).getHostnameVerifier();
            ((HttpsURLConnection) cx).setHostnameVerifier(
                    (host, s) -> plataforma.verify(host, s) || !(otroNombre[0] = true));
        }
        try {
            enviar(cx, metodo, tipo, cuerpo, sesion);
            Respuesta r = new Respuesta();
            r.codigo = cx.getResponseCode();
            r.ubicacion = cx.getHeaderField("Location");
            r.cuerpo = leer(cx);
            // sesion stays null when no Set-Cookie header carries a non-empty session_id.
            r.sesion = sesion(cx.getHeaderFields());
            return r;
        } catch (IOException e) {
            if (otroNombre[0]) {
                throw new SSLException(e.getMessage(), new CertificateException(e.getMessage()));
            }
            throw e;
        } finally {
            // The connection is disconnected on every path, after the body has already been read
            // into r.
            cx.disconnect();
        }
    }

    /** Busca session_id en todas las cabeceras Set-Cookie. */
    private static String sesion(Map<String, List<String>> cabeceras) {
        // The last session_id cookie wins. For example, "session_id=abc; Path=/" gives abc, and an
        // empty value gives null. The status line's null key fails equalsIgnoreCase and is
        // skipped.
        String valor = null;
        for (Map.Entry<String, List<String>> c : cabeceras.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(c.getKey())) continue;
            for (String cookie : c.getValue()) {
                String par = cookie.split(";", 2)[0].trim();
                if (par.startsWith("session_id=")) valor = par.substring("session_id=".length());
            }
        }
        return valor == null || valor.isEmpty() ? null : valor;
    }
}
