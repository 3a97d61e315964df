package com.evlavex.pos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dispositivo.AlmacenLlaves;
import servidor.ServidorOdoo;

/** Lo que comparten las pruebas: el suplente de Odoo y del portal, una cuenta y las esperas. */
final class Entorno {

    static final String USUARIO = "cajero", CLAVE = "secreta", NOMBRE = "Ana Cajera";
    private static ServidorOdoo odoo;

    private Entorno() {}

    /** Odoo con una base y, en el 443, el portal (y Odoo con su certificado propio). */
    static synchronized ServidorOdoo odoo() throws Exception {
        if (odoo == null) {
            AlmacenLlaves.registrar();
            Path certificados = Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent();
            odoo = ServidorOdoo.iniciar("https=443", "certificados=" + certificados,
                    "usuario=" + USUARIO + ":" + CLAVE + ":" + NOMBRE, "base=demo");
        }
        return odoo;
    }

    /** Ingresa como lo hace SetupActivity.listo: cuenta guardada y cookie de la web. */
    static AppPrefs conCuenta() throws Exception {
        String url = odoo().url();
        OdooAuth.Sesion s = OdooAuth.ingresar(url, "demo", USUARIO, CLAVE, false);
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.guardarCuenta(url, s.base, USUARIO, s.nombre, CLAVE, false);
        SesionWeb.guardar(url, s.id);
        return prefs;
    }

    static ActivityController<PosActivity> caja() throws Exception {
        conCuenta();
        return Robolectric.buildActivity(PosActivity.class).setup();
    }

    static WebView web(PosActivity caja) {
        return (WebView) ((android.view.ViewGroup) caja.findViewById(R.id.contenedor_web)).getChildAt(0);
    }

    /** Llama al puente como lo hace la página (EvlavexNative.metodo(...)). */
    static void puente(PosActivity caja, String metodo, Object... args) throws Exception {
        Object puente = shadowOf(web(caja)).getJavascriptInterface("EvlavexNative");
        for (Method m : puente.getClass().getMethods()) {
            if (m.getName().equals(metodo)) m.invoke(puente, args);
        }
        principal();
    }

    /** Un servidor HTTP que no es Odoo: responde siempre lo mismo. */
    static String otro(int codigo, String ubicacion, String cuerpo) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {
            if (ubicacion != null) x.getResponseHeaders().set("Location", ubicacion);
            byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(codigo, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return "http://localhost:" + s.getAddress().getPort();
    }

    /** La primera vista visible con el texto, o null. */
    static View vista(View raiz, String texto) {
        ArrayList<View> l = new ArrayList<>();
        raiz.findViewsWithText(l, texto, View.FIND_VIEWS_WITH_TEXT);
        return l.isEmpty() ? null : l.get(0);
    }

    /** FileProvider guarda sus raíces en un estático, y cada prueba tiene otra caché. */
    static void rutasDeArchivos() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Contesta como Android la última petición de permisos; devuelve los pedidos. */
    static String[] permiso(Activity a, boolean concede) {
        ShadowActivity s = shadowOf(a);
        ShadowActivity.PermissionsRequest p = s.getLastRequestedPermission();
        if (concede) shadowOf(a.getApplication()).grantPermissions(p.requestedPermissions);
        s.internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {concede ? 0 : -1}));
        return p.requestedPermissions;
    }

    static void principal() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición (los hilos de red aparte). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            principal();
            if (condicion.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no llegó a cumplirse");
    }
}
