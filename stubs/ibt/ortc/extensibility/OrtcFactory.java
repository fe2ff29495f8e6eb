// Stand-in: the messaging client library's factory.
package ibt.ortc.extensibility;

public class OrtcFactory {
	public OrtcClient createClient() {
		return new OrtcClient();
	}
}
