/*
 * A foreground service that keeps the POS process running behind a persistent, low-importance
 * notification. iniciar starts it with a detail text and detener stops it. Each onStartCommand
 * rebuilds and reposts the notification under the same id, so calling iniciar again updates the
 * text. Tapping the notification reopens PosActivity, and its action reopens the activity with
 * EXTRA_SALIR set.
 */
package com.evlavex.pos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Servicio en primer plano que mantiene viva la caja, con su aviso fijo. */
public class KeepAliveService extends Service {

    private static final String CANAL = "caja";
    private static final String EXTRA_DETALLE = "detalle";
    /**
     * Every startForeground uses this id, so each start replaces the same notification instead of
     * adding another.
     */
    private static final int AVISO = 1;

    /**
     * startForegroundService requires the service to call startForeground soon after starting;
     * onStartCommand does so on every start.
     */
    static void iniciar(Context ctx, String detalle) {
        ContextCompat.startForegroundService(ctx,
                new Intent(ctx, KeepAliveService.class).putExtra(EXTRA_DETALLE, detalle));
    }

    static void detener(Context ctx) {
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O. Creating the same channel again is
        // allowed and updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(CANAL,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            canal.setDescription(getString(R.string.channel_desc));
            getSystemService(NotificationManager.class).createNotificationChannel(canal);
        }
        // A sticky restart delivers a null intent; the notice then goes without detail.
        String detalle = intent == null ? null : intent.getStringExtra(EXTRA_DETALLE);
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take the
        // new extras.
        int banderas = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Tocar el aviso trae de vuelta la caja que ya está abierta.
        Intent caja = new Intent(this, PosActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0 and 1 keep the two PendingIntents distinct, since their intents differ
        // only in the EXTRA_SALIR extra.
        Notification aviso = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_caja)
                .setContentTitle(getString(R.string.app_full_name))
                .setContentText(detalle)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, caja, banderas))
                .addAction(R.drawable.ic_cerrar, "Cerrar caja", PendingIntent.getActivity(this, 1,
                        new Intent(caja).putExtra(PosActivity.EXTRA_SALIR, true), banderas))
                .build();
        // Android 14 exige declarar el tipo de servicio en primer plano.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(AVISO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(AVISO, aviso);
        }
        // START_STICKY asks the system to recreate the service after killing it; that restart is
        // the null-intent case handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service accepts no bindings; it is driven only by start and stop intents.
        return null;
    }
}
