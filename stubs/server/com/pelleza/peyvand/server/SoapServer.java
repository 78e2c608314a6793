/*
 * Stands in for the app's own SOAP server, which can't be had here. It serves on a free local port
 * what WebServices and MainActivity.action send: api_test.php and api_find.php under any address on
 * it, and Login.php over HTTPS alone, with the answers taken from stubs/server/settings.properties.
 * Login.php is reached through a CONNECT proxy on another local port (for the JVM's https.proxyHost
 * and https.proxyPort) and shows a certificate for login.example that keytool makes once per run;
 * tls() gives a context that trusts it.
 */
package com.pelleza.peyvand.server;

import com.pelleza.peyvand.app1.AESEncryptionForCommunication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapServer {
    public static final String SETTINGS = "stubs/server/settings.properties";

    private final Properties settings;
    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket proxy;
    private static SSLContext tls;
    private static final AESEncryptionForCommunication AES = new AESEncryptionForCommunication();

    /** Serves with these settings, read at each request, so that a change to them takes effect. */
    public SoapServer(Properties settings) throws Exception {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        if (tls == null) {
            tls = makeTls();
        }
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", this::handle);
        secure.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(this::tunnel);
    }

    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return settings;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public SSLContext tls() {
        return tls;
    }

    public String setting(String name) {
        return settings.getProperty(name).replace("{port}", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Answers each CONNECT with a tunnel to the HTTPS server, whatever host it names. */
    private void tunnel() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                try {
                    InputStream in = client.getInputStream();
                    for (int seen = 0, b; seen != 0x0D0A0D0A && (b = in.read()) >= 0; ) {
                        seen = seen << 8 | b;
                    }
                    Socket target = new Socket(InetAddress.getLoopbackAddress(),
                            secure.getAddress().getPort());
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                    OutputStream toTarget = target.getOutputStream();
                    InputStream fromTarget = target.getInputStream();
                    start(() -> pipe(in, toTarget, client, target));
                    start(() -> pipe(fromTarget, out, client, target));
                } catch (IOException e) {
                    // the stand-in has stopped, or the client went away: the client is not left waiting
                    client.close();
                }
            } catch (IOException e) {
                // the proxy was closed
            }
        }
    }

    /** Copies one way until either side closes, then closes both. */
    private static void pipe(InputStream in, OutputStream out, Socket client, Socket target) {
        try (Socket a = client; Socket b = target) {
            in.transferTo(out);
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** A key and a self-signed certificate for login.example, made by the JDK's keytool. */
    private static SSLContext makeTls() throws Exception {
        File store = File.createTempFile("login-", ".p12");
        store.delete();
        char[] password = "stand-in".toCharArray();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stand-in", "-alias", "login", "-keyalg", "RSA", "-validity", "2",
                    "-dname", "CN=login.example", "-ext", "san=dns:login.example")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } finally {
            store.delete();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            call.read(in);
            call.answer = answer(exchange instanceof HttpsExchange,
                    exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("SOAPAction"), call);
        } catch (Exception e) {
            status = 500;
            call.fault = String.valueOf(e.getMessage());
        }
        byte[] body = call.write();
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(boolean overTls, String path, String action, Call call) throws Exception {
        if (overTls && path.endsWith("/Login.php") && "urn:login#loginServer".equals(action)) {
            String user = call.params.get("user") + ":" + call.params.get("password");
            return String.valueOf(Arrays.asList(setting("users").split(",")).contains(user));
        }
        String t = decrypt(call.params.get("_t"));
        if (!AESEncryptionForCommunication.getAPIkey(t).equals(decrypt(call.params.get("api_key")))) {
            throw new SecurityException("api_key does not match _t");
        }
        if (path.endsWith("/api_test.php") && "urn:test#testServer".equals(action)) {
            return "true";
        }
        if (path.endsWith("/api_find.php") && "urn:find#findServer".equals(action)) {
            JSONArray ips = new JSONArray();
            for (String ip : setting("ips").split(",")) {
                ips.put(hex(ip.trim()));
            }
            String update = setting("update");
            return new JSONObject().put("url", hex(setting("url"))).put("ips", ips)
                    .put("update", "0".equals(update) ? update : new JSONObject(update)).toString();
        }
        throw new IllegalArgumentException("no service " + action + " at " + path);
    }

    /** The text as AESEncryptionForCommunication's hex, as App stores addresses. */
    public static String hex(String text) throws Exception {
        return AESEncryptionForCommunication.bytesToHex(AES.encrypt(text));
    }

    private static String decrypt(String hex) throws Exception {
        return new String(AES.decrypt(hex), StandardCharsets.UTF_8).trim();
    }

    /** One call: reads the request's method and properties, writes the answer or the fault. */
    private static class Call extends SoapEnvelope {
        final Map<String, String> params = new HashMap<>();
        String method;
        String namespace;
        String answer;
        String fault;

        @Override
        protected void readBody(Element content) {
            method = content.getLocalName();
            namespace = content.getNamespaceURI();
            for (Element param = element(content.getFirstChild()); param != null;
                    param = element(param.getNextSibling())) {
                params.put(param.getLocalName(), param.getTextContent());
            }
        }

        @Override
        protected String writeBody() {
            if (fault != null) {
                return "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(fault)
                        + "</faultstring></soap:Fault>";
            }
            return "<m:" + method + "Response xmlns:m=\"" + escape(namespace) + "\"><return>"
                    + escape(answer) + "</return></m:" + method + "Response>";
        }
    }
}
