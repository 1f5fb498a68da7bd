/*
 * Starts, once per test JVM, the local panel server and a loopback HTTP target, and sets the
 * system properties that point the app's panel URL and route host at them. iniciar is synchronized
 * and guarded by the null check, so repeated setUp calls reuse one set of servers. aguardar lets
 * tests wait for background work while still running the main looper.
 */
package com.seltatix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

// The stand-ins of stubs/, started once on loopback, and the settings that point the app at them
final class Servidores {
    /**
     * Shared by all tests; tests change its panel version and must restore it.
     */
    static StandIns standIns;
    static HttpServer destino;

    static synchronized StandIns iniciar() throws Exception {
        if (standIns == null) {
            standIns = new StandIns(0, "4.0.2", "");
            System.setProperty("seltatix.painel", standIns.panel.url());
            // Takes effect only if set before VpnTunnelService is first loaded, since its static
            // block reads it once.
            System.setProperty("seltatix.rotas", "127.0.0.1");
            // Port 0 binds any free loopback port.
            destino = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            destino.createContext("/", ex -> {
                String uri = ex.getRequestURI().toString();
                // /grande returns 300000 zero bytes for large transfers; any other path echoes its
                // URI in a short text body.
                byte[] body = uri.equals("/grande") ? new byte[300_000] : ("ola do destino " + uri).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            destino.start();
        }
        return standIns;
    }

    // Runs the main looper until the condition holds, for at most 15 s
    static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        // 300 rounds of 50 ms give the 15 s limit; the last idle runs work posted just as the
        // condition turned true.
        for (int i = 0; i < 300 && !condicao.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Servidores() {
    }
}
