package com.seltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelServiceTest {
    private SharedPreferences prefs;
    private ServiceController<VpnTunnelService> servico;

    @Before
    public void setUp() throws Exception {
        Servidores.iniciar();
        prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("seltatix_vpn_prefs", Context.MODE_PRIVATE);
    }

    // Taps connect, grants the VPN, and starts the service with the intent the activity sent, as the system does
    private MainActivity conectar(String user, String pass) throws Exception {
        prefs.edit().putString("vpn_user", user).putString("vpn_pass", pass).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        a.findViewById(R.id.btnConnect).performClick();
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, null);
        servico = Robolectric.buildService(VpnTunnelService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        TextView badge = a.findViewById(R.id.txtStatusBadge);
        Servidores.aguardar(() -> !badge.getText().toString().startsWith("SINTONIZANDO"));
        return a;
    }

    private static String buscar(int proxyPort, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void connectsOverSshAndCarriesTraffic() throws Exception {
        Servidores.standIns.ssh.addAccount("Esim7000", "segredo");
        MainActivity a = conectar("Esim7000", "segredo");
        assertEquals("CONECTADO (5G)", ((TextView) a.findViewById(R.id.txtStatusBadge)).getText().toString());
        assertEquals("🔵 TIM VÁLIDO SSH | HIGH SPEED (SITEIOS)", ((TextView) a.findViewById(R.id.txtServerTitle)).getText().toString());
        int porta = ShadowVpnBuilder.ultimaConfig.proxyInfo.getPort();
        String destino = "http://127.0.0.1:" + Servidores.destino.getAddress().getPort() + "/teste?x=1";
        assertEquals("ola do destino /teste?x=1", buscar(porta, destino));
        assertEquals(300_000, buscar(porta, "http://127.0.0.1:" + Servidores.destino.getAddress().getPort() + "/grande").length());
        TextView trafego = a.findViewById(R.id.txtTraffic);
        Servidores.aguardar(() -> !trafego.getText().toString().equals("0.00 MB"));
        assertEquals("0.29 MB", trafego.getText().toString());
        a.findViewById(R.id.btnConnect).performClick();
        servico.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
        assertEquals("DESCONECTADO", ((TextView) a.findViewById(R.id.txtStatusBadge)).getText().toString());
    }
}
