/*
 * Checks WebViewActivity's link handling under Robolectric. The intent's url is loaded. A tg: link
 * is handed to another app when one can take it and otherwise turns into a toast. An http link is
 * left to the WebView.
 */
package com.pelleza.peyvand.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void telegramLinkStartsItsAppOrToastsAndOtherLinksLoad() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://127.0.0.1/site/");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = Driver.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals("http://127.0.0.1/site/", shadowOf(webView).getLastLoadedUrl());

        // With no app for tg: links, the client still consumes the link, starts nothing and shows
        // the failure toast at the top centre.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tg://resolve?domain=peyvand"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.toast_fail_launch_telegram), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());

        // Registers an activity with a VIEW intent filter for the tg scheme, so the package
        // manager now resolves the link.
        ComponentName telegram = new ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tg");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(telegram);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(telegram, filter);
        // Now the link starts that activity with the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tg://resolve?domain=peyvand"));
        assertEquals("tg://resolve?domain=peyvand", shadowOf(activity).getNextStartedActivity().getDataString());

        // false lets the WebView load ordinary web links itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/site/indexjoin.php"));
    }
}
