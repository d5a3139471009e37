package net.cytatra.sip;

/**
 * The registrar's digest challenge, and the address and port that it saw this client at (the
 * received and rport of the Via in its 200 OK).
 */
public class CallRegister {

	private String realm;
	private String nonce;
	private String opaque;
	private String algorithm;
	private String ipReceived;
	private String rport;

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getOpaque() {
		return opaque;
	}

	public void setOpaque(String opaque) {
		this.opaque = opaque;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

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
