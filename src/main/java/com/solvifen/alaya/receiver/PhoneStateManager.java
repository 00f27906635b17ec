package com.solvifen.alaya.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Follows the phone's call state (TelephonyManager, needs READ_PHONE_STATE). callState is the
 * phone's state now: the listener keeps it with each state it hears, refreshCallState() reads it
 * afresh, and a recording's file is saved with it; inCall stays true from the call's pick-up until
 * the callback has heard it end.
 */
public class PhoneStateManager {

    public interface PhoneStateCallback {
        void onCallRinging();

        void onCallOffhook();

        void onCallEnded();
    }

    private static final PhoneStateManager INSTANCE = new PhoneStateManager();

    public int callState = TelephonyManager.CALL_STATE_IDLE;
    public boolean inCall;
    private TelephonyManager telephonyManager;
    private PhoneStateCallback stateCallback;

    private final PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            callState = state;
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (stateCallback != null) stateCallback.onCallRinging();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    if (stateCallback != null) stateCallback.onCallOffhook();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (stateCallback != null) stateCallback.onCallEnded();
                    inCall = false;
                    break;
            }
        }
    };

    public static PhoneStateManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        refreshCallState();
    }

    public void stop() {
        if (telephonyManager != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    public void setCallback(PhoneStateCallback callback) {
        this.stateCallback = callback;
    }

    public void refreshCallState() {
        if (telephonyManager == null) {
            return;
        }
        try {
            callState = telephonyManager.getCallState();
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the last known state stays.
        }
    }
}
