/*
 * Test peers bound to 127.0.0.1. TcpPeer plays one scripted exchange on a background thread and
 * records what it receives. http builds MockWebServer peers with queued replies, and udp and
 * receive handle single datagrams. A TcpPeer is built first, then the client connects, then the
 * test reads hexRequests or textRequests and closes it; close unblocks and joins the thread. Reply
 * bytes come from hex or from ASCII through hex and text.
 */
package com.zaltano.tdm.devicecontrol;

import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.Headers;

/**
 * Small peers on 127.0.0.1 for the protocol tests. Every wait is bounded by a 5 s timeout.
 */
public final class ProtocolPeers {
    private ProtocolPeers() {}

    /**
     * Takes one connection, sends the greeting if there is one, then reads one request for each
     * scripted reply and answers with it. The requests are kept as they came.
     */
    public static final class TcpPeer implements AutoCloseable {
        /**
         * Filled by the peer thread while the test thread reads it, hence the synchronized list.
         */
        private final List<byte[]> requests = Collections.synchronizedList(new ArrayList<>());
        private final ServerSocket server = new ServerSocket();
        private final Thread thread;
        /**
         * Set on the peer thread once a client is accepted and read by close on the test thread,
         * hence volatile; null until a client connects.
         */
        private volatile Socket socket;

        public TcpPeer(int port, byte[] greeting, byte[]... replies) throws IOException {
            // Reuse lets successive tests bind the same fixed port right after an earlier peer
            // closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            // Bounds accept: with no client in five seconds the thread ends and records nothing.
            server.setSoTimeout(5000);
            // Timeouts and closes end the thread silently, so a missing request shows as a shorter
            // list in the assertions, not as an exception.
            thread = new Thread(() -> {
                try (Socket accepted = server.accept()) {
                    socket = accepted;
                    accepted.setSoTimeout(5000);
                    if (greeting != null) {
                        accepted.getOutputStream().write(greeting);
                    }
                    byte[] buffer = new byte[1024];
                    for (byte[] reply : replies) {
                        // One read is taken as one whole request of at most 1024 bytes, so the
                        // script relies on the client sending each request in one piece and
                        // waiting for the reply before the next.
                        int length = accepted.getInputStream().read(buffer);
                        // The client closed early; the remaining replies are never sent.
                        if (length < 0) {
                            return;
                        }
                        requests.add(Arrays.copyOf(buffer, length));
                        accepted.getOutputStream().write(reply);
                    }
                } catch (IOException ignored) {
                }
            });
            thread.start();
        }

        /**
         * Builds a new list at each call, holding only the requests received so far.
         */
        public List<String> hexRequests() {
            List<String> hex = new ArrayList<>();
            for (byte[] request : requests) {
                hex.add(ByteArrayConversion.bytesToHex(request));
            }
            return hex;
        }

        public List<String> textRequests() {
            List<String> text = new ArrayList<>();
            for (byte[] request : requests) {
                text.add(new String(request, StandardCharsets.US_ASCII));
            }
            return text;
        }

        @Override
        public void close() throws Exception {
            // Closing the server ends a pending accept and closing the socket ends a pending read,
            // so the join below need not wait out the timeouts.
            server.close();
            if (socket != null) {
                socket.close();
            }
            thread.join(5000);
        }
    }

    public static byte[] hex(String hex) {
        return ByteArrayConversion.hexToBytes(hex);
    }

    public static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * An HTTP peer on 127.0.0.1 at the given port (0 for any) that gives the replies in order.
     */
    public static MockWebServer http(int port, MockResponse... replies) throws IOException {
        // Replies are enqueued before start, and each request takes the next one in order.
        MockWebServer server = new MockWebServer();
        for (MockResponse reply : replies) {
            server.enqueue(reply);
        }
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public static MockResponse reply(int code, String body) {
        return new MockResponse(code, Headers.of(), body);
    }

    public static DatagramSocket udp(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        socket.setSoTimeout(5000);
        return socket;
    }

    public static byte[] receive(DatagramSocket socket) throws IOException {
        // A datagram longer than 512 bytes is cut to the buffer; the copy keeps only the bytes
        // received.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }
}
