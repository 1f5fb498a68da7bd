package com.seltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Servidores.iniciar();
    }

    @Test
    public void launchShowsVersion() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("v4.0.2 God-Tier (87 Rotas 5G SA)", ((TextView) a.findViewById(R.id.txtAppSub)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.txtServerTitle)).getText().toString().contains("MODO INTELIGENTE"));
    }
}
