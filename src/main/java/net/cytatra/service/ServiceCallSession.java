/*
 * A mutable record of one call for the service and its screen: state, direction, number, timing
 * and audio flags. MainActivity reads the number from it when a state event or conversation event
 * arrives.
 */
package net.cytatra.service;

import net.cytatra.softphone.CallDetail;

/**
 * The service's view of the current or last call: its state ("NO_CALL", "CALL_INCOMING",
 * "RINGING" or "CALLING"), type, number, start and end in ms, speaker and mute.
 */
public class ServiceCallSession {

    /**
     * Starts as "NO_CALL"; callers replace it with plain strings, not enum values.
     */
    private String state = "NO_CALL";
    private CallDetail.CALL_TYPE type;
    private String dtsNumber;
    private long startCall;
    private long endCall;
    private boolean speaker;
    private boolean mute;

    public ServiceCallSession() {
    }

    public ServiceCallSession(String dtsNumber, long startCall) {
        this.dtsNumber = dtsNumber;
        this.startCall = startCall;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public CallDetail.CALL_TYPE getType() {
        return type;
    }

    public void setType(CallDetail.CALL_TYPE type) {
        this.type = type;
    }

    public String getDtsNumber() {
        return dtsNumber;
    }

    public void setEndCall(long endCall) {
        this.endCall = endCall;
    }

    /**
     * Seconds from the answer to the end; 0 for a call that was never answered.
     */
    public long getDurationCall() {
        // Truncated to whole seconds: a start of 10,000 ms and an end of 75,500 ms give 65 s. The
        // no-argument constructor leaves startCall at 0, and an unset end of 0 lies before any
        // start, so both of these cases give 0.
        return startCall == 0 || endCall < startCall ? 0 : (endCall - startCall) / 1000;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
