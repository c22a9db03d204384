// Stand-in for ksoap2-android's SoapFault (not served here): a SOAP Fault reply, thrown by HttpTransportSE.call.
package org.ksoap2;

public class SoapFault extends java.io.IOException {
    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
    }
}
