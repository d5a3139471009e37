/*
 * Runs a Caller on its own thread against a local SIP gateway on 127.0.0.1. Each test checks two
 * things: the exact list of events its CallListener receives, and the messages the gateway logs.
 * Every test first registers with a chosen password, then places, answers, rejects or ends calls
 * through sendEvent or the gateway's call and hangUp. tearDown stops the Caller and then closes
 * the gateway.
 */
package net.cytatra.voip.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import net.cytatra.sip.CallSession;
import net.cytatra.softphone.NetworkSettings;
import net.cytatra.stubs.SipGatewayStub;

/**
 * The Caller through the given SIPClient against the SIP gateway stand-in.
 */
public class CallerTest {

	private SipGatewayStub gateway;
	private Caller caller;
	private final Recorder told = new Recorder();

	/** A CallListener that writes down what it is told. */
	static class Recorder implements CallListener {
		/**
		 * Compared whole as a string in each test, so both the order of events and the absence of
		 * extra ones are checked.
		 */
		final List<String> events = new ArrayList<String>();
		CallSession started;

		synchronized void add(String event) {
			events.add(event);
		}

		public void register(boolean isRegister) { add("register " + isRegister); }
		public void callMessage(int msg) { add("message " + msg); }
		public void callMessage(String msg) { add("message " + msg); }
		/**
		 * Kept so tests can check the call type and remote RTP address after callStart.
		 */
		public void callStart(CallSession callSession) { started = callSession; add("callStart"); }
		public void callStop() { add("callStop"); }
		public void callIncoming(String number) { add("callIncoming " + number); }
		/**
		 * Recorded by its toString, matched in the tests against names such as START_RING and
		 * STOP_TONE.
		 */
		public void playAudio(Caller.CallAudioState state) { add(state.toString()); }
		public void ringing() { add("ringing"); }

		/**
		 * Polls every 50 ms for at most 100 rounds, about five seconds, then fails showing what
		 * arrived. The lock is held only for the check, so the Caller's thread can add while this
		 * sleeps.
		 */
		void await(String event) throws InterruptedException {
			for (int i = 0; i < 100; i++) {
				synchronized (this) {
					if (events.contains(event)) {
						return;
					}
				}
				Thread.sleep(50);
			}
			fail(event + " not in " + events);
		}
	}

	private void start(String password) throws Exception {
		// Port 0 lets the gateway bind any free port, which the settings read back through
		// getPort.
		gateway = new SipGatewayStub(0, "1001", "secret");
		CallerSettings settings = new CallerSettings("127.0.0.1", gateway.getPort(), "", 30000, "1001", "alice", password);
		caller = new Caller(settings, new NetworkSettings(InetAddress.getByName("127.0.0.1"), "wifi"), told);
		new Thread(caller, "CallThread").start();
		// A matching password must give register true and any other register false, so each test
		// begins once registration has settled.
		told.await("register " + password.equals("secret"));
	}

	private void awaitLog(String entry) throws InterruptedException {
		// Same bounds as Recorder.await, but on a copy of the gateway log; the assert repeats the
		// check so a timeout fails with the log shown.
		for (int i = 0; i < 100 && !gateway.getLog().toString().contains(entry); i++) {
			Thread.sleep(50);
		}
		assertTrue(entry + " not in " + gateway.getLog(), gateway.getLog().toString().contains(entry));
	}

	@After
	public void tearDown() {
		caller.stopCaller();
		// Closing the sockets also ends both gateway threads through their closed-socket loop
		// checks.
		gateway.close();
	}

	@Test
	public void registerIsRefusedForAWrongPassword() throws Exception {
		start("wrong");
		assertEquals("[register false]", told.events.toString());
	}

	@Test
	public void outgoingCallAnsweredThenHungUp() throws Exception {
		start("secret");
		caller.sendEvent(new CallEventInvite("5551234", "", 3600));
		told.await("callStart");
		assertEquals(CallSession.CallType.OUTGOING, told.started.getCallType());
		assertEquals("127.0.0.1", told.started.getRemoteRtpAddress());
		caller.sendEvent(new CallEventHandUp());
		told.await("callStop");
		awaitLog("BYE");
		assertEquals("[register true, ringing, START_RINGBACK_TONE, STOP_TONE, callStart, callStop]", told.events.toString());
	}

	@Test
	public void outgoingCallCancelledWhileRinging() throws Exception {
		start("secret");
		// With a 60 s answer delay the gateway stays at 180 Ringing, so the hang-up has to go out
		// as CANCEL.
		gateway.answerDelay = 60000;
		caller.sendEvent(new CallEventInvite("5551234", "", 3600));
		told.await("ringing");
		caller.sendEvent(new CallEventHandUp());
		// The log must end with CANCEL and then the client's ACK to the gateway's 487 for the
		// pending INVITE.
		awaitLog("CANCEL, ACK]");
		assertEquals("[register true, ringing, START_RINGBACK_TONE, STOP_TONE, callStop]", told.events.toString());
	}

	@Test
	public void busyNumber() throws Exception {
		start("secret");
		// The gateway matches the user part of the INVITE request URI, so 600 gets 486 right after
		// 100 Trying and never rings.
		gateway.setBusy("600");
		caller.sendEvent(new CallEventInvite("600", "", 3600));
		told.await("callStop");
		assertEquals("[register true, STOP_TONE, START_BUSY_TONE, message 486 Busy Here, callStop]", told.events.toString());
	}

	@Test
	public void incomingCallAnsweredThenEndedByTheFarEnd() throws Exception {
		start("secret");
		gateway.call("5559876");
		told.await("START_RING");
		caller.sendEvent(new CallEventAnswer());
		told.await("callStart");
		assertEquals(CallSession.CallType.INCOMING, told.started.getCallType());
		// Logged when the client's 200 reaches the gateway, which then marks the call answered, so
		// hangUp below sends BYE rather than CANCEL.
		awaitLog("200 INVITE");
		gateway.hangUp();
		told.await("callStop");
		awaitLog("200 BYE");
		assertEquals("[register true, callIncoming 5559876, START_RING, STOP_RING, callStart, callStop]", told.events.toString());
	}

	@Test
	public void incomingCallRejected() throws Exception {
		start("secret");
		gateway.call("5559876");
		told.await("START_RING");
		caller.sendEvent(new CallEventHandUp());
		// Declining a ringing incoming call must go out as a 480 final response.
		awaitLog("480 INVITE");
		assertEquals("[register true, callIncoming 5559876, START_RING, STOP_RING, callStop]", told.events.toString());
	}

	@Test
	public void farEndCancelAndOptions() throws Exception {
		start("secret");
		gateway.call("5559876");
		told.await("START_RING");
		// The call is not answered yet, so this sends CANCEL, which the client must answer with
		// 200.
		gateway.hangUp();
		told.await("callStop");
		awaitLog("200 CANCEL");
		gateway.options();
		awaitLog("200 OPTIONS");
		assertEquals("[register true, callIncoming 5559876, START_RING, STOP_RING, callStop]", told.events.toString());
	}
}
