/*
 * Collects server, user and password, plus an optional database name and a custom-certificate
 * flag, and signs in on a background thread before opening PosActivity. conectar checks the fields
 * and marks the screen busy through ocupado. A worker thread then asks OdooAuth for the server
 * URL, lists databases when none is chosen, and logs in, posting each step back to the main thread
 * through h. With several databases, elegirBase shows a dialog whose pick re-enters conectar with
 * that name. listo stores the account and opens the sales screen; fallo puts the error on the
 * matching field.
 */
package com.evlavex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

/** Ingreso: servidor + usuario + clave (+ base y CA si hace falta). */
public class SetupActivity extends AppCompatActivity {

    /** Texto opcional a mostrar al abrir. */
    static final String EXTRA_MENSAJE = "mensaje";

    /**
     * Bound to the main looper so the worker thread's posts touch views only on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private AppPrefs prefs;

    private TextView mensaje, estado, alternarAvanzado;
    private TextInputLayout campoServidor, campoUsuario, campoClave, campoBase;
    private TextInputEditText servidor, usuario, clave, base;
    private SwitchMaterial baseManual, certificadoPropio;
    private View avanzado;
    private MaterialButton conectar;
    private LinearProgressIndicator progreso;
    /**
     * Changed only by ocupado; while true, conectar returns at once, so extra button taps or Done
     * keys start no second thread.
     */
    private boolean trabajando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        prefs = new AppPrefs(this);

        // En pantallas anchas la columna se acota a 480dp.
        LinearLayout columna = findViewById(R.id.columna);
        int anchoPantalla = getResources().getDisplayMetrics().widthPixels;
        // Example: at density 2.0 anchoMax is 960 px, so a 1080 px wide screen narrows the column
        // to 960 while a 720 px one keeps the layout width.
        int anchoMax = (int) (480 * getResources().getDisplayMetrics().density);
        if (anchoPantalla > anchoMax) columna.getLayoutParams().width = anchoMax;

        mensaje = findViewById(R.id.mensaje);
        campoServidor = findViewById(R.id.campo_servidor);
        campoUsuario = findViewById(R.id.campo_usuario);
        campoClave = findViewById(R.id.campo_clave);
        campoBase = findViewById(R.id.campo_base);
        servidor = findViewById(R.id.servidor);
        usuario = findViewById(R.id.usuario);
        clave = findViewById(R.id.clave);
        base = findViewById(R.id.base);
        baseManual = findViewById(R.id.base_manual);
        certificadoPropio = findViewById(R.id.certificado_propio);
        avanzado = findViewById(R.id.avanzado);
        alternarAvanzado = findViewById(R.id.alternar_avanzado);
        conectar = findViewById(R.id.conectar);
        progreso = findViewById(R.id.progreso);
        estado = findViewById(R.id.estado);

        // Última cuenta como punto de partida.
        servidor.setText(prefs.servidor());
        usuario.setText(prefs.usuario());
        certificadoPropio.setChecked(prefs.certificadosPropios());
        // A saved custom-certificate choice opens the advanced panel so the checked switch is
        // visible.
        if (prefs.certificadosPropios()) mostrarAvanzado(true);

        alternarAvanzado.setOnClickListener(v -> mostrarAvanzado(avanzado.getVisibility() != View.VISIBLE));
        // The base field is shown only while the switch is on; conectar reads it as the chosen
        // base only in that case.
        baseManual.setOnCheckedChangeListener((b, m) -> campoBase.setVisibility(m ? View.VISIBLE : View.GONE));
        conectar.setOnClickListener(v -> conectar(null));
        clave.setOnEditorActionListener((v, id, e) -> {
            // Done on the password keyboard submits like the button; returning true consumes the
            // action.
            if (id == EditorInfo.IME_ACTION_DONE) { conectar(null); return true; }
            return false;
        });

        String msg = getIntent().getStringExtra(EXTRA_MENSAJE);
        if (msg != null) mostrarMensaje(msg);

