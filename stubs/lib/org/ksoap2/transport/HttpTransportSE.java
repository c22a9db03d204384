// Stand-in for ksoap2-android's HttpTransportSE (not served here): one real SOAP 1.1 POST
// (HttpURLConnection); the reply is parsed into the envelope. Non-2xx: SoapFault or IOException.
package org.ksoap2.transport;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] data = envelope.write().getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", soapAction);
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
            int code = c.getResponseCode();
            try (InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream()) {
                if (code / 100 == 2) {
                    envelope.parse(in);
                    return;
                }
                if (in != null) envelope.parse(in); // a Fault throws SoapFault
            } catch (SoapFault fault) {
                throw fault;
            } catch (IOException e) {
                if (code / 100 == 2) throw e;
            }
            // A non-2xx reply with no readable Fault ends in a plain IOException carrying the
            // status in its message. ksoap2 throws an HttpResponseException, which carries the
            // code.
            throw new IOException("HTTP request failed, HTTP status: " + code);
        } finally {
            c.disconnect();
        }
    }
}
