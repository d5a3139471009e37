/*
 * Acts as a SIP user agent over one UDP socket toward a single gateway. It builds REGISTER,
 * INVITE, ACK, CANCEL and BYE requests and 100, 180, 200 and 480 responses as text, and sends each
 * as one datagram to the gateway's address and port. Once started as a thread, it receives
 * datagrams and hands each parsed request or response to the registered listeners. Outgoing
 * messages share per-client state: a CSeq counter, a From tag made once per client, a branch
 * renewed for each REGISTER and INVITE, the Call-IDs of the last REGISTER and last outgoing
 * INVITE, and the To tag stored by ringing(). Callers react to listener events by calling the
 * matching send method, such as ack() after a final INVITE response or registerWWW() after a
 * challenge.
 */
package net.cytatra.sip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.LinkedList;

import net.cytatra.digest.DigestAuthentication;

/**
 * Extends Thread so that start() runs the receive loop in run(), while other threads call the send
 * methods, most of which are synchronized on this client.
 */
public class SIPClient extends Thread {

	/**
	 * Sample rate written into the SDP rtpmap lines, as in PCMA/8000.
	 */
	private static int CLOCK_RATE                = 8000;
	/**
	 * RTP payload type offered on every SDP m= line this class builds, mapped to PCMA by the
	 * matching rtpmap line.
	 */
	private static int MEDIA_TYPE_PCMA           = 8;
	/**
	 * Encoding name for the telephone-event rtpmap, which only inviteHold() adds.
	 */
	private static String ENCODING_NAME          = "telephone-event";
	private static String FORMAT                 = "101 0-16";
	/**
	 * Payload type for telephone events; inviteHold() lists it after PCMA on the m= line and gives
	 * it an fmtp range of 0-15.
	 */
	private static int TELEPHONE_EVENT			 = 101;
	/**
	 * One generator shared by all clients for tags, branches and Call-IDs.
	 */
	private static final SecureRandom RANDOM     = new SecureRandom();

	/**
	 * Request URI of the last REGISTER or INVITE; ack(), cancel() and bye() reuse it and compute
	 * their digest over it. It stays null until register() or invite() runs.
	 */
	private String uri;
	private final String gatewayHostname;
	private final int gatewayPort;
	private final int localRTPPort;
	/**
	 * Digest password, paired with srcNumber as the digest username in every authorization header.
	 */
	private final String authPassword;
	private final String srcNumber;
	/**
	 * Prepended to the dialled number in the INVITE URI and To header, e.g. prefix 9 and number
	 * 123 give sip:9123@host:port.
	 */
	private final String gatewayPrefix;

	/**
	 * CSeq counter shared by all outgoing requests; register() raises it after building its
	 * message, invite() and bye() before, while ack() and cancel() reuse the current value, so an
	 * ACK or CANCEL sent right after an INVITE carries the INVITE's number.
	 */
	private int sequence;
	/**
	 * Set to 1 here and only read through getSeqInvite(); nothing in this class changes it.
	 */
	private int seqInvite;

	/**
	 * Made once per client and used in the From of invite(), ack(), cancel() and bye(); register()
	 * makes a fresh tag for each request instead.
	 */
	private String fromTag;
	/**
	 * Via branch of the current transaction, created lazily by getBranch() and cleared by
	 * resetBranch().
	 */
	private String branch;
	/**
	 * Used in Contact, From and To URIs; the seven-argument constructor replaces this default,
	 * while srcNumber stays the digest username.
	 */
	private String username = "anonymous";

	private String localIpAddress;
	private final int localPort;
	
	/**
	 * One socket sends every message and also receives in run(), so replies reach the port
	 * advertised in Via and Contact.
	 */
	DatagramSocket socket;
	InetAddress dstAddress;
	
	/**
	 * Tag this client puts on the To side of an incoming call; ringing() sets it, and
	 * sendResponseOKInvite(), byeFromInvite() and bye() read it. It is null until ringing() or
	 * setToTag() runs.
	 */
	String toTag;
	/**
	 * REGISTER Call-ID: register() renews it for each request without a nonce and keeps it for the
	 * challenged retry that carries one.
	 */
	private String callId;
	/**
	 * Only an INVITE without realm and nonce sets it, so the authenticated retry, ack(), cancel()
	 * and bye() all share the first INVITE's Call-ID.
	 */
	private String callIdInvite; // Used in case of invite
	/**
	 * Checked once per pass of run(); close() sets it.
	 */
	boolean finish = false;
	/**
	 * The sixteen lowercase hex digits that randomHex() draws from.
	 */
	char []hexChars = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * Called from the receive thread for every incoming message.
	 */
	LinkedList<SIPClientListener> listeners;

