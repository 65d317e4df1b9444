/*
 * Shows the page from the app's assets in a WebView with JavaScript on, and exposes a LanBridge to
 * it under the name "LanBridge". The bridge follows the activity's lifecycle: it resumes after the
 * activity, pauses before it, and shuts down on destroy.
 */
package tr.com.seltator.atyarisi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Tek ekran: sayfayı gösteren WebView ve ona bağlı LanBridge. */
public class MainActivity extends Activity {

    private LanBridge bridge;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new LanBridge(this, web);
        // The interface is added before loadUrl so that the page's scripts can reach it on their
        // first load.
        web.addJavascriptInterface(bridge, "LanBridge");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
    }

    @Override
    protected void onResume() { super.onResume(); bridge.onResume(); }

    @Override
    protected void onPause() { bridge.onPause(); super.onPause(); }

    @Override
    protected void onDestroy() { bridge.shutdown(); super.onDestroy(); }
}
