// Stand-in de pruebas, no el servidor real: imita lo que la app usa de un Odoo y del portal de
// actualizaciones (https://actualizaciones.example) con usuarios, bases, sesiones y publicación
// propios. Uso: java stubs/servidor/ServidorOdoo.java http=8069 https=8443 usuario=admin:admin[:Nombre]
// base=demo apk=pos.apk version=1.1.0 codigo=2 [minimo=1] [obligatoria=true] [notas=…] [paquete=…]
// [certificados=carpeta] [listar=false: /web/database/list da AccessDenied]. Puerto 0 = uno libre;
// sin https= no hay canal seguro. GET /stub/vencer [?sesion=id] vence una sesión (o todas).
package servidor;

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.net.ssl.*;

public final class ServidorOdoo {

    /** Lo que publica el portal; las pruebas cambian sus campos (también para anunciar mal). */
    public static final class Publicacion {
        public volatile String paquete = "com.evlavex.pos", nombre = "", notas = "";
        public volatile int codigo, minimo;
        public volatile boolean obligatoria;
        public volatile Path archivo;
        /** null y -1: se calculan del archivo; otro valor se anuncia tal cual. */
        public volatile String sha256, url;
        public volatile long tamano = -1;
    }

    private static final class Usuario {
        int uid;
        String nombre;
        volatile String clave;
    }

    private static final class Sesion {
        final String csrf = aleatorio();
        volatile String db;
        volatile Usuario usuario;
    }

    /** Contraseña de llaves.p12 y confianza.p12. */
    public static final String CLAVE_CONFIANZA = "changeit";
    private static final String PORTAL = "actualizaciones.example", DESCARGAS = "/evlavex/apps/download/";
    private static final String HTML = "text/html; charset=utf-8", JSON = "application/json";
    private static final SecureRandom AZAR = new SecureRandom();
    /** Código de barras, nombre y precio de lo que vende la caja. */
    private static final String[][] PRODUCTOS = {{"7501234567890", "Agua 600 ml", "12.50"},
            {"7501055300075", "Refresco 355 ml", "18.00"}, {"7500478004521", "Pan de caja", "42.90"}};

    /** "MÉTODO /ruta?consulta" de cada petición recibida, en orden. */
    public final List<String> rutas = new CopyOnWriteArrayList<>();
    public final Publicacion publicacion = new Publicacion();
    private final Map<String, Usuario> usuarios = new ConcurrentHashMap<>();
    private final List<String> bases = new CopyOnWriteArrayList<>();
    /**
     * Sessions live only in this in-memory map and are lost when the process stops; real Odoo
     * keeps sessions in a file store that survives restarts.
     */
    private final Map<String, Sesion> sesiones = new ConcurrentHashMap<>();
    private final ExecutorService hilos = Executors.newCachedThreadPool();
    private boolean listar = true;
    private HttpServer http;
    private HttpsServer https;
    private Path confianza, certificado;

    public static void main(String[] args) throws Exception {
        ServidorOdoo s = iniciar(args);
        System.out.println("Odoo: " + s.url());
        if (s.https != null) System.out.println("Odoo y portal: " + s.urlSegura()
                + "\nCertificado: " + s.certificado + "\nConfianza: " + s.confianza);
    }

