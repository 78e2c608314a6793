/*
 * Stands in for ksoap2-android's HttpTransportSE, which no registry here serves: posts an envelope
 * over HTTP or HTTPS with its SOAPAction header and reads the answer into it. Only what this app
 * calls is here.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** An answer with an HTTP error status, a SOAP fault among them, throws an IOException. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.write());
            }
            try (InputStream in = connection.getInputStream()) {
                envelope.read(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
