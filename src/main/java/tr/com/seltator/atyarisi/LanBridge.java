/*
 * Connects a WebView page to native LAN features: hosting a relay that is advertised over NSD and
 * a one-second UDP broadcast beacon, discovering hosts through both NSD and a UDP listener,
 * vibration, and text-to-speech. JavaScript calls come in through the annotated methods, and
 * results go back to the page as JSON events that push delivers on the main thread. Mutable state
 * is guarded by the bridge's own monitor. The Wi-Fi multicast lock follows the relay,
 * NSD-discovery and listener state, so updateLock must run after any of them changes. Once
 * shutdown sets destroyed, hosting, discovery and TTS no longer start.
 */
package tr.com.seltator.atyarisi;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView ile yerel ağ (LAN) arasındaki köprü: LAN relay sunucusu, NSD ve UDP
 * ile keşif, multicast kilidi, titreşim ve metinden sese. Olaylar WebView'a
 * evaluateJavascript ile `window.CPNet._onNative(ev)` çağrısıyla iletilir.
 */
public class LanBridge {

    /** NSD servis tipi. */
    static final String SERVICE_TYPE = "_atyarisi._tcp.";
    /**
     * The UDP port used on both sides: the beacon sends its datagrams to it, and the listener
     * binds to it.
     */
    static final int BEACON_PORT = 47821;

    private final Activity activity;
    private final WebView webView;
    /**
     * Every TTS call and every evaluateJavascript call goes through this handler, because
     * JavascriptInterface methods run on a WebView background thread rather than the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null when the system service could not be obtained. Every NSD path checks for this, and in
     * that case only the UDP side of hosting and discovery works.
     */
    private NsdManager nsd;
    private LanRelayServer relay;
    private WifiManager.MulticastLock mcLock;
    /**
     * Set only by shutdown and never cleared. Afterwards hostStart returns an error, and
     * discoverStart and ttsEnsure return without doing anything.
     */
    private boolean destroyed = false;

    /**
     * Source of the four-digit join code that hostStart creates.
     */
    private final SecureRandom rnd = new SecureRandom();

