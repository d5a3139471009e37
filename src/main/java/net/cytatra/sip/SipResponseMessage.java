/*
 * Adds the status code and reason to the shared header and body handling, for messages both built
 * and received.
 */
package net.cytatra.sip;

/**
 * A SIP response: "SIP/2.0 code reason", the headers and an optional SDP body.
 */
public class SipResponseMessage extends SipMessage {

	private final int statusCode;
	private final String reason;

	public SipResponseMessage(int statusCode, String reason) {
		this.statusCode = statusCode;
		this.reason = reason;
	}

	/**
	 * Parses a datagram as SIPClient.run() receives it.
	 */
	public SipResponseMessage(byte[] datagram) {
		// The limit of 3 keeps spaces in the reason: "SIP/2.0 183 Session Progress" gives 183 and
		// "Session Progress". A non-numeric code throws NumberFormatException, and a one-token
		// line throws ArrayIndexOutOfBoundsException.
		String[] statusLine = parse(datagram).split(" ", 3);
		statusCode = Integer.parseInt(statusLine[1]);
		reason = statusLine.length > 2 ? statusLine[2] : "";
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return toString("SIP/2.0 " + statusCode + " " + reason);
	}
}
