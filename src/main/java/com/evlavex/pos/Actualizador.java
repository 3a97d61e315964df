/*
 * Checks a remote portal for a newer build of this app, asks the user about it, downloads the
 * package and hands it to the Android installer. revisar limits how often automatic checks run
 * through AppPrefs, queries on a background thread and posts the result to the main thread. There
 * ofrecer shows a dialog whose accept button calls descargar. descargar streams the file into the
 * cache directory on a second thread, checks its size and SHA-256 against the published Version,
 * then calls instalar on the main thread. Updates to the UI from either worker thread go through
 * PRINCIPAL.
 */
package com.evlavex.pos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Revisa, descarga e instala nuevas versiones publicadas por el portal. */
final class Actualizador {

    private static final String PORTAL = "https://actualizaciones.example";
    /**
     * Used as a path segment in the query URL built by consultar.
     */
    static final String CLAVE_APP = "pos";
    /**
     * A download URL is accepted only if its path starts with this prefix and its host matches
     * PORTAL.
     */
    private static final String RUTA_DESCARGAS = "/evlavex/apps/download/";
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private static final long CADA_MS = 6L * 60 * 60 * 1000;
    /**
     * 512 MiB, or 536,870,912 bytes. This limit is checked against both the announced size and the
     * bytes actually read.
     */
    private static final long MAXIMO_BYTES = 512L * 1024 * 1024;
    /**
     * Posts work from the background threads back to the main looper, where dialogs, toasts and
     * the progress bar must be touched.
     */
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    /**
     * Holds one published release as parsed by consultar. A tamano of 0 or less means no size was
     * published.
     */
    static final class Version {
        String nombre;
        int codigo;
        int minimoSoportado;
        boolean obligatoria;
        String notas;
        long tamano;
        String sha256;
        String url;
    }

    private Actualizador() {
    }

    /**
     * With automatica set, the method stays silent unless there is an update to offer. A manual
     * check also reports errors and an up-to-date state.
     */
    static void revisar(AppCompatActivity activity, boolean automatica) {
        AppPrefs prefs = new AppPrefs(activity);
        long ahora = System.currentTimeMillis();
        // The call is skipped if less than CADA_MS has passed since the last recorded check. For
        // example, a call 3 hours after the last one returns here.
        if (automatica && ahora - prefs.ultimaRevisionActualizacion() < CADA_MS) {
            return;
        }
        // The time is stored before the request, so a failed check also delays the next automatic
        // one by six hours.
        prefs.setUltimaRevisionActualizacion(ahora);
        if (!automatica) {
            Toast.makeText(activity, "Buscando actualizaciones…", Toast.LENGTH_SHORT).show();
        }
        new Thread(() -> {
            Version encontrada = null;
            String error = null;
            try {
                encontrada = consultar();
            } catch (Exception e) {
                // An exception without a message still reports the failure, not "al día".
                error = e.getMessage() == null ? "No fue posible consultar la versión publicada." : e.getMessage();
            }
            // These are copied into effectively final locals so the lambda posted to the main
            // thread can capture them.
            Version resultado = encontrada;
            String mensajeError = error;
            PRINCIPAL.post(() -> {
                // The activity may have closed while the request ran, and showing a dialog on it
                // then would fail.
                if (activity.isFinishing()) return;
                if (resultado != null) {
                    ofrecer(activity, resultado);
                } else if (!automatica) {
                    Toast.makeText(activity,
                            mensajeError == null ? "La app está al día (versión " + BuildConfig.VERSION_NAME + ")."
                                    : mensajeError, Toast.LENGTH_LONG).show();
                }
            });
        }, "actualizacion").start();
    }

