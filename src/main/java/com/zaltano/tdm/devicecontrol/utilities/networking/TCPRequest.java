package com.zaltano.tdm.devicecontrol.utilities.networking;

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
        input.read(outMessageResponse);
        output.flush();
        return outMessageResponse;
    }
}
