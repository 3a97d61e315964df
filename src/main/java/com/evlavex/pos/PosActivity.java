package com.evlavex.pos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * La caja: pantalla completa sobre el punto de venta web de Odoo, con las piezas
 * que la web no llega a dar bien en un navegador de Android.
 *
 * <p>Odoo resuelve el trabajo pesado; esta app mantiene la caja viva y conecta
 * con el hardware del equipo (cámara, escáner).
 */
public class PosActivity extends AppCompatActivity {

    private static final String TAG = "EvlavexPOS";

    /** Cada cuánto se revisa que la sesión siga siendo válida. */
    private static final long VERIFICAR_SESION_MS = 10 * 60_000L;
    /** Espera antes de reintentar tras un error. */
    private static final long REINTENTO_MS = 8_000L;

    /** Extra que pide cerrar la app. */
    static final String EXTRA_SALIR = "salir";

    private final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable reintento = this::cargarPos;
    private final Runnable verificador = new Runnable() {
        // The task posts itself again after each run, so the single post in onCreate keeps it
        // going every 10 minutes until onDestroy clears h.
        @Override public void run() { verificarSesion(false); h.postDelayed(this, VERIFICAR_SESION_MS); }
    };

    private AppPrefs prefs;
    private String servidor;

    private ViewGroup raiz;
    private FrameLayout contenedorWeb;
    private WebView web;
    private View capaCarga;
    private TextView cargaTitulo, cargaDetalle, franjaRed, chipVolver;
    private LinearProgressIndicator cargaBarra;
    private MaterialButton cargaReintentar, cargaCuenta;

    private PanelEscaner escaner;

    private boolean errorPrincipal;
    /** ¿La página actual es la caja? */
    private boolean vistaCaja = true;
    private boolean reautenticando;
    private boolean escanerPendiente;
    private long ultimaVerificacion;

    private ValueCallback<Uri[]> archivosCb;
    /** The temporary WebView of the last window.open that has not reached its target yet. */
    private WebView ventanaPendiente;
    private PermissionRequest permisoWeb;

