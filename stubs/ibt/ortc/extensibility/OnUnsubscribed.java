// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnUnsubscribed {
	void run(OrtcClient sender, String channel);
}
