// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnSubscribed {
	void run(OrtcClient sender, String channel);
}
