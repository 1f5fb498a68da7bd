/*
 * Runs a VPN whose traffic is carried by the selected route, either an SSH session that opens one
 * direct-tcpip channel per proxied connection or a fresh socket per connection that starts with a
 * VLESS request header. A CONNECT intent starts conectar on a worker thread; it picks candidate
 * routes from the static catalogue and, for each, tries abrirTunel, then iniciarInterface, then
 * iniciarMonitor, stopping at the first that succeeds. On Android 10 and later the VPN advertises
 * a loopback HTTP proxy, and each client of that proxy is handled by atender on its own thread.
 * The fields sessao, proxy, tun, rotaAtiva and ativo are shared by the connect thread, the accept
 * loop, the client threads and the monitor, and desconectar stops and clears them all. Status
 * changes and byte totals go out as com.seltatix.STATUS broadcasts.
 */
package com.seltatix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Serviço VPN: abre o túnel da rota (SSH ou VLESS) e leva por ele o tráfego do proxy HTTP local da interface
public class VpnTunnelService extends VpnService {

    /**
     * One route: its display name, the host and port to dial, and whether each connection is a
     * plain socket with a VLESS header (v2ray true) or a channel on an SSH session.
     */
    public static class RotaInfo {
        public final String nome;
        public final String directIp;
        public final int port;
        public final boolean v2ray;

        RotaInfo(String nome, String directIp, int port, boolean v2ray) {
            this.nome = nome;
            this.directIp = directIp;
            this.port = port;
            this.v2ray = v2ray;
        }
    }

    // Uma rota por servidor oficial; o host vem da propriedade seltatix.rotas
    public static final List<RotaInfo> catalogoRotas = new ArrayList<>();

    /**
     * Checked as substrings of the upper-cased operator name in this order, so the first entry
     * that appears wins.
     */
    private static final String[] OPERADORAS = {"TIM", "VIVO", "CLARO", "INTERCEL", "ALGAR"};
    /**
     * Package names left outside the VPN when the bank bypass preference is on; names that are not
     * installed are skipped one by one in iniciarInterface.
     */
    private static final String[] APPS_BANCOS = {
        "br.com.bb.android", "com.itau", "com.bradesco", "br.com.gabba.Caixa",
        "com.santander.app", "com.nu.production", "br.com.intermedium"
    };
    private static final String DNS_PADRAO = "1.1.1.1";
    /**
     * Used instead of DNS_PADRAO when the connect intent's enable_adblock extra is true, which is
     * also its default.
     */
    private static final String DNS_ADBLOCK = "94.140.14.14";

    static {
        // All routes share this one host, read once when the class loads; only the port and the
        // route type differ per name.
        String host = System.getProperty("seltatix.rotas", "vpn-panel.example");
        // The lookarounds stop a port from matching inside a longer number: in "8080" neither "80"
        // matches (one is followed by a digit, the other preceded by one), so such a name falls
        // back to port 22 and SSH.
        Pattern porta = Pattern.compile("(?<!\\d)(80|443|8880)(?!\\d)");
        for (String nome : MainActivity.servidoresOficiais) {
            // Smart-mode entries name a selection rule rather than a server, so they get no route;
            // conectar expands them into operator routes instead.
            if (nome.contains("MODO INTELIGENTE")) continue;
            Matcher m = porta.matcher(nome);
            boolean v2ray = nome.contains("V2RAY") || nome.contains("XRAY") || nome.contains("CACHEFLY") || nome.contains("AZION") || nome.contains("PLAYWAZE");
            // Example: a name holding "443" and one of the keywords above gives port 443 with
            // v2ray true; a name with none of 80, 443 or 8880 gives port 22.
            catalogoRotas.add(new RotaInfo(nome, host, m.find() ? Integer.parseInt(m.group(1)) : 22, v2ray));
        }
    }

