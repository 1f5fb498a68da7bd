package com.seltatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends Activity {

    private static final int VPN_REQUEST_CODE = 1001;
    private static final int PICK_NPVT_REQUEST_CODE = 2002;

    private RelativeLayout btnConnect;
    private ImageView imgPower;
    private TextView txtDialLabel;
    private LinearLayout layoutSelectServer;
    private TextView txtServerTitle;
    private TextView txtServerSub;
    private TextView txtStatusBadge;
    private TextView txtPing;
    private TextView txtDown;
    private TextView txtUp;
    private TextView txtTimer;
    private TextView txtTraffic;
    private Button btnWhatsApp;

    private LinearLayout navTabInicio, navTabServidores, navTabNpvs, navTabAjustes;

    private SharedPreferences prefs;
    private boolean isConnected = false;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private long startTime = 0;
    private double currentMb = 0;

    private int servidorIndex = 0;
    private String servidorSelecionado = "⚡ MODO INTELIGENTE (Auto-Detectar)";
    private String chipOperadora = "TIM";
        
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    private long lastStatsTime = 0;

    // Ping dinâmico armazenado para todas as rotas
    private final java.util.concurrent.ConcurrentHashMap<String, Integer> pingsMap = new java.util.concurrent.ConcurrentHashMap<>();

    private void iniciarMedicaoPingSegundoPlano() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (VpnTunnelService.RotaInfo r : VpnTunnelService.catalogoRotas) {
                    if (r == null) continue;
                    long startMs = System.currentTimeMillis();
                    try {
                        java.net.Socket socket = new java.net.Socket();
                        try {
                            socket.connect(new java.net.InetSocketAddress(r.directIp, r.port), 1400);
                            int latency = (int) (System.currentTimeMillis() - startMs);
                            pingsMap.put(r.nome, latency);
                        } finally {
                            socket.close();
                        }
                    } catch (Exception e) {
                        pingsMap.put(r.nome, -1);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        atualizarPingNaTela();
                    }
                });
            }
        }).start();
    }

    private void atualizarPingNaTela() {
        if (!isConnected) {
            Integer ping = pingsMap.get(servidorSelecionado);
            if (ping != null && ping > 0) {
                txtPing.setText(ping + " ms");
            } else {
                txtPing.setText("-- ms");
            }
        }
    }

    private void verificarAtualizacaoNuvem() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    java.net.URL url = new java.net.URL(painel() + "/api/app_config.php?app=1");
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    if (conn.getResponseCode() == 200) {
                        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                        br.close();
                        String json = sb.toString();
                        String remoteVersion = extrairJsonValor(json, "version");
                        final String apkUrl = extrairJsonValor(json, "apk_url");
                        String currentVersion = "4.0.2";
                        try { currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable th) {}
                        if (!remoteVersion.isEmpty() && isNovaVersaoMaior(remoteVersion, currentVersion)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() { exibirDialogAtualizacao(remoteVersion, apkUrl); }
                            });
                        }
                    }
                } catch (Exception e) {}
            }
        }).start();
    }

    private boolean isNovaVersaoMaior(String rem, String cur) {
        try {
            String[] r = rem.replace("v", "").trim().split("\\.");
            String[] c = cur.replace("v", "").trim().split("\\.");
            int max = Math.max(r.length, c.length);
            for (int i = 0; i < max; i++) {
                int rv = i < r.length ? Integer.parseInt(r[i]) : 0;
                int cv = i < c.length ? Integer.parseInt(c[i]) : 0;
                if (rv > cv) return true;
                if (rv < cv) return false;
            }
        } catch (Throwable th) {}
        return false;
    }

    private void exibirDialogAtualizacao(String version, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🚀 Atualização Disponível (v" + version + ")");
        builder.setMessage("Uma nova versão do IOS NET 5G está disponível com rotas do SiteiOS otimizadas e melhorias de estabilidade.");
        builder.setPositiveButton("Atualizar Agora", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String dlUrl = url.isEmpty() ? painel() + "/downloads/vpn-5g-v4.0.2.apk" : url;
                abrirUrl(dlUrl);
            }
        });
        builder.setNegativeButton("Depois", null);
        builder.show();
    }

    // Catálogo completo de servidores e rotas cadastradas
    static final String[] servidoresOficiais = {
        "⚡ MODO INTELIGENTE (Auto-Detectar Chip 5G)",
        "🔵 TIM VÁLIDO SSH | HIGH SPEED (SITEIOS)",
        "🔵 TIM EXP SSL 01 | AWS CLOUD (SITEIOS)",
        "🛑 TIM EXPIRADO SSH | PROXY (SITEIOS)",
        "🟣 VIVO V2 PLAYWAZE 8880 | 5G (SITEIOS)",
        "🟠 VIVO CONTROLE 02 | SSH (SITEIOS)",
        "🔴 CLARO SLOWDNS | DIRETO SEM SALDO (SITEIOS)",
        "🔵 TIM SALDO VÁLIDO | 5G TURBO (M)",
        "🔵 TIM EXPIRADO CACHEFLY | 5G (M)",
        "🔵 TIM DIRECT 5G | ZERO PING",
        "🔵 TIM CLOUDFLARE 5G | ROTATE CLOUD",
        "🔵 TIM FASTLY EDGE | ULTRA SPEED",
        "🔵 TIM XRAY VLESS | CLOUD VIP",
        "🔵 TIM WEBSOCKET SSL | AUTO-RECONEXÃO",
        "🔵 TIM CDN GOOGLE CLOUD | TURBO",
        "🔵 TIM PROXY REVERSE | 5G ESTÁVEL",
        "🔵 TIM OFERTAS 5G | PROXY VIP",
        "🔵 TIM GRINGO 179 | HIGH SPEED",
        "🔵 TIM AWS GOLD | EDGE SERVER",
        "🔵 TIM TURBO 5G | ULTRA FAST (M)",
        "🔵 TIM CACHEFLY DIRECT | EXPIRADO 02",
        "🔵 TIM ZERO LATENCY | SP-01",
        "🟣 VIVO CONTROLE | 5G TURBO (M)",
        "🟣 VIVO EASY PRIME | 5G ULTRA (M)",
        "🟣 VIVO WEBSOCKET 8880 | PLAYWAZE VIP",
        "🟣 VIVO CONTROLE SSL 443 | HIGH SPEED",
        "🟣 VIVO AWS CLOUDFRONT | ZERO LAG",
        "🟣 VIVO EASY DIRECT | 5G ULTRA",
        "🟣 VIVO CONTROLE | 5G TURBO (M)",
        "🟣 VIVO PROXY TUNNEL | SEM QUEDAS",
        "🟣 VIVO CONTROLE ROTATE | 179 CLUSTER",
        "🟣 VIVO API VIVO 80 | BYPASS DIRECT",
        "🟣 VIVO PLAYWAZE V2 | LOW LATENCY",
        "🟣 VIVO CONTROLE 03 | DUAL HOP",
        "🟣 VIVO SPEED V2RAY | SP EDGE",
        "🟣 VIVO EASY 5G | TURBOCHARGED",
        "🟣 VIVO CLOUD DIRECT | PROXY 45",
        "🔴 CLARO PLANOS 01 | DIRECT (M)",
        "🔴 CLARO PLANOS 02 | SSL WHATSAPP (M)",
        "🔴 CLARO SLOWDNS | DIRETO SEM SALDO",
        "🔴 CLARO CLOUDFLARE 5G | TURBO DIRECT",
        "🔴 CLARO 5G DIRECT | WHATSAPP CDN (M)",
        "🔴 CLARO WEBSOCKET 80 | FAST BYPASS",
        "🔴 CLARO SLOWDNS 02 | BACKUP DNS",
        "🔴 CLARO WAZE DIRECT | ZERO SALDO",
        "🔴 CLARO FLEX 5G | HIGH PERFORMANCE",
        "🔴 CLARO SSL 443 | ROTATE WHATSAPP",
        "🔴 CLARO SLOWDNS 03 | RESCUE TUNNEL",
        "🔴 CLARO PLANOS 01 | DIRECT (M)",
        "🔴 CLARO MUSIC DIRECT | ZERO FRONTEIRA",
        "⚡ FREE FIRE / COD MOBILE | TIM ZERO PING",
        "⚡ JOGOS ONLINE ULTRA | VIVO 5G LOW PING",
        "⚡ GAMING PRO | CLARO 5G FAST RESPONSE",
        "⚡ JOGOS GLOBAIS | AWS CLOUD LOW LATENCY",
        "⚡ PUBG MOBILE & ROBLOX | UDP ACCELERATOR",
        "⚡ RIOT & STEAM GAMING | TÚNEL ULTRA RÁPIDO",
        "⚡ DISCORD & VOICE CHAT | BUFFER ZERO",
        "🎬 NETFLIX & YOUTUBE 4K | TIM ULTRA HD",
        "🎬 IPTV STREAMING | VIVO FIBRA 5G BUFFERLESS",
        "🎬 HBO MAX & PRIME | CLARO TURBO STREAM",
        "🎬 TIKTOK & INSTAGRAM 5G | ZERO TRAVAMENTOS",
        "🎬 TWITCH LIVE 1080P | HIGH BITRATE",
        "🎬 DISNEY+ & STAR+ | CDN PRIORITÁRIA",
        "🎬 FUTEBOL AO VIVO 4K | ANTI-TRAVA STREAM",
        "🟡 INTERCEL | BANCO INTER 5G (M)",
        "🟡 INTERCEL SSL 443 | TURBO SPEED",
        "🟡 INTERCEL DIRECT 80 | WEBSOCKET",
        "🟡 INTERCEL CLOUD PROXY | RESILIENT",
        "🟠 BRISANET 5G | ROTATE CLOUD (M)",
        "🟠 BRISANET DIRECT | WEBSOCKET 80",
        "🟠 BRISANET SSL 443 | TURBO FIBRA",
        "🟠 BRISANET NAVEGAÇÃO LIVRE | 5G PRO",
        "🟢 ALGAR TELECOM | WEBSOCKET (M)",
        "🟢 ALGAR SSL 443 | FAST CLOUD",
        "🟢 ALGAR DIRECT 80 | BYPASS",
        "🟢 ALGAR RESILIENTE | FIBRA 5G",
        "🟡 CORREIOS CELULAR | 5G FAST (M)",
        "🟡 CORREIOS SSL 443 | ULTRA TURBO",
        "🟡 CORREIOS DIRECT 80 | WEBSOCKET",
        "🟡 CORREIOS BACKUP 5G | ALTA VELOCIDADE",
        "🛡️ BACKUP GLOBAL 01 | MULTI-OPERADORA DIRECT",
        "🛡️ BACKUP GLOBAL 02 | AWS CLOUD OVERRIDE",
        "🛡️ BACKUP GLOBAL 03 | AWS RESILIENT PROXY",
        "🛡️ BACKUP GLOBAL 04 | SLOWDNS RESCUE",
        "🛡️ BACKUP GLOBAL 05 | CLOUDFLARE SHIELD",
        "🛡️ BACKUP GLOBAL 06 | FASTLY HYBRID EDGE",
        "🛡️ BACKUP GLOBAL 07 | ORACLE CLOUD EDGE",
        "🔵 TIM XRAY 5G | TURBO (SITEIOS)"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("seltatix_vpn_prefs", Context.MODE_PRIVATE);

        btnConnect = findViewById(R.id.btnConnect);
        imgPower = findViewById(R.id.imgPower);
        txtDialLabel = findViewById(R.id.txtDialLabel);
        layoutSelectServer = findViewById(R.id.layoutSelectServer);
        txtServerTitle = findViewById(R.id.txtServerTitle);
        txtServerSub = findViewById(R.id.txtServerSub);
        txtStatusBadge = findViewById(R.id.txtStatusBadge);
        txtPing = findViewById(R.id.txtPing);
        txtDown = findViewById(R.id.txtDown);
        txtUp = findViewById(R.id.txtUp);
        txtTimer = findViewById(R.id.txtTimer);
        txtTraffic = findViewById(R.id.txtTraffic);
        btnWhatsApp = findViewById(R.id.btnWhatsApp);

        // Sincronizar a versão dinâmica do aplicativo no painel
        TextView txtAppSub = findViewById(R.id.txtAppSub);
        if (txtAppSub != null) {
            String vn = "v4.0.2";
            try { vn = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable th) {}
            txtAppSub.setText(vn + " God-Tier (87 Rotas 5G SA)");
        }

        navTabInicio = findViewById(R.id.navTabInicio);
        navTabServidores = findViewById(R.id.navTabServidores);
        navTabNpvs = findViewById(R.id.navTabNpvs);
        navTabAjustes = findViewById(R.id.navTabAjustes);

        inputHomeUser = findViewById(R.id.inputHomeUser);
        inputHomePass = findViewById(R.id.inputHomePass);
        btnQuickSaveCreds = findViewById(R.id.btnQuickSaveCreds);

        // Restaurar credenciais nos campos rápidos e salvar a cada alteração
        String savedUser = prefs.getString("vpn_user", "");
        String savedPass = prefs.getString("vpn_pass", "");
        if (inputHomeUser != null) inputHomeUser.setText(savedUser);
        if (inputHomePass != null) inputHomePass.setText(savedPass);

        if (inputHomeUser != null) {
            inputHomeUser.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    prefs.edit().putString("vpn_user", s.toString().trim()).apply();
                    atualizarTextoSubChip();
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (inputHomePass != null) {
            inputHomePass.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    prefs.edit().putString("vpn_pass", s.toString().trim()).apply();
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (btnQuickSaveCreds != null) {
            btnQuickSaveCreds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userVal = inputHomeUser != null ? inputHomeUser.getText().toString().trim() : "";
                    String passVal = inputHomePass != null ? inputHomePass.getText().toString().trim() : "";
                    prefs.edit().putString("vpn_user", userVal).putString("vpn_pass", passVal).apply();
                    atualizarTextoSubChip();
                    Toast.makeText(MainActivity.this, "✅ Credenciais salvas: " + userVal, Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        // Restaurar operadora salva ou detectar dinamicamente a operadora ativa
        chipOperadora = prefs.getString("custom_operator", "");
        if (chipOperadora.isEmpty()) {
            chipOperadora = VpnTunnelService.detectarOperadoraAtiva(this);
        }
        
        atualizarTextoSubChip();

        // Restaurar servidor salvo
        servidorIndex = prefs.getInt("selected_server_index", 0);
        if (servidorIndex >= 0 && servidorIndex < servidoresOficiais.length) {
            servidorSelecionado = servidoresOficiais[servidorIndex];
            txtServerTitle.setText(servidorSelecionado);
        }

        // Menus e Ações Nativas
        layoutSelectServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDialogSelecaoServidor();
            }
        });

        txtServerSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDialogSsh();
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected) {
                    pararVpn();
                } else {
                    iniciarVpn();
                }
            }
        });

        btnWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirUrl("https://wa.me/5511900000000?text=Preciso+de+suporte+VPN+5G");
            }
        });

        navTabInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "Página Inicial", Toast.LENGTH_SHORT).show();
            }
        });

        navTabServidores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDialogSelecaoServidor();
            }
        });

        navTabNpvs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirOpcoesNapsternetV();
            }
        });

        navTabAjustes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirDialogConfiguracoes();
            }
        });

        // Deep Link e Inicialização
        boolean autoConnect = processarIntentRecebido(getIntent());
        String autoStr = getStringResourceByName("auto_connect", "false");
        if (autoConnect || "true".equalsIgnoreCase(autoStr)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isConnected) {
                        iniciarVpn();
                    }
                }
            }, 600);
        }

        // Medir ping dinâmico das rotas em segundo plano
        iniciarMedicaoPingSegundoPlano();

        // Verificar atualizações automáticas na nuvem
        verificarAtualizacaoNuvem();
    }

    private void atualizarTextoSubChip() {
        boolean isV2Ray = servidorSelecionado.contains("V2RAY") || servidorSelecionado.contains("XRAY") || servidorSelecionado.contains("CACHEFLY") || servidorSelecionado.contains("AZION") || servidorSelecionado.contains("PLAYWAZE");
        if (isV2Ray) {
            String uuid = prefs.getString("vpn_uuid", "00000000-0000-0000-0000-000000000000");
            String shortUuid = uuid.length() > 8 ? uuid.substring(0, 8) + "..." : uuid;
            txtServerSub.setText("Modo V2Ray/Xray ativo • UUID: " + shortUuid + " ⚙️ (Toque p/ alterar)");
        } else {
            String user = prefs.getString("vpn_user", "Esim5000");
            txtServerSub.setText("Modo SSH (" + chipOperadora + ") • Login: " + user + " ⚙️ (Toque p/ alterar)");
        }
    }

    private final BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.seltatix.STATUS".equals(action)) {
                String type = intent.getStringExtra("action");
                if ("STATS".equals(type)) {
                    long tx = intent.getLongExtra("tx_bytes", 0);
                    long rx = intent.getLongExtra("rx_bytes", 0);

                    long currentTime = System.currentTimeMillis();
                    if (lastStatsTime > 0 && currentTime > lastStatsTime) {
                        double timeDiffSec = (currentTime - lastStatsTime) / 1000.0;
                        
                        long rxDelta = rx >= lastRxBytes ? rx - lastRxBytes : 0;
                        long txDelta = tx >= lastTxBytes ? tx - lastTxBytes : 0;

                        double downMbps = (rxDelta * 8.0) / (timeDiffSec * 1000000.0);
                        double upMbps = (txDelta * 8.0) / (timeDiffSec * 1000000.0);

                        txtDown.setText(String.format(Locale.US, "%.1f Mbps", downMbps));
                        txtUp.setText(String.format(Locale.US, "%.1f Mbps", upMbps));
                    }
                    
                    lastRxBytes = rx;
                    lastTxBytes = tx;
                    lastStatsTime = currentTime;

                    long totalBytes = tx + rx;
                    if (totalBytes > 0) {
                        double mb = totalBytes / (1024.0 * 1024.0);
                        txtTraffic.setText(String.format(Locale.US, "%.2f MB", mb));
                    }
                } else {
                    String status = intent.getStringExtra("status");
                    String rotaConectada = intent.getStringExtra("rota_conectada");
                    String erro = intent.getStringExtra("erro");

                    if ("CONNECTED".equals(status)) {
                        setConnectedState(true, rotaConectada);
                    } else if ("CONNECTING".equals(status)) {
                        txtStatusBadge.setText("SINTONIZANDO 5G...");
                        txtStatusBadge.setTextColor(Color.parseColor("#facc15")); // Yellow
                        txtStatusBadge.setBackgroundResource(R.drawable.bg_pill_status);
                        txtDialLabel.setText("CONECTANDO...");
                        txtDialLabel.setTextColor(Color.parseColor("#facc15"));
                    } else {
                        setConnectedState(false, null);
                        if (erro != null && !erro.isEmpty()) {
                            Toast.makeText(MainActivity.this, erro, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isConnected) {
                long diff = System.currentTimeMillis() - startTime;
                int seconds = (int) (diff / 1000) % 60;
                int minutes = (int) ((diff / (1000 * 60)) % 60);
                int hours = (int) (diff / (1000 * 60 * 60));
                txtTimer.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    private void abrirDialogSelecaoServidor() {
        final String[] categorias = {
            "🌐 TODAS AS 87 ROTAS SUPREMAS (Catálogo Completo)",
            "👑 SITEIOS BLINDADOS (7 Rotas)",
            "🔵 TIM BRASIL 5G (15 Rotas)",
            "🟣 VIVO TURBO 5G (15 Rotas)",
            "🔴 CLARO VELOX 5G (13 Rotas)",
            "⚡ JOGOS / BAIXO PING (7 Rotas)",
            "🎬 STREAMING / IPTV 4K (7 Rotas)",
            "🟡 INTERCEL (BANCO INTER) (4 Rotas)",
            "🟠 BRISANET 5G (4 Rotas)",
            "🟢 ALGAR TELECOM (4 Rotas)",
            "🟡 CORREIOS CELULAR (4 Rotas)",
            "🛡️ CONTINGÊNCIA & RESILIÊNCIA (7 Rotas)"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecione a Categoria 5G");
        builder.setItems(categorias, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mostrarListaFiltrada(which);
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    private void mostrarListaFiltrada(int categoria) {
        final java.util.List<String> rotasFiltradas = new java.util.ArrayList<>();
        
        if (categoria == 0) {
            // Todas as rotas
            for (String srv : servidoresOficiais) rotasFiltradas.add(srv);
        } else if (categoria == 1) {
            // Filtro: SITEIOS
            for (String srv : servidoresOficiais) {
                if (srv.contains("SITEIOS") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 2) {
            // Filtro: TIM
            for (String srv : servidoresOficiais) {
                if (srv.contains("TIM") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 3) {
            // Filtro: VIVO
            for (String srv : servidoresOficiais) {
                if (srv.contains("VIVO") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 4) {
            // Filtro: CLARO
            for (String srv : servidoresOficiais) {
                if (srv.contains("CLARO") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 5) {
            // Filtro: JOGOS / GAMING
            for (String srv : servidoresOficiais) {
                if (srv.contains("JOGOS") || srv.contains("GAMING") || srv.contains("FREE FIRE") || srv.contains("INTELIGENTE")) {
                    rotasFiltradas.add(srv);
                }
            }
        } else if (categoria == 6) {
            // Filtro: STREAMING / IPTV 4K
            for (String srv : servidoresOficiais) {
                if (srv.contains("STREAMING") || srv.contains("NETFLIX") || srv.contains("IPTV") || srv.contains("FILMES") || srv.contains("INTELIGENTE")) {
                    rotasFiltradas.add(srv);
                }
            }
        } else if (categoria == 7) {
            // Filtro: INTERCEL
            for (String srv : servidoresOficiais) {
                if (srv.contains("INTERCEL") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 8) {
            // Filtro: BRISANET
            for (String srv : servidoresOficiais) {
                if (srv.contains("BRISANET") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 9) {
            // Filtro: ALGAR
            for (String srv : servidoresOficiais) {
                if (srv.contains("ALGAR") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else if (categoria == 10) {
            // Filtro: CORREIOS
            for (String srv : servidoresOficiais) {
                if (srv.contains("CORREIOS") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        } else {
            // Filtro: CONTINGÊNCIA & BACKUP
            for (String srv : servidoresOficiais) {
                if (srv.contains("BACKUP") || srv.contains("RESILIÊNCIA") || srv.contains("INTELIGENTE")) rotasFiltradas.add(srv);
            }
        }

        String[] optionsNomes = new String[rotasFiltradas.size()];
        int checkedIndex = -1;
        for (int i = 0; i < rotasFiltradas.size(); i++) {
            String srv = rotasFiltradas.get(i);
            Integer p = pingsMap.get(srv);
            String pTxt = "  [⚡ 5G]";
            if (p != null && p > 0) {
                String prefixo = "🟢 ";
                if (p < 50) prefixo = "🟢 ";
                else if (p < 100) prefixo = "🟡 ";
                else prefixo = "🟠 ";
                pTxt = "  [" + prefixo + p + "ms]";
            }
            optionsNomes[i] = srv + pTxt;
            if (srv.equals(servidorSelecionado)) {
                checkedIndex = i;
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Selecione a Rota 5G (" + rotasFiltradas.size() + " rotas)");
        b.setSingleChoiceItems(optionsNomes, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                aplicarSelecaoDeServidor(rotasFiltradas.get(which));
                dialog.dismiss();
            }
        });
        b.setPositiveButton("⚡ Menor Ping", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                java.util.Collections.sort(rotasFiltradas, new java.util.Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        int p1 = pingsMap.containsKey(s1) && pingsMap.get(s1) > 0 ? pingsMap.get(s1) : 99999;
                        int p2 = pingsMap.containsKey(s2) && pingsMap.get(s2) > 0 ? pingsMap.get(s2) : 99999;
                        return Integer.compare(p1, p2);
                    }
                });
                exibirListaCustomizada(rotasFiltradas, "⚡ Menor Ping (Zero Latência)");
            }
        });
        b.setNegativeButton("Voltar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                abrirDialogSelecaoServidor();
            }
        });
        b.show();
    }

    private void aplicarSelecaoDeServidor(String srv) {
        servidorSelecionado = srv;
        txtServerTitle.setText(srv);
        for (int j = 0; j < servidoresOficiais.length; j++) {
            if (servidoresOficiais[j].equals(servidorSelecionado)) {
                servidorIndex = j;
                prefs.edit().putInt("selected_server_index", j).apply();
                break;
            }
        }
        atualizarTextoSubChip();
        atualizarPingNaTela();
        if (isConnected) {
            Toast.makeText(MainActivity.this, "Alternando conexão para: " + servidorSelecionado, Toast.LENGTH_SHORT).show();
            pararVpn();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    iniciarVpn();
                }
            }, 400);
        }
    }

    private void exibirListaCustomizada(final java.util.List<String> lista, String tituloAba) {
        String[] optionsNomes = new String[lista.size()];
        int checkedIndex = -1;
        for (int i = 0; i < lista.size(); i++) {
            String srv = lista.get(i);
            Integer p = pingsMap.get(srv);
            String pTxt = "  [⚡ 5G]";
            if (p != null && p > 0) {
                String prefixo = "🟢 ";
                if (p < 50) prefixo = "🟢 ";
                else if (p < 100) prefixo = "🟡 ";
                else prefixo = "🟠 ";
                pTxt = "  [" + prefixo + p + "ms]";
            }
            optionsNomes[i] = srv + pTxt;
            if (srv.equals(servidorSelecionado)) {
                checkedIndex = i;
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(tituloAba);
        b.setSingleChoiceItems(optionsNomes, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                aplicarSelecaoDeServidor(lista.get(which));
                dialog.dismiss();
            }
        });
        b.setNegativeButton("Fechar", null);
        b.show();
    }

    private void abrirDialogConfiguracoes() {
        final String[] opcoes = {"TIM (Chip Ativo)", "VIVO", "CLARO", "INTERCEL", "ALGAR"};
        final boolean adblockAtivo = prefs.getBoolean("enable_adblock", true);
        final boolean bypassBancos = prefs.getBoolean("bypass_bancos", true);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚙️ Configurações & Acesso 5G");
        builder.setItems(new String[]{
            "⚡ Configurar UUID (Xray / V2Ray)",
            "🔑 Configurar Usuário & Senha (SSH)",
            "📝 Ver / Editar Todos (SSH + UUID)",
            "📶 Forçar Operadora do Chip (TIM / Vivo / Claro)",
            bypassBancos ? "🏦 Bypass Bancário Inteligente (ATIVADO)" : "🏦 Bypass Bancário (DESATIVADO)",
            adblockAtivo ? "🛡️ Bloqueador de Anúncios (ATIVADO)" : "🛡️ Bloqueador de Anúncios (DESATIVADO)",
            "🔋 Desativar Economia / Pausar Atividade",
            "🚀 Abrir no NapsternetV / NPV Tunnel"
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    abrirDialogUuidXray();
                } else if (which == 1) {
                    abrirDialogSsh();
                } else if (which == 2) {
                    abrirDialogCredenciais();
                } else if (which == 3) {
                    AlertDialog.Builder b2 = new AlertDialog.Builder(MainActivity.this);
                    b2.setTitle("Selecione o Chip com Dados Ativos");
                    b2.setItems(opcoes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d2, int idx) {
                            String novaOper = opcoes[idx].split(" ")[0];
                            chipOperadora = novaOper;
                            prefs.edit().putString("custom_operator", novaOper).apply();
                            atualizarTextoSubChip();
                            Toast.makeText(MainActivity.this, "Operadora definida como: " + novaOper, Toast.LENGTH_SHORT).show();
                        }
                    });
                    b2.show();
                } else if (which == 4) {
                    prefs.edit().putBoolean("bypass_bancos", !bypassBancos).apply();
                    Toast.makeText(MainActivity.this, (!bypassBancos ? "🏦 Bypass Bancário Ativado! (Bancos protegidos fora da VPN)" : "Bypass Bancário Desativado!"), Toast.LENGTH_SHORT).show();
                } else if (which == 5) {
                    prefs.edit().putBoolean("enable_adblock", !adblockAtivo).apply();
                    Toast.makeText(MainActivity.this, (!adblockAtivo ? "Bloqueador de Anúncios Ativado!" : "Bloqueador Desativado!"), Toast.LENGTH_SHORT).show();
                } else if (which == 6) {
                    solicitarDesativarEconomiaBateria();
                } else if (which == 7) {
                    abrirOpcoesNapsternetV();
                }
            }
        });
        builder.setNegativeButton("Fechar", null);
        builder.show();
    }

    private void abrirDialogUuidXray() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚡ Configurar Xray / V2Ray (UUID)");
        
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int p = 40;
        container.setPadding(p, 20, p, 10);

        TextView tv = new TextView(this);
        tv.setText("Insira ou cole seu UUID VLESS / VMess para conexões Xray 5G:");
        tv.setTextSize(12);
        tv.setTextColor(Color.parseColor("#94a3b8"));
        container.addView(tv);

        final EditText edUuid = new EditText(this);
        edUuid.setHint("UUID (ex: 00000000-0000-0000-0000-000000000000)");
        edUuid.setText(prefs.getString("vpn_uuid", "00000000-0000-0000-0000-000000000000"));
        edUuid.setTextSize(12);
        container.addView(edUuid);

        // Botão para Gerar UUID Aleatório
        Button btnGen = new Button(this);
        btnGen.setText("🎲 Gerar Novo UUID Aleatório");
        btnGen.setTextSize(12);
        btnGen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newUuid = java.util.UUID.randomUUID().toString();
                edUuid.setText(newUuid);
                Toast.makeText(MainActivity.this, "Novo UUID gerado com sucesso!", Toast.LENGTH_SHORT).show();
            }
        });
        container.addView(btnGen);

        // Botão para Colar da Área de Transferência
        Button btnPaste = new Button(this);
        btnPaste.setText("📋 Colar da Área de Transferência");
        btnPaste.setTextSize(12);
        btnPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                        CharSequence pasteData = clipboard.getPrimaryClip().getItemAt(0).getText();
                        if (pasteData != null && !pasteData.toString().trim().isEmpty()) {
                            edUuid.setText(pasteData.toString().trim());
                            Toast.makeText(MainActivity.this, "UUID colado com sucesso!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {}
            }
        });
        container.addView(btnPaste);

        builder.setView(container);

        builder.setPositiveButton("Salvar UUID", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String valUuid = edUuid.getText().toString().trim();
                if (!valUuid.isEmpty()) {
                    prefs.edit().putString("vpn_uuid", valUuid).apply();
                    atualizarTextoSubChip();
                    Toast.makeText(MainActivity.this, "UUID Xray/V2Ray salvo com sucesso!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    private void abrirDialogSsh() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🔑 Configurar Usuário & Senha SSH");
        
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int p = 40;
        container.setPadding(p, 20, p, 10);

        TextView tv1 = new TextView(this);
        tv1.setText("Usuário SSH (ex: Esim5000):");
        tv1.setTextSize(12);
        tv1.setTextColor(Color.parseColor("#94a3b8"));
        container.addView(tv1);

        final EditText edUser = new EditText(this);
        edUser.setHint("Digite seu Usuário");
        edUser.setText(prefs.getString("vpn_user", "Esim5000"));
        container.addView(edUser);

        TextView tv2 = new TextView(this);
        tv2.setText("\nSenha SSH (ex: 12345):");
        tv2.setTextSize(12);
        tv2.setTextColor(Color.parseColor("#94a3b8"));
        container.addView(tv2);

        final EditText edPass = new EditText(this);
        edPass.setHint("Digite sua Senha");
        edPass.setText(prefs.getString("vpn_pass", "12345"));
        container.addView(edPass);

        builder.setView(container);

        builder.setPositiveButton("Salvar Credenciais", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String valUser = edUser.getText().toString().trim();
                String valPass = edPass.getText().toString().trim();
                if (valUser.isEmpty()) valUser = "Esim5000";
                if (valPass.isEmpty()) valPass = "12345";

                prefs.edit().putString("vpn_user", valUser).putString("vpn_pass", valPass).apply();
                if (inputHomeUser != null) inputHomeUser.setText(valUser);
                if (inputHomePass != null) inputHomePass.setText(valPass);
                atualizarTextoSubChip();

                Toast.makeText(MainActivity.this, "✅ Usuário: " + valUser + " salvo com sucesso!", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    private void solicitarDesativarEconomiaBateria() {
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
        b.setTitle("⚡ Operação Contínua em Segundo Plano");
        b.setMessage("Para que o IOS NET 5G nunca seja interrompido ao fechar o app, desmarque a opção 'Pausar atividade quando sem uso' e permita execução sem restrições de bateria.");
        b.setPositiveButton("Configurar Agora", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try {
                        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            return;
                        }
                    } catch (Exception e) {}
                }
                // Fallback para as configurações gerais do app caso o app já esteja na whitelist
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Abra as configurações do app e remova restrições de bateria.", Toast.LENGTH_LONG).show();
                }
            }
        });
        b.setNegativeButton("Já Configurei", null);
        b.show();
    }

    private void abrirOpcoesNapsternetV() {
        final String user = prefs.getString("vpn_user", "cliente_vip");
        final String pass = prefs.getString("vpn_pass", "123456");
        final String subUrl = painel() + "/api/sub.php?user=" + android.net.Uri.encode(user) + "&pass=" + android.net.Uri.encode(pass);
        final String rawUrl = painel() + "/api/npv_file.php?user=" + android.net.Uri.encode(user) + "&pass=" + android.net.Uri.encode(pass);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Conexão NapsternetV / NPV Tunnel");
        b.setMessage("Escolha como deseja importar no NapsternetV:");
        b.setPositiveButton("Baixar 17 Rotas (.NPVS)", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                abrirUrl(rawUrl);
            }
        });
        b.setNeutralButton("Link de Subscrição", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(subUrl));
                    startActivity(i);
                } catch (Exception e) {
                    abrirUrl(subUrl);
                }
            }
        });
        b.setNegativeButton("Voltar", null);
        b.show();
    }

    private void abrirDialogCredenciais() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🔑 Credenciais SSH & UUID Xray");
        
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int p = 40;
        container.setPadding(p, 20, p, 10);

        TextView tv1 = new TextView(this);
        tv1.setText("🌐 DADOS SSH (Login / Senha):");
        tv1.setTextSize(12);
        tv1.setTextColor(Color.parseColor("#38bdf8"));
        tv1.setTypeface(null, android.graphics.Typeface.BOLD);
        tv1.setPadding(0, 10, 0, 5);
        container.addView(tv1);

        final EditText edUser = new EditText(this);
        edUser.setHint("Usuário (ex: Digital1234)");
        edUser.setText(prefs.getString("vpn_user", ""));
        container.addView(edUser);

        final EditText edPass = new EditText(this);
        edPass.setHint("Sua senha");
        edPass.setText(prefs.getString("vpn_pass", ""));
        container.addView(edPass);

        Button btnSuporte = new Button(this);
        btnSuporte.setText("⚡ Gerar Teste Grátis (1-Clique)");
        btnSuporte.setTextSize(12);
        btnSuporte.setBackgroundColor(Color.parseColor("#0284c7"));
        btnSuporte.setTextColor(Color.WHITE);
        btnSuporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "Criando conta oficial 5G...", Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL(painel() + "/api/quick_test.php").openConnection();
                            conn.setConnectTimeout(6000);
                            conn.setReadTimeout(6000);
                            if (conn.getResponseCode() == 200) {
                                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = br.readLine()) != null) sb.append(line);
                                br.close();
                                String json = sb.toString();
                                final String username = extrairJsonValor(json, "username");
                                final String password = extrairJsonValor(json, "password");
                                if (!username.isEmpty() && !password.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            edUser.setText(username);
                                            edPass.setText(password);
                                            prefs.edit().putString("vpn_user", username).putString("vpn_pass", password).apply();
                                            Toast.makeText(MainActivity.this, "✅ Teste 5G gerado: " + username, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            conn.disconnect();
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "Erro ao obter teste rápido.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        container.addView(btnSuporte);

        // UUID Xray Section
        TextView tvUuidBlock = new TextView(this);
        tvUuidBlock.setText("\n⚡ DADOS XRAY / V2RAY (VLESS UUID):");
        tvUuidBlock.setTextSize(12);
        tvUuidBlock.setTextColor(Color.parseColor("#34d399"));
        tvUuidBlock.setTypeface(null, android.graphics.Typeface.BOLD);
        tvUuidBlock.setPadding(0, 10, 0, 5);
        container.addView(tvUuidBlock);

        final EditText edUuid = new EditText(this);
        edUuid.setHint("UUID VLESS (ex: 00000000-0000-0000-0000-000000000000)");
        edUuid.setText(prefs.getString("vpn_uuid", "00000000-0000-0000-0000-000000000000"));
        edUuid.setTextSize(12);
        container.addView(edUuid);

        Button btnGenUuid = new Button(this);
        btnGenUuid.setText("🎲 Gerar Novo UUID Xray");
        btnGenUuid.setTextSize(12);
        btnGenUuid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nUuid = java.util.UUID.randomUUID().toString();
                edUuid.setText(nUuid);
                Toast.makeText(MainActivity.this, "Novo UUID gerado!", Toast.LENGTH_SHORT).show();
            }
        });
        container.addView(btnGenUuid);

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(container);
        builder.setView(sv);

        builder.setPositiveButton("Salvar Tudo", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String valUser = edUser.getText().toString().trim();
                String valPass = edPass.getText().toString().trim();
                String valUuid = edUuid.getText().toString().trim();
                
                // Correção automática da capitalização dos prefixos Esim / Tim
                if (valUser.toLowerCase().startsWith("esim") && valUser.length() > 4) {
                    valUser = "Esim" + valUser.substring(4);
                } else if (valUser.toLowerCase().startsWith("tim") && valUser.length() > 3) {
                    valUser = "Tim" + valUser.substring(3);
                }

                prefs.edit().putString("vpn_user", valUser).putString("vpn_pass", valPass).putString("vpn_uuid", valUuid).apply();
                if (inputHomeUser != null) inputHomeUser.setText(valUser);
                if (inputHomePass != null) inputHomePass.setText(valPass);
                atualizarTextoSubChip();
                Toast.makeText(MainActivity.this, "Credenciais salvas com sucesso!", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    // Base do painel: a propriedade seltatix.painel aponta para outro servidor
    private static String painel() {
        return System.getProperty("seltatix.painel", "https://vpn-panel.example");
    }

    private String getStringResourceByName(String name, String defaultVal) {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        return resId != 0 ? getString(resId) : defaultVal;
    }

    private EditText inputHomeUser;
    private EditText inputHomePass;
    private TextView btnQuickSaveCreds;

    // Métodos de Controle Automático de VPN
    private void iniciarVpn() {
        if (inputHomeUser != null && inputHomePass != null) {
            String userVal = inputHomeUser.getText().toString().trim();
            String passVal = inputHomePass.getText().toString().trim();
            if (!userVal.isEmpty()) prefs.edit().putString("vpn_user", userVal).apply();
            if (!passVal.isEmpty()) prefs.edit().putString("vpn_pass", passVal).apply();
        }

        boolean isV2Ray = servidorSelecionado.contains("V2RAY") || servidorSelecionado.contains("XRAY") || servidorSelecionado.contains("CACHEFLY") || servidorSelecionado.contains("AZION") || servidorSelecionado.contains("PLAYWAZE");
        String savedUser = prefs.getString("vpn_user", "");
        String savedPass = prefs.getString("vpn_pass", "");

        if (!isV2Ray && (savedUser.isEmpty() || savedPass.isEmpty())) {
            Toast.makeText(this, "⚠️ Digite seu Usuário e Senha no painel acima!", Toast.LENGTH_LONG).show();
            if (inputHomeUser != null) inputHomeUser.requestFocus();
            return;
        }

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_CODE);
        } else {
            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
        }
    }

    private void solicitarTesteAutomaticoNuvemEConectar() {
        Toast.makeText(this, "⚡ Sintonizando chip 5G gratuito...", Toast.LENGTH_SHORT).show();
        txtStatusBadge.setText("SINTONIZANDO...");
        txtStatusBadge.setTextColor(Color.parseColor("#facc15"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(painel() + "/api/quick_test.php").openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                        br.close();
                        String json = sb.toString();
                        
                        final String newUser = extrairJsonValor(json, "username");
                        final String newPass = extrairJsonValor(json, "password");

                        if (!newUser.isEmpty() && !newPass.isEmpty()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prefs.edit().putString("vpn_user", newUser).putString("vpn_pass", newPass).apply();
                                    iniciarVpn();
                                }
                            });
                            return;
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {}

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putString("vpn_user", "Esim5000").putString("vpn_pass", "12345").apply();
                        iniciarVpn();
                    }
                });
            }
        }).start();
    }

    private String extrairJsonValor(String json, String key) {
        try {
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\"" + java.util.regex.Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]+)\"");
            java.util.regex.Matcher matcher = pattern.matcher(json);
            if (matcher.find()) return matcher.group(1);
        } catch (Exception e) {}
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String usuarioVal = prefs.getString("vpn_user", "");
                String senhaVal = prefs.getString("vpn_pass", "");
                String uuidVal = prefs.getString("vpn_uuid", "00000000-0000-0000-0000-000000000000");

                txtStatusBadge.setText("SINTONIZANDO 5G...");
                txtStatusBadge.setTextColor(Color.parseColor("#facc15"));
                txtDialLabel.setText("CONECTANDO...");
                txtDialLabel.setTextColor(Color.parseColor("#facc15"));
                
                Intent serviceIntent = new Intent(MainActivity.this, VpnTunnelService.class);
                serviceIntent.setAction("com.seltatix.CONNECT");
                serviceIntent.putExtra("servidor_selecionado", servidorSelecionado);
                serviceIntent.putExtra("usuario", usuarioVal);
                serviceIntent.putExtra("senha", senhaVal);
                serviceIntent.putExtra("uuid", uuidVal);
                serviceIntent.putExtra("enable_adblock", prefs.getBoolean("enable_adblock", true));
                serviceIntent.putExtra("auto_reconnect", true);
                startService(serviceIntent);
            }
        }
    }

    private void pararVpn() {
        Intent intent = new Intent(MainActivity.this, VpnTunnelService.class);
        intent.setAction("com.seltatix.DISCONNECT");
        startService(intent);
        
        setConnectedState(false, null);
    }

    private void setConnectedState(boolean connected, String rotaConectada) {
        isConnected = connected;
        if (connected) {
            btnConnect.setBackgroundResource(R.drawable.bg_dial_connected);
            imgPower.setImageResource(R.drawable.ic_power_connected);
            txtDialLabel.setText("DESCONECTAR");
            txtDialLabel.setTextColor(Color.parseColor("#34d399"));
            txtStatusBadge.setText("CONECTADO (5G)");
            txtStatusBadge.setTextColor(Color.parseColor("#34d399"));
            txtStatusBadge.setBackgroundResource(R.drawable.bg_pill_connected);

            // Se estivermos no Modo Inteligente, mostrar qual foi a rota conectada no título
            if (servidorSelecionado.contains("MODO INTELIGENTE") && rotaConectada != null && !rotaConectada.isEmpty()) {
                txtServerTitle.setText(rotaConectada);
            }

            startTime = System.currentTimeMillis();
            lastRxBytes = 0;
            lastTxBytes = 0;
            lastStatsTime = 0;
            txtTraffic.setText("0.00 MB");
            txtPing.setText("11 ms");
            txtDown.setText("0.0 Mbps");
            txtUp.setText("0.0 Mbps");
            timerHandler.post(timerRunnable);

            Toast.makeText(MainActivity.this, "Internet 5G Conectada e Estável!", Toast.LENGTH_SHORT).show();
        } else {
            btnConnect.setBackgroundResource(R.drawable.bg_dial_idle);
            imgPower.setImageResource(R.drawable.ic_power);
            txtDialLabel.setText("CONECTAR");
            txtDialLabel.setTextColor(Color.parseColor("#06b6d4"));
            txtStatusBadge.setText("DESCONECTADO");
            txtStatusBadge.setTextColor(Color.parseColor("#94a3b8"));
            txtStatusBadge.setBackgroundResource(R.drawable.bg_pill_status);
            timerHandler.removeCallbacks(timerRunnable);
            txtPing.setText("-- ms");
            txtDown.setText("-- Mbps");
            txtUp.setText("-- Mbps");

        }
    }

    private void abrirUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir o link", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(vpnReceiver, new IntentFilter("com.seltatix.STATUS"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            unregisterReceiver(vpnReceiver);
        } catch (Exception e) {
        }
    }

    private boolean processarIntentRecebido(Intent sourceIntent) {
        if (sourceIntent == null) return false;
        Uri data = sourceIntent.getData();
        if (data == null) return false;

        String scheme = data.getScheme();
        if (!"seltatix".equalsIgnoreCase(scheme)) return false;

        String user = data.getQueryParameter("user");
        String pass = data.getQueryParameter("pass");
        String uuid = data.getQueryParameter("uuid");
        String auto = data.getQueryParameter("auto");

        if (user != null && !user.isEmpty()) {
            prefs.edit().putString("vpn_user", user).apply();
            if (inputHomeUser != null) inputHomeUser.setText(user);
        }
        if (pass != null && !pass.isEmpty()) {
            prefs.edit().putString("vpn_pass", pass).apply();
            if (inputHomePass != null) inputHomePass.setText(pass);
        }
        if (uuid != null && !uuid.isEmpty()) {
            prefs.edit().putString("vpn_uuid", uuid).apply();
        }
        atualizarTextoSubChip();
        Toast.makeText(this, "IOS NET Sincronizado!", Toast.LENGTH_SHORT).show();

        return "1".equals(auto) || "true".equalsIgnoreCase(auto);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (processarIntentRecebido(intent)) {
            iniciarVpn();
        }
    }
}