    public LanBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        try {
            // Any failure leaves nsd null instead of making the constructor fail.
            nsd = (NsdManager) activity.getApplicationContext()
                    .getSystemService(Context.NSD_SERVICE);
        } catch (Throwable ignored) { nsd = null; }
    }

    /** Tek süre (ms) ya da JSON dizisi olarak verilen desenle titreşim. */
    @JavascriptInterface
    public void vibrate(String pattern) {
        // The trimmed text is assigned back to pattern, so both parsing branches see it trimmed.
        // Null or blank input gives no vibration.
        if (pattern == null || (pattern = pattern.trim()).isEmpty()) return;
        long[] timings;
        try {
            if (pattern.startsWith("[")) {
                JSONArray js = new JSONArray(pattern);
                // Array form: at most 20 entries are used, each clamped to 0..2000 ms, and
                // non-numeric entries become 0. For example "[0,300,5000]" becomes {0,300,2000}.
                // As a waveform the entries alternate off and on durations, starting with off.
                int n = Math.min(js.length(), 20);
                if (n == 0) return;
                timings = new long[n];
                for (int i = 0; i < n; i++)
                    timings[i] = Math.max(0, Math.min(2000, js.optLong(i, 0)));
            } else {
                // Scalar form: the text is parsed as a double and truncated, so "150.7" gives 150
                // ms, and the result is clamped to 2000. Zero or a negative value gives no
                // vibration. Text that is not a number throws, and the outer catch swallows it.
                long ms = Math.max(0, Math.min(2000, (long) Double.parseDouble(pattern)));
                if (ms == 0) return;
                // The leading 0 means no initial delay, followed by ms of vibration.
                timings = new long[]{0, ms};
            }
            Context ctx = activity.getApplicationContext();
            Vibrator vib;
            // API 31 and later take the default vibrator from VibratorManager; older releases use
            // VIBRATOR_SERVICE.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                VibratorManager vm =
                        (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vib = vm == null ? null : vm.getDefaultVibrator();
            } else {
                vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vib == null || !vib.hasVibrator()) return;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the pattern once instead of looping.
                vib.vibrate(VibrationEffect.createWaveform(timings, -1));
            } else {
                vib.vibrate(timings, -1);
            }
        } catch (Throwable ignored) {}
    }

    /** Cihaz adı: MODEL, yoksa DEVICE, o da yoksa "Android". */
    @JavascriptInterface
    public String deviceName() {
        String m = android.os.Build.MODEL;
        if (m == null || m.trim().isEmpty()) m = android.os.Build.DEVICE;
        if (m == null || m.trim().isEmpty()) m = "Android";
        // hostStart and registerService use this value as the advertised name when the caller
        // gives none.
        return m.trim();
    }

    /** Cihazın yerel Wi‑Fi IPv4'ü; bulunamazsa boş metin. */
    @JavascriptInterface
    public String wifiIp() {
        String ip = findLocalIp();
        // JavaScript gets an empty string instead of null when no suitable address exists.
        return ip == null ? "" : ip;
    }

    /* ─────────────────────────────────────────────────────────────────────
     * HOST — LAN relay + NSD yayını + UDP karşılığı
     * ───────────────────────────────────────────────────────────────────── */

    /**
     * Releyi başlatır (açıksa önce durdurur ve yeni 4 haneli kod üretir).
     * {ok,ip,port,code} ya da {ok:false,error} döner.
     */
    @JavascriptInterface
    public synchronized String hostStart(String name) {
        // The outer catch turns any Throwable into {ok:false,error}, so JavaScript always receives
        // parsable JSON.
        try {
            if (destroyed) return err("destroyed");
            final String ip = findLocalIp();
            if (ip == null)
                return err("Wi-Fi bağlantısı yok (IP bulunamadı)");
            // Any previous beacon, NSD registration and relay are torn down first, so a restart
            // gets a fresh port and code.
            stopHostLocked();
            // Zero-padded: a draw of 42 becomes "0042", and the range is 0000..9999.
            final String code = String.format("%04d", rnd.nextInt(10000));
            LanRelayServer r = new LanRelayServer(code, 8);
            int port;
            // If start fails, relay is already null from stopHostLocked, so updateLock can release
            // a lock that only the old host needed.
            try { port = r.start(); }
            catch (Exception e) { updateLock(); return err("Sunucu başlatılamadı: " + e.getMessage()); }
            relay = r;
            // NSD and the beacon advertise the same port. Only the beacon carries the code;
            // NSD-discovered "found" events have no code field.
            registerService(name, port);
            // A null or blank name falls back to deviceName here; registerService applies the same
            // fallback itself.
            startBeacon(name == null || name.trim().isEmpty() ? deviceName() : name, port, code);
            // Relay is now non-null, so the multicast lock gets acquired.
            updateLock();
            return new JSONObject()
                    .put("ok", true).put("ip", ip).put("port", port).put("code", code)
                    .toString();
        } catch (Throwable t) { return err(String.valueOf(t.getMessage())); }
    }

    @JavascriptInterface
    public synchronized void hostStop() {
        // Clearing the relay lets updateLock release the lock, unless discovery or the listener
        // still need it.
        stopHostLocked();
        updateLock();
    }

    /* ─────────────────────────────────────────────────────────────────────
     * KEŞİF — _atyarisi._tcp (NSD) + UDP karşılığı
     * ───────────────────────────────────────────────────────────────────── */

    @JavascriptInterface
    public synchronized void discoverStart() {
        if (destroyed) return;
        // Runs before the NSD checks so UDP discovery starts even without NSD. It does nothing if
        // a listener is already running.
        startListen();                    // UDP karşılığı — NSD şaşarsa bile
        // A repeated call while NSD discovery is active returns here, which avoids a second
        // discoverServices on the same type.
        if (nsd == null || discListener != null) return;
        // Per-session NSD state is reset so that hosts from an earlier session get reported again.
        known.clear();
        resolveQueue.clear();
        resolving = false;
        acquireLock();
        // Assigned before discoverServices so NsdDisc callbacks can check whether they still
        // belong to the current session.
        NsdManager.DiscoveryListener l = discListener = new NsdDisc();
        try {
            // If the call throws, the listener is dropped and the lock re-evaluated; the UDP
            // listener keeps it held anyway.
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l);
        } catch (Throwable t) { discListener = null; updateLock(); }
    }

    @JavascriptInterface
    public synchronized void discoverStop() {
        // Stops the UDP listener as well as NSD discovery.
        stopDiscoveryLocked();
        updateLock();
    }

    /* ─────────────────────────────────────────────────────────────────────
     * Yaşam döngüsü
     * ───────────────────────────────────────────────────────────────────── */

    private volatile boolean paused;

    /* Metinden sese (TextToSpeech); ilk kullanımda ana iş parçacığında kurulur. */
    private TextToSpeech tts;
    /**
     * Written on the main thread by onInit and read from the JavaScript thread by ttsReady and the
     * speak runnables, hence volatile.
     */
    private volatile boolean ttsOk = false;
    /**
     * Makes initialisation happen at most once per bridge; ttsShutdown does not reset it.
     */
    private boolean ttsInitStarted = false;

    private synchronized void ttsEnsure() {
        if (ttsInitStarted || destroyed) return;
        ttsInitStarted = true;
        // The TextToSpeech engine is created on the main thread.
        main.post(new Runnable() { public void run() {
            try {
                tts = new TextToSpeech(activity.getApplicationContext(), new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                        String lang = ""; boolean ok = false;
                        if (status == TextToSpeech.SUCCESS && tts != null) {
                            try {
                                // Turkish is preferred. If its data is missing or unsupported, the
                                // default locale is set and its tag reported; otherwise "tr-TR" is
                                // reported.
                                int r = tts.setLanguage(new Locale("tr", "TR"));
                                if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    tts.setLanguage(Locale.getDefault());
                                    lang = Locale.getDefault().toLanguageTag();
                                } else { lang = "tr-TR"; }
                                ok = true;
                            } catch (Throwable ignored) { ok = false; }
                        }
                        ttsOk = ok;
                        // JavaScript always gets one "tts" event. A failed init status or an
                        // exception leaves ok false and lang empty.
                        push(ev("tts").put("ok", ok).put("lang", lang));
                    }
                });
            } catch (Throwable t) { ttsOk = false; push(ev("tts").put("ok", false).put("lang", "")); }
        }});
    }

    /**
     * Only starts asynchronous initialisation; readiness is signalled by the "tts" event.
     */
    @JavascriptInterface public void ttsInit() { ttsEnsure(); }
    /**
     * Stays false until onInit succeeds, and again after shutdown.
     */
    @JavascriptInterface public boolean ttsReady() { return ttsOk; }

    @JavascriptInterface
    public void speak(final String text, final float rate, final float pitch) {
        // With flush false the text is queued after whatever is already being spoken.
        speak(text, rate, pitch, /*flush*/ false);           // kuyruğa ekler
    }
    @JavascriptInterface
    public void speak(final String text, final float rate, final float pitch, final boolean flush) {
        // While paused, text is dropped outright, not held for later.
        if (paused) return;
        // The first speak triggers initialisation. Because init is asynchronous, text sent before
        // onInit succeeds is discarded by the ttsOk check on the main thread.
        ttsEnsure();
        if (text == null || text.isEmpty()) return;
        main.post(new Runnable() { public void run() {
            try {
                // Each utterance gets a distinct id made from "ay" and System.nanoTime.
                if (tts == null || !ttsOk) return;
                // A non-positive value becomes 1.0, then the result is clamped to 0.5..2.0. Rate 3
                // gives 2.0, 0 gives 1.0 and 0.2 gives 0.5; pitch is treated the same way.
                tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate > 0 ? rate : 1.0f)));
                tts.setPitch(Math.max(0.5f, Math.min(2.0f, pitch > 0 ? pitch : 1.0f)));
                // flush: kuyruktaki konuşmaları silip hemen konuş; aksi halde sıraya ekle.
                tts.speak(text, (flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD),
                        null, "ay" + System.nanoTime());
            } catch (Throwable ignored) {}
        }});
    }
    @JavascriptInterface public void stopSpeak() {
        // Stops the current utterance and drops queued ones on the main thread; TTS stays
        // initialised.
        main.post(new Runnable() { public void run() {
            try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}
        }});
    }
    private void ttsShutdown() {
        // The field is cleared at once, so speak runnables already posted find tts null. The
        // captured engine is stopped and shut down later on the main thread.
        final TextToSpeech t = tts; tts = null; ttsOk = false;
        if (t != null) main.post(new Runnable() { public void run() {
            try { t.stop(); t.shutdown(); } catch (Throwable ignored) {}
        }});
    }

    /** Host Activity geri geldiğinde çağırır; yalnızca konuşma yeniden açılır. */
    public void onResume() { paused = false; }

    /** Arka plana geçişte konuşma susar ve keşif kapanır; relay çalışmaya devam eder. */
    public synchronized void onPause() {
        // Only speech is affected by this flag; onResume clears it.
        this.paused = true;   // speak() artık konuşmaz
        try { if (tts != null) tts.stop(); } catch (Throwable ignored) {}   // süren konuşma susar
        // The "discovery-stopped" event is pushed only when discovery or the listener was running,
        // so a pause with nothing to stop stays silent. The relay and beacon keep running.
        boolean active = discListener != null || listenOn;
        if (active) {
            stopDiscoveryLocked();
            updateLock();
            push(ev("discovery-stopped"));
        }
    }

    /** Kalıcı kapanış: TTS, keşif ve host durdurulur. */
    public synchronized void shutdown() {
        // Set first so that nothing restarts during or after teardown.
        destroyed = true;
        ttsShutdown();
        stopDiscoveryLocked();
        stopHostLocked();
        // With relay, discovery and listener all gone, this releases the multicast lock.
        updateLock();
    }

    /* ─────────────────────────────────────────────────────────────────────
     * İÇ UYGULAMA
     * ───────────────────────────────────────────────────────────────────── */

    private volatile Thread beaconThread;
    /**
     * The beacon fields are volatile because startBeacon writes them under the lock while the
     * beacon thread reads them on every pass.
     */
    private volatile boolean beaconOn;
    private volatile String beaconName = "";
    private volatile String beaconCode = "";
    private volatile int beaconPort = 0;

    /** Arayüz adresinin yayın (broadcast) adresi; yoksa null. */
    private static String bcastOf(InterfaceAddress ia) {
        try {
            // Interfaces without a broadcast address, such as point-to-point links, give null here
            // and are skipped.
            InetAddress b = ia.getBroadcast();
            return b != null ? b.getHostAddress() : null;
        } catch (Throwable t) { return null; }
    }

    private synchronized void startBeacon(String name, int port, String code) {
        // The previous beacon thread is interrupted before the fields are replaced.
        stopBeacon();
        beaconName = sanitize(name);
        beaconCode = code;
        beaconPort = port;
        beaconOn = true;
        Thread th = new Thread(new Runnable() {
            public void run() {
                DatagramSocket s = null;
                try {
                    s = new DatagramSocket();
                    // An unbound, ephemeral-port socket is enough for sending; setBroadcast is
                    // required to send to broadcast addresses.
                    s.setBroadcast(true);
                    while (beaconOn) {
                        // Payload "ATY1|name|port|code", for example "ATY1|Salon|40123|0042". It
                        // is rebuilt every pass. The name comes from sanitize, which drops '|', so
                        // the listener's split stays aligned.
                        byte[] buf = ("ATY1|" + beaconName + "|" + beaconPort + "|" + beaconCode)
                                .getBytes("UTF-8");
                        // Hedefler: 255.255.255.255 + her IPv4 arayüzünün yayın adresi.
                        Set<String> targets = new HashSet<String>();
                        // The set removes duplicates when an interface's broadcast address equals
                        // the global one.
                        targets.add("255.255.255.255");
                        try {
                            Enumeration<NetworkInterface> ns = NetworkInterface.getNetworkInterfaces();
                            while (ns != null && ns.hasMoreElements()) {
                                NetworkInterface ni = ns.nextElement();
                                // Down and loopback interfaces are skipped, and only IPv4
                                // addresses are considered, since only they have broadcast
                                // addresses.
                                if (!ni.isUp() || ni.isLoopback()) continue;
                                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                                    if (ia.getAddress() instanceof Inet4Address) {
                                        String b = bcastOf(ia);
                                        if (b != null) targets.add(b);
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                        for (String t : targets) {
                            try {
                                // Each send is isolated, so one unreachable network does not stop
                                // the others.
                                s.send(new DatagramPacket(buf, buf.length,
                                        InetAddress.getByName(t), BEACON_PORT));
                            } catch (Throwable ignored) {}
                        }
                        // One datagram per target per second. An interrupt from stopBeacon during
                        // the sleep ends the loop, and the socket is closed in finally.
                        try { Thread.sleep(1000); } catch (InterruptedException ie) { break; }
                    }
                } catch (Throwable ignored) {
                } finally { if (s != null) s.close(); }
            }
        }, "ay-beacon");
        // A daemon thread, so it does not keep the process alive.
        th.setDaemon(true);
        beaconThread = th;
        th.start();
    }

    private synchronized void stopBeacon() {
        // Clearing the flag also ends the loop at its next check when the interrupt arrives
        // outside the sleep.
        beaconOn = false;
        Thread t = beaconThread;
        beaconThread = null;
        if (t != null) t.interrupt();
    }

    /** Dinleme ayağı — öz yayın yok sayılır, 5 sn görülmeyen için `lost`. */
    private synchronized void startListen() {
        // Does nothing while a listener is running. listenOn is cleared by stopListen or by the
        // thread's own finally block.
        if (listenOn) return;
        listenOn = true;
        // The lock is taken directly because updateLock counts listenOn as a reason to hold it.
        acquireLock();
        Thread th = new Thread(new Runnable() {
            public void run() {
                // Maps each host id to when it was last heard, in ms. The map is local to the
                // thread, so every new listener starts empty and reports hosts afresh.
                final Map<String, Long> seen = new HashMap<String, Long>();
                DatagramSocket s = null;
                try {
                    // The socket is created unbound so SO_REUSEADDR can be set before binding to
                    // BEACON_PORT.
                    s = new DatagramSocket(null);
                    s.setReuseAddress(true);
                    s.bind(new InetSocketAddress(BEACON_PORT));
                    // A one-second receive timeout makes the loop wake at least once a second, to
                    // sweep stale hosts and to recheck listenOn.
                    s.setSoTimeout(1000);
                    // The device's own address is read once, when the thread starts.
                    String own = findLocalIp();
                    // Datagrams longer than 512 bytes are truncated to that length.
                    byte[] buf = new byte[512];
                    // A listener that a later startListen has replaced ends here too.
                    while (listenOn && listenThread == Thread.currentThread()) {
                        // One timestamp per pass serves both the refresh of a received host and
                        // the sweep below.
                        long now = System.currentTimeMillis();
                        try {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            s.receive(p);
                            String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
                            String[] f = msg.split("\\|");
                            String from = p.getAddress().getHostAddress();
                            // A datagram needs at least four '|' fields with the ATY1 tag. Packets
                            // from this device's own IP are dropped, so a host does not discover
                            // itself, and so are those that a replaced listener still gets.
                            if (f.length >= 4 && f[0].equals("ATY1") && !(own != null && own.equals(from))
                                    && listenThread == Thread.currentThread()) {
                                String id = "udp-" + from + ":" + f[2];
                                // Only the first sighting emits "found"; later beacons just
                                // refresh the timestamp.
                                boolean fresh = !seen.containsKey(id);
                                seen.put(id, now);
                                if (fresh) {
                                    int port = 0;
                                    // A non-numeric port leaves 0, so nothing is reported, but the
                                    // id is still tracked in seen.
                                    try { port = Integer.parseInt(f[2]); } catch (Throwable ignored) {}
                                    if (port > 0) push(ev("found").put("name", f[1])
                                            .put("ip", from).put("port", port)
                                            .put("code", f[3]).put("id", id));
                                }
                            }
                        } catch (SocketTimeoutException timeout) {
                            // zaman aşımı — aşağıda eskileri süpür
                        } catch (Throwable t) {
                            // Any other error, such as the socket failing, ends the loop and goes
                            // to cleanup.
                            break;
                        }
                        // 5 sn'dir görünmeyenler için `lost`
                        Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator();
                        // Entries older than 5000 ms are reported as "lost" and removed. Last
                        // heard at 10000 and now 15200 gives 5200 > 5000, so lost. With one beacon
                        // per second that is about five missed beacons.
                        while (it.hasNext()) {
                            Map.Entry<String, Long> en = it.next();
                            if (now - en.getValue() > 5000) {
                                push(ev("lost").put("id", en.getKey()));
                                it.remove();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (s != null) s.close();
                    // Clearing the flag under the bridge lock lets startListen run again after the
                    // socket fails or the loop ends; a replaced listener leaves it to the new one.
                    synchronized (LanBridge.this) {
                        // Only the current listener clears the flag.
                        if (listenThread == Thread.currentThread()) listenOn = false;
                    }
                }
            }
        }, "ay-listen");
        th.setDaemon(true);
        // Set before start so the new thread sees itself as current in its loop condition.
        listenThread = th;
        th.start();
    }
    private volatile boolean listenOn;
    private volatile Thread listenThread;

    private synchronized void stopListen() {
        listenOn = false;
        Thread t = listenThread;
        listenThread = null;
        if (t != null) t.interrupt();
    }

    /**
     * The caller must hold the bridge lock; discoverStop, onPause and shutdown are synchronized.
     */
    private void stopDiscoveryLocked() {
        stopListen();
        // Clearing resolve state and known means pending resolves are not continued, and later
        // onServiceLost calls emit nothing. A null discListener also makes pumpResolve return.
        resolveQueue.clear();
        resolving = false;
        known.clear();
        NsdManager.DiscoveryListener l = discListener;
        if (l != null && nsd != null) {
            // discListener is cleared afterwards even if the stop call throws.
            try { nsd.stopServiceDiscovery(l); } catch (Throwable ignored) {}
        }
        discListener = null;
    }

    /**
     * Called from hostStart with the lock held.
     */
    private void registerService(String name, int port) {
        if (nsd == null) return;
        // The name goes through sanitize and gets the prefix that NsdDisc requires before it
        // accepts a service.
        final String inst = sanitize(name == null || name.trim().isEmpty() ? deviceName() : name);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("AtYarisi-" + inst);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(port);
        // Set beforehand so our own service is filtered even before onServiceRegistered, which
        // replaces it with the name the system actually assigned.
        ownServiceName = "AtYarisi-" + inst;          // keşifte öz yayının süzülmesi için
        NsdManager.RegistrationListener rl = regListener = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(NsdServiceInfo info) {
                synchronized (LanBridge.this) {         // sistemin verdiği ad
                    ownServiceName = info.getServiceName();
                }
            }
            public void onRegistrationFailed(NsdServiceInfo info, int code) {
                // Reported to JavaScript as an error with where "register"; the relay and beacon
                // keep running.
                push(ev("error").put("where", "register").put("code", code));
            }
            public void onUnregistrationFailed(NsdServiceInfo info, int code) {}
            public void onServiceUnregistered(NsdServiceInfo info) {}
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, rl);
        } catch (Throwable t) { regListener = null; }
    }

    private NsdManager.RegistrationListener regListener;
    private String ownServiceName = "";
    private NsdManager.DiscoveryListener discListener;

    /**
     * Caller holds the lock. Order: beacon, NSD unregistration, relay.
     */
    private void stopHostLocked() {
        stopBeacon();
        if (regListener != null && nsd != null) {
            try { nsd.unregisterService(regListener); } catch (Throwable ignored) {}
        }
        regListener = null;
        // Once cleared, no name counts as our own in discovery.
        ownServiceName = "";
        if (relay != null) { relay.stop(); relay = null; }
    }

    /* Bulunan servisler kuyrukta bekler ve tek tek çözülür; ALREADY_ACTIVE
     * hatasında servis kuyruğa geri yazılır. */
    private final ArrayDeque<NsdServiceInfo> resolveQueue =
            new ArrayDeque<NsdServiceInfo>();
    /**
     * Names already reported as found; onServiceLost emits "lost" only for these.
     */
    private final Set<String> known = new HashSet<String>();
    /**
     * True while one resolveService call is in flight.
     */
    private boolean resolving;

    /**
     * Each discoverStart creates a new instance, and callbacks compare against discListener to
     * ignore late calls from a stopped session.
     */
    private class NsdDisc implements NsdManager.DiscoveryListener {
        public void onStartDiscoveryFailed(String s, int code) {
            synchronized (LanBridge.this) {
                // Cleared only if this listener is still current, so a newer session is left
                // alone.
                if (discListener == this) discListener = null;
                updateLock();
            }
            push(ev("error").put("where", "discover").put("code", code));
        }
        public void onStopDiscoveryFailed(String s, int code) {}
        public void onDiscoveryStarted(String s) {}
        public void onDiscoveryStopped(String s) {}
        public void onServiceFound(NsdServiceInfo info) {
            String n = info.getServiceName();
            // Services without the prefix are ignored.
            if (n == null || !n.startsWith("AtYarisi-")) return;
            if (n.equals(ownServiceName)) return;      // kendi yayınımız
            synchronized (LanBridge.this) {
                // Services found by a replaced listener are dropped.
                if (discListener != this) return;
                resolveQueue.add(info);
            }
            // Called outside the lock because it takes the lock itself and then calls NsdManager.
            pumpResolve();
        }
        public void onServiceLost(NsdServiceInfo info) {
            String n = info.getServiceName();
            boolean had;
            synchronized (LanBridge.this) { had = known.remove(n); }
            if (had) push(ev("lost").put("id", n));
        }
    }

    /** Kuyruktaki sıradaki servisi çözer; aynı anda yalnızca bir çözüm. */
    private void pumpResolve() {
        final NsdServiceInfo info;
        synchronized (LanBridge.this) {
            // Polling and setting resolving under the lock means concurrent callbacks cannot start
            // a second resolve. The resolve call itself runs outside the lock.
            if (resolving || discListener == null || nsd == null) return;
            info = resolveQueue.poll();
            if (info == null) return;
            resolving = true;
        }
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                public void onResolveFailed(NsdServiceInfo failed, int code) {
                    final boolean retry;
                    synchronized (LanBridge.this) {
                        resolving = false;
                        // ALREADY_ACTIVE: servisi kuyruğa geri ekle, kısa gecikmeyle tekrar dene.
                        retry = code == NsdManager.FAILURE_ALREADY_ACTIVE
                                && discListener != null;
                        // The failed service goes to the back of the queue, behind any others
                        // waiting.
                        if (retry) resolveQueue.add(failed);
                    }
                    if (retry) {
                        // ALREADY_ACTIVE is retried after 500 ms on the main handler. Any other
                        // code skips the service and moves on to the next one at once.
                        main.postDelayed(new Runnable() { public void run() { pumpResolve(); } }, 500);
                    } else {
                        pumpResolve();
                    }
                }
                public void onServiceResolved(NsdServiceInfo resolved) {
                    final InetAddress host;
                    final boolean fresh;
                    // Cleared first, so the pumpResolve at the end can start the next resolve even
                    // when this result is not reported.
                    synchronized (LanBridge.this) { resolving = false; }
                    InetAddress h = resolved.getHost();
                    // A host without an IPv4 address is not reported, but the queue still
                    // advances.
                    host = h instanceof Inet4Address ? h : null;   // yalnızca IPv4
                    String n = resolved.getServiceName();
                    synchronized (LanBridge.this) {
                        // Keşif durdurulduysa ya da kendi yayınımızsa bildirme
                        fresh = host != null && discListener != null && !n.equals(ownServiceName);
                        if (fresh) known.add(n);
                    }
                    if (fresh) {
                        // The prefix is stripped for display, while id keeps the full service name
                        // that onServiceLost receives.
                        String nm = n.startsWith("AtYarisi-") ? n.substring("AtYarisi-".length()) : n;
                        push(ev("found").put("name", nm).put("ip", host.getHostAddress())
                                .put("port", resolved.getPort()).put("id", n));
                    }
                    pumpResolve();                 // birikenleri sırayla
                }
            });
        } catch (Throwable t) {
            // If resolveService throws, the polled service is dropped; the queue resumes on the
            // next onServiceFound.
            synchronized (LanBridge.this) { resolving = false; }
        }
    }

    /** Multicast kilidini (referans saymadan) oluşturur ve tutar. */
    private void acquireLock() {
        try {
            // The lock is created once and reused. With reference counting off, several acquires
            // are undone by a single release.
            if (mcLock == null) {
                WifiManager wm = (WifiManager) activity.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return;
                mcLock = wm.createMulticastLock("atyarisi-nsd");
                mcLock.setReferenceCounted(false);
            }
            // Acquired only when not already held.
            if (!mcLock.isHeld()) mcLock.acquire();
        } catch (Throwable ignored) {}
    }

    /** Relay, NSD keşfi ya da UDP dinleme varken kilidi tutar; yoksa bırakır. */
    private void updateLock() {
        // Must run after any change to relay, discListener or listenOn, so the lock matches
        // current use.
        boolean need = relay != null || discListener != null || listenOn;
        if (need) acquireLock();
        else if (mcLock != null && mcLock.isHeld()) {
            try { mcLock.release(); } catch (Throwable ignored) {}
        }
    }

    /** Yalnızca harf, rakam, '-', '_' ve boşluk kalır (en çok 30 karakter),
     *  baştaki/sondaki boşluk atılır. Hiçbir şey kalmazsa varsayılan ad. */
    static String sanitize(String raw) {
        StringBuilder b = new StringBuilder();
        // At most 30 characters are kept, counting spaces, and trimming happens afterwards, so the
        // result can be shorter. Letters include non-ASCII ones. For example "Ali|Veli!" gives
        // "AliVeli", and "   " gives "Oyuncu".
        for (int i = 0; i < raw.length() && b.length() < 30; i++) {
            char c = raw.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') b.append(c);
        }
        String s = b.toString().trim();
        return s.isEmpty() ? "Oyuncu" : s;
    }

    /** Geçerli yerel Wi‑Fi IPv4 — mobil/tüneli ele; wlan öncelikli. */
    static String findLocalIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) return null;
            String best = null; int bestScore = 99;
            for (NetworkInterface ni : Collections.list(en)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName().toLowerCase();
                // Cellular, point-to-point, tunnel, dummy and CLAT interfaces are skipped by name
                // prefix.
                if (name.startsWith("rmnet") || name.startsWith("ccmni")
                        || name.startsWith("pdp") || name.startsWith("ppp")
                        || name.startsWith("tun") || name.startsWith("dummy")
                        || name.startsWith("v4-") || name.startsWith("clat")) continue;
                // Lower scores win: wlan 0, ap or swlan 1, anything else 2. The strict < keeps the
                // first address found when scores tie.
                int score = name.startsWith("wlan") ? 0
                        : name.startsWith("ap") || name.startsWith("swlan") ? 1 : 2;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress() && score < bestScore) {
                        best = a.getHostAddress(); bestScore = score;
                    }
                }
            }
            return best;
        } catch (Throwable t) { return null; }
    }

    // ── küçük JSON yardımcıları ─────────────────────────────────────────
    private static String err(String message) {
        // The literal string is used only if building the JSON throws.
        try { return new JSONObject().put("ok", false).put("error", message).toString(); }
        catch (JSONException e) { return "{\"ok\":false,\"error\":\"error\"}"; }
    }
    private static Ev ev(String name) { return new Ev().put("ev", name); }
    /** Olay nesnesi için akıcı (fluent) JSON sarmalayıcı. */
    private static final class Ev {
        final JSONObject o = new JSONObject();
        /**
         * JSONException, for example from a NaN number, is swallowed so a chain of put calls
         * always continues.
         */
        Ev put(String k, Object v) { try { o.put(k, v); } catch (JSONException ignored) {} return this; }
    }
    /** Olayı ana iş parçacığında WebView'a iletir. */
    private void push(Ev e) {
        // The guard on window.CPNet makes events silently do nothing when the page has not defined
        // it. U+2028 and U+2029 are escaped because older JavaScript treats them as line
        // terminators inside source text.
        final String js = "window.CPNet && CPNet._onNative(" + e.o.toString()
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")";
        // Posted because evaluateJavascript must run on the UI thread; events therefore reach the
        // page in posting order.
        main.post(new Runnable() { public void run() {
            try { webView.evaluateJavascript(js, null); }
            catch (Throwable ignored) {}
        }});
    }
}
