/*
 * Application subclass holding process-wide state, reached through the static instance(): the
 * current site URL, a small list of fallback server addresses with a persisted index into it, an
 * optional server message and a flag for whether the freshly fetched URL is filtered. Strings are
 * saved to private SharedPreferences after AESEnDecryption encrypts and Base64-encodes them, and
 * an in-memory map caches the plain values. setNewUrl drives the update path: it asks WebServices
 * for a JSON reply, then stores the safe IPs, the optional update message and the new URL, moving
 * to the next safe IP when a reply is empty. onCreate must run before any preference access,
 * because it creates the cache and the editor.
 */
package com.pelleza.peyvand.app1;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    private final String KEY_URL = "current_url";
    private final String SHARED_PREFERENCE_NAME = "peyvand_sharedPref";
    /**
     * Preference key that holds the current safe-IP index, stored as a string.
     */
    private final String SHARED_PREFERENCE_NAME_FOR_INDEX =
            SHARED_PREFERENCE_NAME + "_index";

    /**
     * Preference keys for the safe IPs, matched by position to DEFAULT_SAFE_IPS and safeIps.
     * setSafeIps and setupSafeIPs index all three with the same i, so this array must be at least
     * as long as safeIps.
     */
    private final String[] SHARED_PREFERENCE_NAME_FOR_SAFE_IPS =
            new String[] {SHARED_PREFERENCE_NAME + "_ip_1",
                    SHARED_PREFERENCE_NAME + "_ip_2"};

    /**
     * Fallback for KEY_URL when nothing is stored. MainActivity passes the current URL through a
     * decrypt step before using it.
     */
    private final String DEFAULT_URL = "a9942f99b58268e9c726413af6c8c4ac76f4d79c9b578bebc1a28d5bc4356f6a";
    private final String TAG = "Response";


    /**
     * Relative paths that MainActivity appends to the decrypted current URL to build the sign-up
     * and forgot-password pages.
     */
    private final String SIGNUP_URL = "indexjoin.php";
    private final String FORGET_URL = "forget_password.php";

    /**
     * Serves as the default for each stored safe IP and as the fallback list when a reply has no
     * "ips" array. Its length sets the size of safeIps.
     */
    private final String[] DEFAULT_SAFE_IPS = new String[] {"62e09257577f9f52c22848173ce8b9d80916b9d7ee4f825798895c31f69c653a",
                                                            "e4384dd538c8a2336cd6b453a81eced356f0283b7ef79f60df4fabab480f2047"};

    private static App instance;
    private WebServices webServices;
    /**
     * Plain-text values by key. Writes fill it, and so does each read that decrypts successfully,
     * so later reads skip decryption.
     */
    private HashMap<String, String> stringSharedPrefCache;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private String currentURL;
    private String[] safeIps;
    /**
     * getCurrentSafeIpIndex loads this lazily from preferences on first use.
     */
    private int currentSafeIpIndex = -1; // -1 means not initialized
    /**
     * setNewUrl sets this to true when the server returns the URL already in use. MainActivity
     * reads it to choose which error dialog to show.
     */
    private boolean isCurrentFetchedUrlFilter = false;

    private Message message;

    /**
     * Key and IV text handed to AESEnDecryption for every stored value.
     */
    private String keyString = "NOTIMPORTANT";
    private String ivString = "NOTIMPORTANT";

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        stringSharedPrefCache = new HashMap<>();
        sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // One editor is kept for the app's lifetime, and each put commits synchronously.
        editor = sharedPreferences.edit();
    }

    public String getCurrentURL() {
        return currentURL;
    }

    public void setCurrentURL(String currentURL) {
        // The value is persisted before the field changes, and putSharedPrefString caches it
        // first, so the cache holds the new value even if encryption fails.
        putSharedPrefString(KEY_URL, currentURL);
        this.currentURL = currentURL;
    }

    public static App instance() {
        return instance;
    }

    /**
     * Loads the stored URL, or DEFAULT_URL, and writes it straight back. The write also puts it in
     * the cache.
     */
    public void setCurrentURL() {
        setCurrentURL(getSharedPrefString(KEY_URL, DEFAULT_URL));
    }


    /**
     * Checks the cache first. Otherwise it reads the raw stored text and decrypts and caches it
     * only when that text differs from defaultValue. A missing key returns defaultValue without
     * decryption. A decryption exception also returns defaultValue and leaves the key uncached, so
     * the next call tries again.
     */
    private String getSharedPrefString(String key, String defaultValue) {

        String response = defaultValue;

        if (stringSharedPrefCache.containsKey(key)) {
            response = stringSharedPrefCache.get(key);
        } else {
            try {

                String tmp = sharedPreferences.getString(key, defaultValue);

                if (!tmp.equals(defaultValue)) {
                    response = AESEnDecryption.decryptStrAndFromBase64(ivString, keyString, tmp);
                    stringSharedPrefCache.put(key, response);
                }
            } catch (Exception e) {}
        }
        return response;
    }

    /**
     * The plain value is cached before encryption, so reads in this process see it even if
     * encryption or commit throws. Only the encrypted Base64 form is written to disk.
     */
    public void putSharedPrefString(String key, String value) {
        stringSharedPrefCache.put(key, value);

        try {
            String res = AESEnDecryption.encryptStrAndToBase64(ivString, keyString, value);
            editor.putString(key, res).commit();
        } catch (Exception e) {}
    }

    public String tag() {
        return TAG;
    }


    /**
     * Created on first use and reused after that.
     */
    private WebServices webServices() {
        if (webServices == null) {
            webServices = new WebServices();
        }
        return webServices;
    }


    /**
     * Delegates to WebServices.testUrl. MainActivity treats true as filtered and calls this off
     * the main thread.
     */
    public boolean isFilter(String currentUrl) throws JSONException {
        return webServices().testUrl(currentUrl);
    }
    /**
     * Returns true only when a different URL was stored. An empty or null reply does one of two
     * things. If all safe IPs have been tried, the search ends: the index resets to 0 and the flag
     * is cleared. Otherwise it advances the index and recurses. For example, with two IPs at index
     * 0, an empty reply moves to index 1 and calls again, and a second empty reply ends with
     * false.
     */
    public Boolean setNewUrl() throws JSONException {
        Boolean result = false;

        String allUrls = webServices().findURL();
        if (allUrls == null || allUrls.isEmpty()) {
            if (isAllSafeIpFilter()) {
                setCurrentFetchedUrlFilter(false);
            } else {
                nextSafeIp();
                result = setNewUrl();
            }
        } else {
            // getSafeIps never returns null, so every non-empty reply reaches setSafeIps, which
            // resets the index to 0.
            String url = getWebsiteUrl(allUrls);
            setSafeIps(getSafeIps(allUrls));
            // The comparison uses the raw strings. A reply with no "url" key yields the current
            // URL, so it lands here too and is marked filtered.
            if (url.equals(getCurrentURL())) {
                setCurrentFetchedUrlFilter(true); // url is filter
            } else {
                // The message is replaced only on this branch, and before the new URL is stored.
                setUpdateMessage(getUpdateMessage(allUrls));
                setCurrentURL(url);
                result = true;
            }
        }

        return result;
    }

    private void setUpdateMessage(String updateObj) {
        // A value that is null, empty or "0" leaves the existing message untouched. Unparsable
        // JSON clears it.
        if (updateObj != null && !updateObj.isEmpty() && !updateObj.equals("0")) {
            try {
                setMessage(new Message(new JSONObject(updateObj)));
            } catch (JSONException e) {
                setMessage(null);
            }
        }
    }

    private void setMessage(Message message) {
        this.message = message;
    }

    public void setMessageNull() {
        setMessage(null);
    }



    public Message getMessage() {
        return message;
    }

    public String getNiceMessage() {
        // Title and body joined by a newline, or an empty string when there is no message.
        return getMessage() != null ?
                getMessage().getTitle() + "\n" + getMessage().getBody() : "";
    }



    public boolean mustDisableApp() {
        // True only when a message exists and its isWork() is false. MainActivity then blocks the
        // button actions.
        return getMessage() != null && ! getMessage().isWork();
    }

    /**
     * Reads the "update" field as a string, which setUpdateMessage then parses as JSON. A missing
     * field or any parse failure gives an empty string.
     */
    private String getUpdateMessage(String object) {
        String s = "";

        try {
            JSONObject jsonObject = new JSONObject(object);
            s = jsonObject.has("update") ? jsonObject.getString("update") : "";
        }catch (JSONException e) {}

        return s;
    }

    private void setSafeIps(String[] safeIps) {
        // Walks from the smaller of the two lengths down to 0 and persists only the entries that
        // changed. Extra entries in the reply are dropped. If safeIps is unbuilt its size is 0, so
        // nothing is stored. For example, current {a, b} and reply {a, c, d} rewrites only index
        // 1, to c.
        for (int i = Math.min(getSafeIpSize(), safeIps.length) - 1; i >= 0; --i) {
            if (! getSafeIP(i).equals(safeIps[i])) {
                setSafeIp(i, safeIps[i], SHARED_PREFERENCE_NAME_FOR_SAFE_IPS[i]);
            }
        }

        setCurrentSafeIpIndex(0);
    }

    private String getSafeIP(int i) {
        // Gives an empty string when the list is unbuilt or the index is out of range, so
        // setSafeIps treats that entry as changed.
        return this.safeIps != null && i < getSafeIpSize() ? this.safeIps[i] : "";
    }

    /**
     * A present "ips" array replaces the defaults, even when it is empty. An absent key or any
     * JSON error returns DEFAULT_SAFE_IPS.
     */
    private String[] getSafeIps(String allUrls) {
        String[] ips = null;
        try {
            JSONObject jsonObject = new JSONObject(allUrls);
            if (jsonObject.has("ips")) {
                JSONArray jsonArray = jsonObject.getJSONArray("ips");
                ips = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    ips[i] = jsonArray.getString(i);
                }
            }

            if (ips != null) return ips;

        } catch (JSONException e) {}

        return DEFAULT_SAFE_IPS;
    }

    private String getWebsiteUrl(String allUrls) {
        String url;

        try {
            JSONObject jsonObject = new JSONObject(allUrls);
            // A missing "url" key falls back to the current URL, and so does invalid JSON in the
            // catch below.
            url = jsonObject.has("url") ? jsonObject.getString("url") : getCurrentURL();
        } catch (JSONException e) {
            url = getCurrentURL();
        }

        return url;
    }

    /**
     * Sizes the list from the defaults, then loads each stored entry, falling back to the default
     * at the same position. The two-argument setSafeIp is used so loading writes nothing back.
     */
    private void setupSafeIPs() {
        buildSafeIps();
        for (int i = 0; i < getSafeIpSize(); ++i){
            setSafeIp(i, getSharedPrefString(SHARED_PREFERENCE_NAME_FOR_SAFE_IPS[i], DEFAULT_SAFE_IPS[i]));
        }
    }

    private void buildSafeIps() {
        safeIps = new String[DEFAULT_SAFE_IPS.length];
    }

    private void setSafeIp(int index, String ip, String key) {
        // Indexes past the list size are ignored, so preferences and the array stay in step.
        if (index < getSafeIpSize()) {
            putSharedPrefString(key, ip);
            safeIps[index] = ip;
        }
    }

    private void setSafeIp(int index, String ip) {
        if (index < getSafeIpSize()) {
            safeIps[index] = ip;
        }
    }

    /**
     * Builds the list on the first call. It then appends a trailing slash to the selected entry in
     * memory only, so callers can append paths; the stored preference keeps the value as it was
     * written.
     */
    public String getSafeIP() {
        if (safeIps == null) {
            setupSafeIPs();
        }

        if (! safeIps[getCurrentSafeIpIndex()].endsWith("/")) {
            safeIps[getCurrentSafeIpIndex()] += "/";
        }
        return safeIps[getCurrentSafeIpIndex()];
    }

    public void setCurrentSafeIpIndex(int index) {
        // Only in-range indexes are persisted. Anything else resets the field to 0 without
        // writing, and so does every index while the list is unbuilt. So nextSafeIp past the end
        // wraps to 0.
        if (index >= 0 && index < getSafeIpSize()) {
            putSharedPrefString(SHARED_PREFERENCE_NAME_FOR_INDEX, String.valueOf(index));
            this.currentSafeIpIndex = index;
        } else {
            this.currentSafeIpIndex = 0;
        }
    }

    private int getCurrentSafeIpIndex() {
        // On first use it reads the persisted index, defaulting to "0". A non-numeric value falls
        // back to 0, and an out-of-range number becomes 0 through setCurrentSafeIpIndex.
        if (currentSafeIpIndex == -1) {
            String index = getSharedPrefString(SHARED_PREFERENCE_NAME_FOR_INDEX, "0");
            try {
                setCurrentSafeIpIndex(Integer.valueOf(index));
            } catch (NumberFormatException e) {
                setCurrentSafeIpIndex(0);
            }

        }
        return currentSafeIpIndex;
    }

    public String getForgetUrl() {
        return FORGET_URL;
    }

    public String getSignupUrl() {
        return SIGNUP_URL;
    }

    public boolean isCurrentFetchedUrlFilter() {
        return isCurrentFetchedUrlFilter;
    }

    public void setCurrentFetchedUrlFilter(boolean state) {
        this.isCurrentFetchedUrlFilter = state;
    }

    private int getSafeIpSize() {
        // Zero until buildSafeIps runs. Before then setSafeIp does nothing and
        // setCurrentSafeIpIndex forces 0.
        return safeIps == null ? 0 : safeIps.length;
    }

    private void nextSafeIp() {
        setCurrentSafeIpIndex(getCurrentSafeIpIndex() + 1);
    }

    private boolean isAllSafeIpFilter() {
        boolean result = false;
        // True when the index is at or past the last entry, and as a side effect the index resets
        // to 0. With two IPs, index 1 already counts as all tried. With an unbuilt list, size 0
        // makes every index count.
        if (getCurrentSafeIpIndex() >= getSafeIpSize() - 1) {
            result = true;
            setCurrentSafeIpIndex(0);
        }
        return result;
    }

    /**
     * Request constants grouped by field. Each inner class pairs a key (NAME) with find and test
     * values, and the NAME values match the keys HttpManager.postXML reads from its params object.
     */
    public class SOAP {
        public class URL {
            public static final String NAME = "url";
            public static final String FIND = "api_find.php?wsdl";
            public static final String TEST = "api_test.php?wsdl";
        }

        public class NAMESPACE {
            public static final String NAME = "namespace";
            public static final String FIND = "urn:find";
            public static final String TEST = "urn:test";
        }

        public class METHOD {
            public static final String NAME = "method";
            public static final String FIND = "find";
            public static final String TEST = "test";
        }

        public class ACTION {
            public static final String NAME = "action";
            public static final String FIND = "urn:find#findServer";
            public static final String TEST = "urn:test#testServer";
        }
    }
}
