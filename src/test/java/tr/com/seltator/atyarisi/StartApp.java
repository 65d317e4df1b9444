package tr.com.seltator.atyarisi;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (README): MainActivity started as Android starts it, under Robolectric, the app's
 * host here, inside the Wi-Fi stand-in. Left out of the test run; `-Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ActivityController<MainActivity> c =
                Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        ShadowWebView web = shadowOf((WebView) content.getChildAt(0));
        System.out.println("MainActivity loaded " + web.getLastLoadedUrl());
        LanBridge bridge = (LanBridge) web.getJavascriptInterface("LanBridge");
        System.out.println("JavaScript interface LanBridge: " + bridge);
        System.out.println("Wi-Fi ip: " + bridge.wifiIp());
        c.pause().stop().destroy();
        System.out.println("MainActivity paused and destroyed");
    }
}
