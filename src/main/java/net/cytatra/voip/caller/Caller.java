/*
 * Runs a single-threaded SIP loop. App events from sendEvent and messages from SIPClient's
 * listener callbacks all go into one queue, and run() takes them out and dispatches them by type.
 * Only that loop reads or changes callSession, callRegister and registerAuthorized, so they need
 * no locking. A registration is queued first when run() starts, and its digest fields are kept in
 * callRegister for later INVITEs. A call lives in callSession from its INVITE until endCall(),
 * which clears it and tells the listener.
 */
package net.cytatra.voip.caller;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cytatra.sip.CallRegister;
import net.cytatra.sip.CallSession;
import net.cytatra.sip.DigestChallenge;
import net.cytatra.sip.SIPClient;
import net.cytatra.sip.SIPClientListener;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;
import net.cytatra.softphone.NetworkSettings;

/**
 * The SIP user agent: registers through SIPClient, places, takes and ends calls, and tells the
 * CallListener. The app's events and the gateway's messages are handled one at a time, in the
 * order they come, on the thread that runs run().
 */
public class Caller implements Runnable, SIPClientListener {

	public enum CallAudioState { START_RING, STOP_RING, START_RINGBACK_TONE, START_BUSY_TONE, STOP_TONE }

	private final SIPClient sipClient;
	private final NetworkSettings networkSettings;
	private final CallListener listener;
	/**
	 * Filled from any thread by sendEvent and the SIPClient callbacks and drained only by run();
	 * it has no set capacity, so adding does not wait.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	/**
	 * Holds the REGISTER challenge and the received and rport values from the 200's Via, and is
	 * passed to every invite and to bye on outgoing calls.
	 */
	private final CallRegister callRegister = new CallRegister();
	/**
	 * The current call, null when there is none; its start time stays 0 until it is answered.
	 */
	private CallSession callSession;
	/**
	 * Set once the credentials are sent, so that a second challenge counts as a refusal.
	 */
	private boolean registerAuthorized;
	/**
	 * Volatile because stopCaller clears it from another thread; the loop sees the change within
	 * one 200 ms poll.
	 */
	private volatile boolean run = true;

	public Caller(CallerSettings cs, NetworkSettings ns, CallListener listener) throws SocketException, UnknownHostException {
		sipClient = new SIPClient(cs.getSIPGatewayHostname(), cs.getSIPGatewayPort(), cs.getSIPGatewayPrefix(),
				cs.getLocalRTPPort(), cs.getSrcNumber(), cs.getUsername(), cs.getPassword());
		sipClient.addListener(this);
		networkSettings = ns;
		this.listener = listener;
	}

	/**
	 * Callable from any thread. The event is handled later on the run() thread and is dropped
	 * there if its guard fails, for example a CallEventInvite while a call exists.
	 */
	public void sendEvent(Object event) {
		events.add(event);
	}

	public void stopCaller() {
		run = false;
		sipClient.close();
	}

	@Override
	public void recvSipResponseMessage(SipResponseMessage sipResponseMessage) {
		events.add(sipResponseMessage);
	}

	@Override
	public void recvSipRequestMessage(SipRequestMessage sipRequestMessage) {
		events.add(sipRequestMessage);
	}

