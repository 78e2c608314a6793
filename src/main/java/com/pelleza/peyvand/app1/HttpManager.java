/*
 * Makes SOAP 1.1 calls through ksoap2. postXML builds a request from the namespace, method and
 * action fields of a JSON object, adds paired key/value properties, posts it to the given URL and
 * returns the response as a string. Any exception leaves the result as an empty string.
 */
package com.pelleza.peyvand.app1;

import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HttpManager {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient client;

    public HttpManager() {
        client = new OkHttpClient();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void postJson(String url, JSONObject jsonObject, HttpCallback callBack) throws IOException {
    }



    /**
     * soapParams must hold "namespace", "method" and "action". A missing key throws a
     * JSONException, which is caught, so the empty result is returned.
     */
    public String postXML(String url, JSONObject soapParams, String[] keys, String[] values) {
        String resultString = "";

        try {

            SoapObject Request = new SoapObject(soapParams.getString("namespace"),
                    soapParams.getString("method"));

            // Properties are added only when both arrays have the same non-zero length. A
            // mismatch, such as keys {"a"} with values {}, sends the request with no properties
            // instead of failing.
            if (keys.length > 0 && keys.length == values.length) {
                for (int i = 0; i < keys.length; ++i) {
                    Request.addProperty(keys[i],
                            values[i]);
                }
            }

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE transport = new HttpTransportSE(url);
            transport.call(soapParams.getString("action"), soapEnvelope);
            // String.valueOf turns a null response into the text "null", not an empty string.
            resultString = String.valueOf(soapEnvelope.getResponse());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resultString;
    }
}
