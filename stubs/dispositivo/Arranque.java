// Stand-in of the device's launcher: starts the app's launcher (PosActivity) in its host here,
// Robolectric, beside the Odoo stand-in, and prints each screen it comes to. Not a test.
// mvn -B test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false [-Dusuario=… -Dclave=…]
package dispositivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evlavex.pos.PosActivity;
import com.evlavex.pos.R;

import com.google.android.material.textfield.TextInputLayout;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorOdoo;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        AlmacenLlaves.registrar();
        String usuario = System.getProperty("usuario"), clave = System.getProperty("clave");
        ServidorOdoo odoo = ServidorOdoo.iniciar("https=443", "base=demo", "certificados="
                + Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent(),
                "usuario=" + (usuario == null ? "admin:admin" : usuario + ":" + clave));
        System.out.println("Servidor Odoo (suplente): " + odoo.url());

        Activity pantalla = Robolectric.buildActivity(PosActivity.class).setup().get();
        Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
        pantalla = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName())
                .asSubclass(Activity.class), siguiente).setup().get();
        mostrar(pantalla);
        if (usuario != null) {
            ((TextView) pantalla.findViewById(R.id.servidor)).setText(odoo.url());
            ((TextView) pantalla.findViewById(R.id.usuario)).setText(usuario);
            ((TextView) pantalla.findViewById(R.id.clave)).setText(clave);
            pantalla.findViewById(R.id.conectar).performClick();
            // Unlike a device, whose main looper runs by itself, Robolectric runs queued
            // main-thread work only when idle() is called, so this polls up to 500 times, 20 ms
            // apart (about 10 s), until the screen finishes.
            for (int i = 0; i < 500 && !pantalla.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            siguiente = shadowOf(pantalla).getNextStartedActivity();
            if (siguiente == null) {
                mostrar(pantalla);
            } else {
                mostrar(Robolectric.buildActivity(PosActivity.class, siguiente).setup().get());
            }
        }
        odoo.detener();
    }

    private static void mostrar(Activity pantalla) {
        System.out.println("\nPantalla: " + pantalla.getClass().getSimpleName());
        recorrer(pantalla.getWindow().getDecorView(), "  ");
    }

    /** Lo que se ve: textos, campos con su pista y su error, y la página cargada. */
    private static void recorrer(View v, String sangria) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextInputLayout) {
            TextInputLayout campo = (TextInputLayout) v;
            System.out.println(sangria + "[campo] " + campo.getHint() + ": "
                    + campo.getEditText().getText() + (campo.getError() == null ? "" : "  ! " + campo.getError()));
            return;
        }
        if (v instanceof WebView) {
            System.out.println(sangria + "[página] " + shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(sangria + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) recorrer(((ViewGroup) v).getChildAt(i), sangria);
        }
    }
}
