/*
 * Tests AndroidBridge against a loopback MessageServer by capturing what the bridge reports to the
 * native side as lines on standard output, such as "sendConnected 3". Each test connects bridges
 * through connect, drives them, and then calls await, which polls the captured text for the
 * expected lines tagged with the bridge's id. Between polls, await idles the Robolectric main
 * looper so that work posted to it runs. The server is kept in a static field across tests, and
 * each test installs a new capture buffer in its @Before step.
 */
package ibt.ortc;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
	/** Shared, so that earlier tests' bridges stay connected. */
	private static MessageServer server;
	/**
	 * JUnit makes a new instance for each test, so this buffer starts empty each time. Bridges
	 * left connected by earlier tests also print into it, which is why every check matches on a
	 * bridge id.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void captureNative() throws Exception {
		// The server is made only for the first test and is reused after that. Port 0 lets the
		// system pick a free port, and the tests read it back through getPort.
		if (server == null) {
			server = new MessageServer(0);
		}
		// Autoflush pushes each println into the buffer right away, so a poll in await can see it.
		System.setOut(new PrintStream(out, true));
	}

	/**
	 * The trailing newline makes the match whole-line. Without it, "sendMessage 5 chat hello"
	 * would also match the start of "sendMessage 5 chat hello again".
	 */
	private boolean got(int id, String line) {
		return out.toString().contains(String.format(line, id) + "\n");
	}

	/**
	 * Each line gets up to 250 polls of 20 ms, about 5 seconds, before the assertion fails with
	 * the formatted line as its message. Every line is checked against the whole buffer, so the
	 * order of arrival is not checked.
	 */
	private void await(int id, String... lines) throws InterruptedException {
		for (String line : lines) {
			for (int wait = 0; !got(id, line) && wait < 250; wait++) {
				Thread.sleep(20);
				shadowOf(getMainLooper()).idle();
			}
			assertTrue(String.format(line, id), got(id, line));
		}
	}

	private AndroidBridge connect(boolean throughCluster) throws InterruptedException {
		AndroidBridge bridge = AndroidBridge.GetInstance();
		String url = "http://localhost:" + server.getPort();
		// Choosing between setUrl and setClusterUrl lets the first test cover both ways to reach
		// the server.
		if (throughCluster) {
			bridge.setClusterUrl(url);
		} else {
			bridge.setUrl(url);
		}
		bridge.Connect("app-key", "token");
		// The connecting log names the id twice, so %1$d reuses the one argument for both places.
		await(bridge.getId(), "sendLog %1$d Connecting... %1$d", "sendLog %d Connected to: " + url, "sendConnected %d");
		return bridge;
	}

	@Test
	public void connectsThroughUrlOrClusterUrlAndDisconnects() throws Exception {
		AndroidBridge first = connect(false);
		AndroidBridge second = connect(true);
		assertNotEquals(first.getId(), second.getId());
		assertTrue(first.IsConnected() && second.IsConnected());
		assertFalse(first.getSessionId().isEmpty());
		// The server sends a random UUID with each "connected" reply, so two connections should
		// never share a session id.
		assertNotEquals(first.getSessionId(), second.getSessionId());
		second.Disconnect();
		await(second.getId(), "sendDisconnected %d");
		assertFalse(second.IsConnected());
	}

	@Test
	public void deliversMessagesUntilUnsubscribed() throws Exception {
		AndroidBridge receiver = connect(false);
		AndroidBridge sender = connect(false);
		int id = receiver.getId();
		receiver.Subscribe("chat", false);
		await(id, "sendSubscribed %d chat");
		sender.SendMessage("chat", "hello");
		sender.SendMessage("chat", "hello again");
		await(id, "sendMessage %d chat hello", "sendMessage %d chat hello again");
		receiver.Unsubscribe("chat");
		await(id, "sendUnsubscribed %d chat");
		sender.SendMessage("chat", "too late");
		// Nothing can be awaited to prove a message did not arrive, so the test waits a fixed 500
		// ms before checking that it is absent.
		Thread.sleep(500);
		assertFalse(got(id, "sendMessage %d chat too late"));
	}

	@Test
	public void reportsErrorsToNative() throws Exception {
		// This bridge is never given a url or cluster url. Subscribe therefore fails with "Not
		// connected", and Connect fails because no address is set.
		AndroidBridge bridge = AndroidBridge.GetInstance();
		bridge.Subscribe("chat", false);
		bridge.Connect("app-key", "token");
		await(bridge.getId(), "sendException %d Not connected", "sendLog %d Error: Not connected",
				"sendException %d No url or cluster url set");
	}

	@Test
	public void reconnectsAndResubscribes() throws Exception {
		AndroidBridge bridge = connect(false);
		int id = bridge.getId();
		bridge.Subscribe("chat", true);
		await(id, "sendSubscribed %d chat");
		// Clearing the buffer keeps the earlier "sendSubscribed" line from satisfying the await
		// after the reconnect.
		out.reset();
		// Closing the server ends the client's reads, which sends it into its retry loop and
		// produces the reconnecting reports.
		server.close();
		await(id, "sendLog %d Warning: Reconnecting 1...", "sendReconnecting %d");
		assertTrue(bridge.getReconnectingTries() >= 1);
		// The new server takes the old port because the client keeps retrying the same url.
		server = new MessageServer(server.getPort());
		// The channel was subscribed with the keep-on-reconnect flag set to true, so the client
		// subscribes to it again and the server confirms a second time.
		await(id, "sendReconnected %d", "sendSubscribed %d chat");
		assertEquals(0, bridge.getReconnectingTries());
		bridge.SendMessage("chat", "back");
		await(id, "sendMessage %d chat back");
	}
}
