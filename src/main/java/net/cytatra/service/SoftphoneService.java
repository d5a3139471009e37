/*
 * Runs a bound and started Android service that keeps a SIP softphone registered and drives its
 * calls. On start, a polling thread reads the saved account, fetches SIP credentials over HTTPS,
 * picks local network settings and starts a Caller on its own thread. A second thread polls the
 * network every 5 s and restarts the Caller when the local address or interface type changes. The
 * Caller reports back through the CallListener methods, which update the shared serviceCallSession
 * and broadcast events to the single OperationListener. Bound clients use the
 * SoftphoneServiceActions methods to place, answer and end calls, and the service handles
 * ringtone, tones, audio mode, proximity wake lock, headset changes and call log rows around each
 * call.
 */
package net.cytatra.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.format.Formatter;
import android.util.Log;

import app.global.ConnectionType;
import app.global.GlobalApp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Random;

import net.cytatra.clarosip.ClaroSIPHttps;
import net.cytatra.clarosip.ResponseClaroSIP;
import net.cytatra.sip.CallSession;
import net.cytatra.softphone.CallDetail;
import net.cytatra.softphone.CallMediaManager;
import net.cytatra.softphone.MainActivity;
import net.cytatra.softphone.NetworkSettings;
import net.cytatra.softphone.R;
import net.cytatra.softphone.SoftphoneAccount;
import net.cytatra.softphone.SoftphoneAccountFactory;
import net.cytatra.voip.caller.CallEventAnswer;
import net.cytatra.voip.caller.CallEventHandUp;
import net.cytatra.voip.caller.CallEventInvite;
import net.cytatra.voip.caller.CallEventRegisterInSleep;
import net.cytatra.voip.caller.CallListener;
import net.cytatra.voip.caller.Caller;
import net.cytatra.voip.caller.CallerSettings;

public class SoftphoneService extends Service implements CallListener, SoftphoneServiceActions {

    /**
     * Current Caller runnable. activeCaller and restartCaller each call stopCaller on the old one
     * before replacing it.
     */
    private Caller caller;
    private Thread callerThread;
    /**
     * Becomes true only in register(true). The initConnection loop polls until it does, and
     * disableCaller sets it back to false so that loop can start again.
     */
    private boolean callerRun = false;
    /**
     * Guards onStartCommand so repeated start requests do not spawn a second registration loop.
     * The loop resets it to false when it finds no account and no open activity, so a later start
     * retries.
     */
    private boolean isStart = false;

    /**
     * SIP credentials from the last lookup. It is null before any lookup and after one that fails,
     * which makes restartCaller do nothing.
     */
    private CallerSettings cs;
    /**
     * Local address and interface type the Caller was built with; runListenerNetwork compares
     * fresh readings against it.
     */
    private NetworkSettings ns;

    /**
     * Only one listener is held, and addListener replaces any earlier one. Most uses check it for
     * null, but newConnection, serviceState and the headset receiver call it directly.
     */
    private OperationListener listener;
    /**
     * Holds the state of the current or last call as a string: NO_CALL, CALLING, CALL_INCOMING or
     * RINGING. A new object replaces it when a call is placed, comes in or starts.
     */
    private ServiceCallSession serviceCallSession;

    private Ringtone ringtone;
    private ToneGenerator tone;


    CallMediaManager cmedia;
    private AudioManager audioManager;

    private Vibrator vibrator;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private SoftphoneAccount account;

    public static final int SIP_PORT = 5060;
    /**
     * Even local RTP port chosen in activeCaller. The same value goes into the CallerSettings and
     * into the CallMediaManager in callStart, so both use one port.
     */
    public int SIP_RTP_PORT;
    /**
     * Inclusive bounds for the RTP port draw in getRTPPort.
     */
    private static final int PORT_RANGE_START = 24576;
    private static final int PORT_RANGE_END = 32767;
    /**
     * True while the network polling thread should keep running. It also stops activeCaller from
     * starting a second poller.
     */
    private boolean listenerNetwork;

    /**
     * Set by the activity's pause and resume hooks. It decides whether unplugging a headset
     * re-acquires the wake lock and what launchActivity tells the activity.
     */
    private boolean isActivityOnPause;
    /**
     * Set only when a start intent carries the INIT_FROM_ACTIVITY extra; nothing in this class
     * clears it.
     */
    private boolean isActivityOpen;

