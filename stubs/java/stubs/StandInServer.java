// Stand-in for the app's two remote HTTPS servers (auth host mobileauth.fundhouse.example and
// fund host mobileapp.fundservice.example): one HTTPS listener on 127.0.0.1:443 for both names.
// A plain socket server rather than com.sun.net.httpserver, which rejects the unencoded "{0}"
// that MainFragment puts in its query.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer
{
    static final String DIR = System.getProperty("user.dir") + "/stubs/";

    /** An answer: status, content type, body and extra header lines. */
    static class Reply
    {
        int code;
        String type, body, headers = "";

        Reply(int code, String type, String body)
        {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("Stand-in server on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM (a system property, since Robolectric has one class loader per sandbox). */
    public static synchronized void start() throws Exception
    {
        if (System.getProperty("standin.started") != null)
            return;
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "standin.p12"))
        {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        AuthApi.load();
        FundApi.load();
        final ServerSocket server;
        try
        {
            server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        }
        catch (BindException e)
        {
            System.setProperty("standin.started", "elsewhere");
            return;
        }
        System.setProperty("standin.started", "443");
        Thread accept = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                }
                catch (Exception e)
                {
                    // keep accepting
                }
            }
        }, "stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); )
                headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
            // Only a Content-Length body is read here; a chunked request body, which HTTP/1.1
            // requires a server to accept, is not decoded, so such a request is handled as if its
            // body were empty.
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            String target = request[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
            Reply r;
            try
            {
                r = path.startsWith("/MobileAppMgmtWebApi/api/Users/") ? AuthApi.handle(path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8))
                        : FundApi.handle(path, query, headers);
            }
            catch (Exception e)
            {
                r = fault(500, "Stand-in error: " + e);
            }
            byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
            OutputStream o = s.getOutputStream();
            // Every status other than 200 gets the reason phrase "Error", and the Connection:
            // close header ends each connection after a single reply, whereas HTTP/1.1 otherwise
            // keeps connections open by default.
            o.write(("HTTP/1.1 " + r.code + (r.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + r.type + "; charset=utf-8\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n" + r.headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            o.write(out);
            o.flush();
        }
        catch (Exception e)
        {
            // a client that hung up or failed the handshake
        }
    }

    private static String readLine(InputStream in) throws Exception
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; )
        {
            if (c < 0)
                break;
            if (c != '\r')
                b.write(c);
        }
        return b.toString("UTF-8");
    }

    static Map<String, String> query(String raw)
    {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw.split("&"))
        {
            int i = pair.indexOf('=');
            if (i > 0)
                m.put(pair.substring(0, i), decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
    }

    static JSONObject readJson(String file) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + file)), StandardCharsets.UTF_8));
    }

    static Reply json(Object o)
    {
        return new Reply(200, "application/json", o.toString());
    }

    /** The message goes under "FaultDescription", or under the key named by the system property "standin.FaultKey". */
    static Reply fault(int code, String message)
    {
        return new Reply(code, "application/json", "{" + JSONObject.quote(System.getProperty("standin.FaultKey", "FaultDescription")) + ":" + JSONObject.quote(message) + "}");
    }
}
