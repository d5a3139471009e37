package net.cytatra.voip.caller;

/**
 * Hangs up, cancels or rejects the current call.
 */
public class CallEventHandUp {
}
