/*
 * Sends a JSON body over HTTPS while trusting only a certificate bundled as a raw resource. The
 * body, status code and error text of the last call are kept in fields that the getters return.
 * Callers run GetMethodRequest first and then read GetResultString or GetErrorMessage, so each
 * call overwrites what the previous one left. If the bundled certificate does not anchor the
 * server's chain, the same request is repeated once with a second bundled certificate; a second
 * trust failure ends with a fixed message asking the user to update.
 */
package app.api;

import android.content.Context;

import app.daldania.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import my.com.calledor.fundproduct.interfaces.IWebApiCall;
import my.com.calledor.ubizz.R;

public class HttpWebApiCall implements IWebApiCall
{
    private Context context;
    private String result;
    private Integer responseCode;
    private String errorMessage;

    public HttpWebApiCall()
    {
        result = "";
        responseCode = 0;
        errorMessage = "";
    }

    @Override
    public String GetErrorMessage()
    {
        // Holds the error body of a non-success response, an exception text prefixed with
        // [Exception], or an empty string after success.
        return errorMessage;
    }

    @Override
    public String GetResultString()
    {
        return result;
    }

    @Override
    public Integer GetResponseCode()
    {
        return responseCode;
    }

    /**
     * Returns an empty string and sends nothing; requests go through GetMethodRequest.
     */
    @Override
    public String PostMethodRequest() {
        return "";
    }

    /**
     * Joins the lines without their line breaks, so a body "a\nb" comes back as "ab". This does
     * not matter for JSON but changes multi-line text.
     */
    private String readStream(InputStream in) throws IOException
    {
        BufferedReader input = new BufferedReader(new InputStreamReader(in));
        String outputString = "";
        String line;
        while ((line = input.readLine()) != null)
        {
            outputString += line;
        }

        if (in != null)
        {
            in.close();
        }
        return outputString;
    }

    @Override
    public Integer GetMethodRequest(String strUrl, String jsonString, Context appContext)
    {
        // Reset, so a call that fails before getting a response returns 0 and no earlier body.
        result = "";
        responseCode = 0;
        errorMessage = "";
        context = appContext;
        HttpsURLConnection urlConnection = null;
        try
        {
            URL url = new URL(strUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();

            // Loading CAs from an InputStream
            InputStream cert = context.getResources().openRawResource(R.raw.utcmobauth);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try
            {
                ca = cf.generateCertificate(cert);
            }
            finally
            {
                cert.close();
            }

            // Creating a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore. The single certificate added next is
            // therefore the only trust anchor, and the platform's default CAs do not apply to this
            // connection.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Creating a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // The socket factory set on the connection below is this TlsSocketFactory, built from
            // the trust manager factory that holds only the bundled certificate.
            TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(tmf);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            urlConnection.setSSLSocketFactory(tlsSocketFactory);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setAllowUserInteraction(true);

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            DataOutputStream postData = new DataOutputStream(urlConnection.getOutputStream());
            postData.writeBytes(jsonString);
            postData.flush();
            postData.close();

            // Any HTTP status, including 4xx and 5xx, is recorded here and returned; only failures
            // before a status arrives leave it at 0.
            responseCode = urlConnection.getResponseCode();

            try
            {
                result = readStream(urlConnection.getInputStream());
            }
            catch (IOException e)
            {
                // For an error status the body goes to errorMessage, and result stays empty.
                errorMessage = readStream(urlConnection.getErrorStream());
            }
            urlConnection.disconnect();
        }
        catch (Exception myErr)
        {
            if (urlConnection != null)
                urlConnection.disconnect();
            // The server may still present the previous certificate
            if (myErr.getMessage() != null && myErr.getMessage().contains("Trust anchor for certification path not found"))
            {
                // The retry resets and refills the same fields, so the responseCode returned below
                // is the retry's status, and its return value is not needed here.
                retryWithOldCertificate(strUrl, context, jsonString);
            }
            else
                errorMessage = "[Exception] " + myErr.getMessage();
        }

        return responseCode;
    }

    /**
     * Repeats the request of GetMethodRequest with the older bundled certificate as the only trust
     * anchor. It makes no further retry, so a request is attempted at most twice.
     */
    public Integer retryWithOldCertificate(String strUrl, Context appContext, String jsonString)
    {
        context = appContext;
        result = "";
        responseCode = 0;
        errorMessage = "";
        HttpsURLConnection urlConnection = null;
        try
        {
            URL url = new URL(strUrl);
            urlConnection = (HttpsURLConnection) url.openConnection();

            // Loading CAs from an InputStream
            InputStream cert = context.getResources().openRawResource(R.raw.utcmobauth_old);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try
            {
                ca = cf.generateCertificate(cert);
            }
            finally
            {
                cert.close();
            }

            // Creating a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Creating a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(tmf);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            urlConnection.setSSLSocketFactory(tlsSocketFactory);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setAllowUserInteraction(true);

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);



            DataOutputStream postData = new DataOutputStream(urlConnection.getOutputStream());
            postData.writeBytes(jsonString);
            postData.flush();
            postData.close();

            responseCode = urlConnection.getResponseCode();

            try
            {
                result = readStream(urlConnection.getInputStream());
            }
            catch (IOException e)
            {
                errorMessage = readStream(urlConnection.getErrorStream());
            }
            urlConnection.disconnect();
        }
        catch (Exception myErr)
        {
            if (urlConnection != null)
                urlConnection.disconnect();
            if (myErr.getMessage() != null && myErr.getMessage().contains("Trust anchor for certification path not found"))
            {
                // Reached when neither bundled certificate anchors the server's chain; the caller
                // sees code 0 with this text in place of the raw exception message.
                errorMessage = "Unable to establish secure connection, please update your app to latest version. If you need further assistance, please contact our Agent Service Hotline or send enquiry via online support in UTC Connect.";
            }
            else
                errorMessage = "[Exception] " + myErr.getMessage();
        }

        return responseCode;
    }
}
