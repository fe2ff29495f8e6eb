// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnDisconnected {
	void run(OrtcClient sender);
}
