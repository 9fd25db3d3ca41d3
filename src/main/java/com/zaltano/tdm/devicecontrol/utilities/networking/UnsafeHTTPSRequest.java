/*
 * Sends one HTTPS request whose connection accepts any server certificate and any host name, and
 * returns the response body as text. The class doubles as the X509TrustManager. allowAllSSL
 * installs an instance of it, through a new TLS context, on the given connection only, before the
 * headers and body are set.
 */
package com.zaltano.tdm.devicecontrol.utilities.networking;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class UnsafeHTTPSRequest implements X509TrustManager {
    /**
     * Only allowAllSSL creates instances, to serve as the trust manager.
     */
    private UnsafeHTTPSRequest() {}

    public static String unSafeHTTPSRequest(String apiUrl, String httpMethod, String httpBody,
                                            Map<String, String> headers, String contentType)
        throws Exception {
        HttpsURLConnection urlConnection = (HttpsURLConnection)(new URL(apiUrl).openConnection());
        urlConnection.setRequestMethod(httpMethod);
        allowAllSSL(urlConnection);
        // Headers go on before the body stream is opened, because opening it connects and
        // properties set later would be rejected.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if(contentType != null) {
            urlConnection.setRequestProperty("Content-Type", contentType);
        }

        if(httpBody != null) {
            byte[] httpBodyAsBytes = httpBody.getBytes(StandardCharsets.UTF_8);
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(httpBodyAsBytes);
            os.close();
        }

        int respStatus = urlConnection.getResponseCode();
        // Only exactly 200 passes; 201 or 204 also throw ConnectException.
        if(respStatus != 200) {
            urlConnection.disconnect();
            throw new ConnectException("Broker web service rejected the request: " + respStatus + ".");
        }

        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
        // The \A delimiter makes next return the whole stream as one token; an empty body gives
        // "".
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        String metadataResponse = scanner.hasNext() ? scanner.next() : "";

        inputStream.close();
        urlConnection.disconnect();
        return metadataResponse;
    }

    /**
     * These empty checks throw no CertificateException, so every client and server chain is
     * accepted.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return _AcceptedIssuers;
    }

    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

    /**
     * Created on the first allowAllSSL call and reused by later calls.
     */
    private static TrustManager[] trustManagers;

    public static void allowAllSSL(HttpsURLConnection urlConnection) {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        if(trustManagers == null) {
            trustManagers = new TrustManager[] { new UnsafeHTTPSRequest() };
        }

        try {
            // A fresh context per call leaves the default socket factory untouched. If TLS is
            // unavailable, the error is printed and the connection keeps its default factory and
            // host name check, because both setters sit inside the try.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            urlConnection.setHostnameVerifier(hostnameVerifier);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
