// Starts the stand-ins of this folder on this machine: the panel, an SSH route and a VLESS route.
// mvn -q test-compile exec:java [-Dpanel.port=8080] [-Dpanel.version=4.0.2] [-Dpanel.apk=URL]
package stubs;

import java.io.IOException;
import java.util.UUID;

public class StandIns {
    public final SshRoute ssh;
    public final VlessRoute vless;
    public final Panel panel;

    // SSH routes listen on port 22 and the VLESS routes named 8880 on 8880, as the app's route names give them
    public StandIns(int panelPort, String version, String apkUrl) throws IOException {
        ssh = new SshRoute(22);
        vless = new VlessRoute(8880);
        panel = new Panel(panelPort, version, apkUrl, ssh);
    }

    public static void main(String[] args) throws Exception {
        StandIns s = new StandIns(Integer.getInteger("panel.port", 8080), System.getProperty("panel.version", "4.0.2"),
                System.getProperty("panel.apk", ""));
        UUID id = UUID.randomUUID();
        s.vless.uuids.add(id);
        System.out.println("Settings for the app: -Dseltatix.painel=" + s.panel.url() + " -Dseltatix.rotas=127.0.0.1");
        System.out.println("VLESS UUID: " + id + "; SSH accounts come from " + s.panel.url() + "/api/quick_test.php");
        Thread.currentThread().join();
    }
}
