// Stand-in for ksoap2-android's SoapPrimitive (not served here): the text of a result element.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
