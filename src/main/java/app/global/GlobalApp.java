/*
 * A single static field, public and not final, so code may switch the build kind at run time.
 */
package app.global;

/**
 * Build-wide settings. DEVELOPMENT turns on the log lines of the provisioning answer.
 */
public class GlobalApp {

    public static ConnectionType CONNECTION_TYPE = ConnectionType.PRODUCTION;
}
