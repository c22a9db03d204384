// Stand-in for ksoap2-android's SoapEnvelope (not served here): the SOAP version constant.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public SoapEnvelope(int version) {}
}
