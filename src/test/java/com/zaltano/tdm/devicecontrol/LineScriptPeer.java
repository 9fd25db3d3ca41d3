package com.zaltano.tdm.devicecontrol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A one-connection TCP peer on 127.0.0.1: it sends the first reply on connect and each later one
 * after reading a line, then holds the connection until the client closes it (at most 5 s).
 */
public final class LineScriptPeer implements AutoCloseable {
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;

    public LineScriptPeer(int port, String... replies) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                for (int i = 0; i < replies.length; i++) {
                    if (i > 0) {
                        lines.add(in.readLine());
                    }
                    socket.getOutputStream().write(replies[i].getBytes(StandardCharsets.US_ASCII));
                }
                in.readLine();
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
