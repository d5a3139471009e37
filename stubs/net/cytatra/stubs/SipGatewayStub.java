/*
 * Two threads run the gateway. One reads SIP datagrams and answers a ringing INVITE once
 * answerDelay has passed, checking only when its 50 ms receive wait times out; the other reads
 * RTP. The SIP handler and the public methods synchronize on the object, so the dialog fields
 * (Call-ID, tags, CSeq counter, answered) are shared by calls the client places and calls the stub
 * places. call, hangUp and options address the contact kept from the last authorized REGISTER, so
 * the client must register first. A final response to an INVITE is acknowledged and records
 * whether the dialog was answered. A repeat INVITE on the answered Call-ID gets 200 with SDP and
 * is not challenged.
 */
package net.cytatra.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;

/**
 * STAND-IN for the operator's SIP gateway and registrar, and the phones behind it, which can't be
 * had here. It listens on UDP at 127.0.0.1 for one account: it challenges REGISTER and INVITE
 * with digest and checks the answer with its own MD5, keeps the registered contact, rings and
 * answers every number after answerDelay ms (486 for a busy one), ends calls with BYE and CANCEL,
 * and can itself call the client, hang up and send OPTIONS. Its RTP port echoes audio back and
 * records the keypad digits sent as telephone-events. Each message is printed and logged.
 */
public class SipGatewayStub implements Closeable {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String REALM = "stub";

	private final DatagramSocket socket;
	private final DatagramSocket rtp;
	private final String user;
	private final String password;
	private final List<String> log = new ArrayList<String>();
	private final StringBuffer digits = new StringBuffer();
	private final Set<String> busy = new HashSet<String>();
	public volatile long answerDelay = 300;

	private InetSocketAddress contact;
	private String nonce;
	private String tag;
	private SipRequestMessage pendingInvite;
	private long answerAt;
	/** The dialog in progress, as this side writes its requests. */
	private String callId;
	private String dialogFrom;
	private String dialogTo;
	private boolean answered;
	private int cseq;