    /**
     * Totals across every proxied connection of this service instance; desconectar does not reset
     * them, and the monitor broadcasts them each second.
     */
    private final AtomicLong txBytes = new AtomicLong();
    private final AtomicLong rxBytes = new AtomicLong();
    /**
     * Loop condition of the monitor thread; it is written by the connect and disconnect paths on
     * other threads, hence volatile.
     */
    private volatile boolean ativo = false;
    private volatile RotaInfo rotaAtiva;
    private volatile Session sessao;
    private volatile ServerSocket proxy;
    private volatile ParcelFileDescriptor tun;
    private volatile Thread monitor;
    /**
     * The credentials from the last connect intent, read again by abrirTunel during auto-reconnect
     * and by pedidoVless for each VLESS connection.
     */
    private String usuario = "";
    private String senha = "";
    private String uuid = "";

    /**
     * Tries the network operator name first and the SIM operator name only when that is null or
     * empty, returning the first OPERADORAS entry found in it, or the first entry when nothing
     * matches or there is no telephony service.
     */
    public static String detectarOperadoraAtiva(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String nome = tm.getNetworkOperatorName();
            if (nome == null || nome.isEmpty()) nome = tm.getSimOperatorName();
            if (nome != null) {
                for (String op : OPERADORAS) {
                    if (nome.toUpperCase(Locale.ROOT).contains(op)) return op;
                }
            }
        }
        return "TIM";
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, matches neither action and so
        // does nothing; START_NOT_STICKY keeps the system from redelivering it.
        String acao = intent != null ? intent.getAction() : null;
        if ("com.seltatix.CONNECT".equals(acao)) {
            // conectar blocks on network I/O, so it runs off the main thread; being synchronized,
            // overlapping connect requests run one after the other.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    conectar(intent);
                }
            }).start();
        } else if ("com.seltatix.DISCONNECT".equals(acao)) {
            // Runs on the calling thread without the conectar lock, so it can tear down while a
            // connect attempt is still in progress.
            desconectar();
            stopSelf();
            enviarStatus("DISCONNECTED", null, null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        desconectar();
        super.onDestroy();
    }

    private synchronized void conectar(Intent pedido) {
        // The old tunnel is torn down after CONNECTING is announced, so every attempt starts with
        // no session, proxy or interface left over.
        enviarStatus("CONNECTING", null, null);
        desconectar();
        String servidor = pedido.getStringExtra("servidor_selecionado");
        usuario = pedido.getStringExtra("usuario");
        senha = pedido.getStringExtra("senha");
        uuid = pedido.getStringExtra("uuid");
        SharedPreferences prefs = getSharedPreferences("seltatix_vpn_prefs", MODE_PRIVATE);

        List<RotaInfo> candidatas = new ArrayList<>();
        // Smart mode keeps every route whose name contains the operator, taken from the
        // custom_operator preference or detected when that is empty; otherwise only the route
        // whose name equals the selection, at most one.
        if (servidor != null && servidor.contains("MODO INTELIGENTE")) {
            String oper = prefs.getString("custom_operator", "");
            if (oper.isEmpty()) oper = detectarOperadoraAtiva(this);
            for (RotaInfo r : catalogoRotas) {
                if (r.nome.contains(oper)) candidatas.add(r);
            }
        } else {
            for (RotaInfo r : catalogoRotas) {
                if (r.nome.equals(servidor)) {
                    candidatas.add(r);
                    break;
                }
            }
        }

        // Broadcast as-is when there are no candidates; otherwise each failed route replaces it
        // with its own message, so the last failure is reported.
        String erro = "Nenhuma rota disponível: " + servidor;
        for (RotaInfo r : candidatas) {
            try {
                abrirTunel(r);
                // Adblock comes from the intent (default true) and the bank bypass from
                // preferences (default true).
                iniciarInterface(r, pedido.getBooleanExtra("enable_adblock", true), prefs.getBoolean("bypass_bancos", true));
                // Set only once the interface exists, so the monitor's loop starts in the running
                // state.
                ativo = true;
                iniciarMonitor(pedido.getBooleanExtra("auto_reconnect", false));
                enviarStatus("CONNECTED", r.nome, null);
                return;
            } catch (IOException e) {
                erro = e.getMessage();
                // Clears whatever this route opened before the next candidate is tried.
                desconectar();
            }
        }
        enviarStatus("DISCONNECTED", null, erro);
    }

    /**
     * VLESS routes only prove the server is reachable by connecting and closing; their real
     * sockets are opened per request in atender. SSH routes keep the live session in sessao.
     * rotaAtiva changes only when this succeeds.
     */
    private void abrirTunel(RotaInfo r) throws IOException {
        if (r.v2ray) {
            abrirSocket(r.directIp, r.port).close();
        } else {
            try {
                Session s = new JSch().getSession(usuario, r.directIp, r.port);
                s.setPassword(senha);
                s.setConfig("StrictHostKeyChecking", "no");
                // Routes JSch's TCP connection through abrirSocket, so it is protected from the
                // VPN and gets the 6 second connect timeout.
                s.setSocketFactory(new SocketFactory() {
                    @Override
                    public Socket createSocket(String host, int port) throws IOException {
                        return abrirSocket(host, port);
                    }

                    @Override
                    public InputStream getInputStream(Socket socket) throws IOException {
                        return socket.getInputStream();
                    }

                    @Override
                    public OutputStream getOutputStream(Socket socket) throws IOException {
                        return socket.getOutputStream();
                    }
                });
                // Gives the SSH handshake and authentication 8 seconds.
                s.connect(8000);
                sessao = s;
            } catch (JSchException e) {
                // String.valueOf turns a null message into "null", so the check never throws; only
                // messages containing "Auth" become the login error, anything else the
                // unreachable-route error.
                if (String.valueOf(e.getMessage()).contains("Auth")) {
                    throw new IOException("Login recusado: usuário ou senha inválidos");
                }
                throw new IOException("Rota inacessível: " + r.nome);
            }
        }
        rotaAtiva = r;
    }

    // Socket protegido: o tráfego do próprio túnel não volta para a VPN
    private Socket abrirSocket(String host, int port) throws IOException {
        // protect must come before connect so this socket's packets leave through the underlying
        // network instead of looping back into the tunnel.
        Socket socket = new Socket();
        protect(socket);
        try {
            socket.connect(new InetSocketAddress(host, port), 6000);
        } catch (IOException e) {
            // Closing the unconnected socket releases its descriptor before the error is rethrown
            // with the host and port in the message.
            socket.close();
            throw new IOException("Rota inacessível: " + host + ":" + port);
        }
        return socket;
    }

    private void iniciarInterface(RotaInfo r, boolean adblock, boolean bypassBancos) throws IOException {
        // Port 0 lets the system choose a free port on loopback, with a backlog of 50; the chosen
        // port is then handed to setHttpProxy below.
        final ServerSocket servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        proxy = servidor;
        // The accept loop ends when accept throws, which is what closing proxy in desconectar
        // causes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!servidor.isClosed()) {
                    try {
                        final Socket cliente = servidor.accept();
                        // Each accepted client gets its own thread, so a long transfer never
                        // blocks accepting the next one.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                atender(cliente);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }).start();

        Builder builder = new Builder();
        builder.setSession(r.nome);
        builder.addAddress(InetAddress.getByName("10.10.0.2"), 32);
        // A default route sends all IPv4 traffic of apps that are not excluded into the interface.
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        builder.addDnsServer(InetAddress.getByName(adblock ? DNS_ADBLOCK : DNS_PADRAO));
        // setHttpProxy exists only from API 29, so on older versions no proxy is advertised to
        // apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", servidor.getLocalPort()));
        }
        if (bypassBancos) {
            for (String app : APPS_BANCOS) {
                try {
                    // Throws NameNotFoundException for a package that is not installed; that one
                    // is skipped and the loop continues.
                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {
                    // banco não instalado
                }
            }
        }
        // establish returns null when the app has not been granted VPN permission, which this
        // turns into a failure for the route.
        tun = builder.establish();
        if (tun == null) throw new IOException("VPN não autorizada neste aparelho");
    }

    /**
     * Once per second, broadcasts the byte totals and, when auto reconnect is on and the SSH
     * session has dropped, reopens the tunnel on the same route.
     */
    private void iniciarMonitor(final boolean autoReconectar) {
        monitor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (ativo) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Intent stats = new Intent("com.seltatix.STATUS");
                    stats.putExtra("action", "STATS");
                    stats.putExtra("tx_bytes", txBytes.get());
                    stats.putExtra("rx_bytes", rxBytes.get());
                    sendBroadcast(stats);
                    // A local copy, because desconectar can null sessao between the checks below.
                    Session s = sessao;
                    // VLESS routes never set sessao, so for them this check never triggers a
                    // reconnect.
                    if (ativo && autoReconectar && s != null && !s.isConnected()) {
                        try {
                            // Only the session is replaced; the proxy and interface stay up, and
                            // later requests use the new sessao.
                            abrirTunel(rotaAtiva);
                        } catch (IOException e) {
                            // nova tentativa no próximo segundo
                        }
                    }
                }
            }
        });
        monitor.start();
    }

    // Um pedido do proxy local: CONNECT host:porta ou GET http://host/... levado pelo túnel
    private void atender(Socket cliente) {
        // Holds whichever upstream gets opened so that finally can close it on every path.
        Closeable destino = null;
        try {
            InputStream ci = cliente.getInputStream();
            OutputStream co = cliente.getOutputStream();
            String cabecalho = lerCabecalho(ci);
            // The request line is split on spaces into method, target and version, e.g. "CONNECT
            // host:443 HTTP/1.1".
            String[] linha = cabecalho.substring(0, cabecalho.indexOf("\r\n")).split(" ");
            boolean tunelar = "CONNECT".equalsIgnoreCase(linha[0]);
            String host;
            int porta;
            byte[] inicio = new byte[0];
            if (tunelar) {
                // lastIndexOf takes the port after the last colon, so "host:443" gives host "host"
                // and port 443.
                int sep = linha[1].lastIndexOf(':');
                host = linha[1].substring(0, sep);
                porta = Integer.parseInt(linha[1].substring(sep + 1));
            } else {
                URI uri = URI.create(linha[1]);
                host = uri.getHost();
                porta = uri.getPort() > 0 ? uri.getPort() : 80;
                String caminho = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                if (uri.getRawQuery() != null) caminho += "?" + uri.getRawQuery();
                // um pedido por conexão: o próximo pode ir para outro host
                StringBuilder pedido = new StringBuilder(linha[0] + " " + caminho + " " + linha[2] + "\r\n");
                // The remaining headers are copied except the connection ones; the empty strings
                // left by the closing blank line are dropped, and a single Connection: close plus
                // blank line ends the rewritten header.
                for (String h : cabecalho.substring(cabecalho.indexOf("\r\n") + 2).split("\r\n")) {
                    String nome = h.toLowerCase(Locale.ROOT);
                    if (!h.isEmpty() && !nome.startsWith("connection:") && !nome.startsWith("proxy-connection:")) pedido.append(h).append("\r\n");
                }
                // ISO-8859-1 maps each char back to one byte, matching the byte-per-char reading
                // in lerCabecalho.
                inicio = pedido.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
            }

            // Read once so that every step of this connection uses the same route, even if
            // rotaAtiva changes meanwhile.
            RotaInfo r = rotaAtiva;
            InputStream ti;
            OutputStream to;
            if (r.v2ray) {
                // A new socket per proxied connection; the VLESS header naming the target host and
                // port goes first.
                Socket s = abrirSocket(r.directIp, r.port);
                destino = s;
                ti = s.getInputStream();
                to = s.getOutputStream();
                to.write(pedidoVless(host, porta));
            } else {
                // Each connection opens its own channel on the shared session, and the SSH server
                // dials host:porta.
                final ChannelDirectTCPIP canal = (ChannelDirectTCPIP) sessao.openChannel("direct-tcpip");
                canal.setHost(host);
                canal.setPort(porta);
                ti = canal.getInputStream();
                to = canal.getOutputStream();
                canal.connect(8000);
                destino = new Closeable() {
                    @Override
                    public void close() {
                        canal.disconnect();
                    }
                };
            }
            // A CONNECT client is told the tunnel is up before any bytes flow; for plain HTTP,
            // inicio carries the rewritten request, and for CONNECT it is empty.
            if (tunelar) co.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            to.write(inicio);
            to.flush();
            // The rewritten request counts as sent bytes, as the copy below counts the rest.
            txBytes.addAndGet(inicio.length);

            // Uploads on a separate thread while this thread copies the download, so both
            // directions run at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copiar(ci, to, txBytes);
                }
            }).start();
            if (r.v2ray) {
                // resposta VLESS: versão, tamanho dos addons e os addons
                ti.read();
                for (int n = ti.read(); n > 0; n--) ti.read();
            }
            // When the download ends, finally closes both sides, which also ends the upload
            // thread's blocked read.
            copiar(ti, co, rxBytes);
        } catch (Exception e) {
            // pedido perdido: o cliente vê a conexão fechada
        } finally {
            try {
                if (destino != null) destino.close();
                cliente.close();
            } catch (IOException e) {
                // já fechado
            }
        }
    }

    /**
     * Layout: version 0, the 16 UUID bytes most significant first, addons length 0, command 1, the
     * port as two bytes high first, address type 2, one length byte, then the ASCII host. Example:
     * port 443 is written as 0x01, 0xBB. A uuid that is not a valid UUID makes fromString throw,
     * and atender drops that request.
     */
    private byte[] pedidoVless(String host, int porta) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        UUID id = UUID.fromString(uuid);
        b.write(0);
        // Shifting by 56, 48, down to 0 and casting keeps one byte per step, because write(int)
        // keeps only the low 8 bits.
        for (int i = 7; i >= 0; i--) b.write((int) (id.getMostSignificantBits() >>> (8 * i)));
        for (int i = 7; i >= 0; i--) b.write((int) (id.getLeastSignificantBits() >>> (8 * i)));
        b.write(0);
        b.write(1);
        // write(int) keeps the low 8 bits, so this pair writes the high byte then the low byte.
        b.write(porta >> 8);
        b.write(porta);
        byte[] nome = host.getBytes(StandardCharsets.US_ASCII);
        b.write(2);
        b.write(nome.length);
        b.write(nome, 0, nome.length);
        return b.toByteArray();
    }

    private static String lerCabecalho(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((sb.length() < 4 || sb.indexOf("\r\n\r\n", sb.length() - 4) < 0) && (c = in.read()) != -1) sb.append((char) c);
        return sb.toString();
    }

    /**
     * Each chunk is flushed so interactive traffic is not held back, and the counter grows only
     * after a successful write; an IOException ends the copy quietly.
     */
    private static void copiar(InputStream in, OutputStream out, AtomicLong contador) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                out.flush();
                contador.addAndGet(n);
            }
        } catch (IOException e) {
            // conexão encerrada
        }
    }

    /**
     * Order: the flag stops the monitor loop and interrupt wakes its sleep, closing proxy ends the
     * accept loop, then the interface and session go. Nulling the fields makes a repeated call
     * close nothing twice.
     */
    private void desconectar() {
        ativo = false;
        if (monitor != null) monitor.interrupt();
        try {
            if (proxy != null) proxy.close();
            if (tun != null) tun.close();
        } catch (IOException e) {
            // já fechados
        }
        if (sessao != null) sessao.disconnect();
        proxy = null;
        tun = null;
        sessao = null;
    }

    /**
     * Route and error extras are added only when given, so receivers see them only for the states
     * that set them.
     */
    private void enviarStatus(String status, String rota, String erro) {
        Intent intent = new Intent("com.seltatix.STATUS");
        intent.putExtra("status", status);
        if (rota != null) intent.putExtra("rota_conectada", rota);
        if (erro != null) intent.putExtra("erro", erro);
        sendBroadcast(intent);
    }
}
