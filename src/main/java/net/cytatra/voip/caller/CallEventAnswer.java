package net.cytatra.voip.caller;

/**
 * Answers the ringing incoming call.
 */
public class CallEventAnswer {
}