    private static final String TAG = "SoftphoneService";
    /**
     * True while a headset is plugged, according to the last ACTION_HEADSET_PLUG broadcast; it
     * blocks the proximity wake lock.
     */
    private boolean plugHeadset;

    @Override
    public void onCreate() {

        Log.d(TAG, "=== onCreate SERVICE ===");

        // The session object exists from creation, so the getState calls in serviceState and
        // newConnection have something to read before any call event.
        serviceCallSession = new ServiceCallSession();

        super.onCreate();
    }


    /**
     * Binder handed to every bound client; getService gives them this same service instance for
     * direct method calls.
     */
    private MyServiceBinder binder= new MyServiceBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "=== onBind ===");
        return binder;
    }

    public  class MyServiceBinder extends Binder{
        public SoftphoneService getService(){
            return SoftphoneService.this;
        }
    }


    /**
     * START_STICKY lets the system recreate the service after killing it, and that restart
     * delivers a null intent, which is why the extra is read only when intent is non-null.
     * Registration starts once per isStart cycle.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {

        if(intent!=null){
            String message = intent.getStringExtra("INIT_FROM_ACTIVITY");
            if(message!=null && message.equals("INIT_FROM_ACTIVITY")){
                isActivityOpen = true;
            }
        }

        Log.d(TAG, "INIT_FROM_ACTIVITY = " + isActivityOpen);
        if(!isStart){
            initConnection();
            isStart = true;
        }else{
            Log.d(TAG, "<<<<<<<<<<<<<<<<<<<<<onStartCommand is run>>>>>>>>>>>>>>>>>>>>>>>");
        }

        return START_STICKY;
    }

    /**
     * Background loop that retries every 5 s until register(true) sets callerRun. Each pass
     * rereads the account from default shared preferences, and an account with autorun off is
     * skipped but polled again. Because activeCaller joins its lookup thread, each pass waits for
     * the HTTPS lookup before sleeping.
     */
    private void initConnection(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                while(!callerRun){
                    Log.d(TAG, " TRY REGISTER "  );
                    SoftphoneAccount account =  SoftphoneAccountFactory.getAccount( PreferenceManager.getDefaultSharedPreferences(getBaseContext()));

                    if(account != null){
                        if(account.isAutorun()){

                            // Without a usable network address no Caller is built. The failure is
                            // shown and broadcast, and the loop tries again after the sleep.
                            ns = getNewNetworkSettings();
                            if(ns != null) {
                                activeCaller(account);
                            }else {
                                String msg= getResources().getString(R.string.msgConnectionError).toUpperCase();
                                showMessage(new SystemMessage(msg, Color.WHITE, Color.RED));
                                if (listener != null )  listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED,msg) );
                            }

                        }

                    } else {
                        Log.d(TAG, " NOT DATA ACCOUNT "  );
                        // With an activity open the loop keeps waiting, so an account saved from
                        // the UI is picked up on a later pass; otherwise the loop exits.
                        if(!isActivityOpen){
                            isStart = false;
                            break;
                        }
                    }

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }

            }
        }).start();
    }

    /**
     * Stops any running Caller and looks up credentials for the account on a worker thread. It
     * starts a new Caller on a thread named CallThread when both credentials and ns are available;
     * otherwise it shows and broadcasts a registration failure. The first Caller it starts also
     * starts the network poller. The calling thread blocks until the lookup finishes.
     */
    public void activeCaller(SoftphoneAccount ac){
        account = ac;
        try {

            if (caller != null){
                caller.stopCaller();
            }
            // Cleared before the lookup so a failure here cannot leave the previous credentials in
            // place.
            cs = null;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    showMessage(new SystemMessage("CONSULTANDO...", Color.BLACK, Color.TRANSPARENT));
                    String SIP_USERNAME = "";
                    String SIP_AUTH_USERNAME = "";
                    String SIP_SECRET = "";
                    String SIP_SERVER = "";
                    try {

                        ResponseClaroSIP responseClaroSIP = ClaroSIPHttps.getResponseClaroSIP(account.getUsername(), account.getPassword());
                        SIP_USERNAME = responseClaroSIP.getValueByProperty("proxies:proxy0:username");
                        SIP_AUTH_USERNAME = responseClaroSIP.getValueByProperty("proxies:proxy0:authorization_username");
                        SIP_SECRET = responseClaroSIP.getValueByProperty("proxies:proxy0:password");
                        SIP_SERVER = responseClaroSIP.getValueByProperty("proxies:proxy0:domain");

                        // Credentials are logged only when the global connection type is
                        // DEVELOPMENT, and the secret is masked even then.
                        if(GlobalApp.CONNECTION_TYPE == ConnectionType.DEVELOPMENT){

                            Log.d(TAG, "proxies:proxy0:username " + SIP_USERNAME);
                            Log.d(TAG, "proxies:proxy0:authorization_username " + SIP_AUTH_USERNAME);
                            Log.d(TAG, "proxies:proxy0:password " + (SIP_SECRET == null ? null : "****"));
                            Log.d(TAG, "proxies:proxy0:domain " + SIP_SERVER);
                        }

                        // A missing username, or the literal text "null", ends the lookup without
                        // building settings, so cs stays null and the failure branch below runs.
                        if (SIP_USERNAME == null || SIP_USERNAME.equals("null")) {
                            return;
                        }

                        // even local RTP port picked at random from the range
                        SIP_RTP_PORT = getRTPPort();
                        cs = new CallerSettings(SIP_SERVER, SIP_PORT,"",SIP_RTP_PORT,SIP_AUTH_USERNAME, SIP_USERNAME, SIP_SECRET);
                    } catch (Exception e) {
                        System.out.println("EXCEPTION "+e.getMessage());
                    }

                }
            });

            thread.start();

            // Waits for the HTTPS credential lookup, so cs is known before the check below. That
            // thread only assigns cs when the lookup succeeds; on an early return or an exception,
            // cs stays null, so no earlier account's credentials are used.
            thread.join();

            if (cs!=null && ns != null){
                    System.out.println(" =========== INIT CALLER ============");
                    caller = new Caller(cs, ns, this);
                    callerThread = new Thread(caller, "CallThread");
                    callerThread.start();
                    // The flag check keeps a second poller from starting when activeCaller runs
                    // again for a new registration.
                    if (!listenerNetwork) runListenerNetwork();
            } else {
                    showMessage(new SystemMessage("NO REGISTRADO, REVISA TU USUARIO Y PASSWORD",Color.WHITE, Color.RED ) );
                    if (listener != null)  listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED,"REVISA TU USUARIO Y PASSWORD") );

                }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every 5 s reads the current network settings and restarts the Caller when the interface type
     * or the local IPv4 text differs from ns. A null reading leaves ns and the Caller as they are.
     * The loop ends after stopService clears listenerNetwork, and it needs ns set before it
     * starts, as activeCaller ensures.
     */
    public void runListenerNetwork(){
        listenerNetwork = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                while (listenerNetwork){

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    NetworkSettings newSettings =getNewNetworkSettings();

                    if(newSettings != null){

                        // ns is updated before restartCaller so the new Caller is built with the
                        // new address.
                        if( !newSettings.getServiceType().equals(ns.getServiceType()) ) {
                            Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING CHANGE <<<<<<<<<<<<<<");
                            ns = newSettings;
                            restartCaller();
                        }
                        else if( !newSettings.getLocalIpAddress().getHostAddress().equals( ns.getLocalIpAddress().getHostAddress() ) ) {
                            Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING CHANGE <<<<<<<<<<<<<<");
                            ns = newSettings;
                            restartCaller();
                        }

                    } else {
                        Log.d(TAG, " >>>>>>>>>>>>>>> NETWORK_SETTING NULL <<<<<<<<<<<<<<");
                    }

                }

            }
        }).start();
    }


    /**
     * Draws a port uniformly from 24576 to 32767 inclusive (8192 values) and rounds it down to
     * even. For example, an offset of 5001 gives 29577, returned as 29576; the top value 32767
     * becomes 32766, so the result stays in range. Seeding with the current time means two calls
     * in the same millisecond return the same port.
     */
    public int getRTPPort() {
        Random rnd = new Random(System.currentTimeMillis());
        int diff = PORT_RANGE_END - PORT_RANGE_START + 1;
        int base = (PORT_RANGE_START + rnd.nextInt(diff));
        return base / 2 * 2;
    }

    public void addListener(OperationListener eventListener){
        this.listener = eventListener;
    }


    /**
     * Called when a client has bound, and it needs addListener first because listener is used
     * without a null check. It re-acquires the proximity wake lock if a call is in progress, then
     * pushes the current state.
     */
    public void newConnection() {
        listener.broadcastEvent( new ServiceEvent(ServiceEvent.TYPE_EVENT.SERVICE_CONNECTED, "SERVICE CONECTION READY"));

        if(serviceCallSession.getState().equals("CALLING")) {
            // llamada en curso
            initPowerManager();
        }
        serviceState();
    }


    /**
     * Maps the session's state string to one state event, and any other string sends no event. It
     * then shows LLAMANDO.. while ringing, or REGISTRADO only when the account is marked active.
     */
    public void serviceState(){
        if(serviceCallSession.getState().equals("NO_CALL"))
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.NO_CALL ));
        else if (serviceCallSession.getState().equals("CALLING"))
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.CALLING ));
        else if (serviceCallSession.getState().equals("CALL_INCOMING"))
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.CALL_INCOMING ));
        else if (serviceCallSession.getState().equals("RINGING"))
            listener.broadcastEvent(new ServiceEventState(serviceCallSession, ServiceEventState.SERVICE_STATE.RINGING ));

        if(serviceCallSession.getState().equals("RINGING")){
            showMessage(new SystemMessage("LLAMANDO..", Color.BLACK, Color.TRANSPARENT ));
        } else if(account != null && account.isActive()) {
            showMessage(new SystemMessage("REGISTRADO", Color.BLACK, Color.TRANSPARENT));
        }
    }

    /**
     * Resuming re-sends the state and, during a call, brings back the proximity lock that
     * activityOnPause released.
     */
    public void activityOnResume() {
        isActivityOnPause = false;
        Log.d(TAG, "activityOnResume isActivityOnPause = " + isActivityOnPause);
        serviceState();
        if(serviceCallSession.getState().equals("CALLING")) {
            // llamada en curso
            initPowerManager();
        }

    }

    /**
     * The wake lock is released whenever the activity pauses, even mid-call.
     */
    public void activityOnPause() {
        isActivityOnPause = true;
        Log.d(TAG, "activityOnPause isActivityOnPause = " + isActivityOnPause);
        endPowerManager();
    }

    /**
     * Both overloads do nothing when no listener has been added.
     */
    public void showMessage(SystemMessage msg){
        if (listener != null)  listener.broadcastEvent( new ServiceEventMessage(msg));
    }

    public void showMessage(int resMsg){
        if (listener != null)  listener.broadcastEvent( new ServiceEventMessage(resMsg));
    }


    /**
     * Prefers Wi-Fi when it is enabled, using its address tagged "wifi". Otherwise it returns the
     * first non-loopback IPv4 address found across all interfaces, tagged NETWORK_INTERFACE. It
     * returns null when no such address exists or a lookup throws.
     */
    public NetworkSettings getNewNetworkSettings() {

        try {

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            if(wm.isWifiEnabled()){
                // WifiManager reports the address as an int; formatIpAddress turns it into dotted
                // text, which getByName parses as a literal.
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                return new NetworkSettings(InetAddress.getByName(ip), "wifi");
            } else {

                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress inetAddress = addrs.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address) ) {

                            Log.i("SOFTPHONE_SERVICE", "return inetAddress.getHostAddress(): " + inetAddress.getHostAddress());

                            return new NetworkSettings( inetAddress, "NETWORK_INTERFACE");

                        }
                    }
                }
            }

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reuses the credentials in cs from the last lookup and only swaps in the current ns. No new
     * HTTPS query is made, and after a failed lookup, which leaves cs null, nothing is restarted.
     */
    public void restartCaller(){
        if (cs == null)
            return;
        // The old Caller is stopped before a new one is built with the same credentials and RTP
        // port.
        if (caller != null) {
            caller.stopCaller();
            Log.d(TAG, "STOP CALLER");
        }

        System.out.println(" ===========  RESTART CALLER ============");

        try {

            caller = new Caller(cs, ns, this);
            callerThread = new Thread(caller, "CallThread");
            callerThread.start();

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on a failed registration. It stops the Caller and, if callerRun was set by an earlier
     * success, clears it and restarts the initConnection retry loop. When callerRun is already
     * false no new loop is started.
     */
    public void disableCaller(){

        if (caller!=null) {
            caller.stopCaller();
            Log.d(TAG, " --- REGISTER FALSE STOP CALLER---");
            showMessage(new SystemMessage(" NO REGISTRADO ",Color.WHITE, Color.RED ) );
        }

        if(callerRun){
            callerRun = false;
            initConnection();
        }
    }

    /**
     * Makes the service a foreground service for the call under notification id 1; callStop
     * removes it with stopForeground(true) only when the call had reached CALLING. Tapping the
     * notification opens MainActivity, and the title reads account, which activeCaller sets.
     */
    private void startInForeground(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        Notification note=  new Notification.Builder(this)
                .setContentTitle("Softphone Active " + account.getUsername() )
                .setContentInfo("Run Service Thread")
                .setSmallIcon(R.drawable.call)
                .setContentIntent(pendingIntent)
                .build();


        startForeground(1, note);
    }

    /**
     * Brings MainActivity up for an incoming call. NEW_TASK is required to start an activity from
     * a service context. An open activity first gets a TEST_OPEN broadcast, flagged
     * AUTO_PAUSE_CALL if paused. When the activity is not open, the start intent carries
     * AUTO_PAUSE_CALL unless isActivityOnPause is set.
     */
    private void launchActivity(){
        Log.d(TAG, "ACTIVITY IS ON_PAUSE " + isActivityOnPause);
        Log.d(TAG, "ACTIVITY IS OPEN " + isActivityOpen);

        Intent i= new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(isActivityOpen) {

            Intent mainActivity = new Intent("TEST_OPEN");
            if(isActivityOnPause)
                mainActivity.putExtra("AUTO_PAUSE_CALL",true);

            sendBroadcast(mainActivity);

        } else {
            if(!isActivityOnPause)
                i.putExtra("AUTO_PAUSE_CALL",true);
        }
        startActivity(i);
    }

    /**
     * Clears listenerNetwork first so the poller exits when it next wakes, then stops the Caller
     * and the service.
     */
    public void stopService(){
        listenerNetwork = false;
        if (caller!=null){
            caller.stopCaller();
            Log.d(TAG, " --- REGISTER FALSE STOP CALLER---");
            showMessage(new SystemMessage(" STOP SERVICE ",Color.WHITE, Color.RED ) );

        }
        stopSelf();
    }


    /* CALL EVENTS */
    @Override
    public void register(boolean isRegister) {

        // Callback from the Caller. Success marks the account active and sets callerRun, which
        // ends the initConnection loop. Failure marks the account inactive and goes through
        // disableCaller to retry.
        if (isRegister){
            account.setActive(true);
            callerRun = true;
            Log.d(TAG, " --- REGISTER OK ---");
            showMessage( new SystemMessage("REGISTRADO", Color.BLACK, Color.TRANSPARENT ));
            if (listener != null) listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.OK,"REGISTER OK" ));
        }
        else {
            if (listener != null) listener.broadcastEvent(new ServiceEventOnRegister(ServiceEventOnRegister.REGISTER_STATE.FAILED,"REVISA TU USUARIO Y PASSWORD\n Y SI ESTAS REGISTRADO EN CLARO" ));
            account.setActive(false);
            disableCaller();
        }


    }

    @Override
    public void callMessage(int msg) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(msg));
        }
    }


    @Override
    public void callMessage(String msg) {
        if (listener != null) {
            listener.broadcastEvent(new ServiceEventMessage(new SystemMessage(msg,  Color.BLACK, Color.TRANSPARENT )));
        }
    }

    /**
     * Called when a call is established. It builds a new session from the Caller's number and
     * start time and sets CALLING. It then does the foreground, audio, wake lock and headset setup
     * and starts the media session on SIP_RTP_PORT. initPowerManager reads the new session's
     * speaker flag, so the session must be replaced first.
     */
    @Override
    public void callStart(CallSession callSession) {
        serviceCallSession = new ServiceCallSession(callSession.getDtsNumber(),callSession.getStartCall());

        switch (callSession.getCallType()) {
            case OUTGOING:
                serviceCallSession.setType(CallDetail.CALL_TYPE.OUTGOING_TYPE);
                break;
            case INCOMING:
                serviceCallSession.setType(CallDetail.CALL_TYPE.INCOMING_TYPE);
                break;
        }

        serviceCallSession.setState("CALLING");
        startInForeground();
        initAudioManager();
        initPowerManager();
        initHeadset();

        Resources res = this.getResources();
        cmedia = new CallMediaManager(SIP_RTP_PORT,callSession, res);
        cmedia.runCallSession();

        if (listener != null) {
            listener.broadcastEvent(new ServiceEventConversation(serviceCallSession) );
        }
    }

    /**
     * Ends any call attempt. A call that reached CALLING gets its end time and leaves the
     * foreground. One that never connected is relabelled by type: an outgoing attempt becomes
     * REJECTED, and an incoming one becomes MISSED and raises a notification. Audio mode, wake
     * lock and headset receiver are then released, the state is reset to NO_CALL, and a call log
     * row is written before media stops and CALL_END is broadcast.
     */
    @Override
    public void callStop() {

        System.out.println("-----------------------" + serviceCallSession.getType());

        if(serviceCallSession.getState().equals("CALLING")) {
            //Cortando una llamada en curso
            serviceCallSession.setEndCall( System.currentTimeMillis() );
            stopForeground(true);
        } else {
            if(serviceCallSession.getType() == CallDetail.CALL_TYPE.OUTGOING_TYPE) {
                //cancelo una saliente
                serviceCallSession.setType(CallDetail.CALL_TYPE.REJECTED_TYPE);
            } else if(serviceCallSession.getType() == CallDetail.CALL_TYPE.INCOMING_TYPE){
                //rechazo una entrante
                serviceCallSession.setType(CallDetail.CALL_TYPE.MISSED_TYPE);
                notificationCallMissing();
            }

        }

        endAudioManager();
        endPowerManager();
        endHeadset();
        serviceCallSession.setState("NO_CALL");
        insertPlaceholderCall(this.getContentResolver(), serviceCallSession);


        if (cmedia != null)
            cmedia.stopCallSession();

        if (listener != null) {
            listener.broadcastEvent(new ServiceEvent(ServiceEvent.TYPE_EVENT.CALL_END));
        }

        // On its own thread, so this callback does not block, waits 3 s and then sends the Caller
        // a CallEventRegisterInSleep event.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (caller !=null )
                    caller.sendEvent( new CallEventRegisterInSleep());
            }
        }).start();

    }

    @Override
    public void callIncoming(String number) {
        // Start time 0 marks a call that has not connected yet; INCOMING_TYPE lets callStop turn
        // an unanswered call into a missed one.
        serviceCallSession = new ServiceCallSession(number, 0 );
        serviceCallSession.setState("CALL_INCOMING");
        serviceCallSession.setType(CallDetail.CALL_TYPE.INCOMING_TYPE);
        launchActivity();
    }

    @Override
    public void playAudio(Caller.CallAudioState state) {
        switch (state) {

            case START_RING:

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Uses the saved accountRingtone URI, falling back to the system default ringtone
                // when the preference is absent.
                Uri uri = Uri.parse(prefs.getString("accountRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()));
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                ringtone.play();

                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                // With repeat index 0 the pattern loops from its start: no delay, 1000 ms on, 500
                // ms off, until STOP_RING cancels it. Vibration also needs the accountVibrate
                // preference, true by default, and a device vibrator.
                long[] pattern = {
                        0, // start immediately
                        1000, // vibrate length
                        500 // sleep length
                };

                boolean vibrate = prefs.getBoolean("accountVibrate", true);

                if (vibrator.hasVibrator() && vibrate) {
                    vibrator.vibrate(pattern, 0);
                }

                break;


            case STOP_RING:
                if (ringtone != null)
                    ringtone.stop();
                if (vibrator != null)
                    vibrator.cancel();
                break;

            case START_RINGBACK_TONE:
                // A previous generator is released before a new one is made, so only one generator
                // is held at a time. Tones play on the music stream at full volume for up to 60000
                // ms. STOP_TONE only stops the tone and leaves the release to the next start.
                if (tone != null)
                    tone.release();
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK,60000);
                break;
            case START_BUSY_TONE:
                if (tone != null)
                    tone.release();
                tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY,60000);
                break;
            case STOP_TONE:
                if (tone != null)
                    tone.stopTone();
                break;
        }
    }

    @Override
    public void ringing() {
        // RINGING makes serviceState show LLAMANDO.., and callStop still sees a non-CALLING state
        // if the call ends unanswered.
        serviceCallSession.setState("RINGING");
        if (listener != null)  listener.broadcastEvent( new ServiceEvent(ServiceEvent.TYPE_EVENT.CALL_RINGING));
    }


    /*SERVICE*/
    @Override
    public void call(String number) {
        // Does nothing without a Caller. The session starts as NO_CALL with OUTGOING_TYPE, so if
        // the attempt ends before callStart, callStop records it as REJECTED.
        if (caller !=null) {

            caller.sendEvent( new CallEventInvite(number, "", 3600));
            serviceCallSession = new ServiceCallSession(number, 0);
            serviceCallSession.setState("NO_CALL");
            serviceCallSession.setType(CallDetail.CALL_TYPE.OUTGOING_TYPE);
            System.out.println("-----------------------" + serviceCallSession.getType());
        }
    }

    @Override
    public void hangUp() {
        // hangUp and answerCall only forward events; the session changes when the Caller calls
        // back with callStop or callStart.
        if (caller!=null)
            caller.sendEvent( new CallEventHandUp());
    }

    @Override
    public void answerCall() {
        if (caller!=null)
            caller.sendEvent( new CallEventAnswer());
    }

    @Override
    public void sendTone(String key) {
        Log.d(TAG, " ENVIO EVENTO DE TONO  ");
        // The key goes to the media manager, and it is ignored before the first call has created
        // one.
        if (cmedia != null)
        cmedia.sendEvent(key);
    }


    /* Audio Manager  */
    public void initAudioManager(){
        // MODE_IN_CALL with the speaker off sets up call audio for the earpiece; endAudioManager
        // restores MODE_NORMAL with the speaker off.
        Log.d(TAG, " initAudioManager  ");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode( AudioManager.MODE_IN_CALL );
        audioManager.setSpeakerphoneOn(false);
    }
    public void endAudioManager(){
        Log.d(TAG, " endAudioManager  ");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMode( AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
    public void speakerActive( boolean isSpeaker ){
        Log.d(TAG, " speakerActive  " + isSpeaker);

        // Has no effect before the first call sets audioManager. Turning the speaker on drops the
        // proximity wake lock so the screen stays usable away from the ear. Turning it off
        // requests the lock again, which initPowerManager still skips while a headset is plugged.
        if(isSpeaker) {
            if(audioManager !=null && serviceCallSession !=null) {
                audioManager.setSpeakerphoneOn(true);
                serviceCallSession.setSpeaker(true);
                endPowerManager();
            }
        }
        else {
            if(audioManager !=null && serviceCallSession !=null) {
                audioManager.setSpeakerphoneOn(false);
                serviceCallSession.setSpeaker(false);
                initPowerManager();
            }
        }
    }
    public void microphoneActive( boolean isMicrophone ){
        Log.d(TAG, " microphoneActive  " + isMicrophone);
        // True mutes the microphone and false unmutes it, mirrored in the session. It expects
        // audioManager and serviceCallSession to be set, as they are after callStart.
        if( isMicrophone ){
            audioManager.setMicrophoneMute(true);
            serviceCallSession.setMute(true);
        }else{
            audioManager.setMicrophoneMute(false);
            serviceCallSession.setMute(false);
        }
    }


    /*   Power Manager    */

    public void initPowerManager(){

        // Holds at most one lock. It acquires one only when none is held, the speaker is off and
        // no headset is plugged. The proximity flag blanks the screen while something covers the
        // sensor, and ACQUIRE_CAUSES_WAKEUP turns the screen on at acquisition.
        if(wakeLock == null && !serviceCallSession.isSpeaker() && !plugHeadset){
            Log.d(TAG, " initPowerManager ");
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"tag");
            wakeLock.acquire();
        }
    }
    public void endPowerManager(){
        if(wakeLock != null) {
            Log.d(TAG, " endPowerManager ");
            wakeLock.release();
            // Nulling the field after release lets initPowerManager acquire again and makes
            // repeated calls do nothing.
            wakeLock = null;
        }
    }

    /*HEADSET*/
    private HeadsetReceiver myHeadset;
    private void initHeadset(){
        myHeadset = new HeadsetReceiver();
        IntentFilter theFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(myHeadset, theFilter);
    }

    private void endHeadset(){
        try {
            // Any exception here is ignored, such as the one unregisterReceiver throws when the
            // receiver was never registered because callStop ran for a call that did not reach
            // callStart.
            unregisterReceiver(myHeadset);
        }catch (Exception e){

        }
    }

    /**
     * Registered for ACTION_HEADSET_PLUG from callStart until callStop. The state extra is 0 for
     * unplugged and 1 for plugged; a missing extra reads as -1 and falls through to the log-only
     * default.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "Headset is unplugged");
                        listener.broadcastEvent( new ServiceEvent(ServiceEvent.TYPE_EVENT.HEADSET_UNPLUGGED));
                        plugHeadset = false;

                        // Without a headset the proximity lock comes back, but only while the
                        // activity is not paused.
                        if(!isActivityOnPause){
                            initPowerManager();
                        }

                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        listener.broadcastEvent( new ServiceEvent(ServiceEvent.TYPE_EVENT.HEADSET_PLUGGED));
                        // plugHeadset is set before speakerActive(false), so the initPowerManager
                        // call inside it does not acquire a lock; endPowerManager then releases
                        // any lock still held.
                        plugHeadset = true;

                        // turn the speaker off when a headset is plugged in
                        if(serviceCallSession.isSpeaker()) {
                            speakerActive(false);
                        }
                        endPowerManager();
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }



    /* NOTIFICATION */
    public void notificationCallMissing(){

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("CALL_MISSING", true);
        // With the fixed notification id 123, a newer missed call replaces the previous notice.
        // Auto-cancel removes it on tap, and the CALL_MISSING extra reaches MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        Notification note=  new Notification.Builder(this)
                .setContentTitle("Llamada Perdida " + account.getUsername() )
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.call)
                .setContentIntent(pendingIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(123, note);

    }


    /**
     * Writes one call log row for the session, using a matching contact's name and normalized
     * number when one is found. The row is built before the WRITE_CALL_LOG check, and without that
     * permission nothing is inserted.
     */
    public void insertPlaceholderCall(final ContentResolver contentResolver,final  ServiceCallSession serviceCallSession) {

        String number ="";
        // A 12-character number starting with 03 loses those two characters before the contact
        // lookup, so 031234567890 becomes 1234567890; other numbers are used as is.
        if(serviceCallSession.getDtsNumber().length() == 12 && serviceCallSession.getDtsNumber().startsWith("03") )
            number = serviceCallSession.getDtsNumber().substring(2);
        else
            number = serviceCallSession.getDtsNumber();

       // The LIKE pattern "%" + number matches contacts whose normalized number ends with the
       // number. If several rows match, the last one read supplies the name and number.
       Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                             ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " like ? " , new String[]{"%" + number}, null);

        String contactName=null;
        String contactNumber=null;
        System.out.println("INSERT CALL REGISTER");

        while (cursor.moveToNext()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));

            System.out.println(">>>>>>>>>>> " + contactName + " " +  contactNumber );
        }
        cursor.close();

        final ContentValues values = new ContentValues();

        // When no contact matched, the raw session number is stored, not the trimmed one.
        if(contactNumber!=null)
            values.put(CallLog.Calls.NUMBER, contactNumber);
        else
            values.put(CallLog.Calls.NUMBER, serviceCallSession.getDtsNumber());

        // DATE is the time of this insert, not the call start time kept in the session.
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, serviceCallSession.getDurationCall() );

        // Each of the four session types maps to the call log type of the same name, and any other
        // value leaves TYPE unset. NEW set to 1 marks the row as not yet seen.
        switch (serviceCallSession.getType()) {
            case OUTGOING_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);

                break;
            case INCOMING_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
                break;
            case MISSED_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
                break;
            case REJECTED_TYPE:
                values.put(CallLog.Calls.TYPE, CallLog.Calls.REJECTED_TYPE);
                break;
        }
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, contactName == null ? "" : contactName);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        System.out.println("INSERT CALL REGISTER 2");
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);

    }


}
