package com.evlavex.pos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Descarga, abre e imprime los documentos del servidor. */
final class Documentos {

    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());
    /** filename="x.pdf" o filename*=UTF-8''x.pdf */
    private static final Pattern ARCHIVO = Pattern.compile(
            "filename\\*?\\s*=\\s*(?:UTF-8'')?\"?([^\";]+)", Pattern.CASE_INSENSITIVE);
    /** WebViews fuera de pantalla que esperan imprimirse; así no se recolectan antes. */
    private static final Set<WebView> PENDIENTES = new HashSet<>();

    private Documentos() {}

    /** URI compartible de un archivo de la caché (véase res/xml/file_paths.xml). */
    static Uri uri(Context ctx, File archivo) {
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".archivos", archivo);
    }

    /** Descarga con la sesión de la web y abre el documento con otra app. */
    static void descargar(Activity activity, String servidor, boolean certPropio, String url,
                          String cuerpo, String contentDisposition, String mimetype,
                          Runnable alVencer) {
        // The cookie is read here, on the main thread, and the thread only uses the copy.
        String sesion = SesionWeb.actual(servidor);
        File carpeta = new File(activity.getCacheDir(), "documentos");
        new Thread(() -> {
            try {
                HttpURLConnection cx = Http.abrir(url, certPropio);
                try {
                    if (cuerpo == null) Http.enviar(cx, "GET", null, null, sesion);
                    else Http.enviar(cx, "POST", "application/x-www-form-urlencoded",
                            cuerpo.getBytes(StandardCharsets.UTF_8), sesion);
                    int codigo = cx.getResponseCode();
                    String ubicacion = cx.getHeaderField("Location");
                    String camino = ubicacion == null ? null : Uri.parse(ubicacion).getPath();
                    // Un salto al ingreso: la sesión ya no es válida.
                    if (codigo >= 300 && codigo < 400 && camino != null && camino.contains("/web/login")) {
                        PRINCIPAL.post(alVencer);
                        return;
                    }
                    if (codigo != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + codigo);

                    String nombre = nombre(archivo(cx.getHeaderField("Content-Disposition")),
                            archivo(contentDisposition), Uri.parse(url).getLastPathSegment());
                    String tipo = cx.getContentType();
                    tipo = tipo == null ? "" : tipo.split(";")[0].trim();
                    if (tipo.isEmpty()) tipo = mimetype == null || mimetype.isEmpty()
                            ? "application/octet-stream" : mimetype;

                    carpeta.mkdirs();
                    File destino = new File(carpeta, nombre);
                    try (InputStream in = cx.getInputStream();
                         OutputStream out = new FileOutputStream(destino)) {
                        byte[] buf = new byte[32768];
                        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                    }
                    String tipoFinal = tipo;
                    PRINCIPAL.post(() -> abrir(activity, destino, tipoFinal));
                } finally {
                    cx.disconnect();
                }
            } catch (Exception e) {
                PRINCIPAL.post(() -> Toast.makeText(activity,
                        "No se pudo descargar el documento.", Toast.LENGTH_LONG).show());
            }
        }, "documento").start();
    }

    private static void abrir(Activity activity, File archivo, String tipo) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri(activity, archivo), tipo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No hay una app para abrir este documento.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** El nombre de archivo de un Content-Disposition, o null. */
    private static String archivo(String disposicion) {
        if (disposicion == null) return null;
        Matcher m = ARCHIVO.matcher(disposicion);
        return m.find() ? Uri.decode(m.group(1)) : null;
    }

    /** El primer candidato que quede como nombre de archivo simple. */
    private static String nombre(String... candidatos) {
        for (String c : candidatos) {
            if (c == null) continue;
            String n = c.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
            if (!n.isEmpty() && !n.matches("\\.+")) return n;
        }
        return "documento";
    }

    // ---------------------------------------------------------------- impresión

    private static String trabajo(String modo) {
        return modo == null || modo.isEmpty() ? "Evlavex POS" : "Evlavex POS " + modo;
    }

    /** Imprime la página tal como se ve, con el diálogo de impresión de Android. */
    static void imprimirPagina(Activity activity, WebView web, String modo) {
        String nombre = trabajo(modo);
        ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE))
                .print(nombre, web.createPrintDocumentAdapter(nombre), null);
    }

    /** Imprime un HTML suelto (p. ej. un recibo) desde un WebView fuera de pantalla. */
    static void imprimirHtml(Activity activity, String servidor, String html, String modo) {
        WebView web = new WebView(activity);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Se imprime una sola vez; después se suelta la referencia.
                if (PENDIENTES.remove(v)) imprimirPagina(activity, v, modo);
            }
        });
        PENDIENTES.add(web);
        web.loadDataWithBaseURL(servidor, html, "text/html", "UTF-8", null);
    }
}
