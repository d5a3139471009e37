/*
 * Builds one complete app instance per test. SipGatewayStub and ProvisioningServerStub start
 * first; then the preferences, Wi-Fi, permission, ringtone and contacts are set; only then is
 * SoftphoneService created and bound and MainActivity launched. A TextWatcher on each of the two
 * lines records every text into shown, which await() polls while idling the main looper. close()
 * stops the service before the servers.
 */
package net.cytatra.softphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import net.cytatra.clarosip.ClaroSIPHttps;
import net.cytatra.service.SoftphoneService;
import net.cytatra.stubs.ProvisioningServerStub;
import net.cytatra.stubs.SipGatewayStub;

/**
 * What the phone and its host give the app, for the tests and the start: the stand-ins (the SIP
 * gateway on SoftphoneService.SIP_PORT), the account stored as a user sets it, the Wi-Fi address,
 * a ringtone, a contact, WRITE_CALL_LOG, the service started and bound, and MainActivity launched. Every text
 * that the status and call-state lines show is kept in shown.
 */
class Phone implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The number 1001 and the password sippass match what the provisioning server hands out for
     * ana, so registration needs both to agree.
     */
    final SipGatewayStub gateway = new SipGatewayStub(SoftphoneService.SIP_PORT, "1001", "sippass");
    final ProvisioningServerStub provisioning = new ProvisioningServerStub("ana", "clave", "1001", "sippass", "127.0.0.1");
    final SoftphoneService service;
    final MainActivity activity;
    final List<String> shown = new ArrayList<String>();
    final RoboCursor contacts = new RoboCursor();

    Phone(String password) throws Exception {
        // Set before the service is created and started, so its account lookup reaches this
        // server.
        System.setProperty(ClaroSIPHttps.URL_PROPERTY, provisioning.getUrl());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SoftphoneAccountFactory.USERNAME, "ana").putString(SoftphoneAccountFactory.PASSWORD, password).commit();
        setWifiAddress("127.0.0.1");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        // Every ringtone reports a length of 1000 ms, so ringing has something to play.
        ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        contacts.setColumnNames(Arrays.asList("display_name", "data4"));
        // A single contact row, Beto at 5551234, is returned for queries on phone contacts.
        contacts.setResults(new Object[][] {{"Beto", "5551234"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contacts);

        service = Robolectric.buildService(SoftphoneService.class).create().get();
        // Binding from MainActivity then reaches this service object instead of a second instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoftphoneService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The watchers are attached before the service is started, so no text shown during startup
        // is missed.
        for (int id : new int[] {R.id.status, R.id.callState}) {
            ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable text) {
                    shown.add(text.toString());
                }
            });
        }
        // Starts the service with the intent that MainActivity's setup requested, using startId 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    void setWifiAddress(String address) throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper until the screen has shown the text, for 15 s at most. */
    void await(String text) throws InterruptedException {
        // 300 rounds of 50 ms make the 15 s, and idling each round runs what other threads posted
        // to the main thread.
        for (int i = 0; i < 300 && !shown.contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(text + " not in " + shown, shown.contains(text));
    }

    @Override
    public void close() {
        // The service stops first, so the caller is gone before the servers it talks to close.
        service.stopService();
        gateway.close();
        provisioning.close();
    }
}
