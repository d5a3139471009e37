/*
 * Holds the per-call state that the SIP and media code share: the digest fields inherited from
 * DigestChallenge, the far end's RTP endpoint, and the answer time.
 * CallMediaManager.runCallSession reads the endpoint to address its packets. The number and
 * direction are fixed at construction; the rest is filled in as the call proceeds.
 */
package net.cytatra.sip;

/**
 * One call: the number at the far end, the digest challenge that the INVITE answered, the far
 * end's RTP address and port from its SDP, and for an incoming call the INVITE it came with.
 */
public class CallSession extends DigestChallenge {

	public enum CallType { OUTGOING, INCOMING }

	private final String dtsNumber;
	private final CallType callType;
	private SipRequestMessage inviteRequest;
	private String remoteRtpAddress;
	private int remoteRtpPort;
	/**
	 * When the call was answered, in ms; 0 until then.
	 */
	private long startCall;

	public CallSession(String dtsNumber, CallType callType) {
		this.dtsNumber = dtsNumber;
		this.callType = callType;
	}

	public String getDtsNumber() {
		return dtsNumber;
	}

	public CallType getCallType() {
		return callType;
	}

	public SipRequestMessage getInviteRequest() {
		return inviteRequest;
	}

	public void setInviteRequest(SipRequestMessage inviteRequest) {
		this.inviteRequest = inviteRequest;
	}

	public String getRemoteRtpAddress() {
		return remoteRtpAddress;
	}

	public int getRemoteRtpPort() {
		return remoteRtpPort;
	}

	/**
	 * Set together from one SDP; until then the address is null and the port is 0.
	 */
	public void setRemoteRtp(String remoteRtpAddress, int remoteRtpPort) {
		this.remoteRtpAddress = remoteRtpAddress;
		this.remoteRtpPort = remoteRtpPort;
	}

	public long getStartCall() {
		return startCall;
	}

	public void setStartCall(long startCall) {
		this.startCall = startCall;
	}
}
