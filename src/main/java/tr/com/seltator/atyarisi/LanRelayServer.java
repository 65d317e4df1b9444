/*
 * Runs a WebSocket relay that listens on all interfaces on a free port. A client joins by putting
 * the right code in its query string, and at most max clients may be joined at once. Each text
 * message from a joined client is sent to every other joined client. The constructor only builds
 * the server. start() launches it, waits until onStart or a server-level onError releases the
 * latch, and then returns the port or throws. stop() closes every connection and the listening
 * socket. The library's callbacks share the joined set, so every use of it is synchronized on the
 * set itself.
 */
package tr.com.seltator.atyarisi;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * LAN relay sunucusu: sayfalar `ws://IP:PORT/?code=KOD` ile katılır, bir istemcinin her
 * metin mesajı olduğu gibi diğer katılmış istemcilere gider.
 */
public class LanRelayServer {

    private final String code;
    private final int max;
    /**
     * Holds connections that passed both the code check and the size limit; only these have their
     * messages relayed or receive relayed messages.
     */
    private final Set<WebSocket> joined = new HashSet<WebSocket>();
    private final WebSocketServer server;
    /**
     * Released exactly once, by whichever of onStart or a server-level error comes first, so
     * start() wakes up in both cases.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Volatile, so the thread waiting in start() sees the error written by the server's thread
     * before the latch was released.
     */
    private volatile Exception startError;

    public LanRelayServer(String code, int max) {
        this.code = code;
        this.max = max;
        // Port 0 on the wildcard address: all interfaces, on a free port.
        server = new WebSocketServer(new InetSocketAddress(0)) {
            public void onStart() { ready.countDown(); }
            public void onOpen(WebSocket conn, ClientHandshake hs) {
                // A missing code makes codeOf return null, which never equals the relay's code, so
                // it is refused the same way as a wrong code.
                if (!LanRelayServer.this.code.equals(codeOf(hs.getResourceDescriptor()))) {
                    conn.close(CloseFrame.POLICY_VALIDATION, "bad code");
                    return;
                }
                synchronized (joined) {
                    // Only clients joined at once count; a closed one frees its place.
                    if (joined.size() >= LanRelayServer.this.max) {
                        conn.close(CloseFrame.TRY_AGAIN_LATER, "full");
                        return;
                    }
                    joined.add(conn);
                }
            }
            public void onClose(WebSocket conn, int c, String reason, boolean remote) {
                synchronized (joined) { joined.remove(conn); }
            }
            public void onMessage(WebSocket conn, String msg) {
                List<WebSocket> others;
                synchronized (joined) {
                    // A refused connection can still be open until its close completes; anything
                    // it sends in that time is dropped here.
                    if (!joined.contains(conn)) return;
                    // Copying under the lock lets the network sends in broadcast run outside it,
                    // so joins and closes are not blocked while a message is sent.
                    others = new ArrayList<WebSocket>(joined);
                }
                others.remove(conn);
                broadcast(msg, others);
            }
            public void onError(WebSocket conn, Exception ex) {
                // A null connection means the server itself failed, e.g. it could not listen.
                if (conn == null) { startError = ex; ready.countDown(); }
            }
        };
        server.setReuseAddr(true);
    }

    /** Dinlemeye başlar ve dinlediği portu döner; dinleyemezse hata fırlatır. */
    public int start() throws Exception {
        server.start();
        // Waits at most 10 s; if neither onStart nor a server error arrives in that time, the call
        // fails with "timeout".
        if (!ready.await(10, TimeUnit.SECONDS)) throw new Exception("timeout");
        if (startError != null) throw startError;
        // Because the server was created with port 0, this is the port the system picked, which
        // callers need in order to connect.
        return server.getPort();
    }

    /** Bütün istemcileri ve dinleyen soketi kapatır, portu bırakır. */
    public void stop() {
        // Gives close handshakes up to 1000 ms; an interrupt during that wait is ignored.
        try { server.stop(1000); } catch (InterruptedException ignored) {}
    }

    /** `/?code=0427` gibi bir yoldan kodu okur; yoksa null. */
    private static String codeOf(String path) {
        // "/?code=0427&x=1" yields "0427"; "/" and "/?x=1" yield null; if "code=" appears more
        // than once, the first one wins.
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String kv : path.substring(q + 1).split("&"))
            if (kv.startsWith("code=")) return kv.substring(5);
        return null;
    }
}
