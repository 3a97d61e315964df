/*
 * Robolectric tests of the app-update flow against a local test Odoo server. publicar sets up a
 * publication of version 1.1.0 with code 4, for an app that reports version_code 3, and opens
 * SettingsActivity; retirar resets every publication field it touches. The helpers wait for the
 * updater's named threads, click through dialogs and report whether the automatic check queried
 * the server. The tests cover download with a progress dialog, reuse of a cached APK, the
 * install-permission flow, mandatory and minimum versions, rejections with their messages, and the
 * six-second and six-hour schedule.
 */
package com.evlavex.pos;

import static com.evlavex.pos.Entorno.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {

    /**
     * This is the request line expected whenever the latest-version endpoint is queried for this
     * package at code 3.
     */
    static final String CONSULTA =
            "GET /evlavex/apps/api/v1/pos/latest?package_name=com.evlavex.pos&version_code=3";
    /**
     * Six hours in milliseconds: 6 × 3,600,000 = 21,600,000.
     */
    static final long SEIS = 6 * 3600_000L;
    final byte[] apk = "APK de prueba 1.1.0".getBytes();
    ServidorOdoo odoo;
    ServidorOdoo.Publicacion pub;
    SettingsActivity a;

    @Before
    public void publicar() throws Exception {
        odoo = odoo();
        pub = odoo.publicacion;
        pub.archivo = Files.write(Files.createTempFile("pos-", ".apk"), apk);
        pub.codigo = 4;
        pub.nombre = "1.1.0";
        odoo.rutas.clear();
        rutasDeArchivos();
        a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void retirar() {
        pub.archivo = null;
        pub.paquete = "com.evlavex.pos";
        pub.codigo = pub.minimo = 0;
        pub.obligatoria = false;
        pub.sha256 = pub.url = null;
        pub.notas = "";
        pub.tamano = -1;
    }

    /** Espera los hilos del actualizador y lo que dejan. */
    static void hilos() throws InterruptedException {
        // Joins every live thread named actualizacion or descarga-apk, then lets the main looper
        // run the work those threads posted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches("actualizacion|descarga-apk")) t.join();
        }
        principal();
    }

    void buscar() throws Exception {
        vista(a.getWindow().getDecorView(), "Buscar actualizaciones").performClick();
        principal();
        hilos();
    }

    /** La última revisión, hace tantos ms (negativo: la que haya). */
    boolean automatica(long hace) throws Exception {
        // With hace = SEIS, the last check is stored as exactly six hours ago; a negative value
        // keeps whatever time is already stored.
        if (hace >= 0) new AppPrefs(a).setUltimaRevisionActualizacion(System.currentTimeMillis() - hace);
        odoo.rutas.clear();
        Actualizador.revisar(a, true);
        hilos();
        return odoo.rutas.contains(CONSULTA);
    }

    static boolean muestra(Dialog d, String t) { return vista(d.getWindow().getDecorView(), t) != null; }

    static AlertDialog dialogo(String t) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(t, d.isShowing() && muestra(d, t));
        return d;
    }

    static void actualizar() throws Exception {
        // Pressing the positive button in the new-version dialog starts the download or the
        // install, and the test then waits for the threads this starts.
        dialogo("Nueva versión 1.1.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        principal();
        hilos();
    }

    @Test
    public void ofreceDescargaVerificaEInstala() throws Exception {
        pub.notas = "Arreglos de caja";
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        // A stale file at the cached path must be replaced by the download, which the byte
        // comparison after the download checks.
        File guardado = new File(a.getCacheDir(), "actualizaciones/pos-4.apk");
        guardado.getParentFile().mkdirs();
        Files.write(guardado.toPath(), "viejo".getBytes());
        buscar();
        dialogo("Arreglos de caja");
        actualizar();
        List<Dialog> vistos = ShadowDialog.getShownDialogs();
        // The second-to-last dialog shown is the progress dialog, because the install-permission
        // dialog comes last.
        Dialog progreso = vistos.get(vistos.size() - 2);
        assertTrue(muestra(progreso, "Descargando 1.1.0") && muestra(progreso, "100 %"));
        assertFalse(progreso.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(guardado.toPath()));
        dialogo("Permitir la instalación").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        principal();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(a).getNextStartedActivity().getAction());

        // Permitido: se instala la copia guardada.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        odoo.rutas.clear();
        buscar();
        actualizar();
        // The second round reuses the saved copy, so no /download/ request reaches the server.
        assertFalse(odoo.rutas.toString().contains("/download/"));
        Intent instalar = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        // The URI uses the package name plus ".archivos" as its authority, followed by the path
        // inside the cache.
        assertEquals("content://com.evlavex.pos.archivos/actualizaciones/pos-4.apk",
                instalar.getDataString());
        assertTrue((instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void obligatoriaOBajoElMinimoNoSeDejaParaDespues() throws Exception {
        // i = 0 is a mandatory update and i = 1 sets a minimum of 4, above the installed 3. Only i
        // = 2 is both cancelable and shows the negative button.
        for (int i = 0; i < 3; i++) {
            pub.obligatoria = i == 0;
            pub.minimo = i == 1 ? 4 : 3;
            buscar();
            AlertDialog d = dialogo("Nueva versión 1.1.0");
            assertEquals(i == 2, shadowOf(d).isCancelable());
            assertEquals(i == 2, d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
            d.dismiss();
        }
    }

    @Test
    public void rechazosConSuMensajeYSilencioEnLaAutomatica() throws Exception {
        String alDia = "La app está al día (versión 1.0.2).",
                invalida = "La publicación no superó la validación de identidad y versión.",
                descargas = "actualizaciones.example/evlavex/apps/download/";
        // The first five cases are rejected at the check: an http url, another host, another
        // package, code 2 (not newer) and no file. The last three fail during the download: a
        // wrong hash, a size one byte too large and a missing file.
        Runnable[] casos = {() -> pub.url = "http://" + descargas + "x.apk",
                () -> pub.url = "https://otro.example/evlavex/apps/download/x.apk",
                () -> pub.paquete = "com.otra.app", () -> pub.codigo = 2, () -> pub.archivo = null,
                () -> pub.sha256 = "ab".repeat(32), () -> pub.tamano = apk.length + 1,
                () -> pub.url = "https://" + descargas + "falta.apk"};
        String[] mensajes = {invalida, invalida, alDia, alDia, alDia,
                "El archivo descargado no coincide con el publicado.",
                "La descarga quedó incompleta.", "No se pudo descargar la actualización."};
        // Each case starts again from a fresh publication, because retirar and publicar run before
        // the case changes one field.
        for (int i = 0; i < casos.length; i++) {
            retirar();
            publicar();
            casos[i].run();
            ShadowToast.reset();
            // For rejections at the check, the automatic run queries the server but shows neither
            // a toast nor a dialog; only the manual check after it shows the message.
            if (i < 5) {
                assertTrue(automatica(SEIS));
                assertEquals(0, ShadowToast.shownToastCount());
                assertNull(ShadowDialog.getLatestDialog());
                buscar();
            } else {
                buscar();
                actualizar();
                // A failed download leaves the updates cache folder empty.
                assertEquals(0, new File(a.getCacheDir(), "actualizaciones").list().length);
            }
            assertEquals(mensajes[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void automaticaALosSeisSegundosYCadaSeisHoras() throws Exception {
        caja();
        // After 5.9 s on the POS screen no query has been made; the extra 0.1 s reaches 6 s and
        // triggers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertFalse(odoo.rutas.contains(CONSULTA));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        hilos();
        assertTrue(odoo.rutas.contains(CONSULTA));
        dialogo("Nueva versión 1.1.0");
        // A negative value keeps the time stored by the check just made, so no query is sent; 1 s
        // before six hours it is still too early, and 1 s after it is due.
        assertFalse(automatica(-1));
        assertFalse(automatica(SEIS - 1000));
        assertTrue(automatica(SEIS + 1000));
    }
}
