/*
 * Drives the settings screen the way the page does: the caja (PosActivity with a stored account)
 * calls the bridge's openSettings, and SettingsActivity is built from the intent the caja started
 * for a result. Helpers find views by their visible text, click them while draining the main
 * looper, and hand the settings result code back to the caja through receiveResult. Each test can
 * then check what the caja did with that code: reload, logout, applied preferences or exit. The
 * fields are shared between abrir and volver, so abrir must run before hay, tocar or volver.
 */
package com.evlavex.pos;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static com.evlavex.pos.Entorno.*;
import static com.evlavex.pos.SettingsActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    /**
     * Built on the first abrir and reused, so a second abrir opens settings again over the same
     * caja and WebView.
     */
    PosActivity caja;
    /**
     * The intent the caja started for a result; volver passes it back so the caja can match the
     * reply to its request.
     */
    Intent pedido;
    ActivityController<SettingsActivity> ajustes;
    SettingsActivity a;

    /** Como la página: EvlavexNative.openSettings(). */
    void abrir() throws Exception {
        if (caja == null) caja = caja().get();
        puente(caja, "openSettings");
        // Consumes the queued start, so every abrir needs its own openSettings call.
        pedido = shadowOf(caja).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), pedido.getComponent().getClassName());
        // setup runs create, start and resume, so the views exist before hay and tocar search
        // them.
        a = (ajustes = Robolectric.buildActivity(SettingsActivity.class, pedido).setup()).get();
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains t, so a fragment such as "está
     * oculto" is enough.
     */
    boolean hay(String t) { return vista(a.getWindow().getDecorView(), t) != null; }

    void tocar(String t) {
        // An absent text fails here with a NullPointerException; principal then runs the work the
        // click posted.
        vista(a.getWindow().getDecorView(), t).performClick();
        principal();
    }

    /** Entrega a la caja el resultado de Ajustes. */
    int volver(boolean atras) {
        // With atras false, the settings screen is expected to have finished by itself after the
        // tapped action.
        if (atras) a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        int r = shadowOf(a).getResultCode();
        // Data is null, so the caja gets only the code; the code is returned for comparison.
        shadowOf(caja).receiveResult(pedido, r, null);
        principal();
        return r;
    }

    /**
     * The last URL the caja's WebView loaded, which shows whether a result reloaded the page.
     */
    String cargada() { return shadowOf(web(caja)).getLastLoadedUrl(); }

    @Test
    public void cuentaYModoDePantalla() throws Exception {
        abrir();
        // The account line, the server URL and the database "demo" come from Entorno.conCuenta.
        for (String t : new String[] {"Ana Cajera  ·  cajero", odoo().url(), "demo"}) assertTrue(t, hay(t));
        tocar("Escritorio");
        assertEquals(RESULTADO_RECARGAR, volver(true));
        assertTrue(cargada().endsWith("/pos/web?m=0"));

        // Moving the WebView to /odoo first makes the second round visible: toggling back to the
        // current mode returns RESULT_OK and the page stays put.
        web(caja).loadUrl(odoo().url() + "/odoo");
        abrir();
        tocar("Móvil");
        tocar("Escritorio");
        assertEquals(Activity.RESULT_OK, volver(true));
        assertTrue(cargada().endsWith("/odoo"));
    }

    @Test
    public void cerrarSesionPreguntaYCierraLaCuenta() throws Exception {
        abrir();
        var rutas = odoo().rutas;
        // Cleared so the final check can only be satisfied by the destroy request this logout
        // sends.
        rutas.clear();
        tocar("Cerrar sesión en este equipo");
        // The first tap only asks for confirmation; settings stays open until the positive button.
        assertFalse(a.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        principal();
        assertEquals(RESULTADO_CERRAR_CUENTA, volver(false));
        assertTrue(caja.isFinishing());
        assertFalse(new AppPrefs(caja).tieneCuenta());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(caja).getNextStartedActivity().getComponent().getClassName());
        // The destroy request can arrive after the result, so esperar polls until the stub server
        // records it.
        esperar(() -> rutas.contains("POST /web/session/destroy"));
    }

    @Test
    public void preferenciasGuardadasYAplicadasYEstadosDelSistema() throws Exception {
        ShadowPowerManager energia = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(PowerManager.class));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Battery optimization on and notifications denied, so both warnings and their action
        // buttons show.
        energia.setIgnoringBatteryOptimizations("com.evlavex.pos", false);
        app.denyPermissions(POST_NOTIFICATIONS);
        abrir();
        assertTrue(hay("puede cerrar la caja") && hay("Permitir sin restricciones"));
        assertTrue(hay("está oculto") && hay("Activar el aviso"));
        energia.setIgnoringBatteryOptimizations("com.evlavex.pos", true);
        app.grantPermissions(POST_NOTIFICATIONS);
        // Pause and resume make settings read the system state again after the shadows change.
        ajustes.pause().resume();
        assertTrue(hay("no suspenderá") && !hay("Permitir sin restricciones"));
        assertTrue(hay("está activo") && !hay("Activar el aviso"));

        // Each tap flips a preference: from the defaults, landscape and keep-screen-on turn on
        // while sound and vibration turn off.
        for (String t : new String[] {"Horizontal", "Mantener la pantalla", "Sonido al leer", "Vibrar al leer"}) {
            tocar(t);
        }
        // Preference changes return RESULT_OK, not a reload, yet the caja still applies them.
        assertEquals(Activity.RESULT_OK, volver(true));
        AppPrefs prefs = new AppPrefs(caja);
        assertFalse(prefs.sonidoEscaner() || prefs.vibracionEscaner());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, caja.getRequestedOrientation());
        assertTrue((caja.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void recargarYCerrarLaAplicacion() throws Exception {
        abrir();
        web(caja).loadUrl(odoo().url() + "/odoo");
        tocar("Volver a cargar la caja");
        assertEquals(RESULTADO_RECARGAR, volver(false));
        // The reload action goes back to the POS in the default mode m=1, not to the current /odoo
        // page.
        assertTrue(cargada().endsWith("/pos/web?m=1"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Nothing stopped yet, so the next check sees only the stop caused by closing the app.
        assertNull(app.getNextStoppedService());
        abrir();
        tocar("Cerrar la aplicación");
        assertEquals(RESULTADO_SALIR, volver(false));
        assertTrue(caja.isFinishing());
        assertEquals(KeepAliveService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
    }
}