	/**
	 * Opens the socket on a port chosen by the system and resolves the gateway name once; every
	 * later send goes to that address. Throws UnknownHostException when the name does not resolve
	 * and SocketException when a socket cannot be opened.
	 */
	public SIPClient(String gatewayHostname, int gatewayPort, String gatewayPrefix, int localRTPPort, String srcNumber, String authPassword) 
			throws UnknownHostException, SocketException{

		this.gatewayHostname = gatewayHostname;
		this.gatewayPort = gatewayPort;
		this.gatewayPrefix = gatewayPrefix;
		this.localRTPPort = localRTPPort;
		this.srcNumber = srcNumber;
		this.authPassword = authPassword;

		sequence = 1;
		seqInvite = 1;
		// The branch is set here, so cancel() and ack() have one even before any register() or
		// invite() has run.
		fromTag = getTag();
		branch = getBranch();

		socket = new DatagramSocket();
		// This port goes into Via and Contact so that replies come back to this same socket.
		localPort = socket.getLocalPort();
		dstAddress = InetAddress.getByName(gatewayHostname);

		callId = randomHex(20);
		// The address this host sends from toward the gateway, until setLocalIpAddress() replaces it.
		DatagramSocket probe = new DatagramSocket();
		// Connecting a UDP socket sends nothing; it only makes the system pick a route, and with
		// it the local address read on the next line.
		probe.connect(new InetSocketAddress(dstAddress, gatewayPort));
		localIpAddress = probe.getLocalAddress().getHostAddress();
		probe.close();
		listeners = new LinkedList<SIPClientListener>();
	}

	/**
	 * Same as the six-argument constructor, then replaces the anonymous user name used in URIs.
	 */
	public SIPClient(String gatewayHostname, int gatewayPort, String gatewayPrefix, int localRTPPort, String srcNumber, String username, String authPassword) 
			throws UnknownHostException, SocketException {
		this(gatewayHostname, gatewayPort, gatewayPrefix, localRTPPort, srcNumber, authPassword);
		this.username = username;
	}

	private void incSequence() {
		sequence++;
	}

	private int getSequence() {
		return sequence;
	}

	public int getSeqInvite() {
		return seqInvite;
	}

