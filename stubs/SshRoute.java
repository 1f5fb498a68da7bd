// Stand-in for an SSH route server: Apache MINA sshd with password login against its accounts and direct-tcpip forwarding, loopback only.
package stubs;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SshRoute {
    public final SshServer server = SshServer.setUpDefaultServer();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();

    public SshRoute(int port) throws IOException {
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> pass.equals(accounts.get(user)));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
    }

    public void addAccount(String user, String pass) {
        accounts.put(user, pass);
    }
}
