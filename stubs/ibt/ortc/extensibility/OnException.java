// Stand-in: a messaging client callback.
package ibt.ortc.extensibility;

public interface OnException {
	void run(OrtcClient sender, Exception ex);
}
