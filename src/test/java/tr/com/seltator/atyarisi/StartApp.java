/*
 * Starts MainActivity under Robolectric through Page and prints the page it loaded, the bridge
 * object the page reaches, and the Wi-Fi IP the bridge reports. It then pauses and destroys the
 * activity.
 */
package tr.com.seltator.atyarisi;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): MainActivity started as Android starts it, under Robolectric, the app's
 * host here, inside the Wi-Fi stand-in. Left out of the test run; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Page p = new Page();
        System.out.println("MainActivity loaded " + shadowOf(p.web).getLastLoadedUrl());
        System.out.println("JavaScript interface LanBridge: " + p.bridge);
        System.out.println("Wi-Fi ip: " + p.bridge.wifiIp());
        p.close();
        System.out.println("MainActivity paused and destroyed");
    }
}
