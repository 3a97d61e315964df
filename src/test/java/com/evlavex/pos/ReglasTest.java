/*
 * Unit-level tests of the account rules. The OdooAuth tests cover server candidates, redirects,
 * error classification and session checks. The SesionWeb tests cover the session cookie and the
 * same-server test, and the AppPrefs tests cover its defaults and fallbacks. Servers come either
 * from the shared fake Odoo in Entorno or from otro(), which answers every request with one fixed
 * status, Location and body.
 */
package com.evlavex.pos;

import static com.evlavex.pos.Entorno.CLAVE;
import static com.evlavex.pos.Entorno.USUARIO;
import static com.evlavex.pos.Entorno.otro;
import static com.evlavex.pos.OdooAuth.candidatos;
import static com.evlavex.pos.OdooAuth.verificar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    /**
     * Asserts that the call throws OdooAuth.Fallo and returns its tipo, so tests can compare
     * failure kinds.
     */
    private static int fallo(ThrowingRunnable r) {
        return assertThrows(OdooAuth.Fallo.class, r).tipo;
    }

    /** Un servidor que contesta a todo con ese error de JSON-RPC. */
    private static String error(String texto) throws Exception {
        // The message is pasted into the JSON unescaped, so callers pass only plain text.
        return otro(200, null, "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":200,\"message\":\"" + texto + "\"}}");
    }

    @Test
    public void candidatosDeLoQueSeEscribe() {
        // With no scheme, https is tried before http. The port is kept, the host is lowercased,
        // and the query and everything after it is dropped.
        assertEquals(List.of("https://demo.com:8069", "http://demo.com:8069"),
                candidatos(" Demo.com:8069?x=1/web "));
        // An explicit scheme limits the list to that scheme, and the space inside the host is
        // removed.
        assertEquals(List.of("http://miservidor.com"), candidatos("HTTP://mi servidor.COM/web#a"));
        assertEquals(List.of("https://a.b"), candidatos("hTTps://A.b#x/y"));
        assertEquals(List.of(), candidatos(" "));
        // Blank input or a URL with no host gives no candidates.
        assertEquals(List.of(), candidatos("https:///web"));
    }

    @Test
    public void sigueHastaDosRedirecciones() throws Exception {
        // Chain: a (301) to b with /web, then b (302) to odoo. That is two hops and succeeds,
        // while c adds a 307 in front, making three hops.
        String odoo = Entorno.odoo().url(), b = otro(302, odoo, ""), a = otro(301, b + "/web", ""),
                c = otro(307, a, "");
        assertEquals(odoo, OdooAuth.detectarServidor(a, false));
        assertEquals(OdooAuth.SERVIDOR, fallo(() -> OdooAuth.detectarServidor(c, false)));
    }

    @Test
    public void erroresDelServidorYRevisionDeSesion() throws Exception {
        ServidorOdoo odoo = Entorno.odoo();
        String url = odoo.url(), extrano = error("ValueError"), ambos = error("Access Denied: database");
        // An unrecognised JSON-RPC error counts as a server failure, while a message starting
        // "Access Denied" counts as bad credentials.
        assertEquals(OdooAuth.SERVIDOR, fallo(() -> OdooAuth.ingresar(extrano, "demo", USUARIO, CLAVE, false)));
        assertEquals(OdooAuth.CREDENCIALES, fallo(() -> OdooAuth.ingresar(ambos, "demo", USUARIO, CLAVE, false)));

        String id = OdooAuth.ingresar(url, "demo", USUARIO, CLAVE, false).id;
        assertEquals(OdooAuth.SESION_VALIDA, verificar(url, id, false));
        odoo.vencer(id);
        assertEquals(OdooAuth.SESION_VENCIDA, verificar(url, id, false));
        // An empty session id is reported as expired, not unknown.
        assertEquals(OdooAuth.SESION_VENCIDA, verificar(url, "", false));
        // An error response, an HTML page and an unreachable port give SESION_DESCONOCIDA, which
        // is distinct from an expired session.
        assertEquals(OdooAuth.SESION_DESCONOCIDA, verificar(extrano, id, false));
        assertEquals(OdooAuth.SESION_DESCONOCIDA, verificar(otro(200, null, "<html>"), id, false));
        assertEquals(OdooAuth.SESION_DESCONOCIDA, verificar("http://localhost:1", id, false));
    }

    @Test
    public void cookieDeSesionYMismoServidor() {
        String caja = "http://caja.example";
        // Cookies set before and after saving do not hide session_id, and an empty session_id
        // reads as none.
        CookieManager.getInstance().setCookie(caja, "a=1");
        SesionWeb.guardar(caja, "xyz");
        CookieManager.getInstance().setCookie(caja, "b=2");
        assertEquals("xyz", SesionWeb.actual(caja));
        SesionWeb.borrar(caja);
        assertNull(SesionWeb.actual(caja));
        CookieManager.getInstance().setCookie(caja, "session_id=");
        assertNull(SesionWeb.actual(caja));
        assertNull(SesionWeb.actual("http://otra.example"));

        // Host case is ignored, and the default ports 443 and 80 match a URL with no port. A
        // different port, a different scheme or a non-http URI does not match.
        assertTrue(SesionWeb.mismoServidor("https://caja.example", Uri.parse("https://CAJA.example:443/pos/web")));
        assertTrue(SesionWeb.mismoServidor("http://caja.example:80", Uri.parse("http://caja.example/x")));
        assertFalse(SesionWeb.mismoServidor(caja, Uri.parse("http://caja.example:8069/")));
        assertFalse(SesionWeb.mismoServidor(caja, Uri.parse("https://caja.example/")));
        assertFalse(SesionWeb.mismoServidor(caja, Uri.parse("mailto:a@caja.example")));
    }

    @Test
    public void preferencias() {
        AppPrefs p = new AppPrefs(RuntimeEnvironment.getApplication());
        p.guardarCuenta("http://s", "demo", "ana", "Ana", "clave", false);
        // Closing the account drops only the password and the account flag; the server and user
        // stay for the next login.
        p.cerrarCuenta();
        assertFalse(p.tieneCuenta());
        assertEquals("", p.contrasena());
        assertEquals("http://s", p.servidor());
        assertEquals("ana", p.usuario());

        // "2" is stored as MODO_MOVIL, and an unknown stored value such as "x" also reads back as
        // MODO_MOVIL.
        p.setModoPantalla("2");
        assertEquals(AppPrefs.MODO_MOVIL, RuntimeEnvironment.getApplication()
                .getSharedPreferences("evlavex_pos", 0).getString("modo", null));
        p.setModoPantalla(AppPrefs.MODO_ESCRITORIO);
        assertEquals(AppPrefs.MODO_ESCRITORIO, p.modoPantalla());
        RuntimeEnvironment.getApplication().getSharedPreferences("evlavex_pos", 0).edit().putString("modo", "x").commit();
        assertEquals(AppPrefs.MODO_MOVIL, p.modoPantalla());

        assertEquals(AppPrefs.ORIENTACION_VERTICAL, p.orientacion());
        // A new AppPrefs is built after changing the qualifiers, and a 600dp-wide screen defaults
        // to automatic orientation instead of portrait.
        RuntimeEnvironment.setQualifiers("sw600dp");
        assertEquals(AppPrefs.ORIENTACION_AUTO, new AppPrefs(RuntimeEnvironment.getApplication()).orientacion());
    }
}
