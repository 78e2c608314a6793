/*
 * Builds requests to a remote service: each call fills a parameter object with action, method and
 * namespace, adds hex-encoded AES ciphertexts of a fresh random key and of an API key derived from
 * it, and posts them through HttpManager. findURL targets the address decrypted from the app's
 * stored safe IP, while testUrl targets an address supplied by the caller. Any exception during
 * the request is swallowed, giving an empty string or a failed flag.
 */
package com.pelleza.peyvand.app1;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServices {
    public JSONObject login(String username, String password) {
        return null;
    }

    public String findURL() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("action", "urn:find#findServer");
        params.put("method", "find");
        params.put("namespace", "urn:find");

        HttpManager httpManager = new HttpManager();
        String result = "";
        try {
            // keys and values are paired by index, so both arrays must keep the same length and
            // order.
            String[] keys = new String[3];
            String[] values = new String[3];
            keys[0] = "_t";
            keys[1] = "api_key";
            keys[2] = "_v";

            AESEncryptionForCommunication AES = new AESEncryptionForCommunication();
            String randomKey = AESEncryptionForCommunication.getRandomKey();
            // The API key is derived from this call's random key, so each request sends a matching
            // pair.
            String api_key = AESEncryptionForCommunication.getAPIkey(randomKey);
            values[0] = AESEncryptionForCommunication.bytesToHex(AES.encrypt(randomKey));
            values[1] = AESEncryptionForCommunication.bytesToHex(AES.encrypt(api_key));
            values[2] = "1"; // Version 1
            result = httpManager.postXML(getUrlIP("api_find.php?wsdl"), params, keys, values);
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    // Returns true when the server did not confirm the test request.
    public boolean testUrl(String ip) throws JSONException {
        boolean failed = true;

        JSONObject params = new JSONObject();
        params.put("action", "urn:test#testServer");
        params.put("method", "test");
        params.put("namespace", "urn:test");

        HttpManager httpManager = new HttpManager();
        String result = "";
        try {
            String[] keys = new String[2];
            String[] values = new String[2];
            keys[0] = "_t";
            keys[1] = "api_key";

            AESEncryptionForCommunication AES = new AESEncryptionForCommunication();
            String randomKey = AESEncryptionForCommunication.getRandomKey();
            String api_key = AESEncryptionForCommunication.getAPIkey(randomKey);
            values[0] = AESEncryptionForCommunication.bytesToHex(AES.encrypt(randomKey));
            values[1] = AESEncryptionForCommunication.bytesToHex(AES.encrypt(api_key));
            result = httpManager.postXML(getUrl(ip, "api_test.php?wsdl"), params, keys, values);
        } catch (Exception ex) {
            return failed;
        }
        // Boolean.valueOf is true only for the text "true" in any case; an empty, null or other
        // reply counts as failure.
        failed = !Boolean.valueOf(result);
        return failed;
    }

    private String getUrl(String server, String url) throws Exception {
        // The server address comes decrypted (the one under test, or the safe server) and is trimmed.
        server = server.trim();
        // Adds a slash only when missing, so "host" and "host/" both give
        // "host/api_test.php?wsdl".
        if (!server.endsWith("/")) {
            server += "/";
        }
        return server + url;
    }

    private String getUrlIP(String url) throws Exception {
        AESEncryptionForCommunication AES = new AESEncryptionForCommunication();
        String server = new String(AES.decrypt(App.instance().getSafeIP()), "UTF-8");
        return getUrl(server, url);
    }
}