	public SipGatewayStub(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		socket = new DatagramSocket(port, local);
		socket.setSoTimeout(50);
		rtp = new DatagramSocket(0, local);
		new Thread(this::receiveSip, "SipGatewayStub").start();
		new Thread(this::receiveRtp, "SipGatewayStub-RTP").start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public int getRtpPort() {
		return rtp.getLocalPort();
	}

	public synchronized List<String> getLog() {
		return new ArrayList<String>(log);
	}

	public String getDigits() {
		return digits.toString();
	}

	public synchronized InetSocketAddress getContact() {
		return contact;
	}

	public synchronized void setBusy(String number) {
		busy.add(number);
	}

	/** Calls the registered client from the given number. */
	public synchronized void call(String from) throws IOException {
		callId = hex(16);
		tag = hex(8);
		dialogFrom = "<sip:" + from + "@127.0.0.1:" + getPort() + ">;tag=" + tag;
		dialogTo = "<sip:" + user + "@127.0.0.1>";
		answered = false;
		send(request("INVITE", sdp()), contact);
	}

	/** Ends the call in progress: CANCEL while the client still rings, BYE once answered. */
	public synchronized void hangUp() throws IOException {
		send(request(answered ? "BYE" : "CANCEL", null), contact);
	}

	public synchronized void options() throws IOException {
		send(request("OPTIONS", null), contact);
	}

	@Override
	public void close() {
		socket.close();
		rtp.close();
	}

	private void receiveSip() {
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				socket.receive(packet);
				handle(packet);
			} catch (SocketTimeoutException e) {
				answerIfDue();
			} catch (IOException e) {
				return;
			}
		}
	}

	private synchronized void handle(DatagramPacket packet) throws IOException {
		String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		System.out.println("[SipGatewayStub] from " + packet.getSocketAddress() + "\n" + text);
		InetSocketAddress peer = (InetSocketAddress) packet.getSocketAddress();
		if (text.startsWith("SIP/")) {
			SipResponseMessage response = new SipResponseMessage(packet.getData());
			String method = response.getHeader("CSeq").split(" ")[1];
			log.add(response.getStatusCode() + " " + method);
			if (method.equals("INVITE") && response.getStatusCode() >= 200) {
				answered = response.getStatusCode() == 200;
				dialogTo = response.getHeader("To");
				send(request("ACK", null), peer);
			}
			return;
		}
		SipRequestMessage request = new SipRequestMessage(packet.getData());
		String method = request.getMethod();
		log.add(method);
		if (method.equals("REGISTER") && authorized(request, peer)) {
			contact = peer;
			send(response(request, peer, 200, "OK"), peer);
		} else if (method.equals("INVITE") && request.getHeader("Call-ID").equals(callId) && answered) {
			send(withSdp(response(request, peer, 200, "OK")), peer);
		} else if (method.equals("INVITE") && authorized(request, peer)) {
			tag = hex(8);
			send(response(request, peer, 100, "Trying"), peer);
			if (busy.contains(find(request.toString(), "INVITE sip:([^@]*)@"))) {
				send(response(request, peer, 486, "Busy Here"), peer);
				return;
			}
			send(response(request, peer, 180, "Ringing"), peer);
			pendingInvite = request;
			answerAt = System.currentTimeMillis() + answerDelay;
		} else if (method.equals("BYE") || method.equals("CANCEL")) {
			send(response(request, peer, 200, "OK"), peer);
			if (pendingInvite != null && method.equals("CANCEL")) {
				send(response(pendingInvite, peer, 487, "Request Terminated"), peer);
				pendingInvite = null;
			}
			callId = null;
		}
	}

	private synchronized void answerIfDue() {
		if (pendingInvite != null && System.currentTimeMillis() >= answerAt) {
			SipRequestMessage invite = pendingInvite;
			pendingInvite = null;
			callId = invite.getHeader("Call-ID");
			dialogFrom = invite.getHeader("To") + ";tag=" + tag;
			dialogTo = invite.getHeader("From");
			answered = true;
			try {
				send(withSdp(response(invite, contact, 200, "OK")), contact);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the digest in the request against the account, and answers with a fresh challenge
	 * (401) when there is none or its nonce is not the current one, or with 403 when it is wrong.
	 */
	private boolean authorized(SipRequestMessage request, InetSocketAddress peer) throws IOException {
		String auth = request.getHeader("Authorization");
		if (auth == null) {
			auth = request.getHeader("Proxy-Authorization");
		}
		if (auth == null || !param(auth, "nonce").equals(nonce)) {
			nonce = hex(16);
			SipResponseMessage challenge = response(request, peer, 401, "Unauthorized");
			challenge.addHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce
					+ "\", opaque=\"" + hex(8) + "\", algorithm=MD5");
			send(challenge, peer);
			return false;
		}
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(request.getMethod() + ":" + param(auth, "uri"));
		if (!user.equals(param(auth, "username")) || !md5(ha1 + ":" + nonce + ":" + ha2).equals(param(auth, "response"))) {
			send(response(request, peer, 403, "Forbidden"), peer);
			return false;
		}
		return true;
	}

	private SipResponseMessage response(SipRequestMessage request, InetSocketAddress peer, int code, String reason) {
		SipResponseMessage response = new SipResponseMessage(code, reason);
		response.addHeader("Via", request.getHeader("Via") + ";received=" + peer.getAddress().getHostAddress() + ";rport=" + peer.getPort());
		response.addHeader("From", request.getHeader("From"));
		String to = request.getHeader("To");
		response.addHeader("To", to.contains("tag=") ? to : to + ";tag=" + tag);
		response.addHeader("Call-ID", request.getHeader("Call-ID"));
		response.addHeader("CSeq", request.getHeader("CSeq"));
		return response;
	}

	private SipRequestMessage request(String method, String sdp) {
		SipRequestMessage request = new SipRequestMessage(method, "sip:" + user + "@" + contact.getAddress().getHostAddress() + ":" + contact.getPort());
		request.addHeader("Via", "SIP/2.0/UDP 127.0.0.1:" + getPort() + ";branch=z9hG4bK" + hex(10));
		request.addHeader("Max-Forwards", "70");
		request.addHeader("From", dialogFrom);
		request.addHeader("To", dialogTo);
		request.addHeader("Call-ID", callId != null ? callId : hex(16));
		boolean sameTransaction = method.equals("ACK") || method.equals("CANCEL");
		request.addHeader("CSeq", (sameTransaction ? cseq : ++cseq) + " " + method);
		if (sdp != null) {
			request.addHeader("Content-Type", "application/sdp");
			request.setSdpContent(sdp);
		}
		return request;
	}

	private SipResponseMessage withSdp(SipResponseMessage response) {
		response.addHeader("Contact", "<sip:" + user + "@127.0.0.1:" + getPort() + ">");
		response.addHeader("Content-Type", "application/sdp");
		response.setSdpContent(sdp());
		return response;
	}

	private String sdp() {
		return "v=0\r\no=stub 0 0 IN IP4 127.0.0.1\r\ns=stub\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio " + rtp.getLocalPort() + " RTP/AVP 8 101\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
	}

	private void send(Object message, InetSocketAddress to) throws IOException {
		byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
		System.out.println("[SipGatewayStub] to " + to + "\n" + message);
		socket.send(new DatagramPacket(data, data.length, to));
	}

	/**
	 * Audio (payload 8) goes back where it came from; a telephone-event (payload 101) end packet
	 * adds its digit once, its repeats sharing the timestamp.
	 */
	private void receiveRtp() {
		long lastEvent = -1;
		while (!rtp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				rtp.receive(packet);
			} catch (IOException e) {
				continue;
			}
			byte[] data = packet.getData();
			int payloadType = data[1] & 0x7f;
			long timestamp = ((data[4] & 0xffL) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
			try {
				if (payloadType == 8) {
					rtp.send(packet);
				} else if (payloadType == 101 && (data[13] & 0x80) != 0 && timestamp != lastEvent) {
					lastEvent = timestamp;
					digits.append("0123456789*#ABCD".charAt(data[12]));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String param(String header, String name) {
		String value = find(header, "[\\s,;]" + name + "=\"?((?<=\")[^\"]*|[^\",;]*)");
		return value == null ? "" : value;
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String hex(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return toHex(random);
	}

	private static String md5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
