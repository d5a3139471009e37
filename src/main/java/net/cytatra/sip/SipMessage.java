/*
 * Keeps headers as name-value pairs in a list, so order and duplicates such as several Via lines
 * survive. parse() fills them from a datagram, and toString(firstLine) writes them back, with the
 * subclasses supplying the first line.
 */
package net.cytatra.sip;

import java.util.ArrayList;
import java.util.List;

/**
 * What requests and responses share: headers in the order added, and an SDP body. toString() gives
 * the wire text after the first line, with Content-Length counted from the body.
 */
abstract class SipMessage {

	private final List<String[]> headers = new ArrayList<String[]>();
	private String sdpContent = "";

	/**
	 * Parses a received datagram: the first line is returned, CRLF lines "Name: value" follow, and
	 * the body starts after the blank line. The NUL padding of the receive buffer is dropped.
	 */
	String parse(byte[] datagram) {
		// Decoded with the platform's default charset.
		String text = new String(datagram);
		int end = text.indexOf('\0');
		if (end >= 0) {
			text = text.substring(0, end);
		}
		// With no blank line there is no body, and sdpContent stays empty.
		int blank = text.indexOf("\r\n\r\n");
		if (blank >= 0) {
			sdpContent = text.substring(blank + 4);
			text = text.substring(0, blank);
		}
		String[] lines = text.split("\r\n");
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Lines without a colon, or starting with one, are dropped. Content-Length is skipped
			// because toString writes its own, which would otherwise appear twice.
			if (colon > 0 && !lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		return lines[0];
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] {name, value});
	}

	/**
	 * Header names are case-insensitive; the first header of that name is returned, or null.
	 */
	public String getHeader(String name) {
		for (String[] header : headers) {
			if (header[0].equalsIgnoreCase(name)) {
				return header[1];
			}
		}
		return null;
	}

	public void setSdpContent(String sdpContent) {
		this.sdpContent = sdpContent;
	}

	public String getSdpContent() {
		return sdpContent;
	}

	String toString(String firstLine) {
		StringBuilder text = new StringBuilder(firstLine).append("\r\n");
		for (String[] header : headers) {
			text.append(header[0]).append(": ").append(header[1]).append("\r\n");
		}
		// Counted in bytes, not characters.
		text.append("Content-Length: ").append(sdpContent.getBytes().length).append("\r\n\r\n");
		return text.append(sdpContent).toString();
	}
}
