/*
 * Tests LanRelayServer with real WebSocket clients on loopback. Each test starts a relay with code
 * 0427 and a limit of 8 on a free port. Each client records what it receives, plus its close as
 * "closed:REASON", in its own queue. The tests check that messages are relayed, that a wrong code,
 * a missing code and a full relay are refused, and that the port is freed after stop.
 */
package tr.com.seltator.atyarisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LanRelayServerTest {
    private LanRelayServer relay;
    private int port;
    private final List<WebSocketClient> clients = new ArrayList<WebSocketClient>();

    @Before
    public void start() throws Exception {
        relay = new LanRelayServer("0427", 8);
        port = relay.start();
    }

    @After
    public void stop() {
        // Clients are closed before the relay stops, so the relay's stop has no open joined
        // connections left to close.
        for (WebSocketClient c : clients) c.close();
        relay.stop();
    }

    /** A page's connection to a relay; what it gets goes to got, its close as "closed:REASON". */
    static WebSocketClient client(String url, final BlockingQueue<String> got) throws Exception {
        // LanBridgeTest also uses this helper to connect to the relay that the bridge hosts.
        return new WebSocketClient(new URI(url)) {
            public void onOpen(ServerHandshake h) {}
            public void onMessage(String m) { got.add(m); }
            public void onClose(int code, String reason, boolean remote) { got.add("closed:" + reason); }
            public void onError(Exception e) {}
        };
    }

    private BlockingQueue<String> join(String query) throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        WebSocketClient c = client("ws://127.0.0.1:" + port + "/" + query, got);
        clients.add(c);
        // The result is ignored: a refused client still completes its handshake and then receives
        // the close, which is what the tests read.
        c.connectBlocking(5, TimeUnit.SECONDS);
        return got;
    }

    @Test
    public void joinedClientsGetEachOthersMessagesButNotTheirOwn() throws Exception {
        BlockingQueue<String> a = join("?code=0427"), b = join("?code=0427");
        clients.get(0).send("{\"t\":\"a\"}");
        assertEquals("{\"t\":\"a\"}", b.poll(5, TimeUnit.SECONDS));
        clients.get(1).send("b");
        assertEquals("b", a.poll(5, TimeUnit.SECONDS));
        // The sender does not get its own message back.
        assertNull(a.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void wrongOrMissingCodeIsRefused() throws Exception {
        assertEquals("closed:bad code", join("?code=1234").poll(5, TimeUnit.SECONDS));
        // An empty query has no code at all and is refused the same way as a wrong code.
        assertEquals("closed:bad code", join("").poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void ninthClientIsRefused() throws Exception {
        for (int i = 0; i < 8; i++) join("?code=0427");
        assertEquals("closed:full", join("?code=0427").poll(5, TimeUnit.SECONDS));
        // Refusing the ninth client leaves the eight joined ones open.
        for (WebSocketClient c : clients.subList(0, 8)) assertTrue(c.isOpen());
    }

    @Test
    public void afterStopNothingConnectsAndThePortIsFree() throws Exception {
        BlockingQueue<String> a = join("?code=0427");
        relay.stop();
        assertTrue(a.poll(5, TimeUnit.SECONDS).startsWith("closed:"));
        assertFalse(client("ws://127.0.0.1:" + port + "/?code=0427", a)
                .connectBlocking(5, TimeUnit.SECONDS));
        // Binding a ServerSocket to the port succeeds only if the relay has released it; otherwise
        // this throws and the test fails.
        new ServerSocket(port).close();
    }
}
