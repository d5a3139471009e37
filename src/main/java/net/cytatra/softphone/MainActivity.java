/*
 * Binds to SoftphoneService, registers itself as its listener, and turns each event into text on
 * two status views, while the button handlers pass the user's actions to the service. The service
 * reference stays null until onServiceConnected, and the lifecycle callbacks test it before use.
 * Events arrive on the service's threads and are moved to the UI thread before any view is
 * touched. inCall, set by a conversation event and cleared by CALL_END, decides whether keypad
 * presses also go out as tones and whether speaker and mute can be used.
 */
package net.cytatra.softphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.cytatra.service.OperationListener;
import net.cytatra.service.ServiceEvent;
import net.cytatra.service.ServiceEventConversation;
import net.cytatra.service.ServiceEventMessage;
import net.cytatra.service.ServiceEventOnRegister;
import net.cytatra.service.ServiceEventState;
import net.cytatra.service.SoftphoneService;
import net.cytatra.service.SystemMessage;

/**
 * The launcher screen: starts and binds SoftphoneService, shows its events and offers the
 * keypad, call, answer, hang up, speaker, mute, settings and stop.
 */
public class MainActivity extends Activity implements OperationListener {

    private SoftphoneService service;
    private TextView status;
    private TextView callState;
    private EditText number;
    private ToggleButton speaker;
    private ToggleButton mute;
    private boolean inCall;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SoftphoneService.MyServiceBinder) binder).getService();
            // The listener is added before newConnection runs, so any event raised during that
            // call finds this screen registered.
            service.addListener(MainActivity.this);
            service.newConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, the lifecycle callbacks skip the service.
            service = null;
        }
    };

    /** The service's "TEST_OPEN": a call came in while this screen is open. */
    private final BroadcastReceiver testOpen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (service != null) {
                // A broadcast that arrives before the bind completes is ignored.
                service.serviceState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        callState = findViewById(R.id.callState);
        number = findViewById(R.id.number);
        speaker = findViewById(R.id.speaker);
        mute = findViewById(R.id.mute);

        Intent intent = new Intent(this, SoftphoneService.class);
        intent.putExtra("INIT_FROM_ACTIVITY", "INIT_FROM_ACTIVITY");
        // Started as well as bound, so the service outlives the unbind in onDestroy.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
        // Paired with the unregisterReceiver in onDestroy.
        registerReceiver(testOpen, new IntentFilter("TEST_OPEN"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null) {
            // Skipped on the first resume if the bind has not completed yet.
            service.activityOnResume();
        }
    }

    @Override
    protected void onPause() {
        if (service != null) {
            service.activityOnPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(testOpen);
        unbindService(connection);
        super.onDestroy();
    }

    /** The service calls this from its own threads. */
    @Override
    public void broadcastEvent(final ServiceEvent event) {
        // Views may be touched only on the UI thread, so the event is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(event);
            }
        });
    }

    private void show(ServiceEvent event) {
        // Subclasses carry a null type, so they are matched by class first; the last branch calls
        // getType().toString() and is reached only by plain ServiceEvents.
        if (event instanceof ServiceEventMessage) {
            SystemMessage message = ((ServiceEventMessage) event).getSystemMessage();
            if (message == null) {
                // A resource id only, so the colors left by an earlier SystemMessage stay as they
                // were.
                status.setText(((ServiceEventMessage) event).getStringRes());
            } else {
                status.setText(message.getText());
                status.setTextColor(message.getTextColor());
                status.setBackgroundColor(message.getBackgroundColor());
            }
        } else if (event instanceof ServiceEventState) {
            ServiceEventState state = (ServiceEventState) event;
            String dtsNumber = state.getSession().getDtsNumber();
            // The state's name, then the number if there is one, for example "RINGING 100".
            callState.setText(state.getState() + (dtsNumber == null ? "" : " " + dtsNumber));
        } else if (event instanceof ServiceEventConversation) {
            setInCall(true);
            callState.setText("CALLING " + ((ServiceEventConversation) event).getSession().getDtsNumber());
        } else if (event instanceof ServiceEventOnRegister) {
            // For example "REGISTER OK" or "REGISTER FAILED".
            callState.setText("REGISTER " + ((ServiceEventOnRegister) event).getState());
        } else {
            callState.setText(event.getType().toString());
            if (event.getType() == ServiceEvent.TYPE_EVENT.CALL_END) {
                setInCall(false);
            } else if (event.getType() == ServiceEvent.TYPE_EVENT.HEADSET_PLUGGED) {
                // Only the button is unchecked; the service is not told.
                speaker.setChecked(false);
            }
        }
    }

    private void setInCall(boolean inCall) {
        this.inCall = inCall;
        speaker.setEnabled(inCall);
        mute.setEnabled(inCall);
        if (!inCall) {
            // Unchecked, so the next call starts with both off on screen.
            speaker.setChecked(false);
            mute.setChecked(false);
        }
    }

    public void onKey(View view) {
        String key = ((Button) view).getText().toString();
        // The key always goes into the number field, and during a call it is also sent as a tone.
        number.append(key);
        if (inCall) {
            service.sendTone(key);
        }
    }

    public void onCall(View view) {
        service.call(number.getText().toString());
    }

    public void onAnswer(View view) {
        service.answerCall();
    }

    public void onHangUp(View view) {
        service.hangUp();
    }

    public void onSpeaker(View view) {
        // Passes the button's new checked state.
        service.speakerActive(speaker.isChecked());
    }

    /** Checked mutes the microphone. */
    public void onMute(View view) {
        service.microphoneActive(mute.isChecked());
    }

    public void onSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onStopService(View view) {
        service.stopService();
    }
}
