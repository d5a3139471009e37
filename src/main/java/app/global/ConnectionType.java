/*
 * The two build kinds that GlobalApp.CONNECTION_TYPE chooses between.
 */
package app.global;

public enum ConnectionType {
    DEVELOPMENT, PRODUCTION
}
