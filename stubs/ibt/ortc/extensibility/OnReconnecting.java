// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnReconnecting {
	void run(OrtcClient sender);
}
