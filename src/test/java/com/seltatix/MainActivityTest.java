/*
 * Robolectric tests that drive MainActivity through its views, dialog lists and buttons, then
 * check saved preferences, toasts, opened activities and the service intents it starts. setUp
 * starts the local servers once per run and reads the same preferences file the service uses, so
 * each test seeds or inspects app state there. Helpers tap dialog items and buttons and then idle
 * the main looper so the work those taps post has run before the asserts. Because the local
 * servers are shared, a test that changes their state puts it back before it ends.
 */
package com.seltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Servidores.iniciar();
        ShadowVpnService.setPrepareResult(null); // the VPN was granted before
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("seltatix_vpn_prefs", Context.MODE_PRIVATE);
    }

    private static MainActivity abrir() {
        // setup runs create, start and resume, so views exist and launch-time restoring has
        // happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String texto(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // Taps an entry of the latest dialog's list
    private static void item(int indice) {
        // Idling runs what the tap posted, such as the next dialog, before the test reads it.
        shadowOf(dialogo()).clickOnItem(indice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void botao(AlertDialog d, int qual) {
        d.getButton(qual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LinearLayout campos(AlertDialog d) {
        return (LinearLayout) shadowOf(d).getView();
    }

    private static String aberto(MainActivity a) {
        // Consumes the next started activity, so consecutive calls see successive launches.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void launchRestoresSavedStateAndOperator() {
        // The saved index and custom operator must show in the route title and subtitle; the
        // operator preference wins over detection.
        prefs.edit().putString("vpn_user", "Tim42").putString("vpn_pass", "777")
                .putInt("selected_server_index", 5).putString("custom_operator", "VIVO").apply();
        MainActivity a = abrir();
        assertEquals("v4.0.2 God-Tier (87 Rotas 5G SA)", texto(a, R.id.txtAppSub));
        assertEquals("Tim42", texto(a, R.id.inputHomeUser));
        assertEquals("777", texto(a, R.id.inputHomePass));
        assertEquals("🟠 VIVO CONTROLE 02 | SSH (SITEIOS)", texto(a, R.id.txtServerTitle));
        assertEquals("Modo SSH (VIVO) • Login: Tim42 ⚙️ (Toque p/ alterar)", texto(a, R.id.txtServerSub));
    }

    @Test
    public void quickCredentialsSaveAndGuardConnect() {
        MainActivity a = abrir();
        assertTrue(texto(a, R.id.txtServerSub).contains("Modo SSH (TIM)"));
        ((EditText) a.findViewById(R.id.inputHomeUser)).setText(" Esim900 ");
        assertEquals("Esim900", prefs.getString("vpn_user", null));
        a.findViewById(R.id.btnQuickSaveCreds).performClick();
        assertEquals("✅ Credenciais salvas: Esim900", ShadowToast.getTextOfLatestToast());

        // With no password saved, connect shows a warning and starts no service.
        a.findViewById(R.id.btnConnect).performClick();
        assertEquals("⚠️ Digite seu Usuário e Senha no painel acima!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test
    public void serverSelectionFiltersSortsAndSaves() throws Exception {
        MainActivity a = abrir();
        Map<String, Integer> pings = ReflectionHelpers.getField(a, "pingsMap");
        String ultima = MainActivity.servidoresOficiais[MainActivity.servidoresOficiais.length - 1];
        // Waiting until the last route has a ping keeps background pings from overwriting the
        // values set next.
        Servidores.aguardar(() -> pings.containsKey(ultima));
        // Every route is marked unpinged except the two given real values.
        pings.replaceAll((rota, ms) -> -1);
        pings.put("🔴 CLARO PLANOS 02 | SSL WHATSAPP (M)", 120);
        pings.put("🔴 CLARO SLOWDNS | DIRETO SEM SALDO", 30);

        a.findViewById(R.id.layoutSelectServer).performClick();
        // List entry 4 filters by an operator: 17 entries are the smart mode entry plus 16 routes
        // with that operator's name, pinged ones tagged with their time.
        item(4);
        List<CharSequence> rotas = List.of(shadowOf(dialogo()).getItems());
        assertEquals(17, rotas.size());
        assertTrue(rotas.get(0).toString().startsWith("⚡ MODO INTELIGENTE"));
        assertTrue(rotas.stream().skip(1).allMatch(r -> r.toString().contains("CLARO")));
        assertTrue(rotas.contains("🔴 CLARO PLANOS 02 | SSL WHATSAPP (M)  [🟠 120ms]"));

        // The positive button re-lists the routes sorted by ping, 30 ms before 120 ms.
        botao(dialogo(), DialogInterface.BUTTON_POSITIVE);
        CharSequence[] ordenadas = shadowOf(dialogo()).getItems();
        assertEquals("🔴 CLARO SLOWDNS | DIRETO SEM SALDO  [🟢 30ms]", ordenadas[0].toString());
        assertEquals("🔴 CLARO PLANOS 02 | SSL WHATSAPP (M)  [🟠 120ms]", ordenadas[1].toString());
        item(0);
        assertEquals("🔴 CLARO SLOWDNS | DIRETO SEM SALDO", texto(a, R.id.txtServerTitle));
        // The saved index points into the full route list, not into the filtered one.
        assertEquals(39, prefs.getInt("selected_server_index", -1));
        assertEquals("30 ms", texto(a, R.id.txtPing));

        // while connected, a new route reconnects through the service
        prefs.edit().putString("vpn_pass", "1").putString("vpn_user", "u").apply();
        // Marking the activity connected makes a new route choice send DISCONNECT first and
        // CONNECT after a delay of at most 500 ms.
        a.sendBroadcast(new Intent("com.seltatix.STATUS").putExtra("status", "CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.navTabServidores).performClick();
        item(2);
        item(1);
        assertEquals("com.seltatix.DISCONNECT", shadowOf(a).getNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Intent reconecta = shadowOf(a).getNextStartedService();
        assertEquals("com.seltatix.CONNECT", reconecta.getAction());
        assertEquals(MainActivity.servidoresOficiais[1], reconecta.getStringExtra("servidor_selecionado"));
    }

    @Test
    public void uuidDialogGeneratesPastesAndSaves() {
        MainActivity a = abrir();
        a.findViewById(R.id.navTabAjustes).performClick();
        item(0);
        AlertDialog d = dialogo();
        // Children of the dialog's layout: 1 is the UUID field, 2 generates a new one, 3 pastes
        // from the clipboard.
        EditText uuid = (EditText) campos(d).getChildAt(1);
        campos(d).getChildAt(2).performClick();
        assertEquals(36, uuid.getText().length());
        assertNotEquals("00000000-0000-0000-0000-000000000000", uuid.getText().toString());
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Spaces around the clipboard text are trimmed before it is saved.
        clip.setPrimaryClip(ClipData.newPlainText("uuid", " 11111111-2222-3333-4444-555555555555 "));
        campos(d).getChildAt(3).performClick();
        botao(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("11111111-2222-3333-4444-555555555555", prefs.getString("vpn_uuid", null));
    }

    @Test
    public void credentialDialogsApplyDefaultsAndCapitalisation() {
        MainActivity a = abrir();
        a.findViewById(R.id.txtServerSub).performClick();
        AlertDialog d = dialogo();
        ((EditText) campos(d).getChildAt(1)).setText("");
        ((EditText) campos(d).getChildAt(3)).setText(" ");
        botao(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Esim5000", prefs.getString("vpn_user", null));
        assertEquals("12345", prefs.getString("vpn_pass", null));
        assertEquals("Esim5000", texto(a, R.id.inputHomeUser));

        a.findViewById(R.id.navTabAjustes).performClick();
        item(2);
        d = dialogo();
        LinearLayout c = (LinearLayout) ((ScrollView) shadowOf(d).getView()).getChildAt(0);
        ((EditText) c.getChildAt(1)).setText("tIM8080");
        ((EditText) c.getChildAt(5)).setText("abc");
        botao(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tim8080", prefs.getString("vpn_user", null));
        assertEquals("abc", prefs.getString("vpn_uuid", null));
    }

    @Test
    public void settingsTogglesAndOperator() {
        MainActivity a = abrir();
        a.findViewById(R.id.navTabAjustes).performClick();
        // Entry 3 opens the operator list and its entry 2 sets the third operator, which also
        // updates the route subtitle.
        item(3);
        item(2);
        assertEquals("CLARO", prefs.getString("custom_operator", null));
        assertTrue(texto(a, R.id.txtServerSub).contains("Modo SSH (CLARO)"));

        a.findViewById(R.id.navTabAjustes).performClick();
        item(4);
        assertFalse(prefs.getBoolean("bypass_bancos", true));
        assertEquals("Bypass Bancário Desativado!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.navTabAjustes).performClick();
        assertEquals("🏦 Bypass Bancário (DESATIVADO)", shadowOf(dialogo()).getItems()[4].toString());
        // Each tap of entry 5 flips adblock, so two taps bring it back on.
        item(5);
        assertFalse(prefs.getBoolean("enable_adblock", true));
        a.findViewById(R.id.navTabAjustes).performClick();
        item(5);
        assertTrue(prefs.getBoolean("enable_adblock", false));
        assertEquals("Bloqueador de Anúncios Ativado!", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.navTabAjustes).performClick();
        item(6);
        // Confirming asks the system to exempt this package from battery optimisation.
        botao(dialogo(), DialogInterface.BUTTON_POSITIVE);
        Intent bateria = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:com.seltatix", bateria.getDataString());

        a.findViewById(R.id.navTabAjustes).performClick();
        item(7);
        assertEquals("Conexão NapsternetV / NPV Tunnel", shadowOf(dialogo()).getTitle().toString());
    }

    @Test
    public void napsternetAndWhatsAppLinks() {
        // Space and ampersand in the credentials must be percent-encoded in the query.
        prefs.edit().putString("vpn_user", "Esim 1").putString("vpn_pass", "a&b").apply();
        MainActivity a = abrir();
        String painel = System.getProperty("seltatix.painel");
        a.findViewById(R.id.navTabNpvs).performClick();
        botao(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(painel + "/api/npv_file.php?user=Esim%201&pass=a%26b", aberto(a));
        a.findViewById(R.id.navTabNpvs).performClick();
        botao(dialogo(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(painel + "/api/sub.php?user=Esim%201&pass=a%26b", aberto(a));
        a.findViewById(R.id.btnWhatsApp).performClick();
        assertEquals("https://wa.me/5511900000000?text=Preciso+de+suporte+VPN+5G", aberto(a));
    }

    @Test
    public void deepLinkSavesCredentialsAndConnects() {
        prefs.edit().putInt("selected_server_index", 1).apply();
        // The link saves user, password and uuid, and with auto set sends CONNECT after a short
        // delay; "auto=1" and "auto=true" are both accepted.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("seltatix://?user=Esim1&pass=p1&uuid=u-1&auto=1"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity a = c.get();
        assertEquals("Esim1", texto(a, R.id.inputHomeUser));
        assertEquals("u-1", prefs.getString("vpn_uuid", null));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        Intent servico = shadowOf(a).getNextStartedService();
        assertEquals("com.seltatix.CONNECT", servico.getAction());
        assertEquals("p1", servico.getStringExtra("senha"));

        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltatix://?user=Tim2&pass=p2&auto=true")));
        assertEquals("Tim2", prefs.getString("vpn_user", null));
        assertEquals("p2", shadowOf(a).getNextStartedService().getStringExtra("senha"));
        // A link with another scheme is ignored and leaves the saved user unchanged.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("outro://?user=X")));
        assertEquals("Tim2", prefs.getString("vpn_user", null));
    }

    @Test
    public void updateCheckOffersOnlyNewerVersion() throws Exception {
        // A version equal to the app's offers no dialog; with no event to wait for, the test
        // sleeps a fixed time.
        Servidores.standIns.panel.version = "4.0.2";
        abrir();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Servidores.standIns.panel.version = "4.1.0";
        Servidores.standIns.panel.apkUrl = "http://127.0.0.1/nova.apk";
        MainActivity a = abrir();
        Servidores.aguardar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("🚀 Atualização Disponível (v4.1.0)", shadowOf(dialogo()).getTitle().toString());
        botao(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1/nova.apk", aberto(a));
        // Restores the shared version so later tests see no update.
        Servidores.standIns.panel.version = "4.0.2";
    }
}
