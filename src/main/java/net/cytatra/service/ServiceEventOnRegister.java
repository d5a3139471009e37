/*
 * Reports OK or FAILED for a registration; the type passed up is null, so receivers recognize it
 * by its class.
 */
package net.cytatra.service;

public class ServiceEventOnRegister extends ServiceEvent {

    public enum REGISTER_STATE { OK, FAILED }

    private final REGISTER_STATE state;

    public ServiceEventOnRegister(REGISTER_STATE state, String message) {
        super(null, message);
        this.state = state;
    }

    public REGISTER_STATE getState() {
        return state;
    }
}
