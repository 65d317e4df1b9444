/*
 * Starts MainActivity under Robolectric and takes its WebView and the LanBridge registered on it,
 * the same objects the page would use. It collects the events the bridge sends to the page by
 * running the main looper one task at a time. After each task it parses the last JavaScript the
 * WebView evaluated. Events pile up over the whole life of a Page, and each query filters them by
 * name.
 */
package tr.com.seltator.atyarisi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity started under Robolectric, its bridge as the page reaches it, and the events. */
class Page {
    final ActivityController<MainActivity> activity =
            Robolectric.buildActivity(MainActivity.class).setup();
    final WebView web = (WebView) ((ViewGroup) activity.get()
            .findViewById(android.R.id.content)).getChildAt(0);
    final LanBridge bridge = (LanBridge) shadowOf(web).getJavascriptInterface("LanBridge");
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private String last;

    /** Runs the main looper's tasks one at a time and keeps each event that reached the page. */
    List<JSONObject> events(String name) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // The shadow keeps only the last evaluated script, so running one task at a time lets
            // each event be read before the next one replaces it.
            if (js != null && js != last) {
                last = js;
                // The JSON argument is taken from between the first "(" and the last ")" of a call
                // such as f({...}).
                events.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
            }
        }
        List<JSONObject> named = new ArrayList<JSONObject>();
        // Collected events are never removed, so a later query returns earlier matches again.
        for (JSONObject e : events) if (e.getString("ev").equals(name)) named.add(e);
        return named;
    }

    /** The first event of that name, waiting up to ms for it; null if none came. */
    JSONObject await(String name, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        List<JSONObject> got;
        while ((got = events(name)).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        return got.isEmpty() ? null : got.get(0);
    }

    void close() {
        // Skipped if a test has already destroyed the activity itself.
        if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
    }
}
