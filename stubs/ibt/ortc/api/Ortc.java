// Stand-in: the messaging client library's entry point.
package ibt.ortc.api;

import ibt.ortc.extensibility.OrtcFactory;

public class Ortc {
	public OrtcFactory loadOrtcFactory(String name) {
		return new OrtcFactory();
	}
}
