/*
 * Checks the bridge's document actions, downloading and printing, against the stub Odoo server.
 * Two shadows stand in for the platform: Impresora records print job names in a static list
 * instead of printing, and Web keeps the WebView that receives loadDataWithBaseURL, the off-screen
 * one used for HTML printing. pdf reads the downloaded file back from the app cache so the tests
 * can check its contents, including after a session expires and is renewed.
 */
package com.evlavex.pos;

import static com.evlavex.pos.Entorno.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.*;
import android.webkit.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentosTest.Impresora.class, DocumentosTest.Web.class})
public class DocumentosTest {

    /** Robolectric no imprime: se anotan los trabajos. */
    @Implements(PrintManager.class)
    public static class Impresora {
        /**
         * Static so the test can read it; the list outlives a single test, so it is cleared before
         * use.
         */
        static final List<String> trabajos = new ArrayList<>();
        @Implementation protected PrintJob print(String n, PrintDocumentAdapter a, PrintAttributes p) {
            trabajos.add(n);
            return null;
        }
    }

    /** El WebView fuera de pantalla de imprimirHtml. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static WebView fuera;
        @Implementation @Override
        protected void loadDataWithBaseURL(String b, String d, String m, String c, String h) {
            // realView is the WebView this shadow wraps, kept so the test can reach its client;
            // super keeps ShadowWebView's record of the load.
            fuera = (WebView) realView;
            super.loadDataWithBaseURL(b, d, m, c, h);
        }
    }

    // ISO-8859-1 maps each byte to one char, so the binary PDF survives the String conversion.
    static String pdf(PosActivity caja) throws Exception {
        return new String(Files.readAllBytes(new File(caja.getCacheDir(),
                "documentos/pos.order.pdf").toPath()), "ISO-8859-1");
    }

    @Test
    public void descargaConLaSesionYAbreElVisor() throws Exception {
        rutasDeArchivos();
        ServidorOdoo odoo = odoo();
        PosActivity caja = caja().get();
        ShadowActivity s = shadowOf(caja);
        // A GET without a body; the download runs off the main thread, so the test waits for the
        // viewer.
        puente(caja, "download", odoo.url() + "/report/pdf/pos.order?ids=1", "GET", null);
        esperar(() -> s.peekNextStartedActivity() != null);
        Intent ver = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("content://com.evlavex.pos.archivos/documentos/pos.order.pdf", ver.getDataString());
        assertEquals("application/pdf", ver.getType());
        // The viewer gets a FileProvider content URI and permission to read it.
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(pdf(caja).startsWith("%PDF-") && pdf(caja).contains("pos.order 1 - Ana Cajera"));

        // Sesión vencida: un enlace la renueva y recarga la caja.
        String antes = SesionWeb.actual(odoo.url());
        // Every session expires on the server; a non-POS page is loaded so the later reload to the
        // POS can be seen.
        odoo.vencerTodas();
        WebView web = web(caja);
        web.loadUrl(odoo.url() + "/odoo/pos");
        WebResourceRequest pedido = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl")
                        ? Uri.parse(odoo.url() + "/report/pdf/pos.order?ids=2") : true);
        // With the session expired, the report link renews it and reloads the POS instead of
        // opening the document, so no viewer starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pedido));
        esperar(() -> shadowOf(web).getLastLoadedUrl().endsWith("/pos/web?m=1"));
        assertNotEquals(antes, SesionWeb.actual(odoo.url()));
        assertNull(s.getNextStartedActivity());

        // POST con la sesión nueva: llega el cuerpo.
        puente(caja, "download", odoo.url() + "/report/pdf/pos.order", "POST", "ids=7");
        esperar(() -> s.peekNextStartedActivity() != null);
        assertTrue(odoo.rutas.contains("POST /report/pdf/pos.order"));
        assertTrue(pdf(caja).contains("pos.order 7 - Ana Cajera"));

        puente(caja, "download", odoo.url() + "/web/content/9", "GET", null);
        // A URL that yields no document ends in a toast, posted after the attempt, so the test
        // waits for it.
        esperar(() -> "No se pudo descargar el documento.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void imprimeLaPaginaYElHtmlUnaVez() throws Exception {
        List<String> trabajos = Impresora.trabajos;
        trabajos.clear();
        PosActivity caja = caja().get();
        // The job name is the given name prefixed with "Evlavex POS ".
        puente(caja, "print", "ticket");
        assertEquals(List.of("Evlavex POS ticket"), trabajos);

        // The HTML goes to an off-screen WebView with the server as base URL; nothing prints until
        // the page finishes.
        puente(caja, "printHtml", "<p>Recibo</p>", "recibo");
        ShadowWebView.LoadDataWithBaseURL carga = shadowOf(Web.fuera).getLastLoadDataWithBaseURL();
        assertEquals(odoo().url(), carga.baseUrl);
        assertEquals("<p>Recibo</p>", carga.data);
        assertEquals(1, trabajos.size());
        WebViewClient cliente = shadowOf(Web.fuera).getWebViewClient();
        cliente.onPageFinished(Web.fuera, carga.baseUrl);
        // Two page finishes still print only once.
        cliente.onPageFinished(Web.fuera, carga.baseUrl);
        assertEquals(List.of("Evlavex POS ticket", "Evlavex POS recibo"), trabajos);

        // Página ajena: el puente no actúa.
        web(caja).loadUrl("https://otro.example/");
        // After a foreign page loads, the bridge ignores the call and the job count stays at two.
        puente(caja, "print", "ticket");
        assertEquals(2, trabajos.size());
    }
}
