// Stand-in for ksoap2-android's SoapSerializationEnvelope (not served here): writes the SOAP 1.1
// request and reads the reply: getResponse() is the text of the single result element.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public boolean dotNet; // properties in the method's namespace, as .asmx services expect
    private SoapObject request;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    public Object getResponse() throws SoapFault {
        return response;
    }

    public String write() { // for HttpTransportSE
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"" + SOAP + "\"><soap:Body><" + request.name + " xmlns=\"" + esc(request.namespace) + "\">");
        for (Object[] p : request.properties) {
            // Values are written as bare text with no xsi:type attribute. ksoap2 adds one to each
            // property unless implicitTypes is set.
            b.append('<').append(p[0]).append(dotNet ? "" : " xmlns=\"\"").append(p[1] == null ? " xsi:nil=\"true\"/>"
                    : ">" + esc(String.valueOf(p[1])) + "</" + p[0] + ">");
        }
        return b.append("</").append(request.name).append("></soap:Body></soap:Envelope>").toString();
    }

    public void parse(InputStream in) throws IOException { // for HttpTransportSE
        Node body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler()); // quiet on a non-XML error page
            body = b.parse(in).getElementsByTagNameNS(SOAP, "Body").item(0);
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply", e);
        }
        if (body == null) throw new IOException("SOAP reply without Body");
        Element reply = child(body, null);
        if (reply != null && "Fault".equals(reply.getLocalName())) {
            // The fault is thrown while parsing, so HttpTransportSE.call throws it. ksoap2 instead
            // keeps it as the body, and getResponse throws it.
            throw new SoapFault(child(reply, "faultcode").getTextContent(), child(reply, "faultstring").getTextContent());
        }
        Element result = reply == null ? null : child(reply, null);
        // Only the first child element of the reply becomes the response, as a SoapPrimitive of
        // its whole text. For structured results, ksoap2 gives a SoapObject.
        response = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    private static Element child(Node e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
