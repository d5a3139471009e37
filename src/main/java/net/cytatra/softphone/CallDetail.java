/*
 * Only a nested enum of the four call-log kinds, used by ServiceCallSession.
 */
package net.cytatra.softphone;

/**
 * How a call goes into the call log.
 */
public class CallDetail {

    public enum CALL_TYPE { OUTGOING_TYPE, INCOMING_TYPE, MISSED_TYPE, REJECTED_TYPE }
}
