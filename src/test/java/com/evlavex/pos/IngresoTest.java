package com.evlavex.pos;

import static com.evlavex.pos.Entorno.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class IngresoTest {

    private static void escribir(SetupActivity ingreso, int campo, String texto) {
        ((TextView) ingreso.findViewById(campo)).setText(texto);
    }

    @Test
    public void sinCuentaLaCajaLlevaAlIngreso() {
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
        assertNotEquals(Entorno.CLAVE, RuntimeEnvironment.getApplication()
                .getSharedPreferences("evlavex_pos", 0).getString("clave", ""));
        assertTrue(odoo.rutas.contains("POST /web/session/authenticate"));
        assertEquals(PosActivity.class.getName(),
                shadowOf(ingreso).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SesionWeb.actual(odoo.url()) != null);
    }
}
