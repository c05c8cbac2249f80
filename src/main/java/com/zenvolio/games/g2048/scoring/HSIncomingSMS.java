package com.zenvolio.games.g2048.scoring;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvolio.games.g2048.sms.IncomingSMS;

public class HSIncomingSMS extends IncomingSMS {
    private static final String TAG = HSIncomingSMS.class.getSimpleName();

    private String nickName = "";
    private String msisdn = "";
    private String gameId = "";
    private boolean isValid = false;

    public String getNickName() {
        return nickName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getGameId() {
        return gameId;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * isValid is set true only once the last word is a link whose last path segment gives the game
     * id and the msisdn; a bad message leaves it false.
     */
    public HSIncomingSMS(String address, String body) {
        super(address, body);

        try {
            String[] blocks = body.split(" ");
            if(blocks.length > 0) {
                nickName = blocks[0].replace(",","");
                String sUrl = blocks[blocks.length - 1];
                Log.d(TAG, "nick_name=" + nickName);
                Log.d(TAG, "url=" + sUrl);
                Uri uri = Uri.parse(sUrl);
                String segment = uri.getLastPathSegment();
                // A last word without a host is no link, and a segment without "-" splits into
                // one element; both are logged as bad with gameId and msisdn left empty.
                blocks = segment.split("-");
                if (uri.getHost() != null && blocks.length > 1) {
                    gameId = blocks[0];
                    msisdn = blocks[1];
                    isValid = true;
                    Log.d(TAG, "gameId=" + gameId);
                    Log.d(TAG, "msisdn=" + msisdn);
                } else {
                    Log.e(TAG,"bad sms from "+address+" with body "+body);
                }
            } else {
                Log.e(TAG,"bad sms from "+address+" with body "+body);
            }
        } catch (Exception ex) {
            Log.e(TAG,"bad sms from "+address+" with body "+body);
        }
    }

    /**
     * Only the raw address and body are stored; the parsed fields are rebuilt by load.
     */
    public static void save(HSIncomingSMS sms, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("address", sms.getAddress());
        editor.putString("body", sms.getBody());
        editor.apply();
    }

    /**
     * With nothing saved this parses an empty body and returns an invalid object whose fields stay
     * empty.
     */
    public static HSIncomingSMS load(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String address = sharedPreferences.getString("address", "");
        String body = sharedPreferences.getString("body", "");
        return new HSIncomingSMS(address,body);
    }


}
