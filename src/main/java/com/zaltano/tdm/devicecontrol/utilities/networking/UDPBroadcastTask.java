package com.zaltano.tdm.devicecontrol.utilities.networking;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/** This class handles UDP broadcast */
public final class UDPBroadcastTask implements Callable<Void> {

    private static final String UDP_MULTICAST_HOST = "239.255.141.132";
    private static final int UDP_MULTICAST_PORT = 54954;

    private String host;
    private int port;
    private String message;

    /**
     * Constructor of the UDPBroadcastTask
     */
    public UDPBroadcastTask(String message) {
        this(message, UDP_MULTICAST_HOST, UDP_MULTICAST_PORT);
    }

    public UDPBroadcastTask(String message, String host, int port) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    @Override
    public Void call() {
        try(DatagramSocket broadcastSocket = new DatagramSocket();) {
            /* Create an InetAddress representing the host
             * to which you want to send the datagram.
             */
            InetAddress address = InetAddress.getByName(this.host);

            // Get buffer bytes from the message
            byte[] buffer = this.message.getBytes();

            /* Create a DatagramPacket to send to the
             * configured host and port.
             */
            DatagramPacket packetToSend = new DatagramPacket(buffer, buffer.length, address, this.port);

            // Open a UDP socket, send the packet, and close the socket
            broadcastSocket.send(packetToSend);
            System.out.println("UDPSender Broadcast packet sent to: " + address.getHostAddress());
        } catch (IOException e) {
            Log.e("UDPBroadcastTask", "IOException: " + e.getMessage());
        }

        return null;
    }
}
