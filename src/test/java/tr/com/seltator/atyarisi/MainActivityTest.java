/*
 * Checks that MainActivity puts the bridge on the WebView and loads the asset page. It also checks
 * that pausing the activity stops discovery, which the page sees as a "discovery-stopped" event.
 * Once the activity is destroyed, hostStart must report ok false with an error.
 */
package tr.com.seltator.atyarisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void registersTheBridgeLoadsThePageAndStopsItWithTheActivity() throws Exception {
        Page p = new Page();
        assertNotNull(p.bridge);
        assertEquals("file:///android_asset/index.html", shadowOf(p.web).getLastLoadedUrl());

        p.bridge.discoverStart();
        p.activity.pause();
        assertNotNull(p.await("discovery-stopped", 2000));

        p.activity.stop().destroy();
        // After destroy, the bridge has shut down, so hosting is refused and the refusal comes
        // back in the JSON answer.
        JSONObject a = new JSONObject(p.bridge.hostStart("Ali"));
        assertFalse(a.getBoolean("ok"));
        assertTrue(a.has("error"));
    }
}
