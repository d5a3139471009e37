/*
 * Four string fields copied from a challenge header and read back when the authorized request is
 * built; all stay null until set. CallRegister and CallSession extend it, so each keeps its own
 * challenge.
 */
package net.cytatra.sip;

/**
 * The realm, nonce, opaque and algorithm of a digest challenge (WWW-Authenticate or
 * Proxy-Authenticate), kept for the request that answers it.
 */
public class DigestChallenge {

	private String realm;
	private String nonce;
	private String opaque;
	private String algorithm;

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
}
