/*
 * Builds the settings screen in code: onCreate makes the toolbar and scrolling list, and construir
 * fills it with cards through small view helpers. Each control writes its change straight to
 * AppPrefs. Leaving reports to the caller through setResult: RESULTADO_RECARGAR when the screen
 * mode differs from modoAlAbrir or a reload is requested, RESULTADO_CERRAR_CUENTA,
 * RESULTADO_SALIR, or RESULT_OK. onResume refreshes the battery and notification status, since the
 * user may change them in system screens opened from here.
 */
package com.evlavex.pos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Ajustes de la app nativa: cuenta, modo de pantalla, orientación, escáner,
 * funcionamiento en segundo plano y datos de la aplicación.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * These result codes are read by the activity that opened Ajustes, and they differ from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    static final int RESULTADO_RECARGAR = 10;
    static final int RESULTADO_CERRAR_CUENTA = 11;
    static final int RESULTADO_SALIR = 12;

    private AppPrefs prefs;
    /**
     * True while the stored screen mode differs from modoAlAbrir; terminar turns it into
     * RESULTADO_RECARGAR.
     */
    private boolean recargar;
    /** The screen mode in effect when Ajustes opened. It is kept when the activity is recreated. */
    private String modoAlAbrir;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        prefs = new AppPrefs(this);
        // After a recreation, prefs already hold any mode chosen here, so the original is taken
        // from the saved state instead of prefs.
        modoAlAbrir = guardado != null ? guardado.getString("modoAlAbrir") : prefs.modoPantalla();

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(ContextCompat.getColor(this, R.color.background));

        MaterialToolbar barra = new MaterialToolbar(this);
        barra.setTitle("Ajustes");
        barra.setBackgroundColor(ContextCompat.getColor(this, R.color.surface));
        barra.setTitleTextColor(ContextCompat.getColor(this, R.color.ink));
        barra.setNavigationIcon(R.drawable.ic_volver);
        barra.setNavigationContentDescription("Volver a la caja");
        // The toolbar arrow and the system back both go through terminar, so both report a pending
        // reload.
        barra.setNavigationOnClickListener(v -> terminar());
        raiz.addView(barra, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        View borde = new View(this);
        borde.setBackgroundColor(ContextCompat.getColor(this, R.color.border));
        raiz.addView(borde, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        ScrollView scroll = new ScrollView(this);
        // lista must exist before construir runs, because tarjeta adds every header and card to
        // it.
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding(dp(16), dp(8), dp(16), dp(32));
        scroll.addView(lista);
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(raiz);
        construir();

        // An enabled callback handles every back press, so the result is set before finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                terminar();
            }
        });
    }

    /**
     * The status views are set in construir; estadoAvisos and botonAvisos stay null below Android
     * 13.
     */
    private LinearLayout lista;
    private TextView estadoBateria;
    private TextView estadoAvisos;
    private MaterialButton botonBateria;
    private MaterialButton botonAvisos;

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so the status labels, created empty in
        // construir, are filled before the screen first shows.
        super.onResume();
        // Revisa los estados al volver de la pantalla del sistema.
        refrescarEstados();
    }

    @Override
    protected void onSaveInstanceState(Bundle estado) {
        super.onSaveInstanceState(estado);
        // Read back under the same key in onCreate.
        estado.putString("modoAlAbrir", modoAlAbrir);
    }

    private void terminar() {
        setResult(recargar ? RESULTADO_RECARGAR : RESULT_OK);
        finish();
    }

    private void construir() {
        // --- Cuenta.
        LinearLayout cuenta = tarjeta("Cuenta");
        // Shows the display name, or the login when there is none. When they differ both appear,
        // e.g. name N and login L give "N  ·  L".
        String nombre = prefs.nombreUsuario().isEmpty() ? prefs.usuario() : prefs.nombreUsuario();
        dato(cuenta, "Usuario", nombre
                + (nombre.equals(prefs.usuario()) ? "" : "  ·  " + prefs.usuario()));
        dato(cuenta, "Servidor", prefs.servidor());
        if (!prefs.baseDatos().isEmpty()) {
            dato(cuenta, "Base de datos", prefs.baseDatos());
        }
        MaterialButton cerrarSesion = botonSecundario(cuenta, "Cerrar sesión en este equipo");
        cerrarSesion.setTextColor(ContextCompat.getColor(this, R.color.error));
        cerrarSesion.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Cerrar sesión")
                .setMessage("Habrá que volver a ingresar usuario y contraseña para abrir la caja.")
                .setPositiveButton("Cerrar sesión", (dialogo, cual) -> {
                    // Only the choice is reported; this screen does not clear the account itself.
                    setResult(RESULTADO_CERRAR_CUENTA);
                    finish();
                })
                .setNegativeButton("Cancelar", null)
                .show());

        // --- Pantalla y caja.
        LinearLayout caja = tarjeta("Caja");
        subtitulo(caja, "Modo de pantalla");
        // Any stored value other than escritorio checks Móvil, which is index 0.
        String modoActual = prefs.modoPantalla();
        RadioGroup modo = grupo(caja,
                new String[]{"Móvil (recomendado en teléfonos)", "Escritorio (tabletas grandes)"},
                AppPrefs.MODO_ESCRITORIO.equals(modoActual) ? 1 : 0);
        TextView ayudaModo = ayuda(caja, "La caja se volverá a abrir con el modo elegido al salir de Ajustes.");
        // Recomputed from prefs so a recreated screen keeps the reload hint if the mode was
        // already changed.
        recargar = !modoActual.equals(modoAlAbrir);
        ayudaModo.setVisibility(recargar ? View.VISIBLE : View.GONE);
        modo.setOnCheckedChangeListener((grupoRadio, indice) -> {
            // The choice is saved at once, and choosing the original mode again clears recargar
            // and hides the hint.
            String elegido = indice == 1 ? AppPrefs.MODO_ESCRITORIO : AppPrefs.MODO_MOVIL;
            prefs.setModoPantalla(elegido);
            recargar = !elegido.equals(modoAlAbrir);
            ayudaModo.setVisibility(recargar ? View.VISIBLE : View.GONE);
        });

        subtitulo(caja, "Orientación");
        String[] orientaciones = {AppPrefs.ORIENTACION_AUTO, AppPrefs.ORIENTACION_VERTICAL,
                AppPrefs.ORIENTACION_HORIZONTAL};
        // Stays 0, Automática, when the stored value matches none of the three.
        int indiceOrientacion = 0;
        for (int indice = 0; indice < orientaciones.length; indice++) {
            if (orientaciones[indice].equals(prefs.orientacion())) indiceOrientacion = indice;
        }
        // grupo gives the buttons ids equal to their array positions, so the checked id indexes
        // orientaciones directly.
        grupo(caja, new String[]{"Automática", "Vertical", "Horizontal"}, indiceOrientacion)
                .setOnCheckedChangeListener((grupoRadio, indice) ->
                        prefs.setOrientacion(orientaciones[indice]));

        // The setter is the callback, so each toggle is saved immediately.
        interruptor(caja, "Mantener la pantalla encendida",
                "Mientras la caja esté a la vista.",
                prefs.pantallaEncendida(), prefs::setPantallaEncendida);

        // --- Escáner.
        LinearLayout escaner = tarjeta("Escáner con cámara");
        interruptor(escaner, "Sonido al leer", null,
                prefs.sonidoEscaner(), prefs::setSonidoEscaner);
        interruptor(escaner, "Vibrar al leer", null,
                prefs.vibracionEscaner(), prefs::setVibracionEscaner);
        ayuda(escaner, "Los lectores por Bluetooth o USB funcionan sin configurar nada.");

        // --- Segundo plano.
        LinearLayout fondo = tarjeta("Funcionamiento en segundo plano");
        // Created with empty text; refrescarEstados fills it in.
        estadoBateria = ayuda(fondo, "");
        botonBateria = botonSecundario(fondo, "Permitir sin restricciones de batería");
        // The result is shown when the user returns, because onResume calls refrescarEstados.
        botonBateria.setOnClickListener(v -> PosActivity.pedirExencionBateria(this));
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so this row exists only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            estadoAvisos = ayuda(fondo, "");
            botonAvisos = botonSecundario(fondo, "Activar el aviso de caja abierta");
            // Abre los ajustes de notificaciones de la app.
            botonAvisos.setOnClickListener(v -> startActivity(new Intent(
                    Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        }

        // --- Acerca de.
        LinearLayout acerca = tarjeta("Aplicación");
        dato(acerca, "Versión", BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        PackageInfo motor = WebViewCompat.getCurrentWebViewPackage(this);
        // The row is skipped when no WebView package is reported.
        if (motor != null) dato(acerca, "Motor web", motor.versionName);
        MaterialButton buscar = botonSecundario(acerca, "Buscar actualizaciones");
        buscar.setOnClickListener(v -> Actualizador.revisar(this, false));

        MaterialButton recargarCaja = botonSecundario(acerca, "Volver a cargar la caja");
        recargarCaja.setOnClickListener(v -> {
            // Asks for a reload even when no setting changed.
            setResult(RESULTADO_RECARGAR);
            finish();
        });
        MaterialButton salir = botonSecundario(acerca, "Cerrar la aplicación");
        salir.setOnClickListener(v -> {
            setResult(RESULTADO_SALIR);
            finish();
        });
    }

    private void refrescarEstados() {
        // Returns early if the status views have not been created yet.
        if (estadoBateria == null) return;
        boolean libreBateria = PosActivity.sinRestriccionDeBateria(this);
        estadoBateria.setText(libreBateria
                ? "✓ Android no suspenderá la caja para ahorrar batería."
                : "Android puede cerrar la caja en segundo plano para ahorrar batería.");
        estadoBateria.setTextColor(ContextCompat.getColor(this,
                libreBateria ? R.color.success : R.color.warning));
        // The button is hidden once the exemption is granted, leaving only the confirmation text.
        botonBateria.setVisibility(libreBateria ? View.GONE : View.VISIBLE);

        if (estadoAvisos != null) {
            boolean concedido = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            estadoAvisos.setText(concedido
                    ? "✓ El aviso de caja abierta está activo."
                    : "El aviso de caja abierta está oculto.");
            estadoAvisos.setTextColor(ContextCompat.getColor(this,
                    concedido ? R.color.success : R.color.ink_muted));
            // Likewise, the button only shows while notifications are not allowed.
            botonAvisos.setVisibility(concedido ? View.GONE : View.VISIBLE);
        }
    }

    private int dp(int valor) {
        // Converts dp to pixels for the screen density. For example, dp(16) is 32 px at density
        // 2.0; the cast drops any fraction, so dp(1) at 1.5 is 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor,
                getResources().getDisplayMetrics());
    }

    /**
     * Adds a header and then an empty card to lista and returns the card so callers can add rows
     * to it.
     */
    private LinearLayout tarjeta(String titulo) {
        TextView encabezado = new TextView(this);
        encabezado.setText(titulo);
        encabezado.setTextColor(ContextCompat.getColor(this, R.color.ink_muted));
        encabezado.setTextSize(13);
        encabezado.setTypeface(Typeface.DEFAULT_BOLD);
        encabezado.setAllCaps(true);
        encabezado.setPadding(dp(4), dp(18), dp(4), dp(8));
        lista.addView(encabezado);

        LinearLayout tarjeta = new LinearLayout(this);
        tarjeta.setOrientation(LinearLayout.VERTICAL);
        tarjeta.setBackgroundResource(R.drawable.fondo_tarjeta);
        tarjeta.setPadding(dp(16), dp(8), dp(16), dp(12));
        lista.addView(tarjeta, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tarjeta;
    }

    private void dato(LinearLayout contenedor, String etiqueta, String valor) {
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.VERTICAL);
        fila.setPadding(0, dp(8), 0, dp(8));
        TextView textoEtiqueta = new TextView(this);
        textoEtiqueta.setText(etiqueta);
        textoEtiqueta.setTextSize(13);
        textoEtiqueta.setTextColor(ContextCompat.getColor(this, R.color.ink_muted));
        TextView textoValor = new TextView(this);
        textoValor.setText(valor);
        textoValor.setTextSize(15);
        textoValor.setTextColor(ContextCompat.getColor(this, R.color.ink));
        // Selectable so values such as the server address can be copied.
        textoValor.setTextIsSelectable(true);
        fila.addView(textoEtiqueta);
        fila.addView(textoValor);
        contenedor.addView(fila);
    }

    private void subtitulo(LinearLayout contenedor, String texto) {
        TextView etiqueta = new TextView(this);
        etiqueta.setText(texto);
        etiqueta.setTextSize(15);
        etiqueta.setTypeface(Typeface.DEFAULT_BOLD);
        etiqueta.setTextColor(ContextCompat.getColor(this, R.color.ink));
        etiqueta.setPadding(0, dp(12), 0, dp(2));
        contenedor.addView(etiqueta);
    }

    private TextView ayuda(LinearLayout contenedor, String texto) {
        TextView etiqueta = new TextView(this);
        etiqueta.setText(texto);
        etiqueta.setTextSize(13);
        etiqueta.setTextColor(ContextCompat.getColor(this, R.color.ink_muted));
        etiqueta.setPadding(0, dp(6), 0, dp(6));
        contenedor.addView(etiqueta);
        return etiqueta;
    }

    private RadioGroup grupo(LinearLayout contenedor, String[] opciones, int marcado) {
        RadioGroup grupo = new RadioGroup(this);
        for (int indice = 0; indice < opciones.length; indice++) {
            RadioButton opcion = new RadioButton(this);
            // Ids restart at 0 in every group; check(marcado) and the listeners' indices rely on
            // that.
            opcion.setId(indice);
            // Both groups use the same ids, so a restored checked state would land in the wrong
            // group. Each option is checked from prefs instead.
            opcion.setSaveEnabled(false);
            opcion.setText(opciones[indice]);
            opcion.setTextSize(15);
            opcion.setTextColor(ContextCompat.getColor(this, R.color.ink));
            opcion.setMinHeight(dp(44));
            grupo.addView(opcion);
        }
        // Checked before the caller attaches its listener, so the initial selection does not write
        // prefs.
        grupo.check(marcado);
        contenedor.addView(grupo);
        return grupo;
    }

    private interface AlCambiar {
        void cambiar(boolean activo);
    }

    private void interruptor(LinearLayout contenedor, String texto, String detalle,
                             boolean marcado, AlCambiar alCambiar) {
        SwitchMaterial interruptor = new SwitchMaterial(this);
        // The detail goes on a second line under the title.
        interruptor.setText(detalle != null ? texto + "\n" + detalle : texto);
        interruptor.setTextSize(15);
        interruptor.setTextColor(ContextCompat.getColor(this, R.color.ink));
        interruptor.setMinHeight(dp(52));
        interruptor.setGravity(Gravity.CENTER_VERTICAL);
        // The initial state is set before the listener, so it does not call alCambiar.
        interruptor.setChecked(marcado);
        interruptor.setOnCheckedChangeListener((vista, activo) -> alCambiar.cambiar(activo));
        contenedor.addView(interruptor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private MaterialButton botonSecundario(LinearLayout contenedor, String texto) {
        MaterialButton boton = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        boton.setText(texto);
        boton.setAllCaps(false);
        // With all caps off and no extra letter spacing, labels show as written.
        boton.setLetterSpacing(0f);
        boton.setTextSize(15);
        boton.setTextColor(ContextCompat.getColor(this, R.color.ink));
        boton.setStrokeColorResource(R.color.border);
        boton.setCornerRadius(dp(8));
        boton.setMinHeight(dp(48));
        LinearLayout.LayoutParams margen = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        margen.topMargin = dp(6);
        contenedor.addView(boton, margen);
        return boton;
    }
}
