/*
 * Adds the method and URI to the shared header and body handling, for messages both built and
 * received.
 */
package net.cytatra.sip;

/**
 * A SIP request: "METHOD uri SIP/2.0", the headers and an optional SDP body.
 */
public class SipRequestMessage extends SipMessage {

	private final String method;
	private final String uri;

	public SipRequestMessage(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	/**
	 * Parses a datagram as SIPClient.run() receives it.
	 */
	public SipRequestMessage(byte[] datagram) {
		// Splits on single spaces: [0] is the method and [1] the URI. The version token is
		// dropped, and toString always writes SIP/2.0. A request line with no space gives an empty
		// URI.
		String[] requestLine = parse(datagram).split(" ");
		method = requestLine[0];
		uri = requestLine.length > 1 ? requestLine[1] : "";
	}

	public String getMethod() {
		return method;
	}

	@Override
	public String toString() {
		return toString(method + " " + uri + " SIP/2.0");
	}
}
