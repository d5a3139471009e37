/*
 * Drives a real SIPClient against a plain UDP socket on the loopback address and parses the
 * datagrams it sends. The tests check registration with a digest, a call put on hold and then
 * ended, and the delivery of incoming datagrams to a listener. Each test gets a fresh socket on a
 * free port and a fresh client.
 */
package net.cytatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SIPClient as it is, with this test's UDP socket on 127.0.0.1 as the gateway.
 */
public class SIPClientTest {

	private DatagramSocket gateway;
	private SIPClient client;

	@Before
	public void setUp() throws Exception {
		gateway = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The five-second timeout makes a datagram that never arrives fail the test instead of
		// hanging it.
		gateway.setSoTimeout(5000);
		// Local RTP port 30000 is the port the hold SDP must offer; 1001 is the number, and alice
		// and secret are the credentials.
		client = new SIPClient("127.0.0.1", gateway.getLocalPort(), "", 30000, "1001", "alice", "secret");
	}

	@After
	public void tearDown() {
		client.close();
		gateway.close();
	}

	private DatagramPacket receive() throws Exception {
		// Large enough for every message these tests expect. getData() returns the whole buffer,
		// trailing zeros included, and that is what SipRequestMessage parses.
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		gateway.receive(packet);
		return packet;
	}

	private static String md5(String text) throws Exception {
		// Hex of the MD5 digest, padded to 32 digits because BigInteger drops leading zero bytes.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	@Test
	public void registerThenAnswerTheChallengeWithTheDigest() throws Exception {
		client.register();
		SipRequestMessage first = new SipRequestMessage(receive().getData());
		assertEquals("REGISTER", first.getMethod());
		assertEquals("1 REGISTER", first.getHeader("CSeq"));
		String callId = first.getHeader("call-id");
		assertNotNull(callId);
		assertTrue(first.getHeader("Via").startsWith("SIP/2.0/UDP 127.0.0.1:"));

		CallRegister challenge = new CallRegister();
		challenge.setRealm("gw");
		challenge.setNonce("abc123");
		client.registerWWW(challenge);
		SipRequestMessage second = new SipRequestMessage(receive().getData());
		assertEquals(callId, second.getHeader("Call-ID"));
		assertEquals("2 REGISTER", second.getHeader("CSeq"));
		// Every request gets a new Via, while the Call-ID stays the same and the CSeq goes from 1
		// to 2.
		assertNotEquals(first.getHeader("Via"), second.getHeader("Via"));
		String uri = "sip:127.0.0.1:" + gateway.getLocalPort() + ";transport=TCP";
		// HA1 is built from 1001:gw:secret, so the number, not alice, serves as the digest user,
		// and the URI ends in transport=TCP, matching what SIPClient builds.
		String expected = md5(md5("1001:gw:secret") + ":abc123:" + md5("REGISTER:" + uri));
		assertTrue(second.getHeader("Authorization").contains("response=\"" + expected + "\""));
	}

	@Test
	public void callPutOnHoldThenHungUp() throws Exception {
		CallSession call = new CallSession("5551234", CallSession.CallType.OUTGOING);
		CallRegister register = new CallRegister();
		client.invite(call, register);
		SipRequestMessage invite = new SipRequestMessage(receive().getData());
		client.inviteHold(call, register, true);
		SipRequestMessage hold = new SipRequestMessage(receive().getData());
		assertNotEquals(invite.getHeader("Via"), hold.getHeader("Via"));
		// The hold re-INVITE still offers local port 30000 with payload types 8 and 101.
		assertTrue(hold.getSdpContent().contains("m=audio 30000 RTP/AVP 8 101"));
		client.bye(call, register);
		SipRequestMessage bye = new SipRequestMessage(receive().getData());
		assertEquals("BYE", bye.getMethod());
		int holdCSeq = Integer.parseInt(hold.getHeader("CSeq").split(" ")[0]);
		// The BYE's CSeq must be one past the re-INVITE's, so a hold at 2 gives "3 BYE".
		assertEquals((holdCSeq + 1) + " BYE", bye.getHeader("CSeq"));
	}

	@Test
	public void receivedMessagesReachTheListener() throws Exception {
		LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		client.addListener(new SIPClientListener() {
			public void recvSipResponseMessage(SipResponseMessage message) {
				received.add(message);
			}

			public void recvSipRequestMessage(SipRequestMessage message) {
				received.add(message);
			}
		});
		client.start();
		client.register();
		// Receiving the REGISTER reveals the client's source address, so the crafted datagrams go
		// back to the port it listens on.
		DatagramPacket register = receive();
		String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 8\r\n";
		String[] datagrams = {
				"SIP/2.0 180 Ringing\r\nCall-ID: one\r\nCSeq: 2 INVITE\r\nContent-Length: 0\r\n\r\n",
				"INVITE sip:alice@127.0.0.1 SIP/2.0\r\ncall-id: two\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp};
		for (String datagram : datagrams) {
			// datagram.length() serves as the byte count because the texts are ASCII.
			gateway.send(new DatagramPacket(datagram.getBytes(), datagram.length(), register.getSocketAddress()));
		}

		// The response and the request arrive in the order they were sent; reading call-id back as
		// Call-id and Call-ID shows that header names match regardless of case.
		SipResponseMessage response = (SipResponseMessage) received.poll(5, TimeUnit.SECONDS);
		assertEquals(180, response.getStatusCode());
		assertEquals("one", response.getHeader("Call-id"));
		SipRequestMessage request = (SipRequestMessage) received.poll(5, TimeUnit.SECONDS);
		assertEquals("INVITE", request.getMethod());
		assertEquals("two", request.getHeader("Call-ID"));
		assertEquals(sdp, request.getSdpContent());
	}
}
