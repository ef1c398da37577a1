/*
 * Tests ServerQuery against UDP servers on the loopback address: a GameServer for a correct reply,
 * and a hand-built DatagramSocket for replies that must be refused. Each query calls isReachable,
 * sendQuery, readResponse and close in that order.
 */
package ru.caldebex.launcher.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

import standin.GameServer;

public class ServerQueryTest {
    @Test
    public void replyGivesPasswordFlagCountsAndName() throws Exception {
        // Port 0 takes a free port, read back with server.port(). The reply comes as strings: the
        // password flag (1 for true), the two counts, and the name.
        try (GameServer server = new GameServer(0, "Locked one", 7, 30, true)) {
            ServerQuery query = new ServerQuery("127.0.0.1", server.port());
            query.isReachable();
            query.sendQuery();
            assertArrayEquals(new String[]{"1", "7", "30", "Locked one"}, query.readResponse());
            query.close();
        }
    }

    // A server that answers with the request's header and then the given bytes.
    private static void assertRejected(boolean sameHeader, byte[] body) throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The reply copies the request's first 11 bytes as its header and writes body after
            // them. When sameHeader is false, byte 4 is raised by one so the header no longer
            // matches.
            Thread answer = new Thread(() -> {
                try {
                    byte[] buffer = new byte[64];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    server.receive(packet);
                    if (!sameHeader) buffer[4]++;
                    byte[] reply = Arrays.copyOf(buffer, 11 + body.length);
                    System.arraycopy(body, 0, reply, 11, body.length);
                    server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException ignored) {
                }
            });
            answer.start();
            ServerQuery query = new ServerQuery("127.0.0.1", server.getLocalPort());
            query.isReachable();
            query.sendQuery();
            // readResponse must throw an IOException rather than return a partial array.
            assertThrows(IOException.class, query::readResponse);
            query.close();
            // join waits for the answer thread to finish its send before the socket is closed.
            answer.join();
        }
    }

    @Test
    public void malformedOrForeignRepliesThrow() throws Exception {
        // This body is well formed, so the only reason for refusing it is the changed header.
        byte[] valid = {0, 1, 0, 2, 0, 1, 0, 0, 0, 'a', 0, 0, 0, 0, 0, 0, 0, 0};
        assertRejected(false, valid);
        // A 3-byte body is refused as too short.
        assertRejected(true, new byte[]{0, 1, 0});
        // A body with a different value at index 5, ending after the 'a', is refused as well.
        assertRejected(true, new byte[]{0, 1, 0, 2, 0, 99, 0, 0, 0, 'a'});
    }
}