	/**
	 * Returns length hex digits, each drawn separately from the shared SecureRandom; a length of
	 * 20 gives 80 random bits, and a length of 0 gives an empty string.
	 */
	private String randomHex(int length) {
		StringBuilder hexBuilder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			hexBuilder.append(hexChars[RANDOM.nextInt(hexChars.length)]);
		}
		return hexBuilder.toString();
	}

	private String getTag() {
		// Random 20-character hex string
		return randomHex(20);
	}

	/**
	 * Makes a branch only when none is held, so repeated calls within one transaction return the
	 * same value until resetBranch() runs.
	 */
	private String getBranch() {
		if (branch == null) {
			// The fixed prefix z9hG4bK followed by 20 hex digits gives a 27-character branch.
			branch = "z9hG4bK" + randomHex(20);
		}
		return branch;
	}

	/**
	 * register() and invite() call this, so each REGISTER and INVITE, a challenged retry too, is a
	 * transaction of its own; ACK and CANCEL then keep the INVITE's branch.
	 */
	public void resetBranch() {
		branch = null;
	}


	/**
	 * Answers a request with 200 OK by copying its Via, To, From, Call-ID and CSeq and adding this
	 * client's Contact; no To tag or body is added. The reply goes to the gateway address, not to
	 * the address in the request's Via.
	 */
	public void sendResponseOK(SipRequestMessage sipRequestMessage) throws IOException {
		// Create SIP object
		SipResponseMessage response = new SipResponseMessage(200, "OK");
		response.addHeader("Via", sipRequestMessage.getHeader("Via"));

		response.addHeader("Contact", "<sip:"+username+"@"+localIpAddress+":"+localPort+">");
		response.addHeader("To",  sipRequestMessage.getHeader("To"));
		response.addHeader("From",  sipRequestMessage.getHeader("From"));
		response.addHeader("Call-id", sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq", sipRequestMessage.getHeader("CSeq"));

		System.out.println(response.toString());
		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	// OK Response ToOptions
	public void sendResponseOKOption(SipRequestMessage sipRequestMessage) throws IOException {
		// Create SIP object
		SipResponseMessage response = new SipResponseMessage(200, "OK");
		response.addHeader("Via", sipRequestMessage.getHeader("Via"));

		response.addHeader("Contact", "<sip:"+localIpAddress+":"+localPort+">");
		// A fresh tag is appended for each reply and is not stored in toTag.
		response.addHeader("To",  sipRequestMessage.getHeader("To") + ";tag="+getTag());
		response.addHeader("From",  sipRequestMessage.getHeader("From"));
		response.addHeader("Call-ID", sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq", sipRequestMessage.getHeader("CSeq"));
        // Capability headers for the OPTIONS reply; the Allow list is the same as the one
        // register() and invite() send.
        response.addHeader("Accept", "application/sdp, application/sdp");
        response.addHeader("Accept-Language", "en");
        response.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, " +
                "OPTIONS, INFO, SUBSCRIBE");
        response.addHeader("Supported", "replaces, norefersub, extended-refer, timer, " +
                "outbound, path, X-cisco-serviceuri");
        response.addHeader("User-Agent", "Softphone");
        response.addHeader("Allow-Events", "presence, kpml, talk");

		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	/**
	 * Acknowledges a NOTIFY with a minimal 200 OK made of the copied dialog headers, a Contact and
	 * a fresh To tag that is not stored.
	 */
	public void sendResponseOKNotify(SipRequestMessage sipRequestMessage) throws IOException {
		// Create SIP object
		SipResponseMessage response = new SipResponseMessage(200, "OK");
		response.addHeader("Via", sipRequestMessage.getHeader("Via"));

		response.addHeader("Contact", "<sip:"+localIpAddress+":"+localPort+">");
		response.addHeader("To",  sipRequestMessage.getHeader("To") + ";tag="+getTag());
		response.addHeader("From",  sipRequestMessage.getHeader("From"));
		response.addHeader("Call-ID", sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq", sipRequestMessage.getHeader("CSeq"));
        response.addHeader("User-Agent", "Softphone");

		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	// Send response 200 OK when there is a endpoint dial
	public void sendResponseOKInvite(SipRequestMessage sipRequestMessage) throws IOException {
		// Accepts an incoming INVITE with a 200 OK whose SDP answer offers PCMA at localRTPPort on
		// this host's address.
		SipResponseMessage response = new SipResponseMessage(200, "OK");

		response.addHeader("Via", sipRequestMessage.getHeader("Via"));
		response.addHeader("Contact", "<sip:"+username+"@"+localIpAddress+":"+localPort+">");

		// A substring test, so any To header that contains the text tag counts as already tagged.
		if (sipRequestMessage.getHeader("To").contains("tag")) {
			response.addHeader("To", sipRequestMessage.getHeader("To"));
		} else {
			// The To tag that ringing() sent and stored.
			response.addHeader("To", sipRequestMessage.getHeader("To")+";tag="+toTag);
		}
		response.addHeader("From", sipRequestMessage.getHeader("From"));
		response.addHeader("Call-ID", sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq", sipRequestMessage.getHeader("CSeq"));
		response.addHeader("Content-type", "application/sdp");
        response.addHeader("User-Agent", "Softphone");

		// SDP answer: the origin and connection lines use localIpAddress, the m= line offers only
		// payload type 8, rtpmap maps it to PCMA/8000, and sendrecv asks for two-way audio.
		response.setSdpContent("v=0\r\n"
				+"o=Z 0 0 IN IP4 "+localIpAddress+"\r\n"
				+"s=Z\r\n"
				+"c=IN IP4 "+localIpAddress+"\r\n"
				+"t=0 0\r\n"
				+"m=audio "+localRTPPort+" RTP/AVP "+MEDIA_TYPE_PCMA+"\r\n"
				+"a=rtpmap:"+MEDIA_TYPE_PCMA+" "
												+"PCMA/"+CLOCK_RATE+"\r\n"
                +"a=sendrecv"+"\r\n");
		System.out.println(response.toString());

		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	// Sent in response to INVITE message when there is no answer
	public synchronized void trying(SipRequestMessage sipRequestMessage) throws IOException {
		// Create SIP object
		SipResponseMessage response = new SipResponseMessage(100, "Trying");
		// 100 Trying copies the request headers unchanged and adds neither a To tag nor a Contact.
		response.addHeader("Via",  sipRequestMessage.getHeader("Via"));
		response.addHeader("To", sipRequestMessage.getHeader("To"));
		response.addHeader("From", sipRequestMessage.getHeader("From"));
		response.addHeader("Call-ID",  sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq", sipRequestMessage.getHeader("CSeq"));

		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}
	
	
	// Sent in response to INVITE message when endpoint is ringing
	public synchronized void ringing(SipRequestMessage sipRequestMessage) throws IOException {
		// Create SIP object
		SipResponseMessage response = new SipResponseMessage(180, "Ringing");
		// Unlike trying(), this reply carries a Contact, which tells the caller where to send
		// later requests in the dialog.
		response.addHeader("Via",  sipRequestMessage.getHeader("Via"));
		response.addHeader("Contact", "<sip:"+username+"@"+localIpAddress+":"+localPort+">");
		// Stored so that the 200 OK and a later BYE carry the same To tag.
		toTag = getTag();
		response.addHeader("To",  sipRequestMessage.getHeader("To")+ ";tag="+toTag);
		response.addHeader("From",  sipRequestMessage.getHeader("From"));
		response.addHeader("Call-ID",  sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq",  sipRequestMessage.getHeader("CSeq"));

		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}
	
	
	// Sent in response to INVITE message when endpoint is temporarily unavailable
	public synchronized void tempUnavailable(SipRequestMessage sipRequestMessage) throws IOException {
		// Create SIP object
		SipResponseMessage response = new SipResponseMessage(480, "Temporarily Unavailable");
		// The 480 gets a fresh To tag that is not stored, so it leaves toTag, and any later 200 OK
		// or BYE, unchanged.
		response.addHeader("Via",  sipRequestMessage.getHeader("Via"));
		response.addHeader("To",  sipRequestMessage.getHeader("To") + ";tag="+getTag());
		response.addHeader("From",  sipRequestMessage.getHeader("From"));
		response.addHeader("Call-ID",  sipRequestMessage.getHeader("Call-ID"));
		response.addHeader("CSeq",  sipRequestMessage.getHeader("CSeq"));

		byte[] buffer = response.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	//To answer from endpoint
	public synchronized void ack(SipResponseMessage sipResponseMessage, CallSession callSession) throws IOException {
		// Create SIP object
		SipRequestMessage sipRequestMessage = new SipRequestMessage("ACK", uri);

		// getBranch() returns the branch held since invite(), so the ACK shares the INVITE's
		// branch unless resetBranch() ran in between.
		branch = getBranch();
		sipRequestMessage.addHeader("Via", "SIP/2.0/UDP "+localIpAddress+":"+localPort+";branch="+branch);
		sipRequestMessage.addHeader("Max-forwards", "69");
		sipRequestMessage.addHeader("Call-id", callIdInvite);
		// Reuses the current CSeq without raising it, which is the number the last invite() sent
		// when no other request came in between.
		sipRequestMessage.addHeader("Cseq", getSequence()+" ACK");
		sipRequestMessage.addHeader("From", "sip:"+username+"@"+localIpAddress+":"+localPort+";tag="+fromTag);
		// The To is taken from the response so that it carries the tag the far end chose.
		sipRequestMessage.addHeader("To", sipResponseMessage.getHeader("To"));

		// Authorization is added only when the session holds both realm and nonce; the digest is
		// computed with method INVITE over uri.
		if ((callSession.getRealm() != null) && (callSession.getNonce()!= null)) {
			DigestAuthentication digest = new DigestAuthentication(srcNumber, callSession.getRealm(), authPassword, "INVITE", uri, callSession.getNonce());
			// Opaque is appended only when present, e.g. a value abc becomes ,opaque="abc" at the
			// end of the header.
			String opaque = callSession.getOpaque() != null ? ",opaque=\""+callSession.getOpaque()+"\"" : "";
			sipRequestMessage.addHeader("Authorization", "Digest username=\""+srcNumber+"\","
					+"realm=\""+callSession.getRealm()+"\","
					+"nonce=\""+callSession.getNonce()+"\","
					+"uri=\""+uri+"\","
					+"response=\""+digest.getDigest()+"\","
					+"algorithm="+callSession.getAlgorithm()+opaque);
		}
		sipRequestMessage.setSdpContent("");
		byte[] buffer = sipRequestMessage.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	/**
	 * Builds the same ACK as the other overload but with no authorization header, and prints it
	 * before sending.
	 */
	public synchronized void ack(SipResponseMessage sipResponseMessage) throws IOException {
		
		SipRequestMessage sipRequestMessage = new SipRequestMessage("ACK", uri);

		branch = getBranch();
		sipRequestMessage.addHeader("Via", "SIP/2.0/UDP "+localIpAddress+":"+localPort+";branch="+branch);
		sipRequestMessage.addHeader("Max-forwards", "69");
		sipRequestMessage.addHeader("To", sipResponseMessage.getHeader("To"));
		sipRequestMessage.addHeader("From", "sip:"+username+"@"+localIpAddress+":"+localPort+";tag="+fromTag);
		sipRequestMessage.addHeader("Call-id", callIdInvite);
		sipRequestMessage.addHeader("Cseq", getSequence()+" ACK");
		sipRequestMessage.setSdpContent("");

		System.out.println(sipRequestMessage.toString());
		byte[] sndBuffer = sipRequestMessage.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(sndBuffer, sndBuffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}
	

	// To cancel from the endpoint
	public synchronized void cancel(CallSession callSession) throws IOException {
		// Create SIP object
		SipRequestMessage sr = new SipRequestMessage("CANCEL", uri);
	
		// Uses the branch as it stands, so the CANCEL carries the INVITE's branch only if no other
		// request reset it since. The To has no tag, and both To and From name the gateway host,
		// with From carrying fromTag as the INVITE did.
		sr.addHeader("Via", "SIP/2.0/UDP "+localIpAddress+":"+localPort+";branch="+branch);
		sr.addHeader("Max-forwards", "70");
		sr.addHeader("To", "sip:"+callSession.getDtsNumber()+"@"+gatewayHostname+":"+gatewayPort+";transport=TCP");
		sr.addHeader("From", "sip:"+username+"@"+gatewayHostname+":"+gatewayPort+";transport=TCP;tag="+fromTag);
		sr.addHeader("Call-id", callIdInvite);
		sr.addHeader("Cseq", getSequence()+" CANCEL");

		if ((callSession.getRealm()!=null) && (callSession.getNonce()!= null)) {
			// The digest here is computed with method CANCEL over the stored uri.
			DigestAuthentication digest = new DigestAuthentication(srcNumber, callSession.getRealm(), authPassword, "CANCEL", uri, callSession.getNonce());
			String opaque = callSession.getOpaque() != null ? ",opaque=\""+callSession.getOpaque()+"\"" : "";
			sr.addHeader("Authorization", "Digest username=\""+srcNumber+"\","
					+"realm=\""+callSession.getRealm()+"\","
					+"nonce=\""+callSession.getNonce()+"\","
					+"uri=\""+uri+"\","
					+"response=\""+digest.getDigest()+"\","
					+"algorithm="+callSession.getAlgorithm()+opaque);
		}

		System.out.println(sr.toString());
		byte[] buffer = sr.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}


	/**
	 * Unauthenticated REGISTER; the null nonce makes the full register() choose a new Call-ID.
	 */
	public synchronized void register()  throws IOException {
		register(null, null, null, null, null);
	}

	/**
	 * Answers a proxy challenge; it works like register() but puts the digest in a
	 * Proxy-Authorization header.
	 */
	public synchronized void registerProxy(String algorithm, String realm, String nonce, String opaque) throws IOException {
		register(algorithm, realm, nonce, opaque, "Proxy-Authorization");
	}

	/**
	 * Answers a server challenge with the realm, nonce, algorithm and opaque stored in
	 * callRegister, sent in an Authorization header.
	 */
	public synchronized void registerWWW(CallRegister callRegister) throws IOException {
		register(callRegister.getAlgorithm(), callRegister.getRealm(), callRegister.getNonce(), callRegister.getOpaque(), "Authorization");
	}

	/**
	 * Sends one REGISTER for 3600 seconds. A null nonce starts a new Call-ID, and any other value
	 * reuses the last one, so a challenged retry stays in the same call as the first try. The
	 * digest header is added only when both realm and nonce are set, under the header name the
	 * caller passes.
	 */
	public synchronized void register(String algorithm, String realm, String nonce, String opaque, String authorizationHeader) 
			throws IOException {	
		// Create SIP object

		uri = "sip:"+gatewayHostname+":"+gatewayPort+";transport=TCP";
		// uri now points at the gateway itself, and ack(), cancel() and bye() reuse it until the
		// next invite() changes it.
		SipRequestMessage SIP = new SipRequestMessage("REGISTER", uri);

		resetBranch();
		SIP.addHeader("Via", "SIP/2.0/UDP "+localIpAddress+":"+localPort+";branch="+getBranch());
		SIP.addHeader("Max-Forwards", "70");
		SIP.addHeader("Contact", "sip:"+username+"@"+localIpAddress+":"+localPort);
		SIP.addHeader("To", "sip:"+username+"@"+gatewayHostname+":"+gatewayPort+";transport=TCP");
		// The From tag is new for each REGISTER and is not stored, unlike the fromTag used for
		// calls.
		SIP.addHeader("From", "sip:"+username+"@"+gatewayHostname+":"+gatewayPort+";transport=TCP;tag="+getTag());
		if (nonce == null) {
			callId = randomHex(20);
			SIP.addHeader("Call-ID", callId); 
		} else {
			SIP.addHeader("Call-ID", callId);
		}
		SIP.addHeader("Cseq", getSequence()+" REGISTER");
		SIP.addHeader("Expires", "3600");
		SIP.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");
		SIP.addHeader("Supported", "replaces, norefersub, extended-refer, timer, X-cisco-serviceuri");

		if ((realm != null) && (nonce != null)) {
			// The header states MD5 when the challenge named no algorithm; the algorithm is not
			// passed to DigestAuthentication.
			algorithm = algorithm == null ? "MD5" : algorithm;
			opaque = opaque != null ? ",opaque=\""+opaque+"\"" : "";
			DigestAuthentication digest = new DigestAuthentication(srcNumber, realm, authPassword, "REGISTER", uri, nonce);
			SIP.addHeader(authorizationHeader, "Digest username=\""+srcNumber+"\","
					+"realm=\""+realm+"\","
					+"nonce=\""+nonce+"\","
					+"uri=\""+uri+"\","
					+"response=\""+digest.getDigest()+"\","
					+"algorithm="+algorithm
					+opaque);
		}
		byte[] buffer = SIP.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		// CSeq rises after the text is built and before the send, so this REGISTER carries the old
		// value: the first REGISTER sends 1 and leaves sequence at 2, even if the send fails.
		this.incSequence();
		socket.send(sndPacket);
	}

	/**
	 * Takes the number and challenge data from callSession, and the address and port the gateway
	 * saw from callRegister.
	 */
	public synchronized void bye(CallSession callSession, CallRegister callRegister) throws IOException {
		bye(callSession.getDtsNumber(), callSession.getAlgorithm(), callSession.getRealm(), callSession.getNonce(), callRegister.getIpReceived(), callRegister.getRport());
	}
	
	/**
	 * Ends a call this client placed. It takes the next CSeq, reuses the stored uri, branch,
	 * callIdInvite, fromTag and toTag, and always adds an Authorization digest for method BYE
	 * built from whatever realm and nonce hold.
	 */
	public synchronized void bye(String dtsNumber, String algorithm, String realm, String nonce, String ipReceived, String rport) 
			throws IOException {
		// Create SIP object
		incSequence();

		SipRequestMessage SIP = new SipRequestMessage("BYE", uri);

		// Via and Contact use ipReceived and rport as passed in, not localIpAddress and localPort.
		SIP.addHeader("Via", "SIP/2.0/UDP "+ipReceived+":"+rport+";branch="+branch);
		SIP.addHeader("Max-Forwards", "70");
		SIP.addHeader("Contact", "sip:"+username+"@"+ipReceived+":"+rport);
		// The To carries toTag, the value that ringing() or setToTag() last stored.
		SIP.addHeader("To", "sip:"+dtsNumber+"@"+gatewayHostname+":"+gatewayPort+";transport=UDP;tag="+toTag);
		SIP.addHeader("From", "sip:"+username+"@"+gatewayHostname+":"+gatewayPort+";transport=UDP;tag="+fromTag);
		SIP.addHeader("Call-ID", callIdInvite);
		SIP.addHeader("Cseq", getSequence()+" BYE");


		DigestAuthentication digest = new DigestAuthentication(srcNumber, realm, authPassword, "BYE", uri, nonce);
		SIP.addHeader("Authorization", "Digest username=\""+srcNumber+"\","
				+"realm=\""+realm+"\","
				+"nonce=\""+nonce+"\","
				+"uri=\""+uri+"\","
				+"response=\""+digest.getDigest()+"\","
				+"algorithm="+algorithm);
		System.out.println(SIP.toString());
		byte[] buffer = SIP.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}
	
	
	// Terminates a call that was started by an incoming INVITE
		public synchronized void byeFromInvite(CallSession callSession) throws IOException {
			// The stored incoming INVITE supplies the dialog: its From becomes this BYE's To, and
			// its To, tagged, becomes the From, because the callee is now the one sending.
			SipRequestMessage sipRequestMessage = callSession.getInviteRequest();

            // The CSeq comes from this client's own counter, not from the INVITE's CSeq.
            incSequence();
			
			// Request URI for this BYE only; the stored uri is left unchanged
			String byeUri = "sip:" + callSession.getDtsNumber()+"@"+gatewayHostname+":"+gatewayPort +";user=phone;transport=udp";
			SipRequestMessage byeRequest = new SipRequestMessage("BYE", byeUri);

			// Via reuses the current branch rather than making a new one.
			byeRequest.addHeader("Via", "SIP/2.0/UDP "+localIpAddress+":"+localPort+";branch="+branch);
			byeRequest.addHeader("Max-Forwards", "70");
            byeRequest.addHeader("Contact", "<sip:"+username+"@"+localIpAddress+":"+localPort+">");
			byeRequest.addHeader("To", sipRequestMessage.getHeader("From"));

			// If the INVITE's To had no tag, the toTag made by ringing() is used. When
			// toTag is still null, string concatenation writes "null".
			if (sipRequestMessage.getHeader("To").contains("tag")) {
				byeRequest.addHeader("From", sipRequestMessage.getHeader("To"));
			} else {
				byeRequest.addHeader("From", sipRequestMessage.getHeader("To")+ ";tag="+toTag);
			}
			// The Call-ID comes from the incoming INVITE, not from callIdInvite.
			byeRequest.addHeader("Call-ID", sipRequestMessage.getHeader("Call-ID"));
			byeRequest.addHeader("CSeq", getSequence()+" BYE");
            byeRequest.addHeader("User-Agent", "Softphone");
            byeRequest.addHeader("Reason", "SIP;description=\"User Hung Up\"");

			System.out.println(byeRequest.toString());
			byte[] buffer = byeRequest.toString().getBytes();
			DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
			socket.send(sndPacket);
		}
		
	public void inviteHold(CallSession callSession, CallRegister callRegister, boolean isHold) throws IOException {
		// These defaults are written into callRegister and callSession, so later bye() calls see
		// the same local address, local port and MD5.
		if (callRegister.getIpReceived() == null) {
			callRegister.setIpReceived(localIpAddress);
		}
		if (callRegister.getRport() == null) {
			callRegister.setRport(String.valueOf(localPort));
		}
		if (callSession.getAlgorithm() == null) {
			callSession.setAlgorithm("MD5");
		}
		SDPContent sdpContent = new SDPContent();
		sdpContent.addParameter("v", "0");
		sdpContent.addParameter("o", "C 0 0 IN IP4 "+callRegister.getIpReceived());
		sdpContent.addParameter("s", "C");
		if (isHold) {
			sdpContent.addParameter("c", "IN IP4 0.0.0.0");
		} else {
			sdpContent.addParameter("c", "IN IP4 "+callRegister.getIpReceived());
		}

		sdpContent.addParameter("t", "0 0");
		sdpContent.addParameter("m", "audio "+localRTPPort+" RTP/AVP "+MEDIA_TYPE_PCMA+" "+TELEPHONE_EVENT);
		sdpContent.addParameter("a", "fmtp:"+TELEPHONE_EVENT+" 0-15");
		sdpContent.addParameter("a", "rtpmap:"+TELEPHONE_EVENT+" "+ENCODING_NAME+"/"+CLOCK_RATE);
		if (isHold) {
			sdpContent.addParameter("a", "sendonly");
		} else {
			sdpContent.addParameter("a", "sendrecv");
		}

		invite(callSession.getDtsNumber(), callSession.getAlgorithm(), callSession.getRealm(), callSession.getNonce(), callRegister.getIpReceived(), callRegister.getRport(),
				callSession.getOpaque(), sdpContent);
	}

	/**
	 * Places or re-authenticates a call with a plain PCMA offer, filling the same defaults as
	 * inviteHold() before delegating.
	 */
	public void invite(CallSession callSession, CallRegister callRegister)  throws IOException {
		if (callRegister.getIpReceived() == null) {
			callRegister.setIpReceived(localIpAddress);
		}
		if (callRegister.getRport() == null) {
			callRegister.setRport(String.valueOf(localPort));
		}
		if (callSession.getAlgorithm() == null) {
			callSession.setAlgorithm("MD5");
		}

		SDPContent sdpContent = new SDPContent();
		sdpContent.addParameter("v", "0");
		// The SDP origin and connection lines use the address the gateway reported, or
		// localIpAddress when none is stored.
		sdpContent.addParameter("o", "C 0 0 IN IP4 "+callRegister.getIpReceived());
		sdpContent.addParameter("s", "C");
		sdpContent.addParameter("c", "IN IP4 "+callRegister.getIpReceived());
		sdpContent.addParameter("t", "0 0");
		sdpContent.addParameter("m", "audio "+localRTPPort+" RTP/AVP "+MEDIA_TYPE_PCMA);
		sdpContent.addParameter("a", "rtpmap:"+MEDIA_TYPE_PCMA+" PCMA/"+CLOCK_RATE);
		sdpContent.addParameter("a", "sendrecv");

		invite(callSession.getDtsNumber(), callSession.getAlgorithm(), callSession.getRealm(), callSession.getNonce(), callRegister.getIpReceived(), callRegister.getRport(),
				callSession.getOpaque(), sdpContent);
	}

	/**
	 * Without realm and nonce, it starts a new Call-ID in callIdInvite; with both, it reuses
	 * callIdInvite so the challenged retry stays in the same call. Each send raises CSeq first and
	 * makes a new branch, so after one REGISTER sent CSeq 1, the INVITE sends 3 and its retry 4.
	 */
	public synchronized void invite(String dtsNumber, String algorithm, String realm, String nonce, String ipReceived, String rport, String opaque, SDPContent sdpContent) 
			throws IOException {
		incSequence();
		// uri changes here, so later ack(), cancel() and bye() target the called number, e.g.
		// prefix 0, number 555 and host gw on port 5060 give sip:0555@gw:5060.
		uri = "sip:"+gatewayPrefix+dtsNumber+"@"+gatewayHostname+":"+gatewayPort;
		SipRequestMessage SIP = new SipRequestMessage("INVITE", uri);

		resetBranch();
		SIP.addHeader("Via", "SIP/2.0/UDP "+localIpAddress+":"+localPort+";branch="+getBranch());
		SIP.addHeader("Max-forwards", "70");	
		// The Contact uses the address and port passed in, which invite() and inviteHold() take
		// from callRegister.
		SIP.addHeader("Contact", "sip:"+username+"@"+ipReceived+":"+rport);

		// Both branches write the same To and From; they differ only in how the Call-ID is chosen.
		if ((realm != null) && (nonce != null)) {
			SIP.addHeader("To", "sip:"+gatewayPrefix+dtsNumber+"@"+gatewayHostname+":"+gatewayPort);
			SIP.addHeader("From", "sip:"+username+"@"+gatewayHostname+":"+gatewayPort+";tag="+fromTag);
			SIP.addHeader("Call-id", callIdInvite);
		} else {
			SIP.addHeader("To", "sip:"+gatewayPrefix+dtsNumber+"@"+gatewayHostname+":"+gatewayPort);
			SIP.addHeader("From", "sip:"+username+"@"+gatewayHostname+":"+gatewayPort+";tag="+fromTag);
			callIdInvite = randomHex(20);
			SIP.addHeader("Call-id", callIdInvite);
		}
		SIP.addHeader("Cseq", getSequence()+" INVITE");
		SIP.addHeader("Allow", "INVITE, ACK, CANCEL, BYE, NOTIFY, REFER, MESSAGE, OPTIONS, INFO, SUBSCRIBE");
		SIP.addHeader("Supported", "replaces, norefersub, extended-refer, timer, X-cisco-serviceuri");
		SIP.addHeader("Content-type", "application/sdp");
		
		if ((realm != null) && (nonce != null)) {
			// The digest uses method INVITE over the uri just built for this call.
			DigestAuthentication digest = new DigestAuthentication(srcNumber, realm, authPassword, "INVITE", uri, nonce);
	
			String o = opaque != null ? ",opaque=\""+opaque+"\"" : "";
			SIP.addHeader("Authorization", "Digest username=\""+srcNumber+"\","
				+"realm=\""+realm+"\","
				+"nonce=\""+nonce+"\",uri=\""+uri+"\","
				+"response=\""+digest.getDigest()+"\",algorithm="+algorithm
				+o);
		}
		SIP.setSdpContent(sdpContent.toString());
		System.out.print(SIP.toString());
		byte[] buffer = SIP.toString().getBytes();
		DatagramPacket sndPacket = new DatagramPacket(buffer, buffer.length, dstAddress, gatewayPort);
		socket.send(sndPacket);
	}

	/**
	 * Blocks on the socket and reads up to 2048 bytes per datagram. Text starting with SIP/ is
	 * parsed as a response and anything else as a request. Listeners run on this thread, one after
	 * another, in the order they were added.
	 */
	@Override
	public void run() {
		// After close(), the pending receive throws, the exception is dropped, and the loop sees
		// finish and stops.
		while(!finish) {
			// A fresh buffer on each pass, so the bytes handed to one parsed message are not
			// overwritten by the next receive.
			byte[] buffer = new byte[2048];
			try {
				// Create a new datagram packet
				DatagramPacket rcvPacket = new DatagramPacket(buffer, buffer.length);

				// wait for incoming datagram
				socket.receive(rcvPacket);

				// Converts the whole buffer to text, but only its first characters matter for this
				// test.
				if (new String(buffer).startsWith("SIP/")) {
					SipResponseMessage sr = new SipResponseMessage(buffer);
					System.out.println("[SIPClient] RESPONSE - "+ sr);
					this.notifyListeners(sr);
				} else {
					SipRequestMessage SIP = new SipRequestMessage(buffer);
					System.out.println("[SIPClient] REQUEST - "+ SIP);
					this.notifyListeners(SIP);
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Appends a listener, which is then called for every later datagram.
	 */
	public void addListener(SIPClientListener listener) {
		this.listeners.add(listener);
	}

	public String getToTag() {
		return toTag;
	}

	/**
	 * Lets a caller supply the tag used in bye() and in the 200 OK sent to an INVITE whose To has
	 * no tag.
	 */
	public void setToTag(String toTag) {
		this.toTag = toTag;
	}

	/**
	 * Calls each listener in list order on the receive thread, and returns only when all have
	 * returned.
	 */
	private void notifyListeners(SipResponseMessage sipResponseMessage) {
		for(SIPClientListener listener : listeners) {
			listener.recvSipResponseMessage(sipResponseMessage);
		}
	}

	private void notifyListeners(SipRequestMessage sipRequestMessage) {
		for(SIPClientListener listener: listeners) {
			listener.recvSipRequestMessage(sipRequestMessage);
		}
	}

	/**
	 * Ends run() and closes the socket, which also wakes a blocked receive.
	 */
	public void close() {
		// finish is set before the socket closes, so the loop sees it when the blocked receive
		// throws.
		finish = true;
		socket.close();
	}

	/**
	 * Replaces the probed address; only messages built after this call use the new value in Via,
	 * Contact and SDP.
	 */
	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}
}
