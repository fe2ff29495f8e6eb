/*
 * Wraps one realtime client, loaded from a factory by name, and forwards its events to native code
 * through JNI methods, each tagged with the client's numeric id. The constructor creates the
 * client, gives it an id from a static counter and attaches one handler per connection event. Each
 * handler logs at once on the thread that fires it, then posts the native notification to the main
 * looper. Public methods delegate to the client, except the reconnect count, which is kept here.
 * Incoming channel messages go to native code straight from the client's callback, with no post.
 */
package ibt.ortc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ibt.ortc.api.Ortc;
import ibt.ortc.extensibility.OnConnected;
import ibt.ortc.extensibility.OnDisconnected;
import ibt.ortc.extensibility.OnException;
import ibt.ortc.extensibility.OnMessage;
import ibt.ortc.extensibility.OnReconnected;
import ibt.ortc.extensibility.OnReconnecting;
import ibt.ortc.extensibility.OnSubscribed;
import ibt.ortc.extensibility.OnUnsubscribed;
import ibt.ortc.extensibility.OrtcClient;
import ibt.ortc.extensibility.OrtcFactory;

public class AndroidBridge {
	/**
	 * Shared by all instances and pre-incremented in the constructor, so with the start value of 1
	 * the first client gets id 2 and the next id 3.
	 */
	private static int counter;
	private OrtcClient client;
	private boolean isPaused;
	/**
	 * Counts reconnect attempts since the last successful reconnect: raised by each reconnecting
	 * event and reset to zero by the reconnected event.
	 */
	private int reconnectingTries = 0;

	/**
	 * Builds a new bridge on every call rather than returning a shared one, so each call creates
	 * another client with the next id.
	 */
	public static AndroidBridge GetInstance() {
		return new AndroidBridge();
	}

	static {
		// Runs once when the class is initialised, before any constructor, so every native method
		// below is bound before it can be called.
		System.loadLibrary("android_bridge");
		counter = 1;
	}

	/**
	 * Implemented in the loaded native library; the id argument tells the native side which bridge
	 * sent the event.
	 */
	private native void sendConnected(int id);

	private native void sendDisconnected(int id);

	private native void sendReconnecting(int id);

	private native void sendReconnected(int id);

	private native void sendSubscribed(int id, String channel);

	private native void sendUnsubscribed(int id, String channel);

	private native void sendException(int id, String error);

	private native void sendLog(int id, String msg);

	private native void sendMessage(int id, String channel, String message);

	/**
	 * Writes to the Android log and also passes the text to native code under the given id.
	 */
	private void log(int id, String msg) {
		Log.d("AndroidBridge", msg);
		sendLog(id, msg);
	}

	private void error(int id, String msg) {
		Log.wtf("AndroidBridge", msg);
		sendLog(id, String.format("Error: %s", msg));
	}

	private void warning(int id, String msg) {
		Log.w("AndroidBridge", msg);
		sendLog(id, String.format("Warning: %s", msg));
	}

	/**
	 * Bound to the main looper, so runnables posted here run on the main thread, whatever thread
	 * fired the client event.
	 */
	private Handler mHandler;
	private Thread mThread;

