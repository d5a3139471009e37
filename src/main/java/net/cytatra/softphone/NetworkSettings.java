/*
 * An immutable pair fixed at construction: the device's local InetAddress and a network-kind
 * string, passed around together.
 */
package net.cytatra.softphone;

import java.net.InetAddress;

/**
 * The phone's own address and the kind of network it is on ("wifi" or "NETWORK_INTERFACE").
 */
public class NetworkSettings {

	private final InetAddress localIpAddress;
	/**
	 * A free string; the constructor accepts any value.
	 */
	private final String serviceType;

	public NetworkSettings(InetAddress localIpAddress, String serviceType) {
		this.localIpAddress = localIpAddress;
		this.serviceType = serviceType;
	}

	public InetAddress getLocalIpAddress() {
		return localIpAddress;
	}

	public String getServiceType() {
		return serviceType;
	}
}
