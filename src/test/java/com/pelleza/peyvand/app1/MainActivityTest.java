package com.pelleza.peyvand.app1;

import static com.pelleza.peyvand.app1.Driver.DOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;

import com.pelleza.peyvand.server.SoapServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Driver driver;
    private String site;
    private String safeServer;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        site = driver.server.setting("url");
        // Only the first address of the comma-separated ips setting serves as the safe server.
        safeServer = driver.server.setting("ips").split(",")[0];
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void startShowsWaitDialogThenMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Right after setup, the latest dialog is the wait dialog shown while start-up work runs.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog);

        Driver.waitFor(() -> activity.findViewById(R.id.findBtn) != null);
        assertEquals("ورود", ((Button) activity.findViewById(R.id.findBtn)).getText().toString());
        assertEquals("ثبت نام", ((Button) activity.findViewById(R.id.registerBtn)).getText().toString());
        assertEquals("فراموشی رمز عبور", ((Button) activity.findViewById(R.id.forgetBtn)).getText().toString());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void noNetworkOffersTryAgainAndExit() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored before try again.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Driver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.try_again) != null);
        shadowOf(manager).setActiveNetworkInfo(network);
        // With the network back, try again brings up the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.try_again).performClick();
        assertTrue(activity.findViewById(R.id.findBtn) != null);

        // Offline once more, a second activity gets the same dialog, and its exit button finishes
        // it.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        Driver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.exit) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void buttonsOpenTheSiteAtTheirPages() throws Exception {
        // With the site answering, each button opens it at its own page even though both safe
        // servers are DOWN.
        driver.store(site, DOWN, DOWN);
        driver.launch();
        assertEquals(site, driver.press(R.id.findBtn));
        assertEquals(site + "indexjoin.php", driver.press(R.id.registerBtn));
        assertEquals(site + "forget_password.php", driver.press(R.id.forgetBtn));
    }

    @Test
    public void unansweredSiteIsReplacedByTheSafeServersAddress() throws Exception {
        // The stored site is DOWN, so the app asks the first safe server, which hands back the
        // site; App then keeps that address in its hex form.
        driver.store(DOWN, safeServer, DOWN);
        driver.launch();
        assertEquals(site, driver.press(R.id.findBtn));
        assertEquals(SoapServer.hex(site), App.instance().getCurrentURL());

        driver.settings.setProperty("ips", safeServer);
        // Resetting the stored site to DOWN makes the same activity fall back again on its next
        // press.
        driver.store(DOWN, safeServer, DOWN);
        assertEquals(site, driver.press(R.id.findBtn));
    }

    @Test
    public void filterTestAsksAtTheAddressItIsGiven() throws Exception {
        driver.store(DOWN, DOWN, DOWN);
        // isFilter checks the address it is given, not the stored one, which is DOWN here.
        assertFalse(App.instance().isFilter(site));
        assertTrue(App.instance().isFilter(DOWN));
    }

    @Test
    public void secondSafeServerServesWhenTheFirstDoesNotAndNeitherIsReported() throws Exception {
        driver.store(DOWN, DOWN, safeServer);
        driver.launch();
        assertEquals(site, driver.press(R.id.findBtn));

        driver.stop();
        assertEquals(string(R.string.safe_server_filter_error_message), driver.press(R.id.findBtn));
    }

    @Test
    public void addressThatFailedHandedBackMeansAllAreFiltered() throws Exception {
        // The safe server now hands back DOWN, the address that already failed, which the app
        // reports as all addresses filtered.
        driver.settings.setProperty("url", DOWN);
        driver.store(DOWN, safeServer, safeServer);
        driver.launch();
        assertEquals(string(R.string.all_urls_filter_error_message), driver.press(R.id.findBtn));
    }

    @Test
    public void serverMessageIsShownBeforeTheActionAndWorkNStopsIt() throws Exception {
        // An update message with work Y is shown as title and body, and OK then goes on to open
        // the site.
        driver.settings.setProperty("update", "{\"title\":\"به‌روزرسانی\",\"body\":\"نسخه تازه آمده است\","
                + "\"date\":\"1405/09/28\",\"work\":\"Y\"}");
        driver.store(DOWN, safeServer, safeServer);
        driver.launch();
        assertEquals("به‌روزرسانی\nنسخه تازه آمده است", driver.press(R.id.findBtn));
        pressOk();
        assertEquals(site, driver.shown());

        // With work N, OK starts nothing and the next press shows the message again.
        driver.settings.setProperty("update", driver.settings.getProperty("update").replace("\"Y\"", "\"N\""));
        driver.store(DOWN, safeServer, safeServer);
        assertEquals("به‌روزرسانی\nنسخه تازه آمده است", driver.press(R.id.findBtn));
        pressOk();
        assertNull(shadowOf(driver.activity).getNextStartedActivity());
        assertEquals("به‌روزرسانی\nنسخه تازه آمده است", driver.press(R.id.findBtn));
    }

    @Test
    public void loginGetsTheServersAnswerOrLogsTheError() {
        driver.settings.setProperty("users", "sara:gol-1405");
        // Built without setup, the activity runs no start-up work; action reaches Login.php over
        // HTTPS through the proxy that Driver sets.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.action("sara", "gol-1405");
        activity.action("sara", "wrong-1405");
        driver.stop();
        activity.action("sara", "gol-1405");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Response");
        assertEquals("Result Celsius: true", logs.get(0).msg);
        assertEquals("Result Celsius: false", logs.get(1).msg);
        assertTrue(logs.get(2).msg.startsWith("Error: "));
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click left queued before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