    private ActivityResultLauncher<Intent> selectorArchivos;
    private ActivityResultLauncher<String> permisoCamara;
    private ActivityResultLauncher<Intent> pantallaAjustes;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);

        prefs = new AppPrefs(this);
        // Without an account the activity finishes before setContentView. Every field below stays
        // null, which is why onResume, onPause and onDestroy test for null first.
        if (!prefs.tieneCuenta()) {
            irAIngreso(null);
            return;
        }
        servidor = prefs.servidor();

        setContentView(R.layout.activity_pos);

        raiz = findViewById(R.id.raiz);
        contenedorWeb = findViewById(R.id.contenedor_web);
        capaCarga = findViewById(R.id.capa_carga);
        cargaTitulo = findViewById(R.id.carga_titulo);
        cargaDetalle = findViewById(R.id.carga_detalle);
        cargaBarra = findViewById(R.id.carga_barra);
        cargaReintentar = findViewById(R.id.carga_reintentar);
        cargaCuenta = findViewById(R.id.carga_cuenta);
        franjaRed = findViewById(R.id.franja_red);
        chipVolver = findViewById(R.id.chip_volver);

        cargaReintentar.setOnClickListener(v -> cargarPos());
        cargaCuenta.setOnClickListener(v -> irAIngreso(null));
        chipVolver.setOnClickListener(v -> cargarPos());

        escaner = new PanelEscaner(this, findViewById(R.id.panel_escaner), prefs,
                new PanelEscaner.Oyente() {
                    @Override public void alLeer(String codigo) { entregarLectura(codigo); }
                    @Override public void alCerrar() {
                        if (web != null) web.requestFocus();
                    }
                });

        // Launchers must be registered during onCreate, before the activity reaches STARTED, or
        // registerForActivityResult throws.
        registrarResultados();
        registrarPruebas();
        aplicarPreferenciasDePantalla();
        crearWeb();
        vigilarRed();

        KeepAliveService.iniciar(this, detalleAviso());

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { atras(); }
        });

        cargarPos();
        h.postDelayed(verificador, VERIFICAR_SESION_MS);

        // Los permisos se piden al entrar, uno por vez, y una sola vez cada uno.
        h.postDelayed(this::pedirPermisosDeUnaVez, 3000);

        h.postDelayed(() -> Actualizador.revisar(this, true), 6000);

        manejarIntento(getIntent());
    }

    // Si la actividad sigue viva, Android entrega los intentos nuevos aquí.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        manejarIntento(intent);
    }

    private void manejarIntento(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_SALIR, false)) salir();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web == null) return;
        aplicarPreferenciasDePantalla();
        KeepAliveService.iniciar(this, detalleAviso());
        escaner.reanudar();
        // Al volver a la pantalla se revisa la sesión solo si ha pasado un rato.
        if (SystemClock.elapsedRealtime() - ultimaVerificacion > VERIFICAR_SESION_MS / 2) {
            verificarSesion(false);
        }
        if (web != null) web.requestFocus();
    }

    @Override
    protected void onPause() {
        // El escáner se pausa mientras la pantalla no está a la vista.
        if (escaner != null) escaner.pausar();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        if (escaner != null && escaner.abierto()) ajustarAlturaEscaner();
    }

    @Override
    protected void onDestroy() {
        // Drops every queued verificador, reintento, cargaDemorada and franjaSinRed, plus posts
        // already queued from background threads, before the views go away.
        h.removeCallbacksAndMessages(null);
        if (redCb != null) {
            try {
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(redCb);
            } catch (RuntimeException ignored) { }
        }
        if (escaner != null) escaner.liberar();
        if (ventanaPendiente != null) ventanaPendiente.destroy();
        if (web != null) {
            // The WebView is taken out of its parent before destroy().
            contenedorWeb.removeView(web);
            web.destroy();
            web = null;
        }
        // The keep-alive service is stopped only when the activity is really finishing. A destroy
        // without finishing leaves it running.
        if (isFinishing()) KeepAliveService.detener(this);
        super.onDestroy();
    }

    // ----------------------------------------------------------------- webview

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void crearWeb() {
        web = new WebView(this);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.setBackgroundColor(Color.WHITE);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        contenedorWeb.addView(web, 0);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);        // respeta el ancho que declara cada pantalla
        s.setLoadWithOverviewMode(false);
        s.setSupportMultipleWindows(true); // para interceptar window.open y abrirlo fuera
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setOffscreenPreRaster(true);
        String ua = s.getUserAgentString() + " EvlavexPOS/" + BuildConfig.VERSION_NAME;
        s.setUserAgentString(ua);
        // Las peticiones propias de la app usan la misma identidad que la web.
        Http.agente = ua;

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(web, false);

        // Prioridad alta para el proceso que dibuja la página.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
        WebView.setWebContentsDebuggingEnabled(false);

        // Puente con el guion de integración de la página.
        web.addJavascriptInterface(new Puente(), "EvlavexNative");

        // Las descargas pasan por la misma decisión que los enlaces.
        web.setDownloadListener((url, userAgent, contentDisposition, mimetype, longitud) ->
                abrirDestino(Uri.parse(url), contentDisposition, mimetype));

        // This is reset on every build because recuperarMotor creates a new WebView that needs its
        // own registration.
        guionAlInicio = false;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(web, guion(),
                        Collections.singleton(origen()));
                guionAlInicio = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "sin inyeccion temprana", e);
            }
        }

        web.setWebViewClient(new Cliente());
        web.setWebChromeClient(new Cromado());
    }

    /** Origen del servidor solo (sin ruta) para fijar el scope de la inyección. */
    private String origen() {
        Uri u = Uri.parse(servidor);
        // Keeps scheme, host and any explicit port, and drops path and query. getPort() is -1 when
        // the URL has no port, so no colon is added.
        return u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
    }

    private boolean guionAlInicio;

    /** El guion de integración, leído del APK. Vacío si el asset falta. */
    private String guion() {
        // The cache is static, so it is shared by every instance in the process. A failed read
        // caches the empty string, and the asset is not read again until the process restarts.
        if (guion == null) {
            try (InputStream in = getAssets().open("evlavex_app.js")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                guion = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                guion = "";
            }
        }
        return guion;
    }
    private static String guion;

    /** Inyección de respaldo para motores que no traen la inyección temprana. */
    private void inyectarTarde() {
        if (guionAlInicio || web == null) return;
        // Runs from both onPageStarted and onPageFinished, so without early injection the script
        // may run twice on the same page. It has to tolerate repeated evaluation.
        web.evaluateJavascript(guion(), null);
    }

    // ---------------------------------------------------------------- carga

    private String urlCaja() {
        return servidor + "/pos/web?m=" + prefs.modoPantalla();
    }

    private void cargarPos() {
        // Removing a pending retry first keeps a manual retry and the timer from loading twice.
        h.removeCallbacks(reintento);
        if (web == null) return;
        errorPrincipal = false;
        esperandoCaja = true;
        mostrarCarga("Abriendo el punto de venta", null, false);
        web.loadUrl(urlCaja());
    }

    private boolean esperandoCaja;
    /**
     * This is a cap only. If the page never reports through loadState, the overlay hides 120 s
     * after onPageFinished.
     */
    private final Runnable cargaDemorada = () -> {
        if (esperandoCaja) { esperandoCaja = false; ocultarCarga(); }
    };

    private boolean esCaja(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        String camino = u.getPath() == null ? "" : u.getPath();
        // Both "/pos/web" and "/pos/web/" count as the POS screen, and only on the configured
        // server.
        return SesionWeb.mismoServidor(servidor, u)
                && (camino.equals("/pos/web") || camino.equals("/pos/web/"));
    }

    // ----------------------------------------------------------- navegación

    /** @return {@code true} si la app decide la URL; {@code false} la deja cargar. */
    private boolean decidir(Uri url) {
        String esquema = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);

        // Order matters. Scheme and server are checked before any path rule, so a path match on
        // another host never counts. Logout is checked before login, and documents before the
        // /pos/web rule.
        if (!esquema.equals("http") && !esquema.equals("https")) {
            abrirFuera(url);
            return true;
        }
        if (!SesionWeb.mismoServidor(servidor, url)) {
            abrirFuera(url);
            return true;
        }

        String camino = url.getPath() == null ? "" : url.getPath();

        if (camino.startsWith("/web/session/logout")) {
            confirmarCierreDeCuenta();
            return true;
        }
        if (camino.startsWith("/web/login")) {
            // La web te echa hacia el ingreso: la sesión ya no es válida.
            sesionVencida();
            return true;
        }
        if (esDocumento(url)) {
            abrirDestino(url, null, null);
            return true;
        }
        // Se recuerda el modo de pantalla que eligió la web al entrar.
        if (camino.equals("/pos/web") || camino.equals("/pos/web/")) {
            String modo = url.getQueryParameter("m");
            if (modo == null) {
                // The rewritten URL carries m. If it comes through here again, it falls through to
                // storing the mode.
                web.loadUrl(url.buildUpon()
                        .appendQueryParameter("m", prefs.modoPantalla()).build().toString());
                return true;
            }
            // The mode the page chose is persisted, so urlCaja reuses it on the next load.
            prefs.setModoPantalla(modo);
        }
        return false;
    }

    /** ¿La URL trae un documento que conviene descargar en vez de mostrar? */
    private boolean esDocumento(Uri url) {
        String camino = url.getPath() == null ? "" : url.getPath();
        return camino.startsWith("/report/pdf")
                || camino.startsWith("/report/download")
                || camino.startsWith("/web/content")
                || camino.startsWith("/web/binary/saveas")
                || "true".equals(url.getQueryParameter("download"));
    }

    /** Los documentos del propio servidor se descargan; lo demás se abre fuera. */
    private void abrirDestino(Uri url, String contentDisposition, String mimetype) {
        String esquema = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);

        if (!esquema.equals("http") && !esquema.equals("https")) {
            abrirFuera(url);
            return;
        }
        if (!SesionWeb.mismoServidor(servidor, url)) {
            abrirFuera(url);
            return;
        }

        String camino = url.getPath() != null ? url.getPath() : "";
        // The download listener passes contentDisposition, so any download carrying that header
        // counts as a document. The /report/ prefix here is wider than in esDocumento.
        boolean documento = esDocumento(url)
                || contentDisposition != null
                || camino.startsWith("/report/");

        // Same-server pages that are not documents are handed to abrirFuera as well, such as a
        // window.open to an ordinary page.
        if (!documento) {
            abrirFuera(url);
            return;
        }
        Documentos.descargar(this, servidor, prefs.certificadosPropios(),
                url.toString(), null, contentDisposition, mimetype, this::sesionVencida);
    }

    /** Abre un enlace fuera de la app: `tel:`, `mailto:`, `intent://` y otros. */
    private void abrirFuera(Uri url) {
        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(url.getScheme())) {
                intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, url);
            }
            // Needed because abrirDestino can also run with a plain Activity context passed to
            // startActivity from a WebView callback. The target opens in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException e) {
            Toast.makeText(this, "No hay una app para abrir este enlace.", Toast.LENGTH_SHORT).show();
        }
    }

    private void actualizarChip(String url) {
        vistaCaja = esCaja(url);
        // The "back" chip shows only on pages of the same server that are not the POS screen. It
        // stays hidden for foreign URLs and null.
        boolean mostrar = !vistaCaja && url != null
                && SesionWeb.mismoServidor(servidor, Uri.parse(url));
        chipVolver.setVisibility(mostrar ? View.VISIBLE : View.GONE);
    }

    // --------------------------------------------------------------- pruebas

    private void registrarPruebas() {
        IntentFilter f = new IntentFilter();
        f.addAction("com.evlavex.pos.PRUEBA_LECTURA");
        f.addAction("com.evlavex.pos.PRUEBA_SESION");
        ContextCompat.registerReceiver(this, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if ("com.evlavex.pos.PRUEBA_LECTURA".equals(i.getAction())) {
                    escaner.simularLectura(i.getStringExtra("codigo"));
                } else {
                    verificarSesion(true);
                }
            }
        }, f, ContextCompat.RECEIVER_EXPORTED);
    }

    // ---------------------------------------------------------------- escaneo

    private void abrirEscaner() {
        // The device needs a camera before the permission is worth asking for.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Toast.makeText(this, "Este equipo no tiene c\u00e1mara.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!tienePermisoCamara()) {
            // The flag tells the permission result that the app's scanner, not a page, was
            // waiting.
            escanerPendiente = true;
            permisoCamara.launch(Manifest.permission.CAMERA);
            return;
        }
        ajustarAlturaEscaner();
        escaner.abrir();
    }

    /**
     * Alto del panel del escáner: una parte del alto de {@link #raiz} (o de la
     * pantalla si aún no está medida), con un mínimo de 180 dp.
     */
    private void ajustarAlturaEscaner() {
        View panel = findViewById(R.id.panel_escaner);
        int altoVentana = raiz.getHeight() > 0
                ? raiz.getHeight() : getResources().getDisplayMetrics().heightPixels;
        boolean horizontal =
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int minimo = (int) (180 * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams p = panel.getLayoutParams();
        // Portrait uses 34% of the height and landscape 42%, with a floor of 180 dp. With a 2000
        // px portrait window the panel gets 680 px. With a 1080 px landscape window 42% is 453 px,
        // so at density 2.75 the 495 px floor wins.
        p.height = Math.max(minimo, (int) (altoVentana * (horizontal ? 0.42f : 0.34f)));
        panel.setLayoutParams(p);
    }

    /** Entrega una lectura a la web y muestra en el cartel qué hubo. */
    private void entregarLectura(String codigo) {
        if (web == null) return;
        // JSONObject.quote turns the code into a quoted, escaped JS string literal, so quotes or
        // backslashes in a reading cannot break the expression. If the page has no EvlavexApp,
        // the expression evaluates to null.
        String js = "window.EvlavexApp ? EvlavexApp.onScan(" + JSONObject.quote(codigo) + ") : null";
        web.evaluateJavascript(js, resultado -> {
            String estado = "sin_pos", nombre = "", cantidad = "";
            try {
                // evaluateJavascript hands back the script's result encoded as JSON. If onScan
                // returns an object, nextValue yields a JSONObject. If it returns a string of
                // JSON, nextValue yields that String, and it is parsed a second time. If it
                // returns nothing, the text "null" becomes JSONObject.NULL, its "null" text fails
                // to parse, and the defaults stay: estado "sin_pos", empty name and quantity.
                Object v = new JSONTokener(resultado).nextValue();
                JSONObject json = new JSONObject(v.toString());
                estado = json.optString("estado", "sin_pos");
                nombre = json.optString("nombre", "");
                cantidad = json.optString("cantidad", "");
            } catch (Exception ignorado) {
                // Sin respuesta válida de la página: solo se presenta la lectura.
            }
            escaner.mostrarResultado(estado, nombre, cantidad);
        });
    }

    private boolean tienePermisoCamara() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    // ----------------------------------------------------------------- sesión

    private void verificarSesion(boolean sobreponer) {
        // Checks run at most once per 60 s unless sobreponer is true. The timestamp is set before
        // the thread starts, so a check that later fails still counts toward the throttle.
        if (!sobreponer && SystemClock.elapsedRealtime() - ultimaVerificacion < 60_000) return;
        ultimaVerificacion = SystemClock.elapsedRealtime();
        // The session and the certificate flag are read here on the main thread. The background
        // thread only uses these copies.
        String sesion = SesionWeb.actual(servidor);
        boolean propios = prefs.certificadosPropios();
        new Thread(() -> {
            int estado = OdooAuth.verificar(servidor, sesion, propios);
            // Only an expired session leads to a fresh login, and only when a password is
            // stored. Any other state changes nothing here.
            if (estado == OdooAuth.SESION_VENCIDA && prefs.tieneContrasena()) {
                // La sesión no da más, pero la contraseña está guardada: se entra de nuevo.
                try {
                    OdooAuth.Sesion s = OdooAuth.ingresar(servidor, prefs.baseDatos(),
                            prefs.usuario(), prefs.contrasena(), propios);
                    // The new session is stored on the main thread through h, the same thread that
                    // loads pages.
                    h.post(() -> {
                        SesionWeb.guardar(servidor, s.id);
                        prefs.guardarBase(s.base);
                    });
                } catch (OdooAuth.Fallo ignorado) {
                    // Sin red para entrar ahora. La próxima revisión vuelve a probar.
                }
            }
        }, "sesion").start();
    }

    /** Odoo cerró la sesión en el servidor. Se vuelve a entrar sola o se pide la clave. */
    private void sesionVencida() {
        // The flag stops a second login from starting while one is running.
        if (reautenticando) return;
        if (!prefs.tieneContrasena()) {
            irAIngreso("La sesi\u00f3n venci\u00f3. Ingresa tu contrase\u00f1a para continuar.");
            return;
        }
        reautenticando = true;
        mostrarCarga("Renovando la sesi\u00f3n", null, false);
        boolean propios = prefs.certificadosPropios();
        new Thread(() -> {
            try {
                OdooAuth.Sesion s = OdooAuth.ingresar(servidor, prefs.baseDatos(),
                        prefs.usuario(), prefs.contrasena(), propios);
                h.post(() -> {
                    reautenticando = false;
                    SesionWeb.guardar(servidor, s.id);
                    prefs.guardarBase(s.base);
                    cargarPos();
                });
            } catch (OdooAuth.Fallo e) {
                h.post(() -> {
                    reautenticando = false;
                    // A retry posted after onDestroy cleared h would keep the dead activity alive.
                    if (isDestroyed()) return;
                    // Wrong credentials or database send the user back to setup. Any other type is
                    // retried every REINTENTO_MS (8 s), with no retry limit in this method.
                    if (e.tipo == OdooAuth.CREDENCIALES || e.tipo == OdooAuth.BASE) {
                        irAIngreso("No se pudo renovar la sesi\u00f3n: " + e.getMessage());
                    } else {
                        // No se pudo llegar al servidor; se vuelve a probar en un rato.
                        errorPrincipal = true;
                        mostrarCarga("Sin conexi\u00f3n con el servidor", e.getMessage(), true);
                        h.postDelayed(this::sesionVencida, REINTENTO_MS);
                    }
                });
            }
        }, "reingreso").start();
    }

    // -------------------------------------------------------- cerrar la cuenta

    private void confirmarCierreDeCuenta() {
        new AlertDialog.Builder(this)
                .setTitle("Cerrar sesi\u00f3n en este equipo")
                .setMessage("Se cerrar\u00e1 la caja en la app y habr\u00e1 que volver a ingresar usuario y contrase\u00f1a.")
                .setPositiveButton("Cerrar sesi\u00f3n", (d, w) -> cerrarCuenta())
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void cerrarCuenta() {
        // Se avisa al servidor en segundo plano; el equipo se limpia igual.
        String sesion = SesionWeb.actual(servidor);
        boolean propios = prefs.certificadosPropios();
        new Thread(() -> {
            try {
                OdooAuth.rpc(servidor + "/web/session/destroy", new JSONObject(), sesion, propios);
            } catch (OdooAuth.Fallo ignorado) {
                // Sin red, igual se borra todo de este equipo.
            }
        }, "salida").start();

        SesionWeb.borrar(servidor);
        prefs.cerrarCuenta();
        irAIngreso(null);
    }

    private void irAIngreso(String aviso) {
        Intent i = new Intent(this, SetupActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (aviso != null) i.putExtra(SetupActivity.EXTRA_MENSAJE, aviso);
        KeepAliveService.detener(this);
        startActivity(i);
        finish();
    }

    // ------------------------------------------------------------------- red

    private ConnectivityManager.NetworkCallback redCb;

    private boolean hayRed() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the device is treated as online.
        if (cm == null) return true;
        Network n = cm.getActiveNetwork();
        NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
        // Only the INTERNET capability is required, not a validated connection.
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean enLinea = true;
    private final Runnable franjaSinRed = () -> {
        if (!hayRed()) {
            enLinea = false;
            franjaRed.setVisibility(View.VISIBLE);
        }
    };

    private void vigilarRed() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        redCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(@NonNull Network n) {
                // Network callbacks arrive off the main thread and are posted to h before touching
                // views.
                h.post(PosActivity.this::redRecuperada);
            }

            @Override public void onLost(@NonNull Network n) {
                // Una caída breve no llega a mostrar la franja.
                h.removeCallbacks(franjaSinRed);
                // A drop shorter than 2500 ms never shows the banner, because onAvailable cancels
                // this first.
                h.postDelayed(franjaSinRed, 2500);
            }
        };
        try {
            cm.registerDefaultNetworkCallback(redCb);
        } catch (RuntimeException e) {
            // With redCb null, onDestroy skips the unregister.
            redCb = null;
        }
    }

    private void redRecuperada() {
        h.removeCallbacks(franjaSinRed);
        boolean estabaSinRed = !enLinea;
        enLinea = true;
        franjaRed.setVisibility(View.GONE);
        if (web == null) return;
        // After a main-frame error the page is reloaded, but not while a login is in progress,
        // since that path reloads on its own. If only the banner was up, the page stays and is
        // told the network is back.
        if (errorPrincipal && !reautenticando) {
            cargarPos();
        } else if (estabaSinRed) {
            // La caja sigue en pantalla: se avisa a la página que volvió la red.
            web.evaluateJavascript("window.EvlavexApp && EvlavexApp.enLinea()", null);
            verificarSesion(true);
        }
    }

    private void recuperarMotor() {
        if (web != null) {
            contenedorWeb.removeView(web);
            web.destroy();
            web = null;
        }
        // crearWeb adds the new WebView at index 0, so the overlay and chip stay drawn above it.
        crearWeb();
        errorPrincipal = false;
        esperandoCaja = true;
        mostrarCarga("Recuperando la caja",
                "Android cerró la página para liberar memoria. Las ventas pendientes están guardadas en el equipo.",
                false);
        web.loadUrl(urlCaja());
    }

    // --------------------------------------------------------------- carga UI

    private void mostrarCarga(String titulo, String detalle, boolean error) {
        // Se corta una salida en curso para que el cartel no se esconda solo.
        capaCarga.animate().cancel();
        // A cancelled fade may leave alpha partway, so it is forced back to opaque.
        capaCarga.setAlpha(1f);
        capaCarga.setVisibility(View.VISIBLE);
        if (!error) barraIndeterminada(true);
        cargaTitulo.setText(titulo);
        cargaDetalle.setText(detalle == null ? "" : detalle);
        // En el cartel inicial el espacio del detalle queda reservado (invisible):
        // así la barra no "salta" cuando la página llega con su primer estado.
        cargaDetalle.setVisibility(detalle != null ? View.VISIBLE : error ? View.GONE : View.INVISIBLE);
        cargaBarra.setVisibility(error ? View.GONE : View.VISIBLE);
        cargaReintentar.setVisibility(error ? View.VISIBLE : View.GONE);
        cargaCuenta.setVisibility(error ? View.VISIBLE : View.GONE);
    }

    private void ocultarCarga() {
        // Salida suave, solo si el cartel está del todo a la vista.
        if (capaCarga.getVisibility() != View.VISIBLE || capaCarga.getAlpha() != 1f) return;
        capaCarga.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> {
                    capaCarga.setVisibility(View.GONE);
                    capaCarga.setAlpha(1f);
                })
                .start();
    }

    /**
     * Cambia el modo de la barra solo cuando hace falta, escondiéndola
     * mientras se cambia.
     */
    private void barraIndeterminada(boolean indeterminada) {
        // Switching mode only on change avoids a visible flicker. The bar is hidden during the
        // switch and its previous visibility restored.
        if (cargaBarra.isIndeterminate() == indeterminada) return;
        int visible = cargaBarra.getVisibility();
        cargaBarra.setVisibility(View.INVISIBLE);
        cargaBarra.setIndeterminate(indeterminada);
        cargaBarra.setVisibility(visible);
    }

    /** Avance de la carga, dicho por la propia página (puente). */
    private void estadoDeCarga(String estado, String detalle, double progreso) {
        // Updates are ignored once the wait has ended or an error card is showing.
        if (!esperandoCaja || errorPrincipal) return;
        if ("cargando".equals(estado)) {
            if (detalle == null || detalle.isEmpty()) detalle = cargaDetalle.getText().toString();
            cargaDetalle.setText(detalle);
            // INVISIBLE reserva el espacio: los cambios de texto no mueven la barra.
            cargaDetalle.setVisibility(detalle == null || detalle.isEmpty()
                    ? View.INVISIBLE : View.VISIBLE);
            if (progreso >= 0) {
                barraIndeterminada(false);
                // progreso runs from 0 to 1, so 0.37 gives 37. A negative value keeps the bar
                // indeterminate.
                cargaBarra.setProgressCompat((int) Math.round(progreso * 100), true);
            }
        } else {
            // Any state other than "cargando" ends the wait.
            esperandoCaja = false;
            h.removeCallbacks(cargaDemorada);
            ocultarCarga();
        }
    }

    // --------------------------------------------------------------- teclas

    private void atras() {
        if (escaner.abierto()) { escaner.cerrar(); return; }
        if (web == null) { moveTaskToBack(true); return; }
        if (!vistaCaja && web.canGoBack()) { web.goBack(); return; }
        // La web se lleva el atrás si lo puede atender.
        web.evaluateJavascript("window.EvlavexApp ? EvlavexApp.atras() : false", respuesta -> {
            // A boolean true from JS arrives as the text "true". A JS string "true" arrives quoted
            // and does not match, and neither does null.
            if (!"true".equals(respuesta)) moveTaskToBack(true);
        });
    }

    private void abrirAjustes() {
        pantallaAjustes.launch(new Intent(this, SettingsActivity.class));
    }

    private void salir() {
        KeepAliveService.detener(this);
        finishAndRemoveTask();
    }

    /** Aplica las preferencias de pantalla guardadas. */
    private void aplicarPreferenciasDePantalla() {
        if (prefs.pantallaEncendida()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        int orientacion;
        switch (prefs.orientacion()) {
            case AppPrefs.ORIENTACION_HORIZONTAL: orientacion = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; break;
            case AppPrefs.ORIENTACION_VERTICAL:   orientacion = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;  break;
            default:                              orientacion = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;      break;
        }
        // The orientation is set only when it differs from the current request.
        if (getRequestedOrientation() != orientacion) setRequestedOrientation(orientacion);
    }

    private String detalleAviso() {
        String nombre = prefs.nombreUsuario();
        return (nombre.isEmpty() ? prefs.usuario() : nombre) + " · " + Uri.parse(servidor).getHost();
    }

    // --------------------------------------------------------------- permisos

    private ActivityResultLauncher<String> permisoAvisos;

    private void registrarResultados() {
        selectorArchivos = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (archivosCb == null) return;
            // parseResult gives null on cancel. The callback is cleared so the page receives
            // exactly one answer.
            archivosCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.getResultCode(), r.getData()));
            archivosCb = null;
        });
        permisoCamara = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
            // 1) La web está esperando en su `navigator.mediaDevices.getUserMedia`.
            if (permisoWeb != null) {
                // Only video capture is granted, whatever else the page asked for.
                if (ok) permisoWeb.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                else permisoWeb.deny();
                permisoWeb = null;
            }
            // 2) El escáner de la app estaba esperando.
            if (escanerPendiente) {
                escanerPendiente = false;
                if (ok) abrirEscaner();
                else Toast.makeText(this, "Sin permiso de c\u00e1mara no se puede escanear.", Toast.LENGTH_LONG).show();
            }
        });
        permisoAvisos = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                ok -> h.postDelayed(this::pedirBateria, 600));
        pantallaAjustes = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            switch (r.getResultCode()) {
                // The RESULTADO_ codes come back from the settings screen. Any other code,
                // including RESULT_OK and RESULT_CANCELED, just re-applies the display
                // preferences.
                case SettingsActivity.RESULTADO_RECARGAR: cargarPos(); break;
                case SettingsActivity.RESULTADO_CERRAR_CUENTA: cerrarCuenta(); break;
                case SettingsActivity.RESULTADO_SALIR: salir(); break;
                default: aplicarPreferenciasDePantalla(); break;
            }
        });
    }

    /** Cada permiso se pide una sola vez; ya concedido, no aparece nada. */
    private void pedirPermisosDeUnaVez() {
        if (isFinishing()) return;
        // The notification permission exists only from API 33. It is marked as shown before
        // launching, so a dismissed request is not repeated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !prefs.avisoMostrado("notificaciones")
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            prefs.marcarAviso("notificaciones");
            permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            pedirBateria();
        }
    }

    /** Propone, una sola vez, dejar la app sin restricciones de batería. */
    private void pedirBateria() {
        if (isFinishing() || prefs.avisoMostrado("bateria") || sinRestriccionDeBateria(this)) return;
        // Marked before the dialog opens, so closing it without choosing still counts as asked.
        prefs.marcarAviso("bateria");
        new AlertDialog.Builder(this)
                .setTitle("Mantener la caja siempre lista")
                .setMessage("Para que Android no cierre el punto de venta cuando usas otra app o apagas la pantalla, permite que Evlavex POS funcione sin restricciones de bater\u00eda.")
                .setPositiveButton("Permitir", (d, w) -> pedirExencionBateria(this))
                .setNegativeButton("Ahora no", null)
                .show();
    }

    /** ¿La app ya está exenta de la optimización de batería? */
    static boolean sinRestriccionDeBateria(@NonNull Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
        // With no PowerManager the app is treated as exempt and no prompt appears.
        return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** Abre el cuadro del sistema para quedar en la lista sin restricciones. */
    static void pedirExencionBateria(@NonNull Activity activity) {
        try {
            activity.startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            try {
                // Fallback to the general exemption list when the per-app request screen is
                // missing.
                activity.startActivity(new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException ignorado) {
                Toast.makeText(activity, "Este equipo no permite cambiar ese ajuste.", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ----------------------------------------------------------- puente web

    /** Lo que la web le sabe pedir a la app; véase {@code evlavex_app.js}. */
    private final class Puente {

        /** Pasa al hilo principal y solo actúa si la página es del servidor propio. */
        private void siEsPropio(Runnable accion) {
            // Bridge methods are called on a WebView background thread. This moves the action to
            // the main thread and checks the page URL at run time, not at call time.
            h.post(() -> {
                if (web == null || web.getUrl() == null
                        || !SesionWeb.mismoServidor(servidor, Uri.parse(web.getUrl()))) return;
                accion.run();
            });
        }

        @JavascriptInterface
        public String appVersion() {
            // The one bridge method answered directly, with no server check.
            return BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface
        public void print(String modo) {
            siEsPropio(() -> Documentos.imprimirPagina(PosActivity.this, web, modo));
        }

        @JavascriptInterface
        public void printHtml(String html, String modo) {
            siEsPropio(() -> Documentos.imprimirHtml(PosActivity.this, servidor, html, modo));
        }

        @JavascriptInterface
        public void openUrl(String url) {
            siEsPropio(() -> abrirDestino(Uri.parse(url), null, null));
        }

        @JavascriptInterface
        public void download(String url, String metodo, String cuerpo) {
            siEsPropio(() -> {
                Uri u = Uri.parse(url);
                // Besides the page, the download target must be on the same server. A request body
                // is forwarded only for POST.
                if (!SesionWeb.mismoServidor(servidor, u)) return;
                Documentos.descargar(PosActivity.this, servidor, prefs.certificadosPropios(),
                        url, "POST".equalsIgnoreCase(metodo) ? cuerpo : null,
                        null, null, PosActivity.this::sesionVencida);
            });
        }

        @JavascriptInterface
        public void scan() {
            siEsPropio(PosActivity.this::abrirEscaner);
        }

        @JavascriptInterface
        public void openSettings() {
            siEsPropio(PosActivity.this::abrirAjustes);
        }

        @JavascriptInterface
        public void loadState(String estado, String detalle, double progreso) {
            siEsPropio(() -> estadoDeCarga(estado, detalle, progreso));
        }

        @JavascriptInterface
        public void sessionExpired() {
            siEsPropio(() -> verificarSesion(true));
        }
    }

    // ----------------------------------------------------------- WebViewClient

    private final class Cliente extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframe navigations load without a decision.
            if (!request.isForMainFrame()) return false;
            return decidir(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            inyectarTarde();
            actualizarChip(url);
            // Coming back to the POS screen from another page re-opens the loading overlay.
            if (esCaja(url) && !esperandoCaja && !errorPrincipal) {
                esperandoCaja = true;
                mostrarCarga("Abriendo el punto de venta", null, false);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            inyectarTarde();
            actualizarChip(url);
            if (!errorPrincipal) {
                if (esCaja(url) && esperandoCaja) {
                    // La página avisa cuando termina de cargar; esto es solo un tope.
                    h.removeCallbacks(cargaDemorada);
                    h.postDelayed(cargaDemorada, 120_000);
                } else {
                    esperandoCaja = false;
                    ocultarCarga();
                }
            }
            // Returns focus to the page so keyboard input and hardware scanners reach it.
            if (view != null) view.requestFocus();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors from subresources do not replace the screen.
            if (!request.isForMainFrame()) return;
            errorPrincipal = true;
            // Certificate failures get no automatic retry, since retrying would fail the same way.
            if (error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                mostrarCarga("Conexi\u00f3n no segura",
                        "El certificado del servidor no es v\u00e1lido. Si es un servidor interno, activa \u00abAceptar certificado propio\u00bb al ingresar.",
                        true);
                return;
            }
            // With no network no timer is set. redRecuperada reloads when the network returns.
            if (!hayRed()) {
                mostrarCarga("Sin conexi\u00f3n",
                        "El equipo no tiene internet. La caja se abrir\u00e1 sola cuando vuelva la red.", true);
            } else {
                mostrarCarga("No se pudo abrir la caja",
                        "El servidor no respondi\u00f3. Se reintentar\u00e1 en unos segundos.", true);
                h.postDelayed(reintento, REINTENTO_MS);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
            // Solo cuentan los 5xx de la página principal.
            if (!request.isForMainFrame()) return;
            int code = resp.getStatusCode();
            // Only codes of 500 and above count. 4xx responses stay on screen as the server sent
            // them.
            if (code >= 500) {
                errorPrincipal = true;
                mostrarCarga("El servidor est\u00e1 ocupado",
                        "Respondió con el código " + code + ". Se reintentará en unos segundos.", true);
                h.postDelayed(reintento, REINTENTO_MS);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Proceeds only when the setting is on and the failing URL belongs to the configured
            // server. Every other certificate error is cancelled.
            if (prefs.certificadosPropios()
                    && SesionWeb.mismoServidor(servidor, Uri.parse(error.getUrl()))) {
                // Certificado propio aceptado al ingresar, y solo para el servidor propio.
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            Log.w(TAG, "motor de la pagina cerrado; recuperando");
            recuperarMotor();
            // Returning true keeps the process alive. The dead WebView must not be used again, and
            // recuperarMotor destroys it and builds another.
            return true; // la app sigue viva
        }
    }

    // --------------------------------------------------------- WebChromeClient

    private final class Cromado extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // window.open: no se abre otra ventana en la app. Se averigua el
            // destino y se le da el mismo trato que a un enlace.
            // A window that never left its blank page is destroyed when the next one opens.
            if (ventanaPendiente != null) ventanaPendiente.destroy();
            WebView temporal = ventanaPendiente = new WebView(PosActivity.this);
            temporal.setWebViewClient(new WebViewClient() {
                private boolean atendido;

                @Override public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest req) {
                    atender(req.getUrl());
                    return true;
                }

                @Override public void onPageStarted(WebView wv, String url, Bitmap favicon) {
                    // about: pages, such as the blank page a new window starts with, are not
                    // treated as the target.
                    if (url != null && !url.startsWith("about:")) atender(Uri.parse(url));
                }

                private void atender(Uri u) {
                    // Both callbacks can fire for the same target. The flag handles it only once.
                    if (atendido) return;
                    atendido = true;
                    if (ventanaPendiente == temporal) ventanaPendiente = null;
                    abrirDestino(u, null, null);
                    // Destroyed on a later main-thread turn rather than inside its own callback.
                    h.post(temporal::destroy);
                }
            });
            WebView.WebViewTransport transporte = (WebView.WebViewTransport) resultMsg.obj;
            transporte.setWebView(temporal);
            // Sending the message hands the temporary WebView to the engine, which then loads the
            // new window's target into it.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Requests are granted only when the origin is the configured server and video capture
            // is among the resources. Anything else is denied outright.
            boolean nuestro = SesionWeb.mismoServidor(servidor, request.getOrigin());
            boolean pideCamara = false;
            for (String r : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) pideCamara = true;
            }
            if (!nuestro || !pideCamara) {
                request.deny();
                return;
            }
            if (tienePermisoCamara()) {
                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            } else {
                permisoWeb = request;
                permisoCamara.launch(Manifest.permission.CAMERA);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // A chooser still pending receives null first, so its page is not left waiting.
            if (archivosCb != null) archivosCb.onReceiveValue(null);
            archivosCb = callback;
            try {
                selectorArchivos.launch(params.createIntent());
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false with the callback cleared leaves the page's request to the
                // WebView.
                archivosCb = null;
                return false;
            }
        }
    }
}
