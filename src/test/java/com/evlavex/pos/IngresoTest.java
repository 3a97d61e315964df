/*
 * Robolectric tests of SetupActivity, the login screen, run against a local fake Odoo server
 * (ServidorOdoo). The conectar helper fills the server, user and password fields, clicks Conectar,
 * and waits until the button is enabled again, so each call returns after one full attempt. The
 * tests cover these cases: redirecting to login when no account exists; normalizing what the user
 * typed; choosing among several databases; prefilling a remembered account; and routing each kind
 * of failure to its own field. The last test shows that the certificate switch saved here also
 * decides SSL errors inside the cash register's WebView.
 */
package com.evlavex.pos;

import static com.evlavex.pos.Entorno.CLAVE;
import static com.evlavex.pos.Entorno.USUARIO;
import static com.evlavex.pos.Entorno.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class IngresoTest {

    private static void escribir(SetupActivity ingreso, int campo, String texto) {
        ((TextView) ingreso.findViewById(campo)).setText(texto);
    }

    /**
     * A TextInputLayout yields its error text, and any other view yields its text. String.valueOf
     * turns a missing error into the text "null".
     */
    private static String texto(SetupActivity a, int id) {
        View v = a.findViewById(id);
        return String.valueOf(v instanceof TextInputLayout ? ((TextInputLayout) v).getError() : ((TextView) v).getText());
    }

    /** Llena el formulario, pulsa Conectar y espera a que termine. */
    private static SetupActivity conectar(SetupActivity a, String srv, String usr, String clave) throws Exception {
        escribir(a, R.id.servidor, srv);
        escribir(a, R.id.usuario, usr);
        escribir(a, R.id.clave, clave);
        a.findViewById(R.id.conectar).performClick();
        esperar(a.findViewById(R.id.conectar)::isEnabled);
        return a;
    }

    private static SetupActivity ingreso() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /**
     * Each call builds a new AppPrefs, so the asserts read what is stored at that moment.
     */
    private static AppPrefs prefs() {
        return new AppPrefs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sinCuentaLaCajaLlevaAlIngreso() {
        // With no saved account, the register starts SetupActivity and finishes itself. The intent
        // it starts is replayed to check that the login screen opens.
        PosActivity caja = Robolectric.buildActivity(PosActivity.class).setup().get();
        Intent siguiente = shadowOf(caja).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(caja.isFinishing());
        SetupActivity ingreso = Robolectric.buildActivity(SetupActivity.class, siguiente).setup().get();
        assertEquals("Conectar", ((TextView) ingreso.findViewById(R.id.conectar)).getText().toString());
    }

    @Test
    public void ingresarGuardaLaCuentaYAbreLaCaja() throws Exception {
        ServidorOdoo odoo = Entorno.odoo();
        SetupActivity ingreso = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Como lo escribe una persona: con espacios, ruta y mayúsculas.
        escribir(ingreso, R.id.servidor, " HTTP://LocalHost" + odoo.url().substring(16) + "/web/login ");
        escribir(ingreso, R.id.usuario, Entorno.USUARIO);
        escribir(ingreso, R.id.clave, Entorno.CLAVE);
        ingreso.findViewById(R.id.conectar).performClick();
        esperar(ingreso::isFinishing);

        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        assertTrue(prefs.tieneCuenta());
        assertEquals(odoo.url(), prefs.servidor());
        assertEquals("demo", prefs.baseDatos());
        assertEquals(Entorno.NOMBRE, prefs.nombreUsuario());
        assertEquals(Entorno.CLAVE, prefs.contrasena());
        // The raw preference "clave" must not hold the password as typed, while contrasena() must
        // still return it.
        assertNotEquals(Entorno.CLAVE, RuntimeEnvironment.getApplication()
                .getSharedPreferences("evlavex_pos", 0).getString("clave", ""));
        assertTrue(odoo.rutas.contains("POST /web/session/authenticate"));
        assertEquals(PosActivity.class.getName(),
                shadowOf(ingreso).getNextStartedActivity().getComponent().getClassName());
        // A successful login also leaves a web session cookie for the server.
        assertTrue(SesionWeb.actual(odoo.url()) != null);
    }

    @Test
    public void variasBasesPidenElegirYSinListaEntraPorElFormulario() throws Exception {
        // The varias server lists databases a and b. The oculta server has only c and listing
        // turned off. The ninguna server has x and y, listing off, and no user line.
        ServidorOdoo varias = ServidorOdoo.iniciar("usuario=ana:c", "base=a", "base=b"),
                oculta = ServidorOdoo.iniciar("usuario=ana:c", "base=c", "listar=false"),
                ninguna = ServidorOdoo.iniciar("base=x", "base=y", "listar=false");
        try {
            SetupActivity a = conectar(ingreso(), varias.url(), "ana", "c");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            esperar(a::isFinishing);
            assertEquals("b", prefs().baseDatos());
            assertEquals(varias.url(), prefs().servidor());

            SetupActivity f = conectar(ingreso(), oculta.url(), "ana", "c");
            esperar(f::isFinishing);
            assertEquals("c", prefs().baseDatos());
            // When the list is hidden, login goes through the form's POST /web/login, and the
            // resulting cookie must still be a valid session.
            assertTrue(oculta.rutas.contains("POST /web/login"));
            assertEquals(OdooAuth.SESION_VALIDA, OdooAuth.verificar(oculta.url(), SesionWeb.actual(oculta.url()), false));

            SetupActivity n = conectar(ingreso(), ninguna.url(), "ana", "c");
            // When the database cannot be found, the manual database switch is turned on and the
            // reason shows on that field.
            assertTrue(((CompoundButton) n.findViewById(R.id.base_manual)).isChecked());
            assertTrue(texto(n, R.id.campo_base).startsWith("Este servidor tiene varias bases de datos"));
        } finally {
            varias.detener();
            oculta.detener();
            ninguna.detener();
        }
    }

    @Test
    public void recuerdaLaCuentaMuestraElAvisoYEntraConListo() throws Exception {
        // cerrarCuenta keeps the server and user but clears the password, as ReglasTest checks.
        // The login screen should therefore prefill both and put the focus on the password.
        Entorno.conCuenta().cerrarCuenta();
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class,
                new Intent().putExtra("mensaje", "Sesión vencida")).setup().get();
        assertEquals("Sesión vencida", texto(a, R.id.mensaje));
        assertEquals(Entorno.odoo().url(), texto(a, R.id.servidor));
        assertEquals(USUARIO, texto(a, R.id.usuario));
        TextView clave = a.findViewById(R.id.clave);
        assertTrue(clave.isFocused());
        View avanzado = a.findViewById(R.id.avanzado);
        a.findViewById(R.id.alternar_avanzado).performClick();
        assertEquals(View.VISIBLE, avanzado.getVisibility());
        a.findViewById(R.id.alternar_avanzado).performClick();
        assertEquals(View.GONE, avanzado.getVisibility());
        clave.setText(CLAVE);
        // Pressing Done on the password field submits just as Conectar does.
        clave.onEditorAction(EditorInfo.IME_ACTION_DONE);
        esperar(a::isFinishing);
    }

    @Test
    public void cadaFalloLlegaASuCampo() throws Exception {
        String url = Entorno.odoo().url(), seguro = Entorno.odoo().urlSegura();
        // Failures are checked in order on one activity, and each step fixes the field the
        // previous step complained about.
        SetupActivity a = conectar(ingreso(), "", USUARIO, CLAVE);
        assertEquals("Escribe el dominio o la IP del servidor.", texto(a, R.id.campo_servidor));
        assertEquals("Escribe tu usuario.", texto(conectar(a, url, "", CLAVE), R.id.campo_usuario));
        assertEquals("Escribe tu contraseña.", texto(conectar(a, url, USUARIO, ""), R.id.campo_clave));
        ((CompoundButton) a.findViewById(R.id.base_manual)).setChecked(true);
        assertEquals("Escribe la base de datos o desactiva esta opción.",
                texto(conectar(a, url, USUARIO, CLAVE), R.id.campo_base));
        escribir(a, R.id.base, "nada");
        assertEquals("La base de datos «nada» no existe en este servidor.",
                texto(conectar(a, url, USUARIO, CLAVE), R.id.campo_base));
        escribir(a, R.id.base, "demo");
        assertEquals("Usuario o contraseña incorrectos.", texto(conectar(a, url, USUARIO, "mala"), R.id.campo_clave));
        // otro(200, null, html) gives an address that answers with HTML, so it responds but is not
        // a recognised server.
        assertEquals("La dirección responde, pero no es un sistema EVLAVEX.",
                texto(conectar(a, Entorno.otro(200, null, "<html>hola</html>"), USUARIO, CLAVE), R.id.campo_servidor));
        assertEquals("No hay conexión con el servidor. Revisa la red e inténtalo de nuevo.",
                texto(conectar(a, "localhost:1", USUARIO, CLAVE), R.id.mensaje));
        a.findViewById(R.id.alternar_avanzado).performClick(); // lo cierra
        // A certificate failure makes the advanced panel visible again, even though it was just
        // closed.
        assertTrue(texto(conectar(a, seguro, USUARIO, CLAVE), R.id.mensaje).startsWith("El certificado"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.avanzado).getVisibility());
        ((CompoundButton) a.findViewById(R.id.certificado_propio)).setChecked(true);
        conectar(a, seguro, USUARIO, CLAVE);
        assertTrue(a.isFinishing());
        assertTrue(prefs().certificadosPropios());

        // El mismo interruptor decide en la web, solo para este servidor.
        PosActivity caja = Robolectric.buildActivity(PosActivity.class).setup().get();
        WebViewClient cliente = shadowOf(Entorno.web(caja)).getWebViewClient();
        assertEquals("proceed", ssl(cliente, seguro + "/pos/web"));
        assertEquals("cancel", ssl(cliente, "https://otro.example/"));
        prefs().guardarCuenta(seguro, "demo", USUARIO, "", CLAVE, false);
        assertEquals("cancel", ssl(cliente, seguro + "/pos/web"));
    }

    /**
     * Returns which handler method the client called, or an empty string if it called neither. The
     * error carries a placeholder certificate and the given URL.
     */
    private static String ssl(WebViewClient cliente, String url) {
        String[] r = {""};
        cliente.onReceivedSslError(null, new SslErrorHandler() {
            @Override public void proceed() { r[0] = "proceed"; }
            @Override public void cancel() { r[0] = "cancel"; }
        }, new SslError(SslError.SSL_IDMISMATCH, new SslCertificate("a", "a", (Date) null, null), url));
        return r[0];
    }
}
