/*
 * Stand-in for the native VPN library's client side: the real tunnel (a tun device carrying the
 * VPN protocol) cannot run here. This one opens a TCP connection to the server, sends the
 * username and password, reads the server's one-line answer and then holds the connection until
 * either side closes it. VpnServer is the server it talks to.
 */
package vpnstub;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnTunnel {

    /** The answer to an accepted login, followed by the server's message, if it has one. */
    public static final String OK = "OK";
    public static final String UNKNOWN_USER = "UNKNOWN_USER";
    public static final String WRONG_PASSWORD = "WRONG_PASSWORD";
    static final int DEFAULT_PORT = 1194;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String host;
    private final int port;
    private final Socket socket = new Socket();
    private BufferedReader in;

    /**
     * @param address the server as host[:port]
     */
    public VpnTunnel(String address) {
        int colon = address.lastIndexOf(':');
        host = colon < 0 ? address : address.substring(0, colon);
        port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
    }

    /**
     * Connects and logs in; returns the server's answer.
     */
    public String login(String username, String password) throws IOException {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        out.write(username + "\n" + password + "\n");
        out.flush();
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String answer = in.readLine();
        if (answer == null) {
            throw new EOFException("The server closed the connection");
        }
        return answer;
    }

    /**
     * Blocks until the server or close() ends the connection.
     */
    public void awaitClose() {
        try {
            while (in.read() != -1) {
                // The server sends nothing more; reading only notices the end.
            }
        } catch (IOException closed) {
            // Closed from this side.
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
