/*
 * Carries only the dialled number, from which Caller opens an outgoing CallSession when no call is
 * active.
 */
package net.cytatra.voip.caller;

/**
 * Calls a number. The other two values are taken as SoftphoneService gives them ("" and 3600);
 * no part of the call uses them.
 */
public class CallEventInvite {

	private final String number;

	public CallEventInvite(String number, String prefix, int expires) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
