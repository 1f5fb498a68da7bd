package com.seltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelServiceTest {
    /**
     * The app's preference file; tests write credentials and options here before the activity is
     * built, so the values are in place when it starts.
     */
    private SharedPreferences prefs;
    /**
     * Controller of the service started by conectar; the smart-mode test reuses it to deliver the
     * disconnect intent to the same service instance.
     */
    private ServiceController<VpnTunnelService> servico;
    private String destino;

    @Before
    public void setUp() throws Exception {
        Servidores.iniciar();
        destino = "127.0.0.1:" + Servidores.destino.getAddress().getPort();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("seltatix_vpn_prefs", Context.MODE_PRIVATE);
    }

    // Taps connect, grants the VPN, and starts the service with the intent the activity sent, as the system does
    private MainActivity conectar(MainActivity a) throws Exception {
        // A non-null prepare result makes VpnService.prepare return this intent, so the activity
        // has to ask for permission, which the next lines answer with RESULT_OK.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        a.findViewById(R.id.btnConnect).performClick();
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, null);
        // The service gets exactly the intent the activity passed to startService, then onCreate
        // and onStartCommand with start id 1.
        servico = Robolectric.buildService(VpnTunnelService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        TextView badge = a.findViewById(R.id.txtStatusBadge);
        // Waiting until the badge leaves SINTONIZANDO means callers see the finished attempt,
        // whether it connected or was refused.
        Servidores.aguardar(() -> !badge.getText().toString().startsWith("SINTONIZANDO"));
        return a;
    }

    private MainActivity conectar(String user, String pass) throws Exception {
        prefs.edit().putString("vpn_user", user).putString("vpn_pass", pass).apply();
        return conectar(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sends the request through the local HTTP proxy port of the last VPN configuration; it throws
     * when that proxy no longer answers, which buscarFalha relies on.
     */
    private static String buscar(String url) throws Exception {
        int porta = ShadowVpnBuilder.ultimaConfig.proxyInfo.getPort();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", porta)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void smartModeConnectsOverSshOfDetectedOperatorAndCarriesTraffic() throws Exception {
        // Installs a package named com.itau so the bank bypass has something to exclude, as the
        // disallowedApplications assertion below expects.
        PackageInfo banco = new PackageInfo();
        banco.packageName = "com.itau";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(banco);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The server title asserted below depends on this operator name, since smart mode picks
        // the route from it.
        shadowOf(tm).setNetworkOperatorName("Claro BR");
        // Same credentials that conectar stores in the preferences, so the SSH login succeeds.
        Servidores.standIns.ssh.addAccount("Esim7000", "segredo");
        MainActivity a = conectar("Esim7000", "segredo");

        assertEquals("CONECTADO (5G)", texto(a, R.id.txtStatusBadge));
        assertEquals("🔴 CLARO SLOWDNS | DIRETO SEM SALDO (SITEIOS)", texto(a, R.id.txtServerTitle));
        assertEquals("[94.140.14.14]", ShadowVpnBuilder.ultimaConfig.dnsServers.toString());
        assertEquals("[com.itau]", ShadowVpnBuilder.ultimaConfig.disallowedApplications.toString());
        assertEquals("ola do destino /teste?x=1", buscar("http://" + destino + "/teste?x=1"));

        // a dropped tunnel is opened again
        Servidores.standIns.ssh.server.getActiveSessions().forEach(s -> s.close(true));
        // Gives the service 2.5 s to notice the closed sessions before the next fetch needs the
        // tunnel again.
        Thread.sleep(2500);
        assertEquals(300_000, buscar("http://" + destino + "/grande").length());
        // The 300,000-byte body alone is about 0.286 MB at 1,048,576 bytes per MB, which rounds to
        // the 0.29 MB the counter must reach.
        Servidores.aguardar(() -> texto(a, R.id.txtTraffic).equals("0.29 MB"));
        assertEquals("0.29 MB", texto(a, R.id.txtTraffic));
        // The session timer must still be within its first ten seconds.
        assertTrue(texto(a, R.id.txtTimer).startsWith("00:00:0"));

        // A second tap makes the activity send another start intent, delivered here to the running
        // service with start id 2.
        a.findViewById(R.id.btnConnect).performClick();
        servico.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
        assertEquals("DESCONECTADO", texto(a, R.id.txtStatusBadge));
        assertTrue(buscarFalha());
    }

    /**
     * Gives true when a fetch through the proxy throws, meaning the proxy stopped accepting after
     * disconnect.
     */
    private static boolean buscarFalha() {
        try {
            buscar("http://127.0.0.1:1/");
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void vlessRouteCarriesConnectRequestsWithTheUuid() throws Exception {
        UUID id = UUID.randomUUID();
        Servidores.standIns.vless.uuids.add(id);
        prefs.edit().putInt("selected_server_index", 4).putString("vpn_uuid", id.toString())
                .putBoolean("enable_adblock", false).putBoolean("bypass_bancos", false).apply();
        MainActivity a = conectar("", "");

        assertEquals("CONECTADO (5G)", texto(a, R.id.txtStatusBadge));
        assertEquals("[1.1.1.1]", ShadowVpnBuilder.ultimaConfig.dnsServers.toString());
        assertNull(ShadowVpnBuilder.ultimaConfig.disallowedApplications);
        try (Socket s = new Socket("127.0.0.1", ShadowVpnBuilder.ultimaConfig.proxyInfo.getPort())) {
            OutputStream out = s.getOutputStream();
            // CONNECT and the tunnelled GET go in one write, so the proxy must pass on bytes that
            // arrive right after the CONNECT header; ISO-8859-1 maps each char to one byte.
            out.write(("CONNECT " + destino + " HTTP/1.1\r\n\r\nGET /vless HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String resposta = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(resposta, resposta.startsWith("HTTP/1.1 200 Connection established\r\n\r\nHTTP/1.1 200"));
            assertTrue(resposta, resposta.endsWith("ola do destino /vless"));
        }
    }

    @Test
    public void wrongPasswordEndsInErrorToast() throws Exception {
        Servidores.standIns.ssh.addAccount("Tim100", "certa");
        // Index 1 selects an SSH route whose account was registered with the password certa, so
        // errada is refused.
        prefs.edit().putInt("selected_server_index", 1).apply();
        MainActivity a = conectar("Tim100", "errada");
        assertEquals("Login recusado: usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertEquals("DESCONECTADO", texto(a, R.id.txtStatusBadge));
    }

    @Test
    public void quickTestAccountFromPanelLogsIn() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings tab opens a list dialog; its item 2 opens the account dialog whose fields
        // are read below.
        a.findViewById(R.id.navTabAjustes).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout campos = (LinearLayout) ((ScrollView) shadowOf(d).getView()).getChildAt(0);
        // Child 3 requests a quick test account, which fills child 1 with the generated user name
        // once the panel replies.
        campos.getChildAt(3).performClick();
        EditText user = (EditText) campos.getChildAt(1);
        Servidores.aguardar(() -> user.getText().toString().startsWith("Teste"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the dialog, so the home user field is updated before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(user.getText().toString(), texto(a, R.id.inputHomeUser));
        // Connects with the credentials the dialog saved, writing no preferences by hand.
        conectar(a);
        assertEquals("CONECTADO (5G)", texto(a, R.id.txtStatusBadge));
    }
}
