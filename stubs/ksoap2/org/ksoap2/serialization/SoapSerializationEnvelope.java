/*
 * Stands in for ksoap2-android's SoapSerializationEnvelope, which no registry here serves: writes
 * the request's SoapObject into the body and gives the first value of the answer. Only what this
 * app calls is here.
 */
package org.ksoap2.serialization;

import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** A .NET service takes the properties in the method's namespace, others take them unqualified. */
    public boolean dotNet;

    private SoapObject request;
    private Object response;

    /** Only SOAP 1.1 is written, so the version isn't kept. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        request = (SoapObject) soapObject;
    }

    public Object getResponse() {
        return response;
    }

    @Override
    protected String writeBody() {
        StringBuilder xml = new StringBuilder("<m:" + request.name + " xmlns:m=\"" + escape(request.namespace) + "\">");
        for (Map.Entry<String, Object> property : request.properties.entrySet()) {
            String tag = (dotNet ? "m:" : "") + property.getKey();
            xml.append('<').append(tag).append('>').append(escape(String.valueOf(property.getValue())))
                    .append("</").append(tag).append('>');
        }
        return xml.append("</m:").append(request.name).append('>').toString();
    }

    /** The answer's first value is the text of the first element inside the response element. */
    @Override
    protected void readBody(Element content) {
        Element value = content == null ? null : element(content.getFirstChild());
        response = value == null ? null : value.getTextContent();
    }
}
