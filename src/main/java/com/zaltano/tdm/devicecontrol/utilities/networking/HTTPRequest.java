package com.zaltano.tdm.devicecontrol.utilities.networking;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class HTTPRequest {
    private HTTPRequest() {}

    public static String httpRequest(String apiUrl, String httpMethod, String httpBody)
        throws IOException {
        return httpRequest(apiUrl, httpMethod, httpBody, null, null);
    }

    /**
     * Performs an HTTP request.
     * @param apiUrl - The URI target for the HTTP request.
     * @param httpMethod - The HTTP request method, ie: POST, PUT, PATCH, ect..
     * @param httpBody - The HTTP request body.
     * @param headers - Extra request headers; refilled with the response headers.
     * @param contentType - The Content-Type of the request body.
     * @return String representation of the response body.
     * @throws IOException
     */
    public static String httpRequest(String apiUrl, String httpMethod,
                                     String httpBody, HashMap<String, String> headers,
                                     String contentType) throws IOException {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream os = null;

        try {
            // Leverages default security to validate inbound HTTP certificate
            urlConnection = (HttpURLConnection)(new URL(apiUrl).openConnection());
            urlConnection.setRequestMethod(httpMethod);
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(5000);

            if (headers != null) {
                for (Map.Entry<String, String> extraHeader : headers.entrySet()) {
                    urlConnection.setRequestProperty(extraHeader.getKey(), extraHeader.getValue());
                }
            }
            if (contentType != null) {
                urlConnection.setRequestProperty("Content-Type", contentType);
            }

            if (httpBody != null) {
                byte[] httpBodyAsBytes = httpBody.getBytes(StandardCharsets.UTF_8);
                urlConnection.setDoOutput(true);
                os = urlConnection.getOutputStream();
                os.write(httpBodyAsBytes);
                os.close();
            }

            int respStatus = urlConnection.getResponseCode();
            if(respStatus < 200 || respStatus > 299) {
                Log.e("CloudControlLogging", apiUrl);
                urlConnection.disconnect();
                throw new IOException("Response code not OK: " + respStatus + ".");
            }

            if (headers != null) {
                try {
                    headers.clear();
                } catch (Exception e) {
                    headers = new HashMap<>();
                }

                Set<String> returnedHeaderKeys = urlConnection.getHeaderFields().keySet();
                for (String key : returnedHeaderKeys) {
                    headers.put(key, urlConnection.getHeaderField(key));
                }
            }

            in = new BufferedInputStream(urlConnection.getInputStream());
            Scanner scanner = new Scanner(in).useDelimiter("\\A");
            // An empty body, e.g. of a 204, has no token: it is returned as "".
            String metadataResponse = scanner.hasNext() ? scanner.next() : "";
            return metadataResponse;
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }

            try {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // Nothing to report at this point.
            }
        }
    }
}
