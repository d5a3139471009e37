/*
 * Carries either a styled SystemMessage or a string resource id for the status line; each
 * constructor fills one and leaves the other empty.
 */
package net.cytatra.service;

/**
 * A line for the status: a SystemMessage, or a string resource when systemMessage is null.
 */
public class ServiceEventMessage extends ServiceEvent {

    private final SystemMessage systemMessage;
    private final int stringRes;

    public ServiceEventMessage(SystemMessage systemMessage) {
        super(null);
        this.systemMessage = systemMessage;
        this.stringRes = 0;
    }

    public ServiceEventMessage(int stringRes) {
        super(null);
        // A null here is what MainActivity.show tests in order to fall back to the resource id.
        this.systemMessage = null;
        this.stringRes = stringRes;
    }

    public SystemMessage getSystemMessage() {
        return systemMessage;
    }

    public int getStringRes() {
        return stringRes;
    }
}
