/*
 * Stands in for the app's own SOAP server, which can't be had here. It serves on a free local port
 * what WebServices and MainActivity.action send: api_test.php and api_find.php under any address on
 * it, and Login.php (reached through the JVM's http.proxyHost and http.proxyPort), with the answers
 * taken from stubs/server/settings.properties.
 */
package com.pelleza.peyvand.server;

import com.pelleza.peyvand.app1.AESEncryptionForCommunication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapServer {
    public static final String SETTINGS = "stubs/server/settings.properties";

    private final Properties settings;
    private final HttpServer server;
    private static final AESEncryptionForCommunication AES = new AESEncryptionForCommunication();

    /** Serves with these settings, read at each request, so that a change to them takes effect. */
    public SoapServer(Properties settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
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

    public String setting(String name) {
        return settings.getProperty(name).replace("{port}", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            call.read(in);
            call.answer = answer(exchange.getRequestURI().getPath(),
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

    private String answer(String path, String action, Call call) throws Exception {
        if (path.endsWith("/Login.php") && "urn:login#loginServer".equals(action)) {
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
