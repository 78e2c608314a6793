/*
 * Checks that App keeps the current address in its shared preferences in a form that hides the
 * plain text, and that a new App on the same base context gives it back.
 */
package com.pelleza.peyvand.app1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void preferencesAreKeptEncryptedAndComeBackInANewApp() {
        Application application = RuntimeEnvironment.getApplication();
        App.instance().setCurrentURL("http://127.0.0.1/site/");
        String kept = application.getSharedPreferences("peyvand_sharedPref", Context.MODE_PRIVATE)
                .getString("current_url", "");
        assertFalse(kept.isEmpty() || kept.contains("127.0.0.1"));

        App next = new App();
        // callAttach gives the new App the base context before onCreate, as the system would.
        shadowOf(next).callAttach(application.getBaseContext());
        next.onCreate();
        // The no-argument setCurrentURL reads the kept value back into the new App.
        next.setCurrentURL();
        assertEquals("http://127.0.0.1/site/", next.getCurrentURL());
    }
}
