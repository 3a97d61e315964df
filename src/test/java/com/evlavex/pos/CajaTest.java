/*
 * Exercises PosActivity, the WebView screen, by calling its WebViewClient and WebChromeClient
 * callbacks by hand and moving the main looper's fake clock to reach timed behavior. Before each
 * test abrir opens the caja with a stored account, keeps handles to the activity, its shadow, the
 * WebView and both clients, and gives the active network the internet capability. Static helpers
 * build fake requests and errors; others read the loading overlay title and the last evaluated
 * JavaScript. The tests cover page loading, link routing, load errors, network loss, back
 * navigation, first-run prompts, screen preferences, page permissions and the file chooser.
 */
package com.evlavex.pos;

import static android.Manifest.permission.*;
import static android.content.pm.ActivityInfo.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.webkit.PermissionRequest.*;
import static com.evlavex.pos.Entorno.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class CajaTest {
    ActivityController<PosActivity> c;
    PosActivity caja;
    ShadowActivity sa;
    WebView w;
    WebViewClient cli;
    WebChromeClient cro;
    ServidorOdoo odoo;
    ConnectivityManager cm;
    /**
     * srv is the stub server base; pos is the POS URL in mode m=1 that the caja loads first; otra
     * is a server page outside the POS.
     */
    String srv, pos, otra;

    @Before public void abrir() throws Exception {
        c = caja();
        caja = c.get();
        sa = shadowOf(caja);
        w = web(caja);
        cli = shadowOf(w).getWebViewClient();
        cro = shadowOf(w).getWebChromeClient();
        odoo = odoo();
        srv = odoo.url();
        pos = srv + "/pos/web?m=1";
        otra = srv + "/odoo/action-1";
        cm = caja.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        // Runs the work the caja posted during setup before any test looks at its state.
        principal();
    }

    /**
     * idleFor advances the fake clock and runs the delayed tasks that fall due, so a 120 s timeout
     * costs no real time.
     */
    static void pasa(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Answers getUrl with the parsed URL and every other call with true, so the boolean queries
     * such as isForMainFrame report true; only getUrl and boolean methods can be answered this
     * way.
     */
    static WebResourceRequest pide(String u) {
        return (WebResourceRequest) Proxy.newProxyInstance(CajaTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(u) : true);
    }

    static WebResourceError error(int codigo) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return codigo; }
            @Override public CharSequence getDescription() { return "x"; }
        };
    }

    boolean visible(int id) { return caja.findViewById(id).getVisibility() == View.VISIBLE; }

    String titulo() { return ((TextView) caja.findViewById(R.id.carga_titulo)).getText().toString(); }

    /**
     * Only the latest evaluation is kept, so each check must come right after the action it tests.
     */
    String js() { return shadowOf(w).getLastEvaluatedJavascript(); }

    @Test public void abreLaCajaConElGuionYLaCarga() throws Exception {
        assertEquals(pos, shadowOf(w).getLastLoadedUrl());
        // The session cookie from Entorno.conCuenta has been copied into the WebView's
        // CookieManager for srv.
        assertTrue(CookieManager.getInstance().getCookie(srv).contains("session_id="));
        assertTrue(visible(R.id.capa_carga));
        assertEquals("Abriendo el punto de venta", titulo());
        String guion = new String(caja.getAssets().open("evlavex_app.js").readAllBytes(), UTF_8);
        assertTrue(guion.contains("EvlavexApp"));
        // The asset script is expected to be injected when the page starts.
        cli.onPageStarted(w, pos, null);
        assertEquals(guion, js());
        // Resets the last evaluated script so the next check proves onPageFinished injects the
        // script again.
        w.evaluateJavascript("", null);
        cli.onPageFinished(w, pos);
        assertEquals(guion, js());
        // A fraction of 0.4 turns the bar determinate at 40 out of 100.
        puente(caja, "loadState", "cargando", "", 0.4);
        LinearProgressIndicator barra = caja.findViewById(R.id.carga_barra);
        assertFalse(barra.isIndeterminate());
        assertEquals(40, barra.getProgress());
        puente(caja, "loadState", "listo", "", 1.0);
        // After "listo" the overlay hides within 500 ms.
        pasa(500);
        assertFalse(visible(R.id.capa_carga));
        // Sin aviso de la página: tope de 120 s.
        cli.onPageStarted(w, pos, null);
        cli.onPageFinished(w, pos);
        // Still visible at 119 s and gone by 120.5 s.
        pasa(119_000);
        assertTrue(visible(R.id.capa_carga));
        pasa(1_500);
        assertFalse(visible(R.id.capa_carga));
    }

    @Test public void navegaSegunLasReglas() throws Exception {
        for (String u : new String[] {"tel:555", "https://otro.example/x"}) {
            // A non-web scheme and a foreign host both leave the WebView and open ACTION_VIEW with
            // the unchanged URL.
            assertTrue(cli.shouldOverrideUrlLoading(w, pide(u)));
            Intent i = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(u, i.getDataString());
        }
        assertTrue(cli.shouldOverrideUrlLoading(w, pide("intent://x#Intent;scheme=zxing;package=com.z;end")));
        Intent i = sa.getNextStartedActivity();
        assertEquals("zxing://x", i.getDataString());
        assertEquals("com.z", i.getPackage());
        // window.open: el mismo trato que un enlace.
        WebView.WebViewTransport t = w.new WebViewTransport();
        // onCreateWindow takes the transport from the message's obj and fills it with a new
        // WebView, whose first page start is sent out as a link.
        Message m = Message.obtain(new Handler(Looper.getMainLooper()));
        m.obj = t;
        assertTrue(cro.onCreateWindow(w, false, true, m));
        shadowOf(t.getWebView()).getWebViewClient().onPageStarted(t.getWebView(), "https://otro.example/y", null);
        assertEquals("https://otro.example/y", sa.getNextStartedActivity().getDataString());
        // Modo de pantalla.
        assertFalse(cli.shouldOverrideUrlLoading(w, pide(srv + "/pos/web?m=0")));
        assertEquals("0", new AppPrefs(caja).modoPantalla());
        // A bare /pos/web is intercepted and reloaded with the stored mode, here ?m=0.
        assertTrue(cli.shouldOverrideUrlLoading(w, pide(srv + "/pos/web")));
        assertEquals(srv + "/pos/web?m=0", shadowOf(w).getLastLoadedUrl());
        // Otra página del servidor: dentro, con el chip de vuelta.
        assertFalse(cli.shouldOverrideUrlLoading(w, pide(otra)));
        // The client returned false, so the test loads the page itself to act as the WebView
        // continuing.
        w.loadUrl(otra);
        cli.onPageStarted(w, otra, null);
        assertTrue(visible(R.id.chip_volver));
        // The chip returns to the POS in the stored mode.
        caja.findViewById(R.id.chip_volver).performClick();
        assertEquals(srv + "/pos/web?m=0", shadowOf(w).getLastLoadedUrl());
        // Documentos.
        assertTrue(cli.shouldOverrideUrlLoading(w, pide(srv + "/report/pdf/pos.order?ids=1")));
        esperar(() -> sa.peekNextStartedActivity() != null);
        assertEquals("application/pdf", sa.getNextStartedActivity().getType());
        assertTrue(odoo.rutas.contains("GET /report/pdf/pos.order?ids=1"));
        // Cerrar sesión.
        String sesion = SesionWeb.actual(srv);
        assertTrue(cli.shouldOverrideUrlLoading(w, pide(srv + "/web/session/logout")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The old session turns into SESION_VENCIDA once the confirmed logout has destroyed it on
        // the server.
        esperar(() -> OdooAuth.verificar(srv, sesion, false) == OdooAuth.SESION_VENCIDA);
        assertTrue(odoo.rutas.contains("POST /web/session/destroy"));
        // Locally the web session and the saved password are gone, and the setup screen is
        // started.
        assertNull(SesionWeb.actual(srv));
        assertFalse(new AppPrefs(caja).tieneContrasena());
        assertEquals(SetupActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void erroresDeCarga() {
        // A lookup error shows the failure title for 8 s: still there at 7.9 s, back to the
        // opening title at 8.1 s.
        cli.onReceivedError(w, pide(pos), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("No se pudo abrir la caja", titulo());
        pasa(7_900);
        assertEquals("No se pudo abrir la caja", titulo());
        pasa(200);
        assertEquals("Abriendo el punto de venta", titulo());
        // A 404 on the page leaves the title alone, while a 503 shows the busy title for 8 s.
        cli.onReceivedHttpError(w, pide(pos), new WebResourceResponse("text/html", "utf-8", 404, "No", null, null));
        assertEquals("Abriendo el punto de venta", titulo());
        cli.onReceivedHttpError(w, pide(pos), new WebResourceResponse("text/html", "utf-8", 503, "No", null, null));
        assertEquals("El servidor est\u00e1 ocupado", titulo());
        pasa(8_000);
        assertEquals("Abriendo el punto de venta", titulo());
        // Unlike the errors above, the insecure connection title is still shown after 8 s.
        cli.onReceivedError(w, pide(pos), error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        pasa(8_000);
        assertEquals("Conexi\u00f3n no segura", titulo());
    }

    @Test public void redPerdidaYMotorCaido() {
        // The first network callback the caja registered.
        ConnectivityManager.NetworkCallback red = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkInfo info = cm.getActiveNetworkInfo();
        Network n = cm.getActiveNetwork();
        // Network info is cleared before onLost so the caja finds no connection when it checks.
        shadowOf(cm).setActiveNetworkInfo(null);
        red.onLost(n);
        // The strip appears only after 2.5 s offline: hidden at 2.4 s, shown at 2.5 s.
        pasa(2_400);
        assertFalse(visible(R.id.franja_red));
        pasa(100);
        assertTrue(visible(R.id.franja_red));
        // While offline a lookup error is reported as no connection rather than as a generic
        // failure.
        cli.onReceivedError(w, pide(pos), error(WebViewClient.ERROR_HOST_LOOKUP));
        pasa(8_000);
        assertEquals("Sin conexi\u00f3n", titulo());
        shadowOf(cm).setActiveNetworkInfo(info);
        // Recovery hides the strip and resets the title at once, without waiting for the clock.
        red.onAvailable(n);
        principal();
        assertFalse(visible(R.id.franja_red));
        assertEquals("Abriendo el punto de venta", titulo());
        // Solo la franja: se avisa a la página.
        red.onLost(n);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The outage lasts the full 2.5 s so the strip shows; with no load error pending, recovery
        // only calls the page's enLinea.
        pasa(2_500);
        shadowOf(cm).setActiveNetworkInfo(info);
        red.onAvailable(n);
        principal();
        assertEquals("window.EvlavexApp && EvlavexApp.enLinea()", js());
        // El motor de la página se cae: otra WebView.
        assertTrue(cli.onRenderProcessGone(w, null));
        WebView nueva = web(caja);
        assertNotSame(w, nueva);
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertEquals(pos, shadowOf(nueva).getLastLoadedUrl());
    }

    @Test public void atrasEnOrden() {
        // On a server page outside the POS with history, back is expected to go back inside the
        // WebView.
        shadowOf(w).setCanGoBack(true);
        cli.onPageStarted(w, otra, null);
        caja.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        // On the POS page, back asks the page through EvlavexApp.atras(): "true" means the page
        // handled it, "false" sends the task to the back.
        cli.onPageStarted(w, pos, null);
        for (String respuesta : new String[] {"true", "false"}) {
            // Checked before each press, which proves the "true" answer did not move the task.
            assertFalse(sa.isTaskMovedToBack());
            caja.getOnBackPressedDispatcher().onBackPressed();
            assertEquals("window.EvlavexApp ? EvlavexApp.atras() : false", js());
            shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(respuesta);
        }
        // Still one goBack: the POS page never triggers WebView history.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertTrue(sa.isTaskMovedToBack());
    }

    @Test public void avisosDeLaPrimeraVezUnaSolaVez() {
        // Battery optimization stays on, so the keep-alive prompt applies.
        shadowOf(caja.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(caja.getPackageName(), false);
        // After 3 s the caja asks for notifications; the test denies it, and 600 ms later the
        // keep-alive dialog appears.
        pasa(3_000);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, permiso(caja, false));
        pasa(600);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Mantener la caja siempre lista",
                ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.dismiss();
        c.pause().stop().destroy();
        // A second caja, built after the first is destroyed, asks again for neither: no permission
        // request, and the latest dialog is still d.
        PosActivity otra = Robolectric.buildActivity(PosActivity.class).setup().get();
        pasa(4_000);
        assertNull(shadowOf(otra).getLastRequestedPermission());
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test public void pantallaSegunLasPreferencias() {
        // The defaults are portrait with the screen allowed to sleep; pause and resume apply the
        // changed preferences.
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, caja.getRequestedOrientation());
        assertEquals(0, caja.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        AppPrefs p = new AppPrefs(caja);
        p.setPantallaEncendida(true);
        p.setOrientacion(AppPrefs.ORIENTACION_HORIZONTAL);
        c.pause().resume();
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, caja.getRequestedOrientation());
        assertNotEquals(0, caja.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Records what the caja grants or denies instead of passing it to a WebView; dado stays null
     * and negado false until the caja answers.
     */
    static final class Pedido extends PermissionRequest {
        final Uri origen;
        final String[] recursos;
        String[] dado;
        boolean negado;

        Pedido(String origen, String... recursos) { this.origen = Uri.parse(origen); this.recursos = recursos; }
        @Override public Uri getOrigin() { return origen; }
        @Override public String[] getResources() { return recursos; }
        @Override public void grant(String[] r) { dado = r; }
        @Override public void deny() { negado = true; }
    }

    @Test public void camaraYArchivosDeLaPagina() {
        Pedido nuestro = new Pedido(srv, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        // Video plus audio from the server makes the caja ask Android for CAMERA; once that is
        // granted, only video is given to the page.
        cro.onPermissionRequest(nuestro);
        assertArrayEquals(new String[] {CAMERA}, permiso(caja, true));
        assertArrayEquals(new String[] {RESOURCE_VIDEO_CAPTURE}, nuestro.dado);
        // A foreign origin and an audio-only request are both denied.
        for (Pedido x : new Pedido[] {new Pedido("https://otro.example", RESOURCE_VIDEO_CAPTURE),
                new Pedido(srv, RESOURCE_AUDIO_CAPTURE)}) {
            cro.onPermissionRequest(x);
            assertTrue(x.negado);
        }
        // With CAMERA already granted, video is given without the test answering any permission
        // request.
        Pedido ya = new Pedido(srv, RESOURCE_VIDEO_CAPTURE);
        cro.onPermissionRequest(ya);
        assertArrayEquals(new String[] {RESOURCE_VIDEO_CAPTURE}, ya.dado);
        // Selector de archivos: uno pendiente recibe null; el resultado llega una vez.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return 0; }
            @Override public String[] getAcceptTypes() { return null; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // The intent the caja starts for the chooser.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // El motor (WebViewFactory), que Robolectric no trae, solo para interpretar el resultado.
        Object motor = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (p1, m, a) -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                        (p2, m2, b) -> b[0].equals(-1) ? new Uri[] {((Intent) b[1]).getData()} : null));
        // Opening a second chooser while the first is pending ends the first one with null.
        List<Uri[]> primero = new ArrayList<>(), segundo = new ArrayList<>();
        assertTrue(cro.onShowFileChooser(w, primero::add, params));
        assertTrue(cro.onShowFileChooser(w, segundo::add, params));
        assertNull(primero.get(0));
        // The intent the second chooser started.
        Intent pedido = sa.getNextStartedActivityForResult().intent;
        Uri foto = Uri.parse("content://fotos/1");
        // The fake provider is installed only around the results and removed afterwards, so later
        // tests find none.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", motor);
        sa.receiveResult(pedido, -1, new Intent().setData(foto));
        // The result is delivered twice, yet each callback is called once: the second delivery is
        // ignored.
        sa.receiveResult(pedido, -1, new Intent().setData(foto));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        assertEquals(1, primero.size());
        assertEquals(1, segundo.size());
        assertEquals(foto, segundo.get(0)[0]);
    }
}
