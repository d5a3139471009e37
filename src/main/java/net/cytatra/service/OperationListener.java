/*
 * One callback through which the service hands each event to its listener.
 */
package net.cytatra.service;

/**
 * Receives the service's events; MainActivity is the one.
 */
public interface OperationListener {

    void broadcastEvent(ServiceEvent event);
}
