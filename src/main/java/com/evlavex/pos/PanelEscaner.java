package com.evlavex.pos;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Arrays;
import java.util.List;

/**
 * El escáner con la cámara del propio celular, dentro del POS.
 *
 * Cada lectura avisa con pitido y vibración, uno solo por lectura, y solo si
 * el usuario no los apagó.
 *
 * Qué muestra el chip al terminar lo decide el POS, no esta clase. El panel se
 * queda abierto tras la lectura.
 */
final class PanelEscaner {

    interface Oyente {
        /** Se leyó un código. El panel sigue abierto detrás de la respuesta. */
        void alLeer(String codigo);

        /** Se cerró el panel. */
        void alCerrar();
    }

    /** Tras una lectura, se ignoran las siguientes durante este tiempo. */
    private static final long PAUSA_TRAS_LECTURA_MS = 800L;

    /**
     * Leer lo mismo otra vez no debe agregar dos: un código distinto pasa
     * siempre; el mismo solo se permite tras esta pausa.
     */
    private static final long REPETIR_MISMO_CODIGO_MS = 2200L;

    private final View panel;
    private final DecoratedBarcodeView vista;
    private final TextView estado;
    private final ImageButton linterna;
    private final AppPrefs prefs;
    private final Oyente oyente;
    private final Vibrator vibrador;

    private ToneGenerator tono;
    private boolean abierto;
    private boolean linternaEncendida;
    /**
     * pausaHasta blocks every read, while ultimoCodigo and ultimoMomento block only repeats of the
     * same code.
     */
    private long pausaHasta;
    private String ultimoCodigo = "";
    private long ultimoMomento;

    PanelEscaner(Context ctx, View panel, AppPrefs prefs, Oyente oyente) {
        this.panel = panel;
        this.prefs = prefs;
        this.oyente = oyente;
        vista = panel.findViewById(R.id.vista_escaner);
        estado = panel.findViewById(R.id.estado_escaner);
        linterna = panel.findViewById(R.id.boton_linterna);
        vibrador = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

        // Productos sueltos y QR
        List<BarcodeFormat> formatos = Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.ITF, BarcodeFormat.CODABAR,
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);
        // A code in a format outside this list is never reported.
        vista.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formatos));

        // Enfoque automático y continuo
        CameraSettings ajustes = vista.getBarcodeView().getCameraSettings();
        ajustes.setAutoFocusEnabled(true);
        ajustes.setContinuousFocusEnabled(true);
        vista.getBarcodeView().setCameraSettings(ajustes);

        // El estado lo lleva el chip propio; se oculta el aviso de la librería
        vista.getStatusView().setVisibility(View.GONE);
        vista.getViewFinder().setLaserVisibility(true);

        // Continuous mode keeps reporting while a code stays in view, so procesar has to filter
        // repeats.
        vista.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult resultado) {
                procesar(resultado.getText());
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> puntos) {
            }
        });

        // Tableta sin flash: el botón sobraría
        boolean hayFlash = ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        linterna.setVisibility(hayFlash ? View.VISIBLE : View.GONE);
        linterna.setOnClickListener(v -> alternarLinterna());

        panel.findViewById(R.id.boton_cerrar_escaner).setOnClickListener(v -> cerrar());
    }

    boolean abierto() {
        return abierto;
    }

    void abrir() {
        if (abierto) return;
        abierto = true;
        // Sin memoria del código anterior: el panel se reabre con el mismo producto
        // a la vista y debe poder leerlo de nuevo
        ultimoCodigo = "";
        estado.setText("Apunta al código de barras");
        panel.setVisibility(View.VISIBLE);
        vista.resume();
    }

    void cerrar() {
        if (!abierto) return;
        abierto = false;
        // The torch is switched off on close, and the flag and the button's look are reset so the
        // next toggle turns it on.
        if (linternaEncendida) alternarLinterna();
        vista.pause();
        panel.setVisibility(View.GONE);
        oyente.alCerrar();
    }

    /** Suelta la cámara mientras el panel abierto no está en primer plano. */
    void pausar() {
        if (abierto) vista.pause();
    }

    /** Retoma la cámara si el panel está abierto. */
    void reanudar() {
        if (abierto) vista.resume();
    }

    /** Muestra en el chip la respuesta de la caja a la última lectura. */
    void mostrarResultado(String estadoResultado, String producto, String detalle) {
        // Replies that arrive after the panel closes are dropped.
        if (!abierto) return;
        String texto;
        switch (estadoResultado) {
            case "agregado":
                String nombre = producto == null || producto.isEmpty() ? "Agregado" : producto;
                texto = "✓ " + nombre + (detalle == null || detalle.isEmpty() ? "" : "  ·  " + detalle);
                break;
            case "aviso":
                texto = "Revisa el aviso en la caja";
                break;
            case "sin_pos":
                texto = "La caja todavía está cargando";
                break;
            case "error":
                texto = "No se pudo registrar la lectura";
                break;
            default:
                // Unknown states fall back to showing the raw code.
                texto = "Leído: " + ultimoCodigo;
        }
        estado.setText(texto);
    }

    /** Suelta la cámara y el generador de tono. */
    void liberar() {
        // tono is recreated by avisar on next use, so beeping works again if the panel is used
        // after this.
        vista.pause();
        if (tono != null) {
            tono.release();
            tono = null;
        }
    }

    private void procesar(String codigo) {
        if (codigo == null || codigo.isEmpty()) return;
        long ahora = SystemClock.elapsedRealtime();
        // Within 800 ms of a read, everything is ignored, even a different code.
        if (ahora < pausaHasta) return;
        // El mismo código otra vez, casi de inmediato: se traga sin pitar
        if (codigo.equals(ultimoCodigo) && ahora - ultimoMomento < REPETIR_MISMO_CODIGO_MS) {
            // The timer restarts on each swallowed repeat, so a code held in view stays blocked
            // until it has been out of sight for 2.2 s.
            ultimoMomento = ahora;
            return;
        }
        // State is updated before the beep and the callback, so a read arriving during alLeer is
        // already filtered.
        ultimoCodigo = codigo;
        ultimoMomento = ahora;
        pausaHasta = ahora + PAUSA_TRAS_LECTURA_MS;
        avisar();
        estado.setText(codigo);
        oyente.alLeer(codigo);
    }

    private void avisar() {
        if (prefs.sonidoEscaner()) {
            try {
                // Created on first use and then reused. Volume is 70 on a 0–100 scale, and the
                // beep lasts 90 ms.
                if (tono == null) tono = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
                tono.startTone(ToneGenerator.TONE_PROP_BEEP, 90);
            } catch (RuntimeException ignored) {
                // Sin altavoz disponible: la vibración (o nada) lo cubren
            }
        }
        if (prefs.vibracionEscaner() && vibrador != null && vibrador.hasVibrator()) {
            // VibrationEffect exists only from API 26. Older devices use the plain millisecond
            // call, with the same 35 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrador.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrador.vibrate(35);
            }
        }
    }

    private void alternarLinterna() {
        if (linternaEncendida) vista.setTorchOff();
        else vista.setTorchOn();
        linternaEncendida = !linternaEncendida;
        linterna.setAlpha(linternaEncendida ? 1f : 0.85f);
        // Encendida se tiñe de ámbar
        linterna.setBackgroundResource(R.drawable.fondo_boton_escaner);
        linterna.setColorFilter(linternaEncendida ? 0xFFFFD54F : 0xFFFFFFFF);
    }

    void simularLectura(String codigo) {
        procesar(codigo);
    }
}
