/*
 * Checks that opening the cash register starts KeepAliveService, whose ongoing notification names
 * the user and host and opens PosActivity when tapped. Its "Cerrar caja" action closes the
 * register and stops the service.
 */
package com.evlavex.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

    @Test
    public void avisoDeCajaAbiertaYSuCierre() throws Exception {
        ActivityController<PosActivity> c = Entorno.caja();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent inicio = app.getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), inicio.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds and starts it with the
        // recorded intent.
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class, inicio)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Evlavex POS · Caja", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ana Cajera · localhost", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Caja abierta", s.getSystemService(NotificationManager.class)
                .getNotificationChannel(n.getChannelId()).getName());
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PosActivity.class.getName(), toque.getComponent().getClassName());

        assertEquals("Cerrar caja", n.actions[0].title);
        // The service must not be stopped before the action is used.
        assertNull(app.getNextStoppedService());
        // The action's intent is delivered to the already running activity as a new intent.
        c.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertTrue(c.get().isFinishing());
        assertEquals(KeepAliveService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
    }
}