	@Override
	public void run() {
		sipClient.setLocalIpAddress(networkSettings.getLocalIpAddress().getHostAddress());
		sipClient.start();
		// Queued rather than called directly, so the first registration takes the same path as
		// later ones and also resets registerAuthorized.
		events.add(new CallEventRegisterInSleep());
		while (run) {
			try {
				// The timeout makes the loop recheck the run flag at least every 200 ms; a null
				// result matches no branch.
				Object event = events.poll(200, TimeUnit.MILLISECONDS);
				if (event instanceof SipResponseMessage) {
					response((SipResponseMessage) event);
				} else if (event instanceof SipRequestMessage) {
					request((SipRequestMessage) event);
				} else if (event instanceof CallEventRegisterInSleep) {
					registerAuthorized = false;
					sipClient.register();
				} else if (event instanceof CallEventInvite && callSession == null) {
					callSession = new CallSession(((CallEventInvite) event).getNumber(), CallSession.CallType.OUTGOING);
					sipClient.invite(callSession, callRegister);
				} else if (event instanceof CallEventHandUp && callSession != null) {
					hangUp();
				} else if (event instanceof CallEventAnswer && isRinging(CallSession.CallType.INCOMING)) {
					listener.playAudio(CallAudioState.STOP_RING);
					sipClient.sendResponseOKInvite(callSession.getInviteRequest());
					callSession.setStartCall(System.currentTimeMillis());
					listener.callStart(callSession);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void response(SipResponseMessage response) throws IOException {
		// CSeq has the form "<number> <method>", for example "2 REGISTER", so index 1 is the
		// method that the response answers.
		String method = response.getHeader("CSeq").split(" ")[1];
		int code = response.getStatusCode();
		// A 401 carries its challenge in WWW-Authenticate, and any other code is read from
		// Proxy-Authenticate; the value is used only for 401 and 407.
		String challenge = response.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
		if (method.equals("REGISTER")) {
			if (code == 200) {
				callRegister.setIpReceived(param(response.getHeader("Via"), "received"));
				callRegister.setRport(param(response.getHeader("Via"), "rport"));
				listener.register(true);
			} else if ((code == 401 || code == 407) && !registerAuthorized) {
				registerAuthorized = true;
				keep(challenge, callRegister);
				if (code == 401) {
					sipClient.registerWWW(callRegister);
				} else {
					sipClient.registerProxy(callRegister.getAlgorithm(), callRegister.getRealm(), callRegister.getNonce(), callRegister.getOpaque());
				}
			} else if (code >= 300) {
				listener.register(false);
			}
		} else if (method.equals("INVITE") && code >= 200 && code != 200) {
			sipClient.ack(response);
			// The 487 of a cancelled call finds no call left.
			if (callSession == null) {
				return;
			}
			// Retries the INVITE with credentials only while the session holds no nonce. Once
			// keep() has stored one, a further challenge ends the call like any other failure.
			if ((code == 401 || code == 407) && callSession.getNonce() == null) {
				keep(challenge, callSession);
				sipClient.invite(callSession, callRegister);
			} else {
				// On failure the ringback tone stops and the busy tone starts, and the message is
				// the code plus the reason, for example "486 Busy Here".
				listener.playAudio(CallAudioState.STOP_TONE);
				listener.playAudio(CallAudioState.START_BUSY_TONE);
				listener.callMessage(code + " " + response.getReason());
				endCall();
			}
		} else if (method.equals("INVITE") && callSession != null) {
			// The start-time check means only the first 200 opens the call; later copies get no
			// ACK or callStart here.
			if (code == 200 && callSession.getStartCall() == 0) {
				// The To tag and the remote RTP address are both taken before the ACK and
				// callStart, so the listener receives a session whose media target is already set.
				sipClient.setToTag(param(response.getHeader("To"), "tag"));
				readSdp(response.getSdpContent());
				sipClient.ack(response, callSession);
				listener.playAudio(CallAudioState.STOP_TONE);
				callSession.setStartCall(System.currentTimeMillis());
				listener.callStart(callSession);
			} else if (code == 180 || code == 183) {
				listener.ringing();
				listener.playAudio(CallAudioState.START_RINGBACK_TONE);
			}
		}
	}

	private void request(SipRequestMessage request) throws IOException {
		String method = request.getMethod();
		// An INVITE that arrives during a call matches no branch and gets no reply from this
		// method.
		if (method.equals("INVITE") && callSession == null) {
			sipClient.trying(request);
			sipClient.ringing(request);
			// The number is the user part of the From URI; for example, "<sip:5559876@gw>;tag=1"
			// gives "5559876".
			callSession = new CallSession(find(request.getHeader("From"), "sip:([^@>;]+)@"), CallSession.CallType.INCOMING);
			// The INVITE is kept because both answering with sendResponseOKInvite and rejecting
			// with tempUnavailable reply to it.
			callSession.setInviteRequest(request);
			readSdp(request.getSdpContent());
			listener.callIncoming(callSession.getDtsNumber());
			listener.playAudio(CallAudioState.START_RING);
		} else if (method.equals("BYE")) {
			sipClient.sendResponseOK(request);
			if (callSession != null) {
				endCall();
			}
		} else if (method.equals("CANCEL")) {
			sipClient.sendResponseOK(request);
			// A CANCEL ends only an unanswered incoming call; after answering, it is acknowledged
			// and otherwise ignored.
			if (isRinging(CallSession.CallType.INCOMING)) {
				listener.playAudio(CallAudioState.STOP_RING);
				endCall();
			}
		} else if (method.equals("OPTIONS")) {
			sipClient.sendResponseOKOption(request);
		} else if (method.equals("NOTIFY")) {
			sipClient.sendResponseOKNotify(request);
		}
	}

	private void hangUp() throws IOException {
		// Unanswered outgoing calls are cancelled and unanswered incoming ones are refused.
		// Answered calls get a BYE, built from callRegister for outgoing calls and from the stored
		// INVITE for incoming ones.
		if (isRinging(CallSession.CallType.OUTGOING)) {
			sipClient.cancel(callSession);
			listener.playAudio(CallAudioState.STOP_TONE);
		} else if (isRinging(CallSession.CallType.INCOMING)) {
			sipClient.tempUnavailable(callSession.getInviteRequest());
			listener.playAudio(CallAudioState.STOP_RING);
		} else if (callSession.getCallType() == CallSession.CallType.OUTGOING) {
			sipClient.bye(callSession, callRegister);
		} else {
			sipClient.byeFromInvite(callSession);
		}
		endCall();
	}

	private boolean isRinging(CallSession.CallType callType) {
		// A start time of 0 means the call is not yet answered; the null check makes the result
		// false when there is no call.
		return callSession != null && callSession.getCallType() == callType && callSession.getStartCall() == 0;
	}

	private void endCall() {
		callSession = null;
		listener.callStop();
	}

	/**
	 * Serves both CallRegister and CallSession. Each of the four fields becomes null when the
	 * challenge lacks it, which overwrites any earlier value.
	 */
	private static void keep(String challenge, DigestChallenge target) {
		target.setRealm(param(challenge, "realm"));
		target.setNonce(param(challenge, "nonce"));
		target.setOpaque(param(challenge, "opaque"));
		target.setAlgorithm(param(challenge, "algorithm"));
	}

	private void readSdp(String sdp) {
		// A missing m=audio line gives port 0, and a missing c= line leaves the address null.
		String port = find(sdp, "m=audio (\\d+)");
		callSession.setRemoteRtp(find(sdp, "c=IN IP4 (\\S+)"), port == null ? 0 : Integer.parseInt(port));
	}

	private static String param(String header, String name) {
		// The name must follow whitespace, a comma or a semicolon, so it is not matched inside a
		// longer word. A quoted value runs to the closing quote. An unquoted value stops at a
		// quote, comma or semicolon. For example, in realm="gw", nonce=abc the realm is gw and the
		// nonce is abc.
		return find(header, "[\\s,;]" + name + "=\"?((?<=\")[^\"]*|[^\",;]*)");
	}

	private static String find(String text, String regex) {
		// A null text is searched as an empty string, so the result is null rather than an
		// exception.
		Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
