/*
 * Computes the response value once, in the constructor, from the challenge and the credentials;
 * getDigest returns it as a 32-character hex string.
 */
package net.cytatra.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * RFC 2617 digest without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)), in lower-case
 * hex.
 */
public class DigestAuthentication {

	private final String digest;

	public DigestAuthentication(String username, String realm, String password, String method, String uri, String nonce) {
		String ha1 = md5(username + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		digest = md5(ha1 + ":" + nonce + ":" + ha2);
	}

	public String getDigest() {
		return digest;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// The 0xff mask keeps negative bytes from sign-extending, and %02x pads, so 0x05
				// gives "05" and every result has 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
