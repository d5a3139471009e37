package net.cytatra.voip.caller;

/**
 * Registers again.
 */
public class CallEventRegisterInSleep {
}
