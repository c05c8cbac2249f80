package com.zenvolio.games.g2048.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.zenvolio.games.g2048.scoring.HSIncomingSMS;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the platform's SMS_RECEIVED broadcast, keeps a scoring SMS that names a player as the
 * saved HSIncomingSMS and tells the registered listeners.
 */
public class SMSManager extends BroadcastReceiver {
    private static final String TAG = SMSManager.class.getSimpleName();

    public interface ISMSStatusListener {
        void onSmsReceived(String address, String body);

        void onStatusReceived(boolean success, Intent intent);
    }

    /**
     * Static, so listeners reach every SMSManager instance that receives a broadcast.
     */
    private static final List<ISMSStatusListener> listeners = new ArrayList<>();

    public static void addListener(ISMSStatusListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ISMSStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        // The parts of a long message arrive together and are joined in order.
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        // The sender is taken from the first part; all parts of one message share it.
        String address = messages[0].getOriginatingAddress();
        Log.d(TAG, "sms from " + address);
        HSIncomingSMS sms = new HSIncomingSMS(address, body.toString());
        // SMS that name no player are dropped: not saved and not announced.
        if (sms.getMsisdn().length() != 0) {
            HSIncomingSMS.save(sms, context);
            // Iterating a copy lets a listener remove itself during the call.
            for (ISMSStatusListener listener : new ArrayList<>(listeners)) {
                listener.onSmsReceived(address, sms.getBody());
            }
        }
    }
}
