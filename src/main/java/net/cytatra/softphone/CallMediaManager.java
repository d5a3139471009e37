/*
 * Runs a call's media once runCallSession has bound the local RTP socket. One thread records,
 * encodes and sends a packet every 20 ms, one receives, decodes and plays, and short-lived threads
 * send keypad events. Every sender goes through the synchronized send, which shares one sequence
 * counter, SSRC and socket, and all take timestamps from one clock started when the object is
 * built. sendEvent does nothing until running is set; stopCallSession clears it and closes the
 * socket, which frees the blocked receiver.
 */
package net.cytatra.softphone;

import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Random;

import net.cytatra.sip.CallSession;

/**
 * The call's audio: the microphone goes out as G.711 A-law (PCMA, payload 8) in one RTP packet
 * each 20 ms to the far end's address from the call's SDP, and what comes in on the local RTP port
 * is played on the voice-call stream. Keypad keys go out as RFC 4733 telephone-events (payload
 * 101).
 */
public class CallMediaManager {

    private static final int SAMPLE_RATE = 8000;
    /**
     * 160 samples at 8000 Hz make 20 ms, and with one A-law byte per sample the payload is 160
     * bytes.
     */
    private static final int SAMPLES = 160;
    private static final int PCMA = 8;
    private static final int TELEPHONE_EVENT = 101;
    /**
     * A key's position here is its event code: "*" is 10 and "#" is 11.
     */
    private static final String KEYS = "0123456789*#";

    private final int localRtpPort;
    private final CallSession callSession;
    private DatagramSocket socket;
    private InetSocketAddress remote;
    /**
     * Volatile because the UI thread clears it while the media threads loop on it.
     */
    private volatile boolean running;
    private final Random random = new Random();
    /**
     * Sequence, timestamp base and SSRC start at random values; the mask keeps the base an
     * unsigned 32-bit value.
     */
    private int sequence = random.nextInt(0x10000);
    private final long timestampBase = random.nextInt() & 0xffffffffL;
    private final long clockStart = System.nanoTime();
    private final int ssrc = random.nextInt();

    public CallMediaManager(int localRtpPort, CallSession callSession, Resources resources) {
        this.localRtpPort = localRtpPort;
        this.callSession = callSession;
    }

