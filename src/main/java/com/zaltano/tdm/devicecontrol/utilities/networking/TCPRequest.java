package com.zaltano.tdm.devicecontrol.utilities.networking;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TCPRequest {
    private TCPRequest() {}

    public synchronized static byte[] makeTCPRequest(InputStream input, OutputStream output,
                                                     int outMaxResponseByteCount,
                                                     byte[] inBytesToSend)
        throws IOException {
        byte[] outMessageResponse = new byte[outMaxResponseByteCount];
        output.write(inBytesToSend);
        int count = input.read(outMessageResponse);
        output.flush();
        // The reply fills the start of the buffer and the rest stays 0, as callers expect; a closed
        // connection gives no reply at all.
        if (count < 0) {
            throw new EOFException("The connection closed before a reply came.");
        }
        return outMessageResponse;
    }
}
