/*
 * Reads trial, analytics and billing settings once from the application's manifest meta-data and
 * caches them in a process-wide singleton. getInstance builds the instance on its first call, then
 * returns the same object whatever context is passed later. The trial length is the configured
 * milliseconds multiplied by a day multiplier. The getters only return what the constructor read.
 */
package com.zenvolio.games.g2048.unlock;

import android.content.Context;
import android.util.Log;

public class Configuration {
    //////////////////////////////////////////////////////////////////// CONSTANTS

    /**
     * Название тарифной группы
     * Пример: <meta-data name="net.game.trial.TARIFF_GROUP_NAME" value="Surprising World"/>
     */
    private final static String META_TARIFF_GROUP_NAME = "net.game.trial.TARIFF_GROUP_NAME";

    /**
     * Пример: <meta-data name="net.game.trial.TRIAL_TIME_MILLIS" value="60000"/>
     */
    private final static String META_TRIAL_TIME_MILLIS = "net.game.trial.TRIAL_TIME_MILLIS";

    /**
     * Пример: <meta-data name="net.game.trial.GA_ID" value="YOUR_GA_ID"/>
     */
    private final static String META_GA_ID = "net.game.trial.GA_ID";

    /**
     * Пример: <meta-data name="net.billingpro.APIKEY_TINNO" value="YOUR_API_KEY"/>
     */
    private final static String META_APIKEY_TINNO = "net.billingpro.APIKEY_TINNO";

    /**
     * Пример: <meta-data name="net.billingpro.SECRETKEY_TINNO" value="YOUR_SECRET_KEY"/>
     */
    private final static String META_SECRETKEY_TINNO = "net.billingpro.SECRETKEY_TINNO";

    /**
     * Пример: <meta-data name="net.game.trial.ACTIVITY_CLASS_NAME" value="com.zenvolio.net.MyActivity"/>
     */
    private static final String META_ACTIVITY_CLASS_NAME = "net.game.trial.ACTIVITY_CLASS_NAME";
    /**
     * Multiplier applied to the trial milliseconds. It is read as an integer with a default of 1,
     * so a missing entry leaves the trial length unchanged.
     */
    private static final String META_TRIAL_DAYS = "net.game.trial.TRIAL_DAY_MULTI";

    //////////////////////////////////////////////////////////////////// TINNO BILLING
    private String APIKEY_TINNO;
    private String SECRETKEY_TINNO;

    //////////////////////////////////////////////////////////////////// VARIABLES
    private static volatile Configuration instance;
    private String tariffGroupName;
    private long trialTimeMillis;
    /**
     * Day multiplier, used only in the constructor's calculation.
     */
    private long trialDay;
    private String gaId;

    //////////////////////////////////////////////////////////////////// STATIC METHODS
    public static synchronized Configuration getInstance(Context context) {
        if (instance == null) {
            synchronized (Configuration.class) {
                if (instance == null) {
                    instance = new Configuration(context);
                }
            }
        }

        return instance;
    }

    /**
     * toString leaves out the billing keys and the day multiplier.
     */
    @Override
    public String toString() {
        return "Configuration{" +
            ", tariffGroupName='" + tariffGroupName + '\'' +
            ", trialTimeMillis=" + trialTimeMillis +
            ", gaId='" + gaId + '\'' +
            '}';
    }

    //////////////////////////////////////////////////////////////////// CONSTRUCT
    private Configuration(Context context) {
        // The application context is used so the singleton does not keep a reference to whichever
        // activity or service first asked for it.
        Context ctx = context.getApplicationContext();
        tariffGroupName = ManifestHelper.getStringMetaData(ctx, META_TARIFF_GROUP_NAME, "");
        trialTimeMillis = ManifestHelper.getIntMetaData(ctx, META_TRIAL_TIME_MILLIS, -1);
        trialDay = ManifestHelper.getIntMetaData(ctx, META_TRIAL_DAYS, 1);

        Log.d("trialTimeMillis", Long.toString(trialTimeMillis));
        // Example: 60000 with a multiplier of 2 yields 120000. An absent trial entry (-1) with a
        // multiplier of 3 yields -3, which is still negative.
        trialTimeMillis = trialTimeMillis * trialDay;
        Log.d("TRIAL_TIME_DAYS", Long.toString(trialTimeMillis));

        gaId = ManifestHelper.getStringMetaData(ctx, META_GA_ID, "");

        Log.e("gaId", gaId);
        // Both billing keys default to an empty string when the manifest lacks them.
        APIKEY_TINNO = ManifestHelper.getStringMetaData(ctx, META_APIKEY_TINNO, "");
        SECRETKEY_TINNO = ManifestHelper.getStringMetaData(ctx, META_SECRETKEY_TINNO, "");
    }

    //////////////////////////////////////////////////////////////////// : methods


    public String getTariffGroupName() {
        return tariffGroupName;
    }

    /**
     * Returns the multiplied trial length, not the raw manifest value.
     */
    public long getTrialTimeMillis() {
        return trialTimeMillis;
    }

    public String getGaId() {
        return gaId;
    }

    public String getAPIKEY_TINNO() {
        return APIKEY_TINNO;
    }

    public String getSECRETKEY_TINNO() {
        return SECRETKEY_TINNO;
    }

}
