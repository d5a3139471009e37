/*
 * Runs the whole app under Robolectric. Phone sets up the account, network, contacts and gateway,
 * and each test clicks MainActivity's views and waits for texts on the status or call-state lines.
 * Results are read where the app leaves them: call-log inserts on the ContentResolver, the
 * vibrator and audio manager shadows, notifications, and what SipGatewayStub logged or received.
 */
package net.cytatra.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.widget.Button;
import android.widget.GridLayout;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import net.cytatra.service.SoftphoneService;

/**
 * Each job of SoftphoneService, driven from MainActivity's views as a user would, with the
 * stand-ins as the operator.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Phone phone;

    @After
    public void tearDown() {
        phone.close();
    }

    private void registered() throws Exception {
        // The password clave matches the provisioning account, so both lines report success.
        phone = new Phone("clave");
        phone.await("REGISTRADO");
        phone.await("REGISTER OK");
    }

    private void dial(String number) {
        // Clicks every keypad button whose label equals the character; a character with no button
        // is skipped.
        GridLayout keypad = phone.activity.findViewById(R.id.keypad);
        for (char key : number.toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                Button button = (Button) keypad.getChildAt(i);
                if (button.getText().toString().equals(String.valueOf(key))) {
                    button.performClick();
                }
            }
        }
    }

    private void callAnswered() throws Exception {
        registered();
        dial("5551234");
        phone.click(R.id.call);
        // No further click answers the call, so seeing ringing and then CALLING shows that
        // SipGatewayStub picked it up.
        phone.await("CALL_RINGING");
        phone.await("CALLING 5551234");
    }

    private ContentValues lastCallLogRow() {
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(phone.app.getContentResolver()).getInsertStatements();
        // The newest insert must target the call log, so a later insert elsewhere fails here
        // instead of yielding wrong values.
        assertEquals(CallLog.Calls.CONTENT_URI, rows.get(rows.size() - 1).getUri());
        return rows.get(rows.size() - 1).getContentValues();
    }

    @Test
    public void storedAccountRegisters() throws Exception {
        registered();
    }

    /** Threads now running the network poller of SoftphoneService.runListenerNetwork. */
    private static int networkPollers() throws Exception {
        // Counts threads, not frames. A thread counts once if any of its frames belongs to a class
        // nested in SoftphoneService and declared inside runListenerNetwork.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(SoftphoneService.class.getName() + "$")) {
                    Method enclosing = Class.forName(frame.getClassName(), false, SoftphoneService.class.getClassLoader()).getEnclosingMethod();
                    if (enclosing != null && enclosing.getName().equals("runListenerNetwork")) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    @Test
    public void accountLookedUpAgainKeepsOnePollerAndNoEarlierCredentials() throws Exception {
        registered();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        int pollers = networkPollers();
        // Looking the account up three times must not add pollers beyond those already running
        // after registration.
        for (int i = 0; i < 3; i++) {
            phone.shown.clear();
            phone.service.activeCaller(SoftphoneAccountFactory.getAccount(prefs));
            phone.await("REGISTER OK");
        }
        assertTrue(networkPollers() <= pollers);

        // The changed password must reach the next registration, so the failure text proves the
        // earlier credentials were not reused.
        prefs.edit().putString(SoftphoneAccountFactory.PASSWORD, "mala").commit();
        phone.service.activeCaller(SoftphoneAccountFactory.getAccount(prefs));
        phone.await("NO REGISTRADO, REVISA TU USUARIO Y PASSWORD");
    }

    @Test
    public void wrongPasswordIsNotRegistered() throws Exception {
        phone = new Phone("mala");
        phone.await("NO REGISTRADO, REVISA TU USUARIO Y PASSWORD");
        phone.await("REGISTER FAILED");
    }

    @Test
    public void outgoingCallsAreLoggedAnsweredThenRejected() throws Exception {
        callAnswered();
        // Waits just over a second so that the logged duration is at least 1.
        Thread.sleep(1100);
        phone.click(R.id.hangUp);
        phone.await("CALL_END");
        ContentValues row = lastCallLogRow();
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) row.getAsInteger(CallLog.Calls.TYPE));
        long seconds = row.getAsLong(CallLog.Calls.DURATION);
        assertTrue(seconds >= 1 && seconds < 10);
        // Beto comes from Phone's contacts cursor, whose number 5551234 is the one dialled, and
        // that cursor must be closed afterwards.
        assertEquals("Beto", row.getAsString(CallLog.Calls.CACHED_NAME));
        assertTrue(phone.contacts.isClosed());
        assertTrue(phone.gateway.getLog().contains("BYE"));

        phone.shown.clear();
        // The long answer delay keeps the second call ringing, so hanging up cancels it, and it is
        // logged with type 5 and duration 0.
        phone.gateway.answerDelay = 60000;
        phone.click(R.id.call);
        phone.await("CALL_RINGING");
        phone.click(R.id.hangUp);
        phone.await("CALL_END");
        row = lastCallLogRow();
        assertEquals(5, (int) row.getAsInteger(CallLog.Calls.TYPE));
        assertEquals(0, (long) row.getAsLong(CallLog.Calls.DURATION));
    }

    @Test
    public void incomingCallOpensTheScreenRingsAndIsAnswered() throws Exception {
        registered();
        phone.gateway.call("5559876");
        phone.await("CALL_INCOMING 5559876");
        Intent opened = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The incoming call must start MainActivity and vibrate, and answering it stops the
        // vibration.
        assertTrue(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());
        phone.click(R.id.answer);
        phone.await("CALLING 5559876");
        assertFalse(shadowOf(phone.app.getSystemService(Vibrator.class)).isVibrating());
        phone.gateway.hangUp();
        phone.await("CALL_END");
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void incomingCallRejectedIsMissed() throws Exception {
        registered();
        phone.gateway.call("5559876");
        phone.await("CALL_INCOMING 5559876");
        phone.click(R.id.hangUp);
        phone.await("CALL_END");
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) lastCallLogRow().getAsInteger(CallLog.Calls.TYPE));
        // A rejection posts notification 123, and the gateway sees a 480 response to its INVITE.
        assertNotNull(shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(123));
        assertTrue(phone.gateway.getLog().contains("480 INVITE"));
    }

    @Test
    public void keypadSpeakerMuteAndHeadsetInACall() throws Exception {
        callAnswered();
        dial("7");
        // The digit travels over RTP to the gateway, so it is polled for up to 2 s.
        for (int i = 0; i < 100 && phone.gateway.getDigits().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("7", phone.gateway.getDigits());

        AudioManager audio = phone.app.getSystemService(AudioManager.class);
        phone.click(R.id.speaker);
        assertTrue(audio.isSpeakerphoneOn());
        phone.click(R.id.mute);
        assertTrue(audio.isMicrophoneMute());
        // Plugging in a headset (state 1) turns the speaker back off.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        phone.await("HEADSET_PLUGGED");
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void newWifiAddressRegistersAgain() throws Exception {
        registered();
        InetSocketAddress contact = phone.gateway.getContact();
        phone.setWifiAddress("127.0.0.2");
        // The new address must show up in the contact the gateway holds within 15 s.
        for (int i = 0; i < 300 && contact.equals(phone.gateway.getContact()); i++) {
            Thread.sleep(50);
        }
        assertNotEquals(contact, phone.gateway.getContact());
    }

    @Test
    public void settingsHoldTheKeysThatTheServiceReads() throws Exception {
        phone = new Phone("clave");
        phone.click(R.id.settings);
        Intent settings = shadowOf(phone.app).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Includes the ringtone and vibrate keys alongside the three that SoftphoneAccountFactory
        // defines.
        for (String key : new String[] {SoftphoneAccountFactory.USERNAME, SoftphoneAccountFactory.PASSWORD,
                SoftphoneAccountFactory.AUTORUN, "accountRingtone", "accountVibrate"}) {
            assertNotNull(key, screen.findPreference(key));
        }
    }

    @Test
    public void stopStopsTheCaller() throws Exception {
        registered();
        phone.click(R.id.stop);
        assertTrue(shadowOf(phone.service).isStoppedBySelf());
        // After stop, an OPTIONS from the gateway must go unanswered for 500 ms.
        phone.gateway.options();
        Thread.sleep(500);
        assertFalse(phone.gateway.getLog().contains("200 OPTIONS"));
    }
}
