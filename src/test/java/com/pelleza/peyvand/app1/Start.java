package com.pelleza.peyvand.app1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric against the stand-in SOAP server, presses the button
 * that -Dbutton names (findBtn, registerBtn or forgetBtn) and prints what the app then shows.
 * Run it with: mvn -q test -Dtest=Start -Dbutton=findBtn
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Driver driver = new Driver();
        String[] safeServers = driver.server.setting("ips").split(",");
        driver.store(driver.server.setting("url"), safeServers[0], safeServers[1]);
        driver.launch();
        int button = R.id.class.getField(System.getProperty("button", "findBtn")).getInt(null);
        System.out.println(driver.press(button));
        driver.stop();
    }
}
