/*
 * The base of all service events. Plain events carry a TYPE_EVENT, while every subclass passes
 * null and is recognized by its class, which MainActivity.show relies on.
 */
package net.cytatra.service;

/**
 * An event of the service for its listener; the subclasses carry the rest. The message says what
 * happened to a reader of the service's code; no screen shows it.
 */
public class ServiceEvent {

    public enum TYPE_EVENT { SERVICE_CONNECTED, CALL_END, CALL_RINGING, HEADSET_PLUGGED, HEADSET_UNPLUGGED }

    private final TYPE_EVENT type;

    public ServiceEvent(TYPE_EVENT type) {
        this(type, null);
    }

    public ServiceEvent(TYPE_EVENT type, String message) {
        this.type = type;
    }

    public TYPE_EVENT getType() {
        return type;
    }
}
