package com.pelleza.peyvand.app1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelleza.peyvand.server.SoapServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's and the user's part around MainActivity, for the start and the tests: serves the
 * stand-in SOAP server, points the app at it, launches MainActivity and presses its buttons.
 */
class Driver {
    /** An address on this machine where nothing answers. */
    static final String DOWN = "http://127.0.0.1:" + closedPort() + "/";

    final Properties settings;
    final SoapServer server;
    MainActivity activity;

    Driver() throws Exception {
        settings = SoapServer.settings();
        server = new SoapServer(settings);
        // MainActivity.action's login address is reached through the stand-in, whose certificate
        // this host trusts.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxyPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls().getSocketFactory());
    }

    /** Stores the site address and the two safe servers as App keeps them, before MainActivity starts. */
    void store(String site, String firstSafeServer, String secondSafeServer) throws Exception {
        App app = App.instance();
        app.setCurrentURL(SoapServer.hex(site));
        app.putSharedPrefString("peyvand_sharedPref_ip_1", SoapServer.hex(firstSafeServer));
        app.putSharedPrefString("peyvand_sharedPref_ip_2", SoapServer.hex(secondSafeServer));
    }

    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.findBtn) != null);
        return activity;
    }

    /** Presses the button and gives what the app then shows: a dialog's text, or the address that WebViewActivity loads. */
    String press(int buttonId) {
        activity.findViewById(buttonId).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != waiting || shadowOf(activity).peekNextStartedActivity() != null);
        return shown();
    }

    String shown() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) {
            return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.label_field)).getText().toString();
        }
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        return shadowOf(webView(web)).getLastLoadedUrl();
    }

    static WebView webView(WebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app showed nothing new in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void stop() {
        server.stop();
    }

    private static int closedPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
