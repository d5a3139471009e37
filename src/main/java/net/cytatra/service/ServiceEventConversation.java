/*
 * Wraps the answered call's ServiceCallSession; its type is null, so receivers recognize it by its
 * class.
 */
package net.cytatra.service;

/**
 * The call was answered and its audio runs.
 */
public class ServiceEventConversation extends ServiceEvent {

    private final ServiceCallSession session;

    public ServiceEventConversation(ServiceCallSession session) {
        super(null);
        this.session = session;
    }

    public ServiceCallSession getSession() {
        return session;
    }
}
