// Stand-in for a VLESS route server: takes VLESS TCP requests from known UUIDs only, connects to the destination and relays, loopback only.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VlessRoute {
    public final ServerSocket server;
    public final Set<UUID> uuids = ConcurrentHashMap.newKeySet();

    public VlessRoute(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            in.readUnsignedByte();
            UUID id = new UUID(in.readLong(), in.readLong());
            in.skipNBytes(in.readUnsignedByte());
            int command = in.readUnsignedByte();
            int port = in.readUnsignedShort();
            int type = in.readUnsignedByte();
            byte[] address = new byte[type == 2 ? in.readUnsignedByte() : type == 1 ? 4 : 16];
            in.readFully(address);
            // Only the TCP command 1 is served; the VLESS protocol also defines UDP (2) and mux
            // (3) commands, which this stub drops by closing the connection.
            if (command != 1 || !uuids.contains(id)) return;
            String host = type == 2 ? new String(address, StandardCharsets.US_ASCII)
                    : InetAddress.getByAddress(address).getHostAddress();
            try (Socket target = new Socket(host, port)) {
                OutputStream out = c.getOutputStream();
                out.write(new byte[] {0, 0});
                Thread up = new Thread(() -> relay(in, target));
                up.start();
                target.getInputStream().transferTo(out);
            }
        } catch (IOException e) {
            // the client or the destination closed
        }
    }

    private static void relay(InputStream in, Socket target) {
        try {
            in.transferTo(target.getOutputStream());
            target.shutdownOutput();
        } catch (IOException e) {
            // the destination closed
        }
    }
}
