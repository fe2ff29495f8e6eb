// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnConnected {
	void run(OrtcClient sender);
}
