// Stand-in for the messaging client: it speaks server.MessageServer's line protocol on its own thread.
package ibt.ortc.extensibility;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

public class OrtcClient implements Runnable {
	public OnConnected onConnected;
	public OnDisconnected onDisconnected;
	public OnSubscribed onSubscribed;
	public OnUnsubscribed onUnsubscribed;
	public OnException onException;
	public OnReconnected onReconnected;
	public OnReconnecting onReconnecting;

	private int id, heartbeatTime, heartbeatFails, connectionTimeout;
	private boolean heartbeatActive;
	private String url, clusterUrl, connectionMetadata, announcementSubChannel, hello;
	private volatile String sessionId;
	private volatile boolean isConnected;
	private volatile boolean closing;
	private volatile PrintWriter out;
	private final Map<String, OnMessage> channels = new ConcurrentHashMap<String, OnMessage>();
	/** Whether each channel is subscribed again after a reconnect. */
	private final Map<String, Boolean> kept = new ConcurrentHashMap<String, Boolean>();

	public void connect(String appKey, String authToken) {
		if (url == null) {
			url = clusterUrl;
		}
		if (url == null) {
			raise("No url or cluster url set");
			return;
		}
		hello = "connect " + appKey + " " + authToken;
		closing = false;
		new Thread(this).start();
	}

	/** Keeps the connection, connecting again after a loss, until disconnect. */
	public void run() {
		for (boolean retry = false; !closing; retry = true) {
			try {
				if (retry) {
					onReconnecting.run(this);
					Thread.sleep(1000);
				}
				URI uri = new URI(url);
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), connectionTimeout);
				out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
				out.println(hello);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					receive(line.split(" ", 3), retry);
				}
			} catch (Exception e) {
				if (!isConnected && !retry) {
					raise(e.getMessage());
				}
			}
			isConnected = false;
		}
		onDisconnected.run(this);
	}

	private void receive(String[] line, boolean retry) {
		if (line[0].equals("connected")) {
			sessionId = line[1];
			isConnected = true;
			if (!retry) {
				onConnected.run(this);
				return;
			}
			for (String channel : channels.keySet()) {
				if (kept.get(channel)) {
					out.println("subscribe " + channel);
				} else {
					channels.remove(channel);
				}
			}
			onReconnected.run(this);
		} else if (line[0].equals("subscribed")) {
			onSubscribed.run(this, line[1]);
		} else if (line[0].equals("unsubscribed")) {
			onUnsubscribed.run(this, line[1]);
		} else if (line[0].equals("message") && channels.containsKey(line[1])) {
			channels.get(line[1]).run(this, line[1], line[2]);
		}
	}

	private boolean connected() {
		if (!isConnected) {
			raise("Not connected");
		}
		return isConnected;
	}

	private void raise(String message) {
		onException.run(this, new Exception(message));
	}

	public void disconnect() {
		if (connected()) {
			closing = true;
			out.println("disconnect");
		}
	}

	public void subscribe(String channel, boolean subscribeOnReconnect, OnMessage onMessage) {
		if (connected()) {
			channels.put(channel, onMessage);
			kept.put(channel, subscribeOnReconnect);
			out.println("subscribe " + channel);
		}
	}

	public void unsubscribe(String channel) {
		if (connected()) {
			channels.remove(channel);
			out.println("unsubscribe " + channel);
		}
	}

	public void send(String channel, String message) {
		if (connected()) {
			out.println("send " + channel + " " + message);
		}
	}

	public String getSessionId() { return sessionId; }
	public boolean getIsConnected() { return isConnected; }
	public int getId() { return id; }
	public void setId(int arg) { id = arg; }
	public String getUrl() { return url; }
	public void setUrl(String arg) { url = arg; }
	public String getClusterUrl() { return clusterUrl; }
	public void setClusterUrl(String arg) { clusterUrl = arg; }
	public int getHeartbeatTime() { return heartbeatTime; }
	public void setHeartbeatTime(int arg) { heartbeatTime = arg; }
	public int getHeartbeatFails() { return heartbeatFails; }
	public void setHeartbeatFails(int arg) { heartbeatFails = arg; }
	public boolean getHeartbeatActive() { return heartbeatActive; }
	public void setHeartbeatActive(boolean arg) { heartbeatActive = arg; }
	public int getConnectionTimeout() { return connectionTimeout; }
	public void setConnectionTimeout(int arg) { connectionTimeout = arg; }
	public String getConnectionMetadata() { return connectionMetadata; }
	public void setConnectionMetadata(String arg) { connectionMetadata = arg; }
	public String getAnnouncementSubChannel() { return announcementSubChannel; }
	public void setAnnouncementSubChannel(String arg) { announcementSubChannel = arg; }
}