        // With server and user restored, focus goes to the password, which is never prefilled.
        if (!prefs.servidor().isEmpty() && !prefs.usuario().isEmpty()) clave.requestFocus();
    }

    private void mostrarAvanzado(boolean mostrar) {
        avanzado.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        alternarAvanzado.setText(mostrar ? "Opciones avanzadas  ▴" : "Opciones avanzadas  ▾");
    }

    private void mostrarMensaje(String texto) {
        mensaje.setText(texto);
        // Null hides the banner; conectar calls this with null to clear an earlier message.
        mensaje.setVisibility(texto == null ? View.GONE : View.VISIBLE);
    }

    private static String texto(TextInputEditText t) {
        // Surrounding spaces are trimmed and a null Editable gives an empty string.
        return t.getText() == null ? "" : t.getText().toString().trim();
    }

    private void ocupado(boolean ocupado, String textoEstado) {
        trabajando = ocupado;
        conectar.setEnabled(!ocupado);
        servidor.setEnabled(!ocupado);
        usuario.setEnabled(!ocupado);
        clave.setEnabled(!ocupado);
        base.setEnabled(!ocupado);
        // INVISIBLE rather than GONE keeps the bar's space, so the form does not shift while busy.
        progreso.setVisibility(ocupado ? View.VISIBLE : View.INVISIBLE);
        estado.setText(textoEstado == null ? "" : textoEstado);
    }

    /** baseDelDialogo: null = usar la del campo/auto; si no, base ya elegida en el diálogo. */
    private void conectar(String baseDelDialogo) {
        if (trabajando) return;
        campoServidor.setError(null);
        campoUsuario.setError(null);
        campoClave.setError(null);
        campoBase.setError(null);
        mostrarMensaje(null);

        String srv = texto(servidor), usr = texto(usuario);
        // The password is not trimmed, so leading or trailing spaces remain part of it.
        String pwd = clave.getText() == null ? "" : clave.getText().toString();
        boolean manual = baseManual.isChecked();
        String bd = texto(base);
        boolean propio = certificadoPropio.isChecked();

        if (srv.isEmpty()) { campoServidor.setError("Escribe el dominio o la IP del servidor."); return; }
        if (usr.isEmpty()) { campoUsuario.setError("Escribe tu usuario."); return; }
        if (pwd.isEmpty()) { campoClave.setError("Escribe tu contraseña."); return; }
        // Checks run top to bottom and stop at the first empty field, so only one error shows at a
        // time.
        if (manual && bd.isEmpty()) { campoBase.setError("Escribe la base de datos o desactiva esta opción."); return; }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(conectar.getWindowToken(), 0);

        ocupado(true, "Buscando el servidor…");
        new Thread(() -> {
            try {
                String url = OdooAuth.detectarServidor(srv, propio);
                // A manually typed base takes priority over a dialog pick; from the button
                // baseDelDialogo is null, meaning not chosen yet.
                String bdElegida = manual ? bd : baseDelDialogo;
                if (bdElegida == null) {
                    h.post(() -> estado.setText("Revisando la base de datos…"));
                    List<String> dbs = OdooAuth.listarBases(url, propio);
                    // More than one database hands control to the dialog and ends this thread
                    // without logging in; the busy state stays until elegirBase clears it.
                    if (dbs != null && dbs.size() > 1) {
                        h.post(() -> elegirBase(dbs));
                        return;
                    }
                    // Exactly one database is used directly; an empty or null list passes an empty
                    // string to ingresar.
                    bdElegida = (dbs != null && dbs.size() == 1) ? dbs.get(0) : "";
                }
                h.post(() -> estado.setText("Iniciando sesión…"));
                OdooAuth.Sesion s = OdooAuth.ingresar(url, bdElegida, usr, pwd, propio);
                // The password and flag typed here go to listo so they can be saved with the
                // session.
                h.post(() -> listo(s, usr, pwd, propio));
            } catch (OdooAuth.Fallo f) {
                // Only OdooAuth.Fallo is caught; the error is shown on the main thread.
                h.post(() -> fallo(f));
            }
        }, "ingreso").start();
    }

    private void elegirBase(List<String> dbs) {
        // Clearing the busy flag first lets the dialog's pick call conectar again; Cancel simply
        // leaves the form editable.
        ocupado(false, null);
        String[] arr = dbs.toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle("Elige la base de datos")
                .setItems(arr, (d, which) -> conectar(arr[which]))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void listo(OdooAuth.Sesion s, String usr, String pwd, boolean propio) {
        // Stores server, base, user, display name, password and certificate flag, which onCreate
        // later uses to prefill the form.
        prefs.guardarCuenta(s.servidor, s.base, usr, s.nombre, pwd, propio);
        SesionWeb.guardar(s.servidor, s.id);
        ocupado(false, "Conectado");
        // CLEAR_TASK removes this screen from the back stack, so Back from the sales screen does
        // not return to sign-in.
        startActivity(new Intent(this, PosActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void fallo(OdooAuth.Fallo f) {
        // Unlocks the form before showing the error so the user can correct and retry.
        ocupado(false, null);
        // Each failure type puts its message on the related field. BASE turns on the manual base
        // and opens its field; CERTIFICADO opens the advanced panel. Any other type shows the
        // message at the top.
        switch (f.tipo) {
            case OdooAuth.CREDENCIALES:
                campoClave.setError(f.getMessage());
                clave.requestFocus();
                break;
            case OdooAuth.BASE:
                mostrarAvanzado(true);
                baseManual.setChecked(true);
                campoBase.setError(f.getMessage());
                base.requestFocus();
                break;
            case OdooAuth.SERVIDOR:
                campoServidor.setError(f.getMessage());
                break;
            case OdooAuth.CERTIFICADO:
                mostrarAvanzado(true);
                mostrarMensaje(f.getMessage());
                break;
            default:
                mostrarMensaje(f.getMessage());
        }
    }
}
