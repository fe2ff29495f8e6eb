/*
 * Drives one bridge through connect, subscribe, send, unsubscribe and disconnect against the
 * server whose url, channel and message come from system properties. After each call, step sleeps
 * 500 ms and then runs pending main-looper work, giving each reply time to arrive before the next
 * call.
 */
package ibt.ortc;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's part: see README.md. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws InterruptedException {
		String channel = System.getProperty("channel");
		AndroidBridge bridge = AndroidBridge.GetInstance();
		bridge.setUrl(System.getProperty("url"));
		bridge.Connect("app-key", "token");
		step();
		bridge.Subscribe(channel, true);
		step();
		bridge.SendMessage(channel, System.getProperty("message"));
		step();
		bridge.Unsubscribe(channel);
		step();
		bridge.Disconnect();
		step();
	}

	private void step() throws InterruptedException {
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
	}
}
