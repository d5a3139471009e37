/*
 * Implementations are called on the thread running Caller.run(), so slow work in them delays every
 * later queued SIP message and app event.
 */
package net.cytatra.voip.caller;

import net.cytatra.sip.CallSession;

/**
 * What the Caller tells of registration and calls, on its own thread.
 */
public interface CallListener {

	void register(boolean isRegister);

	void callMessage(int msg);

	void callMessage(String msg);

	void callStart(CallSession callSession);

	void callStop();

	void callIncoming(String number);

	void playAudio(Caller.CallAudioState state);

	void ringing();
}
