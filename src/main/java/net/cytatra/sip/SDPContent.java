/*
 * Appends lines without checking keys or their order, so callers must add v, o, s, c, t, m and a
 * lines in the order SDP requires.
 */
package net.cytatra.sip;

/**
 * An SDP body built line by line: each parameter becomes "key=value" and CRLF, in the order added,
 * so several "a" lines stay apart.
 */
public class SDPContent {

	private final StringBuilder lines = new StringBuilder();

	public void addParameter(String key, String value) {
		lines.append(key).append('=').append(value).append("\r\n");
	}

	@Override
	public String toString() {
		return lines.toString();
	}
}