    private static Version consultar() throws Exception {
        // The current package and version code are sent as query parameters. The reply is still
        // validated locally in the check further down.
        String direccion = PORTAL + "/evlavex/apps/api/v1/" + CLAVE_APP
                + "/latest?package_name=" + BuildConfig.APPLICATION_ID
                + "&version_code=" + BuildConfig.VERSION_CODE;
        HttpURLConnection cx = Http.abrir(direccion, false);
        try {
            int codigoHttp = cx.getResponseCode();
            // The body is read whatever the HTTP status, because an error reply still carries JSON
            // with an error field.
            String cuerpo = Http.leer(cx);
            JSONObject json;
            try {
                json = new JSONObject(cuerpo);
            } catch (Exception e) {
                throw new Exception("No fue posible consultar la versión publicada.");
            }
            if (!json.optBoolean("ok")) {
                // An app_not_found reply returns null, which revisar treats the same as having no
                // update.
                if (!"app_not_found".equals(json.optString("error"))) {
                    throw new Exception("No fue posible consultar la versión publicada ("
                            + codigoHttp + ").");
                }
                return null;
            }
            if (!json.optBoolean("update_available")) return null;
            JSONObject release = json.optJSONObject("release");
            if (release == null) throw new Exception("La publicación no contiene una versión.");
            Version version = new Version();
            version.nombre = release.optString("version_name");
            version.codigo = release.optInt("version_code");
            version.minimoSoportado = release.optInt("minimum_supported_code");
            version.obligatoria = release.optBoolean("mandatory");
            version.notas = release.optString("release_notes");
            version.tamano = release.optLong("file_size");
            // The hash is lowercased so it can be compared with the lowercase hex produced by
            // sha256(File).
            version.sha256 = release.optString("sha256").toLowerCase(Locale.ROOT);
            version.url = release.optString("download_url");
            // A release is rejected if it is for another package, if it is not strictly newer than
            // VERSION_CODE (for example, code 3 against a build of 3), if it has an empty name, if
            // its hash is not 64 hex characters, or if its URL fails urlValida. A missing field
            // gives an empty string here and fails the check.
            if (!BuildConfig.APPLICATION_ID.equals(release.optString("package_name"))
                    || version.codigo <= BuildConfig.VERSION_CODE
                    || version.nombre.isEmpty()
                    || !version.sha256.matches("^[a-f0-9]{64}$")
                    || !urlValida(version.url)) {
                throw new Exception("La publicación no superó la validación de identidad y versión.");
            }
            return version;
        } finally {
            cx.disconnect();
        }
    }

    private static boolean urlValida(String texto) {
        Uri uri = Uri.parse(texto);
        Uri portal = Uri.parse(PORTAL);
        // A URL without a host gives null here, and equalsIgnoreCase(null) returns false.
        return "https".equals(uri.getScheme())
                && portal.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getPath() != null
                && uri.getPath().startsWith(RUTA_DESCARGAS);
    }

    private static void ofrecer(AppCompatActivity activity, Version version) {
        // The update blocks the user if it is mandatory or if this build is below the minimum
        // supported code. For example, build 3 with a minimum of 4 gets no "Después" button and a
        // dialog that cannot be cancelled.
        boolean bloqueante = version.obligatoria
                || BuildConfig.VERSION_CODE < version.minimoSoportado;
        String detalle = version.notas == null || version.notas.trim().isEmpty()
                ? ""
                : "\n\n" + version.notas.trim();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Nueva versión " + version.nombre)
                .setMessage("Hay una versión nueva de Evlavex POS." + detalle)
                .setPositiveButton("Actualizar", (dialogo, boton) -> descargar(activity, version))
                .setCancelable(!bloqueante);
        if (!bloqueante) builder.setNegativeButton("Después", null);
        builder.show();
    }

