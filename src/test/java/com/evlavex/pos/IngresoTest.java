package com.evlavex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IngresoTest {

    @Test
    public void sinCuentaLaCajaLlevaAlIngreso() {
        PosActivity caja = Robolectric.buildActivity(PosActivity.class).setup().get();
        Intent siguiente = shadowOf(caja).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(caja.isFinishing());
        SetupActivity ingreso = Robolectric.buildActivity(SetupActivity.class, siguiente).setup().get();
        assertEquals("Conectar", ((android.widget.TextView) ingreso.findViewById(R.id.conectar)).getText().toString());
    }
}
