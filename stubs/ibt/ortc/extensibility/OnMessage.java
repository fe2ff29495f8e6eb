// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnMessage {
	void run(OrtcClient sender, String channel, String message);
}