	/**
	 * If client creation throws, the error is logged and rethrown to the caller.
	 */
	public AndroidBridge() {
		try {
			mHandler = new Handler(Looper.getMainLooper());
			Ortc ortc = new Ortc();
			// The factory is looked up by this fixed name, and each bridge builds its client from
			// it.
			OrtcFactory factory = ortc.loadOrtcFactory("IbtRealtimeSJ");
			client = factory.createClient();
			client.setId(++counter);
		} catch (final Exception e) {
			// Uses id -1 because the client may not exist or have an id yet; the failure is then
			// rethrown and the bridge is never returned.
			error(-1, String.format("ORTC CREATE ERROR: %s", e.toString()));
			throw new RuntimeException(e);
		}
		// Handlers are attached only when the factory returned a client.
		if (client != null) {
			try {
				client.onConnected = new OnConnected() {
					@Override
					public void run(OrtcClient sender) {
						log(getId(),
								String.format("Connected to: %s", sender.getUrl()));
						mHandler.post(new Runnable() {
							public void run() {
								sendConnected(getId());
							}
						});
					}
				};
				client.onDisconnected = new OnDisconnected() {
					@Override
					public void run(OrtcClient sender) {
						log(getId(), "Disconnected");
						mHandler.post(new Runnable() {
							public void run() {
								sendDisconnected(getId());
							}
						});

					}
				};
				client.onSubscribed = new OnSubscribed() {
					@Override
					public void run(OrtcClient sender, final String channel) {
						log(getId(),
								String.format("Subscribed to channel: %s", channel));
						mHandler.post(new Runnable() {
							public void run() {
								sendSubscribed(getId(), channel);
							}
						});
					}
				};
				client.onUnsubscribed = new OnUnsubscribed() {
					@Override
					public void run(OrtcClient sender, final String channel) {
						log(getId(), String.format("Unsubscribed from channel: %s",
								channel));
						mHandler.post(new Runnable() {
							public void run() {
								sendUnsubscribed(getId(), channel);
							}
						});
					}
				};
				client.onException = new OnException() {
					@Override
					public void run(OrtcClient sender, final Exception ex) {
						error(getId(), ex.getMessage());
						mHandler.post(new Runnable() {
							public void run() {
								sendException(getId(), ex.getMessage());
							}
						});
					}
				};
				client.onReconnected = new OnReconnected() {
					@Override
					public void run(OrtcClient sender) {
						reconnectingTries = 0;
						log(getId(), String.format("Reconnected to: %s",
								sender.getUrl()));
						mHandler.post(new Runnable() {
							public void run() {
								sendReconnected(getId());
							}
						});
					}
				};
				client.onReconnecting = new OnReconnecting() {
					@Override
					public void run(OrtcClient sender) {
						// Raised before the warning is built, so the third attempt in a row logs
						// "Reconnecting 3...".
						reconnectingTries++;
						warning(getId(),
								String.format("Reconnecting %s...", reconnectingTries));
						mHandler.post(new Runnable() {
							public void run() {
								sendReconnecting(getId());
							}
						});
					}
				};
			} catch (final Exception e) {
				// A failure while attaching handlers is logged and posted to native code but not
				// rethrown, unlike a failure while creating the client.
				log(getId(), String.format("ORTC EXCEPTION: %s", e.toString()));
				mHandler.post(new Runnable() {
					public void run() {
						sendException(getId(), e.getMessage());
					}
				});
			}
		}
	}

	public String getSessionId() {
		return client.getSessionId();
	}

	public int getId() {
		return client.getId();
	}

	public boolean IsConnected() {
		return client.getIsConnected();
	}

	public int getHeartbeatTime() {
		return client.getHeartbeatTime();
	}

	public int getReconnectingTries() {
		// The only getter answered from this object's own state; the other getters delegate to the
		// client.
		return reconnectingTries;
	}

	public int getHeartbeatFails() {
		return client.getHeartbeatFails();
	}

	public int getConnectionTimeout() {
		return client.getConnectionTimeout();
	}

	public boolean getHeartbeatActive() {
		return client.getHeartbeatActive();
	}

	public String getConnectionMetadata() {
		return client.getConnectionMetadata();
	}

	public String getAnnouncementSubChannel() {
		return client.getAnnouncementSubChannel();
	}

	public String getClusterUrl() {
		return client.getClusterUrl();
	}

	public String getUrl() {
		return client.getUrl();
	}

	public void setUrl(String url) {
		// Every setter that is logged here reads the id first, so it goes through the client
		// before the new value is set.
		log(getId(), "setUrl... " + url);
		client.setUrl(url);
	}

	public void setClusterUrl(String clusterUrl) {
		log(getId(), "setClusterUrl... " + clusterUrl);
		client.setClusterUrl(clusterUrl);
	}

	public void setHeartbeatFails(int fails) {
		client.setHeartbeatFails(fails);
	}

	public void setHeartbeatActive(boolean active) {
		client.setHeartbeatActive(active);
	}

	public void setHeartbeatTime(int time) {
		client.setHeartbeatTime(time);
	}

	public void setConnectionTimeout(int timeout) {
		client.setConnectionTimeout(timeout);
	}

	public void setConnectionMetadata(String metadata) {
		client.setConnectionMetadata(metadata);
	}

	public void setAnnouncementSubChannel(String subChannel) {
		client.setAnnouncementSubChannel(subChannel);
	}

	public void Connect(String appId, String authToken) {
		// Logs the client id as part of the message text before the connect call.
		log(getId(), "Connecting... " + getId());
		client.connect(appId, authToken);
	}

	public void Disconnect() {
		log(getId(), "Disconnecting...");
		client.disconnect();
	}

	public void Subscribe(String channel, boolean subscribeOnReconnect) {
		log(getId(), "Subscribing to " + channel);
		// A new message callback is registered on each subscribe call; it calls sendMessage
		// straight on the client's callback thread, without posting to the main handler.
		client.subscribe(channel, subscribeOnReconnect, new OnMessage() {

			@Override
			public void run(OrtcClient sender, final String channel,
					final String message) {
				sendMessage(getId(), channel, message);
			}
		});
	}

	public void Unsubscribe(String channel) {
		log(getId(), "Unsubscribing from " + channel);
		client.unsubscribe(channel);
	}

	public void SendMessage(String channel, String message) {
		// The full message body goes into both the Android log and the native log.
		log(getId(), String.format("Sending %s to %s...", message, channel));
		client.send(channel, message);
	}
}
