/*
 * Starts a CallMediaManager whose CallSession points its RTP at a SipGatewayStub, with
 * Robolectric's AudioRecord and AudioTrack shadows as microphone and speaker. One test feeds a
 * tone through the gateway's echo and compares the PCM played. Another sends keys and reads them
 * at the gateway, and a third checks the A-law converters on their own.
 */
package net.cytatra.softphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import net.cytatra.sip.CallSession;
import net.cytatra.stubs.SipGatewayStub;

/**
 * The call's audio and keys over RTP to the SIP gateway stand-in, which echoes audio back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMediaManagerTest {

    private SipGatewayStub gateway;
    private CallMediaManager media;

    @After
    public void tearDown() {
        // Only the call tests create the media manager and the gateway; the A-law test leaves both
        // null.
        if (media != null) {
            media.stopCallSession();
            gateway.close();
        }
    }

    private void startCall() throws Exception {
        gateway = new SipGatewayStub(0, "1001", "secret");
        CallSession session = new CallSession("5551234", CallSession.CallType.OUTGOING);
        session.setRemoteRtp("127.0.0.1", gateway.getRtpPort());
        media = new CallMediaManager(0, session, null);
        media.runCallSession();
    }

    @Test
    public void microphoneAudioComesBackOutOfTheSpeaker() throws Exception {
        short[] tone = new short[160];
        byte[] expected = new byte[320];
        for (int i = 0; i < tone.length; i++) {
            // 160 samples of a sine with a 20-sample period and amplitude 8000. Each expected
            // sample has gone through A-law encoding and decoding and is written as little-endian
            // 16-bit PCM, so 320 bytes in all.
            tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI / 20));
            short heard = CallMediaManager.aLawToLinear(CallMediaManager.linearToALaw(tone[i]));
            expected[2 * i] = (byte) heard;
            expected[2 * i + 1] = (byte) (heard >> 8);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // Every read returns the tone from its start, so the microphone repeats the same
                // 160 samples.
                System.arraycopy(tone, 0, buffer, offset, size);
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        startCall();
        // Waits up to 5 s for 320 bytes; if fewer arrive, zeros remain in first and the comparison
        // fails.
        for (int i = 0; i < 100 && played.size() < 320; i++) {
            Thread.sleep(50);
        }
        byte[] first = new byte[320];
        System.arraycopy(played.toByteArray(), 0, first, 0, Math.min(320, played.size()));
        assertArrayEquals(expected, first);
    }

    @Test
    public void keysReachTheFarEndAsTelephoneEvents() throws Exception {
        startCall();
        for (String key : new String[] {"7", "#"}) {
            String before = gateway.getDigits();
            media.sendEvent(key);
            // Waits up to 2 s for the digit string to change before the next key is sent, so the
            // order of arrival is checked too.
            for (int i = 0; i < 100 && gateway.getDigits().equals(before); i++) {
                Thread.sleep(20);
            }
        }
        assertEquals("7#", gateway.getDigits());
    }

    @Test
    public void aLawGivesTheG711TableAndRoundTrips() {
        assertEquals((byte) 0xD5, CallMediaManager.linearToALaw((short) 0));
        assertEquals((byte) 0xAA, CallMediaManager.linearToALaw(Short.MAX_VALUE));
        assertEquals((byte) 0x2A, CallMediaManager.linearToALaw(Short.MIN_VALUE));
        assertEquals(8, CallMediaManager.aLawToLinear((byte) 0xD5));
        assertEquals(-8, CallMediaManager.aLawToLinear((byte) 0x55));
        assertEquals(32256, CallMediaManager.aLawToLinear((byte) 0xAA));
        assertEquals(-32256, CallMediaManager.aLawToLinear((byte) 0x2A));
        // Every one of the 256 codes must come back unchanged after decoding and encoding again.
        for (int code = 0; code < 256; code++) {
            assertEquals((byte) code, CallMediaManager.linearToALaw(CallMediaManager.aLawToLinear((byte) code)));
        }
    }
}