    private static void descargar(AppCompatActivity activity, Version version) {
        File carpeta = new File(activity.getCacheDir(), "actualizaciones");
        File destino = new File(carpeta, "pos-" + version.codigo + ".apk");
        // A file left from an earlier download is reused only if its hash still matches, which
        // avoids downloading it again.
        if (destino.exists() && version.sha256.equals(sha256(destino))) {
            instalar(activity, version, destino);
            return;
        }
        View vista = LayoutInflater.from(activity).inflate(R.layout.dialogo_progreso, null);
        LinearProgressIndicator barra = vista.findViewById(R.id.barra);
        TextView texto = vista.findViewById(R.id.texto);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Descargando " + version.nombre)
                .setView(vista)
                .setCancelable(false)
                .show();

        new Thread(() -> {
            String error = null;
            try {
                if (!carpeta.exists() && !carpeta.mkdirs()) throw new Exception("sin carpeta");
                // Data is written to a .part file and renamed to destino only after the hash check
                // passes. destino is therefore only produced from a verified download.
                File temporal = new File(carpeta, "pos-" + version.codigo + ".apk.part");
                HttpURLConnection cx = Http.abrir(version.url, false);
                try {
                    if (cx.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("No se pudo descargar la actualización.");
                    }
                    // The published size is preferred. If none was published, the Content-Length
                    // is used, which can be -1 when it is unknown; then no progress is shown.
                    long totalArchivo = version.tamano > 0
                            ? version.tamano : cx.getContentLengthLong();
                    if (totalArchivo > MAXIMO_BYTES) {
                        throw new Exception("El archivo publicado excede el límite.");
                    }
                    long descargado = 0;
                    int ultimoPorcentaje = -1;
                    try (InputStream entrada = cx.getInputStream();
                         OutputStream salida = new FileOutputStream(temporal)) {
                        byte[] bloque = new byte[32768];
                        int leidos;
                        while ((leidos = entrada.read(bloque)) != -1) {
                            descargado += leidos;
                            // The limit is checked before writing, so a file that goes over it is
                            // never written past 512 MiB.
                            if (descargado > MAXIMO_BYTES) {
                                throw new Exception("La descarga excede el límite.");
                            }
                            salida.write(bloque, 0, leidos);
                            if (totalArchivo > 0) {
                                int porcentaje = (int) (descargado * 100 / totalArchivo);
                                // The UI is updated only when the whole-number percentage changes.
                                // For example, 1,048,576 of 4,194,304 bytes gives 25, so at most
                                // about 101 posts are made however many blocks arrive.
                                if (porcentaje != ultimoPorcentaje) {
                                    ultimoPorcentaje = porcentaje;
                                    PRINCIPAL.post(() -> {
                                        barra.setIndeterminate(false);
                                        // The bar is capped at 100 in case more bytes arrive than
                                        // the size used for the total.
                                        barra.setProgressCompat(Math.min(100, porcentaje), true);
                                        texto.setText(porcentaje + " %");
                                    });
                                }
                            }
                        }
                    }
                    // An empty body fails here. When a size was published, any difference from it
                    // fails too, and the partial file is deleted.
                    if (descargado <= 0 || (version.tamano > 0 && descargado != version.tamano)) {
                        temporal.delete();
                        throw new Exception("La descarga quedó incompleta.");
                    }
                } finally {
                    cx.disconnect();
                }
                if (!version.sha256.equals(sha256(temporal))) {
                    temporal.delete();
                    throw new Exception("El archivo descargado no coincide con el publicado.");
                }
                if (destino.exists()) destino.delete();
                if (!temporal.renameTo(destino)) {
                    throw new Exception("No se pudo preparar la instalación.");
                }
            } catch (Exception e) {
                error = e.getMessage() == null ? "No se pudo descargar la actualización." : e.getMessage();
            }
            final String mensajeError = error;
            PRINCIPAL.post(() -> {
                // The dialog is dismissed before the isFinishing check, so it is closed even when
                // the activity is going away.
                dialog.dismiss();
                if (activity.isFinishing()) return;
                if (mensajeError != null) {
                    Toast.makeText(activity, mensajeError, Toast.LENGTH_LONG).show();
                } else {
                    instalar(activity, version, destino);
                }
            });
        }, "descarga-apk").start();
    }

    private static void instalar(AppCompatActivity activity, Version version, File archivo) {
        // On Android 8.0 and later, this app must hold permission to install packages. Without it,
        // the user is sent to the setting and must tap the button again, because the method
        // returns without installing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Permitir la instalación")
                    .setMessage("Android pide autorizar a Evlavex POS para instalar su propia "
                            + "actualización. Actívalo y vuelve a tocar «Actualizar».")
                    .setPositiveButton("Abrir ajuste", (dialogo, boton) -> {
                        try {
                            activity.startActivity(new Intent(Settings
                                    .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "Este equipo no permite abrir ese ajuste.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }
        // The file is opened through a content URI from Documentos.uri with a read grant, so the
        // installer can read the file from the app's cache.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Documentos.uri(activity, archivo),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No se pudo abrir el instalador de Android.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String sha256(File archivo) {
        try (InputStream entrada = new FileInputStream(archivo)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bloque = new byte[32768];
            int leidos;
            while ((leidos = entrada.read(bloque)) != -1) digest.update(bloque, 0, leidos);
            StringBuilder hash = new StringBuilder();
            // Each byte is formatted as two lowercase hex digits, which gives 64 characters for
            // the 32-byte digest. This matches the format validated in consultar.
            for (byte valor : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", valor));
            return hash.toString();
        } catch (Exception e) {
            // A read failure returns an empty string, which can never equal a validated
            // 64-character hash, so the caller treats the failure as a mismatch.
            return "";
        }
    }
}
