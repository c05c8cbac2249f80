package com.zenvolio.games.g2048;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Delivers an incoming SMS as the phone does: the SMS_RECEIVED broadcast with a GSM SMS-DELIVER
 * PDU in the default 7-bit alphabet (plain ASCII letters, digits and punctuation).
 */
public class Sms {

    /**
     * The looper idles so the app's receivers have run before this returns.
     */
    public static void receive(Context context, String from, String body) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu(from, body)});
        // "3gpp" marks the PDU as GSM, which matches what pdu() builds.
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                         // no service centre
        out.write(0x04);                         // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        // The address length counts digits, not octets. 0x91 marks an international number with a
        // leading '+', and 0x81 any other.
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go two per octet with the first in the low nibble, so "79" gives 0x97. An odd
        // count pads the last high nibble with 0xF.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            out.write(high << 4 | low);
        }
        out.write(0x00);                         // protocol id
        out.write(0x00);                         // 7-bit default alphabet
        // This is the fixed seven-octet field the format places before the user-data length.
        out.write(new byte[]{0x62, 0x21, 0x31, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        // For 7-bit text the length counts characters. It is one octet, and write keeps only the
        // low eight bits.
        out.write(body.length());
        int bits = 0;
        int buffer = 0;
        // Packs the characters 7 bits each, least significant first, so 8 characters fill 7
        // octets. For example, "Hi" (0x48, 0x69) gives 0xC8 0x34.
        for (char c : body.toCharArray()) {
            buffer |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(buffer & 0xff);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(buffer & 0xff);
        }
        return out.toByteArray();
    }
}
