/*
 * Stand-in for a VPN server, the peer of VpnTunnel. It checks each login against an accounts
 * file (Java properties, username=password) and answers OK (with the optional login message),
 * UNKNOWN_USER or WRONG_PASSWORD; an accepted connection stays open until either side closes it.
 *
 * Run: java vpnstub.VpnServer <port> <accounts file> [login message]
 */
package vpnstub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class VpnServer implements Closeable {

    private final ServerSocket serverSocket;
    private final Properties accounts;
    private final String message;
    private final Set<Socket> clients = new HashSet<>();

    /**
     * Starts listening; port 0 takes a free port (see getPort).
     */
    public VpnServer(int port, Properties accounts, String message) throws IOException {
        this.serverSocket = new ServerSocket(port);
        this.accounts = accounts;
        this.message = message;
        new Thread(this::acceptClients, "vpn-server").start();
    }

    public static void main(String[] args) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(args[1])) {
            accounts.load(in);
        }
        VpnServer server = new VpnServer(Integer.parseInt(args[0]), accounts, args.length > 2 ? args[2] : null);
        System.out.println("VPN server stand-in listening on port " + server.getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptClients() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                new Thread(() -> serve(client), "vpn-client").start();
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String username = in.readLine();
            String password = in.readLine();
            String expected = username == null ? null : accounts.getProperty(username);
            if (expected == null) {
                out.write(VpnTunnel.UNKNOWN_USER + "\n");
            } else if (!expected.equals(password)) {
                out.write(VpnTunnel.WRONG_PASSWORD + "\n");
            } else {
                out.write(VpnTunnel.OK + (message == null ? "" : " " + message) + "\n");
                out.flush();
                while (in.read() != -1) {
                    // Holds the session until the client closes it.
                }
            }
            out.flush();
        } catch (IOException closed) {
            // The client went away, or close() dropped it.
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /**
     * Stops listening and drops every connection.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }
}