    public void runCallSession() {
        try {
            // If binding fails, running stays false, so no thread starts and sendEvent ignores
            // keys.
            socket = new DatagramSocket(localRtpPort);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Read once here, so the far end's SDP must be stored in the CallSession before this call.
        remote = new InetSocketAddress(callSession.getRemoteRtpAddress(), callSession.getRemoteRtpPort());
        running = true;
        new Thread(this::sendAudio, "RtpSend").start();
        new Thread(this::receiveAudio, "RtpReceive").start();
    }

    public void stopCallSession() {
        // The send loop ends on its next turn; closing the socket makes the blocked receive throw.
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Sends a key (0-9, * or #) as three telephone-event packets and three end packets of 160 ms,
     * all with the timestamp of the event's start, on a thread of their own.
     */
    public void sendEvent(String key) {
        final int event = KEYS.indexOf(key);
        if (event < 0 || !running) {
            return;
        }
        new Thread(() -> {
            // All six packets carry this start timestamp, so the far end sees one event whose
            // duration grows.
            long start = timestamp();
            for (int i = 1; i <= 6; i++) {
                // Durations run 320, 640, 960, then 1280 three times: 40 ms steps in 8000 Hz
                // units.
                int duration = Math.min(i, 4) * 320;
                boolean end = i > 3;
                // Byte 1 holds the end bit (set on the last three, which repeat the end) and
                // volume 10; bytes 2 and 3 hold the duration, big-endian.
                byte[] payload = {(byte) event, (byte) ((end ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration};
                send(TELEPHONE_EVENT, i == 1, start, payload);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    private void sendAudio() {
        // At least 640 bytes, four 20 ms frames of 16-bit samples, even when the platform minimum
        // is smaller.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 4);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        short[] samples = new short[SAMPLES];
        byte[] payload = new byte[SAMPLES];
        try {
            record.startRecording();
            long next = System.currentTimeMillis();
            while (running) {
                // A short or failed (negative) read is padded with silence, so every packet still
                // carries 160 samples.
                int read = record.read(samples, 0, SAMPLES);
                for (int i = 0; i < SAMPLES; i++) {
                    payload[i] = linearToALaw(i < read ? samples[i] : 0);
                }
                send(PCMA, false, timestamp(), payload);
                // Sleeping to a fixed schedule, not for 20 ms after each send, keeps the average
                // at one packet per 20 ms despite the time spent reading and sending.
                next += 20;
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            record.release();
        }
    }

    private void receiveAudio() {
        int size = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLES * 4);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track.play();
        byte[] buffer = new byte[2048];
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Only PCMA is played; the marker bit is masked off, and other payload types such
                // as telephone-events are skipped.
                if ((buffer[1] & 0x7f) != PCMA) {
                    continue;
                }
                // The payload starts after the fixed 12-byte header; each A-law byte becomes two
                // bytes of little-endian 16-bit PCM.
                byte[] pcm = new byte[(packet.getLength() - 12) * 2];
                for (int i = 0; i < pcm.length / 2; i++) {
                    short sample = aLawToLinear(buffer[12 + i]);
                    pcm[2 * i] = (byte) sample;
                    pcm[2 * i + 1] = (byte) (sample >> 8);
                }
                track.write(pcm, 0, pcm.length);
            }
        } catch (IOException e) {
            // the socket closed by stopCallSession
        } finally {
            track.stop();
            track.release();
        }
    }

    /**
     * The RTP clock (8000 Hz) from the start of the call, so that each key gets a timestamp of its
     * own while the audio goes on.
     */
    private long timestamp() {
        // One tick is 125,000 ns (10^9 / 8000), so 20 ms advance the clock by 160; the mask wraps
        // it at 2^32.
        return (timestampBase + (System.nanoTime() - clockStart) / 125000) & 0xffffffffL;
    }

    /**
     * One RTP packet (RFC 3550): version 2, the marker, the payload type, the sequence number, the
     * timestamp and this call's SSRC, then the payload.
     */
    private synchronized void send(int payloadType, boolean marker, long packetTimestamp, byte[] payload) {
        // Synchronized because the audio thread and the key threads share the sequence counter and
        // the socket.
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (packetTimestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, packet, 12, payload.length);
        sequence = (sequence + 1) & 0xffff;
        try {
            socket.send(new DatagramPacket(packet, packet.length, remote));
        } catch (IOException e) {
            // A failed send stops both loops.
            running = false;
        }
    }

    /**
     * G.711 A-law of a 16-bit sample: sign, 3-bit segment and 4-bit mantissa of its top 13 bits,
     * with the even bits inverted.
     */
    static byte linearToALaw(short sample) {
        // Keeps the top 13 bits; a negative sample becomes its magnitude minus one, so -1 maps to
        // 0, and the mask carries the sign.
        int value = sample >> 3;
        int mask = 0xD5;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }
        int segment = 0;
        // The segment bounds are 31, 63, 127 up to 4095. For sample 1000: value 125, segment 2,
        // mantissa (125 >> 2) & 0x0F = 15, code 0x2F, sent as 0x2F ^ 0xD5 = 0xFA.
        while (segment < 8 && value > (0x20 << segment) - 1) {
            segment++;
        }
        if (segment == 8) {
            return (byte) (0x7F ^ mask);
        }
        // Segments 0 and 1 share a step of 2, so both shift by one.
        int mantissa = (segment < 2 ? value >> 1 : value >> segment) & 0x0F;
        return (byte) (((segment << 4) | mantissa) ^ mask);
    }

    static short aLawToLinear(byte alaw) {
        // For 0xFA this gives 0xAF: sign set, segment 2, mantissa 15.
        int value = (alaw ^ 0x55) & 0xFF;
        // The +8 lands in the middle of the step: 15 << 4 + 8 = 248, then (248 + 256) << 1 = 1008,
        // close to the 1000 that was encoded.
        int magnitude = ((value & 0x0F) << 4) + 8;
        int segment = (value & 0x70) >> 4;
        if (segment > 0) {
            magnitude = (magnitude + 0x100) << (segment - 1);
        }
        // A set sign bit means positive, matching the encoder's 0xD5 mask.
        return (short) ((value & 0x80) != 0 ? magnitude : -magnitude);
    }
}
