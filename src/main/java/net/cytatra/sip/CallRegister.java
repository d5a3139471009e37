/*
 * Adds to the digest fields the address and port that the registrar reported, kept as strings as
 * read from the Via; both stay null until set.
 */
package net.cytatra.sip;

/**
 * The registrar's digest challenge, and the address and port that it saw this client at (the
 * received and rport of the Via in its 200 OK).
 */
public class CallRegister extends DigestChallenge {

	private String ipReceived;
	private String rport;

	public String getIpReceived() {
		return ipReceived;
	}

	public void setIpReceived(String ipReceived) {
		this.ipReceived = ipReceived;
	}

	public String getRport() {
		return rport;
	}

	public void setRport(String rport) {
		this.rport = rport;
	}
}