    /** Con los mismos argumentos que la línea de órdenes. */
    public static ServidorOdoo iniciar(String... args) throws Exception {
        ServidorOdoo s = new ServidorOdoo();
        Publicacion p = s.publicacion;
        int puerto = 0, seguro = -1;
        Path carpeta = Path.of(System.getProperty("java.io.tmpdir"), "servidor-odoo");
        for (String a : args) {
            String k = a.substring(0, Math.max(0, a.indexOf('='))), v = a.substring(k.length() + 1);
            switch (k) {
                case "http" -> puerto = Integer.parseInt(v);
                case "https" -> seguro = Integer.parseInt(v);
                case "usuario" -> {
                    String[] d = v.split(":", 3);
                    Usuario u = new Usuario();
                    u.uid = s.usuarios.size() + 2;
                    u.clave = d[1];
                    u.nombre = d[d.length > 2 ? 2 : 0];
                    s.usuarios.put(d[0], u);
                }
                case "base" -> s.bases.add(v);
                case "apk" -> p.archivo = Path.of(v);
                case "paquete" -> p.paquete = v;
                case "version" -> p.nombre = v;
                case "codigo" -> p.codigo = Integer.parseInt(v);
                case "minimo" -> p.minimo = Integer.parseInt(v);
                case "obligatoria" -> p.obligatoria = Boolean.parseBoolean(v);
                case "notas" -> p.notas = v;
                case "certificados" -> carpeta = Path.of(v);
                case "listar" -> s.listar = Boolean.parseBoolean(v);
                default -> throw new IllegalArgumentException("Argumento desconocido: " + a);
            }
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        s.http = s.escuchar(HttpServer.create(new InetSocketAddress(local, puerto), 0));
        if (seguro >= 0) {
            HttpsServer tls = HttpsServer.create(new InetSocketAddress(local, seguro), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(s.contextoTls(carpeta)));
            s.https = s.escuchar(tls);
        }
        return s;
    }

    private <T extends HttpServer> T escuchar(T servidor) {
        servidor.createContext("/", this::atender);
        servidor.setExecutor(hilos);
        servidor.start();
        return servidor;
    }

    public String url() { return "http://localhost:" + http.getAddress().getPort(); }

    /** null sin https=. */
    public String urlSegura() { return https == null ? null : "https://localhost:" + https.getAddress().getPort(); }

    /** Almacén PKCS12 (clave CLAVE_CONFIANZA) con el certificado del portal como de confianza. */
    public Path confianza() { return confianza; }

    /** Termina una sesión como si hubiera caducado en el servidor. */
    public boolean vencer(String sesion) { return sesion != null && sesiones.remove(sesion) != null; }

    public void vencerTodas() { sesiones.clear(); }

    /** Como en Odoo, cambiar la clave cierra las sesiones de ese usuario. */
    public void cambiarClave(String usuario, String clave) {
        Usuario u = usuarios.get(usuario);
        u.clave = clave;
        sesiones.values().removeIf(s -> s.usuario == u);
    }

    public void detener() {
        http.stop(0);
        if (https != null) https.stop(0);
        hilos.shutdownNow();
    }

    /** La llave se crea una vez por carpeta: el almacén de confianza vale entre arranques y JVM. */
    private SSLContext contextoTls(Path carpeta) throws Exception {
        char[] clave = CLAVE_CONFIANZA.toCharArray();
        Path llaves = Files.createDirectories(carpeta).resolve("llaves.p12");
        Path nuevo = carpeta.resolve(aleatorio() + ".p12");
        if (!Files.exists(llaves)) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool")
                    .toString(), "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + PORTAL, "-ext", "san=dns:" + PORTAL,
                    "-storetype", "PKCS12", "-keystore", nuevo.toString(),
                    "-storepass", CLAVE_CONFIANZA, "-keypass", CLAVE_CONFIANZA).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool terminó con " + p.exitValue());
            try {
                Files.move(nuevo, llaves);
            } catch (FileAlreadyExistsException otraJvmLaCreo) {
                Files.delete(nuevo);
            }
        }
        KeyStore ks = KeyStore.getInstance(llaves.toFile(), clave);
        Certificate cert = ks.getCertificate("portal");
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        almacen.load(null, null);
        almacen.setCertificateEntry(PORTAL, cert);
        try (OutputStream out = Files.newOutputStream(nuevo)) { almacen.store(out, clave); }
        confianza = Files.move(nuevo, carpeta.resolve("confianza.p12"), StandardCopyOption.ATOMIC_MOVE);
        certificado = Files.writeString(carpeta.resolve("portal.pem"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, clave);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void atender(HttpExchange x) {
        try {
            rutas.add(x.getRequestMethod() + " " + x.getRequestURI());
            String ruta = x.getRequestURI().getPath();
            String texto = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> consulta = campos(x.getRequestURI().getRawQuery());
            String id = cookie(x);
            Sesion s = sesiones.get(id);
            boolean dentro = s != null && s.usuario != null;
            Path apk = publicacion.archivo;
            switch (ruta) {
                case "/web/webclient/version_info" ->
                        rpc(x, texto, "{\"server_version\":\"17.0\",\"server_serie\":\"17.0\"}");
                case "/web/database/list" -> {
                    StringJoiner lista = new StringJoiner(",", "[", "]");
                    bases.forEach(b -> lista.add(js(b)));
                    if (listar) rpc(x, texto, lista.toString());
                    else error(x, texto, 200, "odoo.exceptions.AccessDenied", "Access Denied");
                }
                case "/web/session/authenticate" -> autenticar(x, texto);
                // Only uid, name and db are returned, with false for the missing ones; real Odoo's
                // session info carries many more fields, such as user_context.
                case "/web/session/get_session_info" -> rpc(x, texto, "{\"uid\":"
                        + (dentro ? s.usuario.uid + ",\"name\":" + js(s.usuario.nombre) : "false,\"name\":false")
                        + ",\"db\":" + (s != null && s.db != null ? js(s.db) : "false") + "}");
                case "/web/session/check" -> {
                    if (dentro) rpc(x, texto, "null");
                    else error(x, texto, 100, "odoo.http.SessionExpiredException", "Session expired");
                }
                case "/web/session/destroy" -> {
                    vencer(id);
                    rpc(x, texto, "null");
                }
                case "/web/login" -> ingreso(x, s, id, texto, consulta);
                // A fixed page with three products and a keyboard-style scanner script stands in
                // for real Odoo's full point-of-sale client application.
                case "/pos/web", "/pos/web/" -> {
                    if (dentro) enviar(x, 200, HTML, caja(s, consulta.getOrDefault("m", "")));
                    else redirigir(x, "/web/login");
                }
                case "/stub/vencer" -> {
                    String cual = consulta.get("sesion");
                    if (cual == null) vencerTodas();
                    enviar(x, 200, "text/plain", cual == null || vencer(cual) ? "vencida" : "no existe");
                }
                case "/evlavex/apps/api/v1/pos/latest" -> ultima(x, consulta);
                // Real Odoo serves /web, /web/session/logout and /web/database/selector, but here
                // they get 404. The login redirect sends the browser to /web, the page links to
                // logout, and the selector is the target when several bases match none. Any other
                // route not handled above also gets 404.
                default -> {
                    if (ruta.startsWith("/report/pdf/")) reporte(x, s, dentro, ruta.substring(12),
                            texto.isEmpty() ? consulta : campos(texto));
                    else if (apk != null && ruta.equals(DESCARGAS + apk.getFileName())) {
                        enviar(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                    } else enviar(x, 404, "text/plain", "No encontrado");
                }
            }
        } catch (Exception e) {
            try { enviar(x, 500, "text/plain", "Error: " + e); } catch (Exception ignorado) { }
        } finally {
            x.close();
        }
    }

    private void autenticar(HttpExchange x, String texto) throws IOException {
        String db = param(texto, "db");
        Usuario u = validar(param(texto, "login"), param(texto, "password"));
        if (!bases.contains(db)) {
            error(x, texto, 200, "psycopg2.OperationalError", "database \"" + db + "\" does not exist");
        } else if (u == null) {
            error(x, texto, 200, "odoo.exceptions.AccessDenied", "Access Denied");
        } else {
            Sesion s = new Sesion();
            s.db = db;
            s.usuario = u;
            rpc(x, texto, "{\"uid\":" + u.uid + ",\"name\":" + js(u.nombre) + ",\"db\":" + js(db)
                    + ",\"session_id\":" + js(abrir(x, s)) + "}");
        }
    }

    /** GET: formulario con csrf en una sesión anónima. POST: lo comprueba y entra. */
    private void ingreso(HttpExchange x, Sesion s, String id, String texto,
                         Map<String, String> consulta) throws IOException {
        if ("POST".equals(x.getRequestMethod())) {
            Map<String, String> f = campos(texto);
            Usuario u = validar(f.get("login"), f.get("password"));
            if (s == null || !s.csrf.equals(f.get("csrf_token"))) {
                enviar(x, 400, HTML, "<p>Session expired (invalid CSRF token)</p>");
            } else if (u == null || s.db == null) {
                enviar(x, 200, HTML, formulario(s.csrf, true));
            } else {
                sesiones.remove(id);
                s.usuario = u;
                abrir(x, s);
                redirigir(x, "/web");
            }
            return;
        }
        // Elige la base: ?db=, la de la sesión o la única; con varias y ninguna, al selector.
        String db = consulta.get("db");
        if (!bases.contains(db)) db = s != null && s.db != null ? s.db : bases.size() == 1 ? bases.get(0) : null;
        if (db == null && bases.size() > 1) {
            redirigir(x, "/web/database/selector");
            return;
        }
        if (s == null) abrir(x, s = new Sesion());
        else x.getResponseHeaders().add("Set-Cookie", "session_id=" + id + "; Path=/; HttpOnly");
        s.db = db;
        enviar(x, 200, HTML, formulario(s.csrf, false));
    }

    private void reporte(HttpExchange x, Sesion s, boolean dentro, String nombre,
                         Map<String, String> consulta) throws IOException {
        if (!dentro) {
            redirigir(x, "/web/login");
            return;
        }
        nombre = nombre.replaceAll("/.*|[^\\w.]", "");
        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + nombre + ".pdf\"");
        // Real Odoo renders the named report from its templates. Here it is always a one-line PDF
        // that names the report, the ids, the user and the base, and the ids are not checked
        // against any record.
        enviar(x, 200, "application/pdf", pdf("Reporte " + nombre + " " + consulta.getOrDefault("ids", "")
                + " - " + s.usuario.nombre + " (" + s.db + ")"));
    }

    /** Portal: tamaño y sha256 salen del archivo en cada consulta, salvo que se fijen. */
    private void ultima(HttpExchange x, Map<String, String> consulta) throws Exception {
        Publicacion p = publicacion;
        if (p.archivo == null || !p.paquete.equals(consulta.get("package_name"))) {
            enviar(x, 404, JSON, "{\"ok\":false,\"error\":\"app_not_found\"}");
            return;
        }
        byte[] apk = Files.readAllBytes(p.archivo);
        int puerto = https == null ? 443 : https.getAddress().getPort();
        String url = p.url != null ? p.url : "https://" + PORTAL + (puerto == 443 ? "" : ":" + puerto)
                + DESCARGAS + p.archivo.getFileName();
        String pedido = consulta.getOrDefault("version_code", "");
        enviar(x, 200, JSON, "{\"ok\":true,\"update_available\":"
                + (p.codigo > (pedido.matches("\\d+") ? Integer.parseInt(pedido) : 0))
                + ",\"release\":{\"package_name\":" + js(p.paquete) + ",\"version_name\":" + js(p.nombre)
                + ",\"version_code\":" + p.codigo + ",\"minimum_supported_code\":" + p.minimo
                + ",\"mandatory\":" + p.obligatoria + ",\"release_notes\":" + js(p.notas)
                + ",\"file_size\":" + (p.tamano >= 0 ? p.tamano : apk.length)
                + ",\"sha256\":" + js(p.sha256 != null ? p.sha256
                        : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                + ",\"download_url\":" + js(url) + "}}");
    }

    private static String formulario(String csrf, boolean fallo) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Login | Odoo</title></head><body>"
                + "<form method=\"post\" action=\"/web/login\">"
                + "<input type=\"hidden\" name=\"csrf_token\" value=\"" + csrf + "\"/>"
                + (fallo ? "<div class=\"alert alert-danger\" role=\"alert\">Wrong login/password</div>" : "")
                + "<input name=\"login\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"hidden\" name=\"redirect\" value=\"\"/><button>Log in</button></form></body></html>";
    }

    /** Catálogo, orden abierta y lector tipo teclado: junta e.key hasta Enter. */
    private static String caja(Sesion s, String modo) {
        StringBuilder lista = new StringBuilder(), datos = new StringBuilder();
        for (String[] p : PRODUCTOS) {
            lista.append("<li>").append(p[1]).append(" $").append(p[2]).append(' ').append(p[0]);
            datos.append(js(p[0])).append(":[").append(js(p[1])).append(',').append(p[2]).append("],");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Punto de venta</title></head><body>"
                + "<h1>Punto de venta</h1><p>" + escapar(s.usuario.nombre) + " \u00b7 " + escapar(s.db) + " \u00b7 " + escapar(modo)
                + "</p><ul>" + lista + "</ul><h2>Orden</h2><ol id=\"orden\"></ol><p id=\"total\">Total: $0.00</p>"
                + "<button onclick=\"window.print()\">Imprimir</button> "
                + "<a href=\"/report/pdf/pos.order?ids=1\">Ticket PDF</a> "
                + "<a href=\"/web/session/logout\">Cerrar sesi\u00f3n</a><script>"
                + "var productos={" + datos + "},orden=[],lectura='';"
                + "document.addEventListener('keydown',function(e){if(e.key==='Enter'){agregar(lectura);"
                + "lectura='';}else if(e.key&&e.key.length===1)lectura+=e.key;});"
                + "function agregar(c){var p=productos[c],t=0;if(!p)return false;orden.push(p);"
                + "document.getElementById('orden').innerHTML=orden.map(function(o){t+=o[1];"
                + "return '<li>'+o[0]+' $'+o[1].toFixed(2)}).join('');"
                + "document.getElementById('total').textContent='Total: $'+t.toFixed(2);return true}"
                + "</script></body></html>";
    }

    /** PDF de una página con una línea; xref con los desplazamientos reales. */
    private static byte[] pdf(String linea) {
        String texto = "BT /F1 14 Tf 50 780 Td (" + linea.replaceAll("[()\\\\]", "\\\\$0") + ") Tj ET";
        String[] objetos = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + texto.length() + ">>\nstream\n" + texto + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < objetos.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        return (pdf + "xref\n0 6\n0000000000 65535 f \n" + xref + "trailer\n<< /Size 6 /Root 1 0 R >>\n"
                + "startxref\n" + pdf.length() + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private Usuario validar(String login, String clave) {
        Usuario u = login == null ? null : usuarios.get(login);
        return u != null && u.clave.equals(clave) ? u : null;
    }

    /** Guarda la sesión con un id nuevo y lo manda en Set-Cookie. */
    private String abrir(HttpExchange x, Sesion s) {
        String id = aleatorio();
        sesiones.put(id, s);
        x.getResponseHeaders().add("Set-Cookie", "session_id=" + id + "; Path=/; HttpOnly");
        return id;
    }

    private static void rpc(HttpExchange x, String peticion, String resultado) throws IOException {
        responder(x, peticion, "\"result\":" + resultado);
    }

    /** Como Odoo: código 100 para sesión vencida, 200 para el resto. */
    private static void error(HttpExchange x, String peticion, int codigo, String nombre, String detalle)
            throws IOException {
        // The error data carries only name and message; real Odoo also sends debug, arguments and
        // context.
        responder(x, peticion, "\"error\":{\"code\":" + codigo + ",\"message\":\""
                + (codigo == 100 ? "Odoo Session Expired" : "Odoo Server Error") + "\",\"data\":{\"name\":" + js(nombre) + ",\"message\":" + js(detalle) + "}}");
    }

    private static void responder(HttpExchange x, String peticion, String miembro) throws IOException {
        Matcher id = Pattern.compile("[{,]\\s*\"id\"\\s*:\\s*(-?\\d+|\"[^\"]*\")").matcher(peticion);
        enviar(x, 200, JSON, "{\"jsonrpc\":\"2.0\",\"id\":" + (id.find() ? id.group(1) : "null") + ","
                + miembro + "}");
    }

    private static void redirigir(HttpExchange x, String destino) throws IOException {
        x.getResponseHeaders().set("Location", destino);
        x.sendResponseHeaders(303, -1);
    }

    private static void enviar(HttpExchange x, int codigo, String tipo, Object cuerpo) throws IOException {
        byte[] b = cuerpo instanceof byte[] bytes ? bytes : cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(codigo, b.length);
        x.getResponseBody().write(b);
    }

    private static String cookie(HttpExchange x) {
        Matcher m = Pattern.compile("(?:^|;)\\s*session_id=([^;\\s]*)")
                .matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        return m.find() ? m.group(1) : "";
    }

    /** a=1&b=2 (consulta o formulario) → mapa decodificado. */
    private static Map<String, String> campos(String texto) {
        Map<String, String> mapa = new HashMap<>();
        for (String par : texto == null ? new String[0] : texto.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) mapa.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return mapa;
    }

    /** Texto de una clave JSON, o null; basta para lo que arma org.json. */
    private static String param(String json, String clave) {
        // The first string value under that key anywhere in the body is taken, at any nesting
        // depth. Real Odoo reads it from the params object, so a number value is not found here
        // and an earlier nested key of the same name wins.
        Matcher m = Pattern.compile("[{,]\\s*\"" + clave + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher e = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder b = new StringBuilder();
        while (e.find()) {
            String c = e.group(1);
            int k = "btnfr".indexOf(c);
            e.appendReplacement(b, Matcher.quoteReplacement(c.length() > 1
                    ? String.valueOf((char) Integer.parseInt(c.substring(1), 16))
                    : k >= 0 ? "\b\t\n\f\r".substring(k, k + 1) : c));
        }
        return e.appendTail(b).toString();
    }

    private static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < ' ' || c == '<') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String escapar(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String aleatorio() { return String.format("%040x", new BigInteger(160, AZAR)); }
}
