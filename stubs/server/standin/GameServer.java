// Stand-in for a game server: answers the UDP info query ('i') on loopback with the name, player
// counts and password flag it was started with, and ignores anything else.
// Run alone: java stubs/server/standin/GameServer.java 7777 "Name" 3 50 [locked]
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class GameServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final byte[] info;

    public GameServer(int port, String name, int players, int maxPlayers, boolean locked) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        ByteBuffer body = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) (locked ? 1 : 0)).putShort((short) players).putShort((short) maxPlayers);
        // The mode and language strings are fixed here whatever the server is started with,
        // whereas a real server reports the values it is configured with.
        for (String text : new String[]{name, "Freeroam", "English"}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            body.putInt(bytes.length).put(bytes);
        }
        info = new byte[body.position()];
        body.flip();
        body.get(info);
        Thread thread = new Thread(this::serve, "game server " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                if (packet.getLength() != 11 || !new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("SAMP") || buffer[10] != 'i') continue;
                byte[] reply = new byte[11 + info.length];
                System.arraycopy(buffer, 0, reply, 0, 11);
                System.arraycopy(info, 0, reply, 11, info.length);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a broken packet: go on while the socket is open
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), args.length > 4);
        System.out.println("game server on udp 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
