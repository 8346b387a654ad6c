/*
 * Performs one HTTPS GET per call. The certificate is read from a raw resource into a fresh
 * in-memory key store, which feeds a trust manager factory and then a TlsSocketFactory set on the
 * connection. The public responseCode and errorMessage fields are shared state that each call
 * overwrites, so callers read them right after fetchForScreen returns. A failure at any step,
 * including loading the certificate, ends with responseCode 0.
 */
package app.daldania;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

import app.api.TokenStore;
import my.com.calledor.ubizz.R;

/**
 * HTTPS GET of one screen's data, trusting only the bundled certificate and sending the stored
 * token as x-token. The body of a 2xx reply is returned; otherwise "" is returned and the error
 * body or exception text is left in errorMessage.
 */
public class SecureHttpClient
{
    /**
     * Holds the last HTTP status, where 0 means an exception was caught before or while reading
     * the reply.
     */
    public Integer responseCode = 0;
    public String errorMessage = "";

    /**
     * readLine drops line terminators, so a multi-line body comes back as a single line with the
     * lines run together.
     */
    private String readStream(InputStream in) throws IOException
    {
        BufferedReader input = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = input.readLine()) != null)
        {
            output.append(line);
        }
        input.close();
        return output.toString();
    }

    public String fetchForScreen(String url, Context ctx, String callerName, String deviceId)
    {
        String result = "";
        // Cleared first so that text from an earlier failed call does not linger after a
        // successful one.
        errorMessage = "";
        try
        {
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();

            // Closed in the finally block, so the resource stream is released even when the
            // certificate cannot be parsed.
            InputStream cert = ctx.getResources().openRawResource(R.raw.utcmobauth);
            Certificate ca;
            try
            {
                ca = CertificateFactory.getInstance("X.509").generateCertificate(cert);
            }
            finally
            {
                cert.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, so the bundled certificate becomes its
            // only trusted entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            urlConnection.setSSLSocketFactory(new TlsSocketFactory(tmf));
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // A new TokenStore is built on each call, so the header carries whatever token is
            // stored at request time.
            urlConnection.setRequestProperty("x-token", new TokenStore(ctx).GetToken());

            // Reading the status sends the request; TLS or network errors surface here and land in
            // the catch block.
            responseCode = urlConnection.getResponseCode();
            // Only a 2xx body becomes the result. For any other status the error stream may be
            // null, and errorMessage then stays empty.
            if (responseCode >= 200 && responseCode < 300)
                result = readStream(urlConnection.getInputStream());
            else if (urlConnection.getErrorStream() != null)
                errorMessage = readStream(urlConnection.getErrorStream());
            urlConnection.disconnect();
        }
        catch (Exception e)
        {
            responseCode = 0;
            errorMessage = "[Exception] " + e.getMessage();
        }
        return result;
    }
}
