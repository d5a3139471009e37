/*
 * Reports a change of call state together with its session. MainActivity prints the state's name
 * and the session's number, so the session must not be null.
 */
package net.cytatra.service;

public class ServiceEventState extends ServiceEvent {

    public enum SERVICE_STATE { NO_CALL, CALLING, CALL_INCOMING, RINGING }

    private final ServiceCallSession session;
    private final SERVICE_STATE state;

    public ServiceEventState(ServiceCallSession session, SERVICE_STATE state) {
        super(null);
        this.session = session;
        this.state = state;
    }

    public ServiceCallSession getSession() {
        return session;
    }

    public SERVICE_STATE getState() {
        return state;
    }
}
