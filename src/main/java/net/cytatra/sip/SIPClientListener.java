/*
 * Two callbacks, one for each kind of parsed message, each given the whole message.
 */
package net.cytatra.sip;

/**
 * Told of each datagram that SIPClient receives, on its receive thread.
 */
public interface SIPClientListener {

	void recvSipResponseMessage(SipResponseMessage sipResponseMessage);

	void recvSipRequestMessage(SipRequestMessage sipRequestMessage);
}
