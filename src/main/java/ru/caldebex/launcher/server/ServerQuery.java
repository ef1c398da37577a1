package ru.caldebex.launcher.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UDP info query of a game server: the request is "SAMP", the server's IPv4 address, its port
 * (little-endian) and the opcode 'i'; the reply repeats those 11 bytes and carries the password
 * flag, players, max players, host name, game mode and language.
 */
public final class ServerQuery {
    private static final int TIMEOUT_MS = 2000;

    private final String host;
    private final int port;
    private DatagramSocket socket;
    private byte[] request;

    public ServerQuery(String host, int port) {
        this.host = host;
        this.port = port;
    }

    // Resolves the host and opens the socket; false when the address can't be used.
    public boolean isReachable() {
        try {
            // Resolving a name may wait on a DNS lookup, so this call belongs off the UI thread.
            InetAddress address = InetAddress.getByName(host);
            // The request has room for only four address bytes, so an IPv6 host is reported
            // unreachable.
            if (!(address instanceof Inet4Address)) return false;
            // The 11 bytes are "SAMP", the four address bytes in network order, the port low byte
            // first and the opcode; port 7777 (0x1E61) is sent as 61 1E.
            request = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                    .put("SAMP".getBytes(StandardCharsets.US_ASCII)).put(address.getAddress())
                    .putShort((short) port).put((byte) 'i').array();
            socket = new DatagramSocket();
            // With no reply within 2 s, receive throws SocketTimeoutException, which is an
            // IOException.
            socket.setSoTimeout(TIMEOUT_MS);
            // Connecting sends nothing; it makes receive accept datagrams only from this address
            // and port.
            socket.connect(address, port);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Call only after isReachable returned true; before that, socket and request are null.
     */
    public void sendQuery() throws IOException {
        socket.send(new DatagramPacket(request, request.length));
    }

    // {password flag "0"/"1", players, max players, host name}; throws on no answer or a bad reply.
    public String[] readResponse() throws IOException {
        // A datagram longer than 2048 bytes is cut short, and the length checks below then reject
        // it.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        ByteBuffer reply = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
        try {
            byte[] header = new byte[request.length];
            reply.get(header);
            // Comparing the whole header drops replies meant for another address, port or opcode.
            if (!Arrays.equals(header, request)) throw new IOException("Reply to another query");
            int password = reply.get();
            // Counts are unsigned 16-bit, so the mask keeps 40000 from reading as -25536.
            int players = reply.getShort() & 0xFFFF;
            int maxPlayers = reply.getShort() & 0xFFFF;
            String hostname = readString(reply);
            readString(reply); // game mode
            readString(reply); // language
            return new String[]{password != 0 ? "1" : "0", String.valueOf(players), String.valueOf(maxPlayers), hostname};
        } catch (RuntimeException e) {
            throw new IOException("Malformed reply", e);
        }
    }

    private static String readString(ByteBuffer reply) throws IOException {
        int length = reply.getInt();
        // The length is checked against the bytes left before allocating, so a corrupt length
        // cannot ask for a huge array.
        if (length < 0 || length > reply.remaining()) throw new IOException("Bad string length");
        byte[] bytes = new byte[length];
        reply.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void close() {
        // Does nothing when isReachable never opened a socket.
        if (socket != null) socket.close();
    }
}
