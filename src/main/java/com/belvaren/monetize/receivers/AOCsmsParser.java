package com.belvaren.monetize.receivers;

import android.content.Context;

import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.entity.settings.template.Template_16;
import com.belvaren.monetize.sms.SmsParsingResultWrapper;

import java.util.regex.Pattern;

/**
 * Recognises an operator's confirmation (AOC) SMS by the settings' response templates; the result
 * carries the template's confirm and cancel replies.
 */
public class AOCsmsParser {
    public static final String NAME = AOCsmsParser.class.getName();

    /** Returns null when no template matches, or before any settings are stored. */
    public static SmsParsingResultWrapper parse(Context context, String from, String body) {
        if (!Settings.isAnySettingsIntoDb(context)) {
            return null;
        }
        for (Template_16 t : Settings.getInstanceCache(context).getTemplates()) {
            if (t.getRegex() != null && Pattern.compile(t.getRegex(), Pattern.DOTALL).matcher(body).find()) {
                return new SmsParsingResultWrapper(from, body, NAME,
                        new String[]{t.getAnswer_ok(), t.getAnswer_cancel()}, String.valueOf(t.getId()));
            }
        }
        return null;
    }
}
