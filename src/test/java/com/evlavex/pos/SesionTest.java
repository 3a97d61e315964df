/*
 * Tests for how the cash register keeps its Odoo web session alive. Each scenario expires the
 * session on the fake server, triggers one renewal path, and waits for a different, valid session
 * cookie. The paths are resuming, idle time, the test broadcast, and the page being redirected to
 * /web/login. When renewal cannot succeed, the register either reopens the login screen with a
 * message or offers a retry.
 */
package com.evlavex.pos;

import static com.evlavex.pos.Entorno.CLAVE;
import static com.evlavex.pos.Entorno.NOMBRE;
import static com.evlavex.pos.Entorno.USUARIO;
import static com.evlavex.pos.Entorno.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Map;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class SesionTest {

    /** Vence la sesión en el servidor, hace entrar por via y espera otra cookie válida. */
    private static void renovada(Runnable via) throws Exception {
        String url = Entorno.odoo().url(), antes = SesionWeb.actual(url);
        Entorno.odoo().vencer(antes);
        via.run();
        esperar(() -> !antes.equals(SesionWeb.actual(url)));
        assertEquals(OdooAuth.SESION_VALIDA, OdooAuth.verificar(url, SesionWeb.actual(url), false));
    }

    /** La página manda a <srv>/web/login en el marco principal. */
    private static boolean alIngreso(PosActivity caja, String srv) {
        WebView web = Entorno.web(caja);
        Uri u = Uri.parse(srv + "/web/login");
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private static PosActivity caja(String srv, String clave) {
        // The account is saved with the given password before the activity is built, so the
        // register starts with that server and password.
        new AppPrefs(RuntimeEnvironment.getApplication()).guardarCuenta(srv, "demo", USUARIO, NOMBRE, clave, false);
        return Robolectric.buildActivity(PosActivity.class).setup().get();
    }

    private static String aviso(PosActivity caja) {
        Intent i = shadowOf(caja).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("mensaje");
    }

    @Test
    public void laRevisionRenuevaLaSesionVencidaConLaClaveGuardada() throws Exception {
        ActivityController<PosActivity> c = Entorno.caja();
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        // Renewal is triggered by resuming after 6 idle minutes, then by 4 and 10 more idle
        // minutes, then by the test broadcast.
        renovada(() -> { principal.idleFor(Duration.ofMinutes(6)); c.pause().resume(); });
        renovada(() -> principal.idleFor(Duration.ofMinutes(4)));
        renovada(() -> principal.idleFor(Duration.ofMinutes(10)));
        renovada(() -> c.get().sendBroadcast(new Intent("com.evlavex.pos.PRUEBA_SESION")));
        assertEquals("demo", new AppPrefs(c.get()).baseDatos());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void elIngresoDeLaWebRenuevaYRecargaLaCaja() throws Exception {
        PosActivity caja = Entorno.caja().get();
        String url = Entorno.odoo().url();
        Entorno.web(caja).loadUrl("about:blank");
        renovada(() -> assertTrue(alIngreso(caja, url)));
        assertEquals(url + "/pos/web?m=1", shadowOf(Entorno.web(caja)).getLastLoadedUrl());
        assertFalse(caja.isFinishing());
    }

    @Test
    public void sinPoderRenovarVuelveAlIngresoOOfreceReintentar() throws Exception {
        ServidorOdoo odoo = Entorno.odoo();
        PosActivity cambiada = caja(odoo.url(), CLAVE);
        // With the server's password changed, the saved password fails. The finally block restores
        // it so later uses of the same server still accept CLAVE.
        odoo.cambiarClave(USUARIO, "otra");
        try {
            alIngreso(cambiada, odoo.url());
            esperar(cambiada::isFinishing);
        } finally {
            odoo.cambiarClave(USUARIO, CLAVE);
        }
        assertEquals("No se pudo renovar la sesión: Usuario o contraseña incorrectos.", aviso(cambiada));

        PosActivity sinClave = caja(odoo.url(), "");
        alIngreso(sinClave, odoo.url());
        // With no saved password, the register finishes without waiting for the server.
        assertTrue(sinClave.isFinishing());
        assertEquals("La sesión venció. Ingresa tu contraseña para continuar.", aviso(sinClave));

        PosActivity sinRed = caja("http://localhost:1", CLAVE);
        alIngreso(sinRed, "http://localhost:1");
        View reintentar = sinRed.findViewById(R.id.carga_reintentar);
        // An unreachable server does not send the user back to login; the retry button appears
        // instead.
        esperar(() -> reintentar.getVisibility() == View.VISIBLE);
        assertEquals("Sin conexión con el servidor",
                ((TextView) sinRed.findViewById(R.id.carga_titulo)).getText().toString());
    }
}
