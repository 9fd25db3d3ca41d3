/*
 * Builds a Wake-on-LAN magic packet from a MAC address string and sends it once over UDP to port 9
 * of the given address; a null MAC returns without sending.
 */
package com.zaltano.tdm.devicecontrol.utilities.networking;

import com.zaltano.tdm.devicecontrol.utilities.conversions.ByteArrayConversion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {
    public static void wakeOnLan(String macAddress, InetAddress ipAddress) throws IOException {
        if(macAddress == null)
            return;

        byte[] macBytes;
        // Dashes and colons are stripped, so "AA-BB-CC-DD-EE-FF" becomes "AABBCCDDEEFF" before
        // conversion.
        macAddress = macAddress.replace("-", "");
        macAddress = macAddress.replace(":", "");
        macBytes = ByteArrayConversion.hexToBytes(macAddress);

        // Magic packet: 6 bytes of 0xff followed by 16 repetitions of the 6 byte MAC address
        byte[] packet = new byte[17 * 6];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        // Copies land at offsets 6, 12, …, 96, filling all 102 bytes; macBytes shorter than 6
        // bytes makes arraycopy throw.
        for (int i = 6; i < packet.length; i += 6) {
            System.arraycopy(macBytes, 0, packet, i, 6);
        }

        DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, ipAddress, 9);
        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            datagramSocket.send(datagramPacket);
        }
    }
}
