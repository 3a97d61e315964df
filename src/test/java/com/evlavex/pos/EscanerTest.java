/*
 * Robolectric tests of the barcode scanner in the cash-register activity (PosActivity). They cover
 * the camera feature and permission checks, the scanner panel with its status chip and torch
 * button, and how each read is passed to the page through evaluateJavascript. They also cover how
 * the page's JSON answer becomes chip text and how repeated or fast reads are filtered. Reads are
 * injected through a test-only broadcast instead of the camera. A fresh activity and WebView are
 * built before each test and shared by the helpers below.
 */
package com.evlavex.pos;

import static android.Manifest.permission.CAMERA;
import static com.evlavex.pos.Entorno.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EscanerTest {
    final Application app = RuntimeEnvironment.getApplication();
    PosActivity caja;
    WebView w;

    /**
     * Each test starts with a camera and a flash reported present. Later, camara(false) flips only
     * the camera feature.
     */
    @Before public void abrir() throws Exception {
        camara(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        caja = caja().get();
        w = web(caja);
    }

    void camara(boolean hay) { shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, hay); }

    /**
     * A read goes in as the PRUEBA_LECTURA broadcast with the code in the extra "codigo".
     * Entorno's principal() follows, and only then do the tests inspect the evaluated JavaScript.
     */
    void lee(String codigo) {
        app.sendBroadcast(new Intent("com.evlavex.pos.PRUEBA_LECTURA").putExtra("codigo", codigo));
        principal();
    }

    /**
     * Only the identity of this object tells whether a read was forwarded. A new callback means a
     * new evaluateJavascript call, and an unchanged one means the read was dropped; llega depends
     * on this.
     */
    ValueCallback<String> respuesta() { return shadowOf(w).getLastEvaluatedJavascriptCallback(); }

    String chip() { return ((TextView) caja.findViewById(R.id.estado_escaner)).getText().toString(); }

    boolean abierto() { return caja.findViewById(R.id.panel_escaner).getVisibility() == View.VISIBLE; }

    /** scan() de la página; si pide la cámara, se contesta. */
    void escanear(boolean... concede) throws Exception {
        puente(caja, "scan");
        if (concede.length > 0) assertArrayEquals(new String[] {CAMERA}, permiso(caja, concede[0]));
    }

    @Test public void escanearPideLaCamaraYLlevaElCodigoALaCaja() throws Exception {
        // A missing camera is reported by a toast before any permission is asked.
        camara(false);
        escanear();
        assertEquals("Este equipo no tiene c\u00e1mara.", ShadowToast.getTextOfLatestToast());
        camara(true);
        escanear(false);
        assertFalse(abierto());
        assertEquals("Sin permiso de c\u00e1mara no se puede escanear.", ShadowToast.getTextOfLatestToast());
        escanear(true);
        assertTrue(abierto());
        assertEquals("Apunta al c\u00f3digo de barras", chip());
        // The code reaches the page as EvlavexApp.onScan guarded by window.EvlavexApp, so a page
        // without that object evaluates to null.
        lee("7501234567890");
        assertEquals("window.EvlavexApp ? EvlavexApp.onScan(\"7501234567890\") : null",
                shadowOf(w).getLastEvaluatedJavascript());
        assertEquals("7501234567890", chip());
        // An "agregado" answer renders as a check mark, the product name, then two spaces, a
        // middle dot, two spaces and the quantity.
        respuesta().onReceiveValue("{\"estado\":\"agregado\",\"nombre\":\"Agua 600 ml\",\"cantidad\":2}");
        assertEquals("\u2713 Agua 600 ml  \u00b7  2", chip());
        View linterna = caja.findViewById(R.id.boton_linterna);
        linterna.performClick();
        assertEquals(1f, linterna.getAlpha(), 0);
        caja.findViewById(R.id.boton_cerrar_escaner).performClick();
        assertFalse(abierto());
        escanear();
        assertTrue(abierto());
        // Alpha 1 means the torch is on; after closing and reopening the panel the button is back
        // at 0.85.
        assertEquals(0.85f, linterna.getAlpha(), 0);
        linterna.performClick();
        assertEquals(1f, linterna.getAlpha(), 0);
        // Back closes the open panel instead of sending the task to the background.
        caja.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(abierto());
        assertFalse(shadowOf(caja).isTaskMovedToBack());
    }

    @Test public void difusionesDePrueba() throws Exception {
        lee("7501234567890");
        ValueCallback<String> primera = respuesta();
        assertEquals("window.EvlavexApp ? EvlavexApp.onScan(\"7501234567890\") : null",
                shadowOf(w).getLastEvaluatedJavascript());
        // The same code read again does not produce a new evaluation, so the callback stays the
        // same object.
        lee("7501234567890");
        assertSame(primera, respuesta());
        java.util.List<String> rutas = odoo().rutas;
        rutas.clear();
        app.sendBroadcast(new Intent("com.evlavex.pos.PRUEBA_SESION"));
        esperar(() -> rutas.contains("POST /web/session/check"));
    }

    boolean llega(long tras, String codigo) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tras));
        ValueCallback<String> antes = respuesta();
        lee(codigo);
        return respuesta() != antes;
    }

    /**
     * Cumulative times: A at 0 ms passes, B at 500 is dropped, B at 900 passes, B at 1900 and 3900
     * are dropped, and B at 6200 passes.
     */
    @Test public void lecturasFiltradasAvisadasYContestadas() throws Exception {
        shadowOf(app).grantPermissions(CAMERA);
        escanear();
        Vibrator vibrador = app.getSystemService(Vibrator.class);
        assertTrue(llega(0, "A"));
        assertTrue(shadowOf(vibrador).isVibrating());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(llega(500, "B"));
        assertTrue(llega(400, "B"));
        assertFalse(llega(1_000, "B"));
        assertFalse(llega(2_000, "B"));
        // Vibration and sound are turned off before the last accepted read. Afterwards the
        // vibrator is idle and the tone count stays at 2, from the reads at 0 and 900.
        AppPrefs prefs = new AppPrefs(app);
        prefs.setVibracionEscaner(false);
        prefs.setSonidoEscaner(false);
        assertTrue(llega(2_300, "B"));
        assertFalse(shadowOf(vibrador).isVibrating());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // The three answers are a JSON object, a JSON string that wraps an error object, and a
        // literal null, which the page gives while it is still loading.
        String[][] casos = {{"{\"estado\":\"aviso\"}", "Revisa el aviso en la caja"},
                {"\"{\\\"estado\\\":\\\"error\\\"}\"", "No se pudo registrar la lectura"},
                {"null", "La caja todav\u00eda est\u00e1 cargando"}};
        for (String[] c : casos) {
            respuesta().onReceiveValue(c[0]);
            assertEquals(c[1], chip());
        }
    }
}
