/*
 * Drives LanBridge through the instance MainActivity put on its WebView, calling it the way the
 * page's JavaScript would, and checks each effect from outside. Beacons and relay connections use
 * real sockets. NSD registration, discovery and resolving go through Robolectric's NsdManager
 * shadow, and vibration and text-to-speech go through their shadows. Events the bridge sends to
 * the page are read back by Page from the JavaScript it evaluates. Each test starts a fresh
 * activity and destroys it afterwards, which ends any hosting, discovery or speech it began.
 */
package tr.com.seltator.atyarisi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Each job of LanBridge, called as the page calls it on a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LanBridgeTest {
    private Page page;
    private LanBridge bridge;
    private ShadowNsdManager nsd;

    @Before
    public void start() {
        page = new Page();
        bridge = page.bridge;
        nsd = shadowOf((NsdManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NSD_SERVICE));
    }

    @After
    public void stop() { page.close(); }

    // ── host ──

    /** A socket that gets the beacons on UDP 47821 beside the bridge's own listener. */
    private static DatagramSocket beaconSocket() throws Exception {
        // The socket is created unbound so that address reuse is set before binding; with reuse
        // on, it can share the beacon port with the bridge's own listener.
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(LanBridge.BEACON_PORT));
        // A 3 s timeout makes a missing beacon fail the test rather than hang it.
        s.setSoTimeout(3000);
        return s;
    }

    private static String receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        s.receive(p);
        // Only the received length is decoded, not the whole 512-byte buffer.
        return new String(p.getData(), 0, p.getLength(), "UTF-8");
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(LanBridge.SERVICE_TYPE);
        return info;
    }

    private NsdManager.RegistrationListener registration(String name) {
        // The shadow finds a listener by a service with the same name and type; null means the
        // name is not registered, or was unregistered.
        return nsd.getRegistrationListener(service(name));
    }

    @Test
    public void hostStartRunsRelayRegistrationAndBeaconUntilHostStop() throws Exception {
        DatagramSocket udp = beaconSocket();
        // hostStart answers with a JSON string carrying ok, ip, code and port.
        JSONObject a = new JSONObject(bridge.hostStart("Tablet 7"));
        assertTrue(a.getBoolean("ok"));
        assertEquals("10.77.0.1", a.getString("ip"));
        String code = a.getString("code");
        int port = a.getInt("port");
        assertTrue(code.matches("\\d{4}"));

        String url = "ws://10.77.0.1:" + port + "/?code=" + code;
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
        WebSocketClient c = LanRelayServerTest.client(url, got);
        assertTrue(c.connectBlocking(5, TimeUnit.SECONDS));
        // A lone client receives nothing, because the relay never echoes a message to its sender.
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
        assertNotNull(registration("AtYarisi-Tablet 7"));
        // A beacon has the form ATY1|name|port|code, with the same port and code that hostStart
        // returned.
        assertEquals("ATY1|Tablet 7|" + port + "|" + code, receive(udp));

        bridge.hostStop();
        // hostStop closes the relay, so the open client sees its connection close.
        assertTrue(got.poll(5, TimeUnit.SECONDS).startsWith("closed:"));
        assertFalse(LanRelayServerTest.client(url, got).connectBlocking(5, TimeUnit.SECONDS));
        assertNull(registration("AtYarisi-Tablet 7"));
        // A beacon already on its way is read off; then none comes for well over a round.
        udp.setSoTimeout(200);
        try { while (true) receive(udp); } catch (SocketTimeoutException drained) {}
        // The silence must last 2.5 s; a beacon arriving in that time raises the AssertionError,
        // which the catch does not swallow because it only catches timeouts.
        udp.setSoTimeout(2500);
        try {
            throw new AssertionError("beacon after hostStop: " + receive(udp));
        } catch (SocketTimeoutException none) {}
        udp.close();
    }

    @Test
    public void hostNameIsSanitizedInBeaconAndRegistration() throws Exception {
        DatagramSocket udp = beaconSocket();
        // The expected values show the name trimmed and its "|", "<", ">" and "!" removed, giving
        // "AliVeli" in both the beacon and the service name.
        JSONObject a = new JSONObject(bridge.hostStart(" Ali|<Veli>! "));
        assertEquals("ATY1|AliVeli|" + a.getInt("port") + "|" + a.getString("code"), receive(udp));
        assertNotNull(registration("AtYarisi-AliVeli"));
        udp.close();
    }

    // ── discovery ──

    private static void beacon(String msg) throws Exception {
        DatagramSocket s = new DatagramSocket();
        byte[] b = msg.getBytes("UTF-8");
        s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), LanBridge.BEACON_PORT));
        s.close();
    }

    @Test
    public void udpBeaconIsFoundOnceAndLostAfterItStops() throws Exception {
        bridge.discoverStart();
        // Ten beacons, 200 ms apart, cover about 2 s; repeats from the same host must not produce
        // a second found event.
        for (int i = 0; i < 10; i++) { beacon("ATY1|Ali|40123|0427"); Thread.sleep(200); }
        long last = System.currentTimeMillis();
        List<JSONObject> found = page.events("found");
        assertEquals(1, found.size());
        JSONObject f = found.get(0);
        assertEquals("Ali", f.getString("name"));
        assertEquals("127.0.0.1", f.getString("ip"));
        assertEquals(40123, f.getInt("port"));
        assertEquals("0427", f.getString("code"));

        // Waits up to 9 s; the lost event must name the same id as found and arrive between 4 s
        // and 8 s after the last beacon.
        JSONObject lost = page.await("lost", 9000);
        long after = System.currentTimeMillis() - last;
        assertEquals(f.getString("id"), lost.getString("id"));
        assertTrue("lost after " + after + " ms", after > 4000 && after < 8000);
    }

    @Test
    public void nsdServiceIsFoundResolvedAndLostButNotOurOwn() throws Exception {
        bridge.hostStart("Biz");
        bridge.discoverStart();
        NsdManager.DiscoveryListener l = nsd.getDiscoveryListeners(LanBridge.SERVICE_TYPE).get(0);
        // The bridge's own service is announced as found; no resolve listener may be created for
        // it.
        l.onServiceFound(service("AtYarisi-Biz"));
        assertNull(nsd.getResolveListeners(service("AtYarisi-Biz")));

        NsdServiceInfo ali = service("AtYarisi-Ali");
        l.onServiceFound(ali);
        NsdServiceInfo resolved = service("AtYarisi-Ali");
        resolved.setHost(InetAddress.getByName("10.77.0.9"));
        resolved.setPort(40123);
        // Resolution is simulated by hand, giving the host and port the found event must report.
        nsd.getResolveListeners(ali).get(0).onServiceResolved(resolved);
        JSONObject f = page.await("found", 2000);
        assertEquals("Ali", f.getString("name"));
        assertEquals("10.77.0.9", f.getString("ip"));
        assertEquals(40123, f.getInt("port"));

        l.onServiceLost(ali);
        // The lost id is the full service name, while found reported the name without the
        // "AtYarisi-" prefix.
        assertEquals("AtYarisi-Ali", page.await("lost", 2000).getString("id"));
        // Only Ali was ever found; the bridge's own service produced no found event.
        assertEquals(1, page.events("found").size());
    }

    @Test
    public void nsdFailureIsAnErrorAndNothingIsReportedAfterDiscoverStop() throws Exception {
        bridge.discoverStart();
        nsd.getDiscoveryListeners(LanBridge.SERVICE_TYPE).get(0)
                .onStartDiscoveryFailed(LanBridge.SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        // A discovery start failure reaches the page as an error event with where "discover" and
        // the NSD failure code.
        JSONObject e = page.await("error", 2000);
        assertEquals("discover", e.getString("where"));
        assertEquals(NsdManager.FAILURE_INTERNAL_ERROR, e.getInt("code"));

        // Discovery can be started again after a failure and gets a fresh listener.
        bridge.discoverStart();
        NsdManager.DiscoveryListener l = nsd.getDiscoveryListeners(LanBridge.SERVICE_TYPE).get(0);
        bridge.discoverStop();
        assertNull(nsd.getDiscoveryListeners(LanBridge.SERVICE_TYPE));
        // A late callback on the listener that was already stopped must not start a resolve.
        l.onServiceFound(service("AtYarisi-Ali"));
        assertNull(nsd.getResolveListeners(service("AtYarisi-Ali")));
        // Waits out the UDP listener's 1 s receive timeout so that it has surely ended before the
        // beacons are sent.
        Thread.sleep(1500);                 // the UDP listener ends within its 1 s timeout
        for (int i = 0; i < 3; i++) { beacon("ATY1|Ali|40123|0427"); Thread.sleep(200); }
        assertNull(page.await("found", 500));
    }

    // ── vibration ──

    private static ShadowVibrator vibrator() {
        // The vibrator is reached through VibratorManager's default vibrator, so the test checks
        // that vibrator's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    @Test
    public void vibrateTakesANumberOrAClampedPattern() {
        ShadowVibrator v = vibrator();
        bridge.vibrate("5000");
        // A single number becomes {0, duration}: no delay, then the duration capped at 2000 ms.
        assertArrayEquals(new long[]{0, 2000}, v.getPattern());
        StringBuilder p = new StringBuilder("[-5, 2500, 30");
        for (int i = 0; i < 30; i++) p.append(", 10");
        bridge.vibrate(p.append("]").toString());
        long[] got = v.getPattern();
        // 33 pattern entries come out as 20; -5 becomes 0, 2500 is capped to 2000, and 30 and 10
        // pass unchanged.
        assertEquals(20, got.length);
        assertArrayEquals(new long[]{0, 2000, 30, 10}, Arrays.copyOf(got, 4));
    }

    @Test
    public void vibrateIgnoresEmptyZeroAndNonNumbers() {
        ShadowVibrator v = vibrator();
        // Empty, blank, zero, non-numeric and empty-array patterns must all leave the vibrator
        // untouched.
        for (String pattern : new String[]{"", "  ", "0", "abc", "[]"}) bridge.vibrate(pattern);
        assertNull(v.getPattern());
        assertFalse(v.isVibrating());
    }

    // ── device ──

    @Test
    public void deviceNameAndWifiIp() {
        // The device name is Build.MODEL with surrounding spaces trimmed.
        assertEquals(Build.MODEL.trim(), bridge.deviceName());
        assertEquals("10.77.0.1", bridge.wifiIp());
    }

    // ── text to speech ──

    private ShadowTextToSpeech initTts() throws Exception {
        bridge.ttsInit();
        // Running the main looper lets ttsInit's queued work create the TextToSpeech instance
        // before the shadow is looked up.
        page.events("tts");
        ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call onInit by itself, so success is signalled by hand.
        t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return t;
    }

    private static float param(String key) {
        Bundle b = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // Rate and pitch are stored as ints in hundredths, so 200 reads back as 2.0.
        return b.getInt(key) / 100f;
    }

    @Test
    public void ttsInitReportsAndSpeakQueuesOrFlushesWithClampedRateAndPitch() throws Exception {
        assertFalse(bridge.ttsReady());
        ShadowTextToSpeech t = initTts();
        JSONObject e = page.await("tts", 2000);
        assertTrue(e.getBoolean("ok"));
        assertTrue(bridge.ttsReady());

        // A rate of 3 is clamped to 2.0, and a pitch of 0 comes out as 1.0.
        bridge.speak("Merhaba", 3f, 0f);
        // No event is named "", so this call only runs the queued main-looper tasks that carry out
        // the speak.
        page.events("");
        assertEquals("Merhaba", t.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_ADD, t.getQueueMode());
        assertEquals(2.0f, param("rate"), 0.001);
        assertEquals(1.0f, param("pitch"), 0.001);

        // A true fourth argument flushes the queue; a rate of 0.1 is raised to 0.5, and a pitch of
        // -1 again gives 1.0.
        bridge.speak("Dur", 0.1f, -1f, true);
        page.events("");
        assertEquals("Dur", t.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, t.getQueueMode());
        assertEquals(0.5f, param("rate"), 0.001);
        assertEquals(1.0f, param("pitch"), 0.001);

        bridge.stopSpeak();
        page.events("");
        assertTrue(t.isStopped());
    }

    @Test
    public void speakWhilePausedSaysNothing() throws Exception {
        ShadowTextToSpeech t = initTts();
        // While the activity is paused, speak says nothing; after resume it speaks again.
        page.activity.pause();
        bridge.speak("Merhaba", 1f, 1f);
        page.events("");
        assertTrue(t.getSpokenTextList().isEmpty());
        page.activity.resume();
        bridge.speak("Merhaba", 1f, 1f);
        page.events("");
        assertEquals("Merhaba", t.getLastSpokenText());
    }
}
