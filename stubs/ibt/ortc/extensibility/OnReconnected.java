// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnReconnected {
	void run(OrtcClient sender);
}
