/*
 * Holds the settings for placing a call through a SIP gateway: the gateway hostname, port and
 * prefix, a local RTP port, a source number, and a username and password. The constructor sets all
 * seven values, and each one can be read or replaced later through its getter and setter.
 */
package net.cytatra.voip.caller;

public class CallerSettings {

	private String SIPGatewayHostname;
	private int SIPGatewayPort;
	private String SIPGatewayPrefix;
	private int localRTPPort;
	private String srcNumber;
	private String username;
	private String password;

	/**
	 * Stores each argument exactly as given, with no checks, so null strings and out-of-range port
	 * numbers are accepted here.
	 */
	public CallerSettings(String sipGatewayHostname, int sipGatewayPort,
			String sipGatewayPrefix, int localRTPPort, String srcNumber, String username, String password) {
		SIPGatewayHostname = sipGatewayHostname;
		SIPGatewayPort = sipGatewayPort;
		SIPGatewayPrefix = sipGatewayPrefix;
		this.localRTPPort = localRTPPort;
		this.srcNumber = srcNumber;
		this.username = username;
		this.password = password;
	}

	public String getSIPGatewayHostname() {
		return SIPGatewayHostname;
	}

	/**
	 * None of the setters are synchronized, so changing values while another thread reads them
	 * needs outside coordination.
	 */
	public void setSIPGatewayHostname(String sIPGatewayHostname) {
		SIPGatewayHostname = sIPGatewayHostname;
	}

	public int getSIPGatewayPort() {
		return SIPGatewayPort;
	}

	public void setSIPGatewayPort(int sIPGatewayPort) {
		SIPGatewayPort = sIPGatewayPort;
	}

	public String getSIPGatewayPrefix() {
		return SIPGatewayPrefix;
	}

	public void setSIPGatewayPrefix(String sIPGatewayPrefix) {
		SIPGatewayPrefix = sIPGatewayPrefix;
	}

	public int getLocalRTPPort() {
		return localRTPPort;
	}

	public void setLocalRTPPort(int localRTPPort) {
		this.localRTPPort = localRTPPort;
	}

	public String getSrcNumber() {
		return srcNumber;
	}

	public void setSrcNumber(String srcNumber) {
		this.srcNumber = srcNumber;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
