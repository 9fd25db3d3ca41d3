package com.zaltano.tdm.devicecontrol.utilities.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class BasicBase64Credentials {
    private BasicBase64Credentials() {}

    /**
     * Takes a username and password, concatenates them and encodes them with base64 encoding. It
     * returns the base64 encoded username and password which can be used at the end of the
     * Authorization header field.
     *
     * @param username The user name as a string
     * @param password The password as a string
     * @return The base64 representation of the username and password
     */
    public static String usernamePasswordBase64Encoder(String username, String password){
        // String concatenation turns a null username or password into "null". getBytes() uses the
        // platform default charset.
        byte[] data = (username + ":" + password).getBytes();
        // NO_WRAP: a header value can hold no line breaks.
        return new String(Base64.encode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
