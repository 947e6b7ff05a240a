/*
 * Stand-in for io.swagger.client.ApiClient of the generated DCV Session Manager API client,
 * which no registry serves: real HTTP and JSON (gson) against the configured endpoint, with the bearer token.
 */
package io.swagger.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Calls the DCV Session Manager API: JSON bodies with the API's capitalised names, bearer authorization.
 */
public class ApiClient {

    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    private String basePath;

    private String accessToken;

    private boolean verifyingSsl = true;

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath.replaceAll("/+$", "");
        return this;
    }

    public ApiClient setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    /**
     * @param verifyingSsl false to accept any certificate and host name
     */
    public ApiClient setVerifyingSsl(boolean verifyingSsl) {
        this.verifyingSsl = verifyingSsl;
        return this;
    }

    /**
     * Sends the body (if any) as JSON and reads the JSON answer.
     *
     * @throws ApiException with the HTTP code and reason phrase when the answer is not 2xx, or on an I/O error
     */
    public <T> T invokeAPI(String method, String path, Object body, Class<T> returnType) throws ApiException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(basePath + path).openConnection();
            if (connection instanceof HttpsURLConnection && !verifyingSsl) {
                trustAll((HttpsURLConnection) connection);
            }
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new ApiException(code, connection.getResponseMessage());
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(in, returnType);
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }

    private static void trustAll(HttpsURLConnection connection) throws IOException {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { trustAll }, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
