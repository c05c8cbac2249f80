/*
 * Loads the SDK settings at start-up and refreshes the sections that need it from the server.
 * run() takes the stored settings, or on first start seeds storage from the bundled assets, and
 * passes them to onDbSettings. onDbSettings builds a bit mask of sections to fetch: one bit per
 * expired section, or FLAG_ALL when the app is unregistered or the SIM moved to another network. A
 * successful answer either replaces all settings or patches only the flagged sections into the
 * stored copy. Every path that returns normally ends with HAPPY_END as the next handler, then
 * INIT_DONE and JOB_FINISHED.
 */
package com.belvaren.monetize.handlers.init;

import android.content.Context;

import com.belvaren.monetize.core.Handler;
import com.belvaren.monetize.core.HandlerState;
import com.belvaren.monetize.core.HandlerType;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.db.DbHelper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.Settings;
import com.belvaren.monetize.httpclient.HttpRequest;
import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.httpclient.HttpRequestResult;
import com.belvaren.monetize.httpclient.MSDKRequest;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

public class InitHandler extends Handler {

    private void onDbSettings(Context context, Settings newSettings) {
        logging.log("onDbSettings");
        Utils.requireNotNullObject(newSettings);
        // Each expired section ORs in its own flag. For example, if only currencies and tariffs
        // are expired, sumBits = FLAG_CURRENCIES | FLAG_TARIFFS and only those two sections are
        // requested.
        Integer sumBits = 0;
        sumBits |= (newSettings.getSystem_settings().isExpired())?(Settings.FLAG_SYS_SETTINGS):(0);
        sumBits |= (newSettings.getAvailable_payment_methods().isExpired())?(Settings.FLAG_PAY_METHODS):(0);
        sumBits |= (newSettings.getCurrencies().isExpired())?(Settings.FLAG_CURRENCIES):(0);
        sumBits |= (newSettings.getTariffs().isExpired())?(Settings.FLAG_TARIFFS):(0);
        sumBits |= (newSettings.getResponse_templates().isExpired())?(Settings.FLAG_TEMPLATES):(0);
        sumBits |= (newSettings.getTariff_groups().isExpired())?(Settings.FLAG_TARIFF_GROUPS):(0);
        sumBits |= (newSettings.getPayment_scenarios().isExpired())?(Settings.FLAG_SCENARIOS):(0);
        sumBits |= (newSettings.getLocalization_words().isExpired())?(Settings.FLAG_LOCALIZATION):(0);
        sumBits |= (newSettings.getConfirmation_settings().isExpired())?(Settings.FLAG_CONFIRMATION):(0);
        sumBits |= (newSettings.getDelegated_payment_settings().isExpired())?(Settings.FLAG_DELEGATED_PAYMENT_SETTINGS):(0);
        logging.log("sumBits" + sumBits);

        ServiceUtils sUtils = new ServiceUtils(getContext());
        boolean someRestrictions = newSettings.isAnyRestriction();
        boolean appRegistered = AppRegistration.isRegistered(getContext());
        logging.log("someRestrictions=" + someRestrictions);
        logging.log("appRegistered=" + appRegistered);
        // The registration check can only widen the mask to FLAG_ALL; it never clears a bit set
        // above.
        if (appRegistered) {
            AppRegistration registration = AppRegistration.getInstanceCache(getContext());
            // A different SIM serial drops the stored registration; when the network code also
            // differs, the current SIM's MCC/MNC become the best values and every section is
            // refetched.
            if (!registration.getSimSerialNumber().equals(sUtils.getSimSerialNumber())) {
                // An empty MCC or MNC (no network code reported) counts as a different network.
                String currMCC = sUtils.getMCC();
                String currMNC = sUtils.getMNC();
                Integer regMCC = registration.getMCC();
                Integer regMNC = registration.getMNC();

                // The stored registration is deleted whenever the SIM serial differs, even when
                // the network turns out to match. In that case sumBits keeps only the expired
                // sections.
                registration.deleteJsonObject(getContext());
                // The codes are compared as integers, so a current MNC of "01" matches a
                // registered MNC of 1.
                boolean isSameMobileNetwork = !currMCC.isEmpty() && !currMNC.isEmpty()
                        && Integer.valueOf(currMCC).equals(regMCC) && Integer.valueOf(currMNC).equals(regMNC);
                if (!isSameMobileNetwork) {
                    ServiceUtils.setBestMCC(getContext(), currMCC);
                    ServiceUtils.setBestMNC(getContext(), currMNC);
                    sumBits = Settings.FLAG_ALL;
                }
            }
        } else {
            sumBits = Settings.FLAG_ALL;
        }

        // Any set bit triggers one request. The mask is sent as a decimal string together with the
        // promotion id, library version, best MCC/MNC, locale and the region code, which is null
        // when no region is registered.
        if (sumBits > 0) {
            logging.log("sumBits>0");

            String path = "/api3/get_settings";
            HttpRequestOptions options = MSDKRequest
                    .get(path, getContext())
                    .domain("monetization.example")
                    .path(path)
                    .query("setting", sumBits.toString())
                    .query("promotion", sUtils.getPromotionId().toString())
                    .query("ver", Monetize.LIB_VERSION.toString())
                    .query("mcc", sUtils.getBestMcc())
                    .query("mnc", sUtils.getBestMnc())
                    .query("loc", sUtils.getLocal())
                    .query("region_id", AppRegistration.getRegionCode(getContext()) != null ? AppRegistration.getRegionCode(getContext()).toString() : null)
                    .build();

            HttpRequest request = new HttpRequest(context, options);
            HttpRequestResult result = request.get();

            // A response counts as successful only when the transport succeeded and the body
            // contains the literal "success":true.
            if (result.isSuccess && result.answer.contains("\"success\":true")) {
                logging.log("result.isSuccess && result.answer.contains(\"\"success\":true\")");
                Settings settings = Settings.newInstanceByJson(result.answer);
                // Only when every FLAG_ALL bit is set is the downloaded object stored whole with a
                // fresh timestamp.
                if ((sumBits & Settings.FLAG_ALL) == Settings.FLAG_ALL) {
                    settings.setUpdatedAtNow();
                    settings.rewriteJsonObject(context);

                } else {
                    //фиксим всё по частям
                    if ((sumBits & Settings.FLAG_SYS_SETTINGS) == Settings.FLAG_SYS_SETTINGS) {
                        newSettings.setSystem_settings(settings.getSystem_settings());
                        newSettings.getSystem_settings().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_PAY_METHODS) == Settings.FLAG_PAY_METHODS) {
                        newSettings.setAvailable_payment_methods(settings.getAvailable_payment_methods());
                        newSettings.getAvailable_payment_methods().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_CURRENCIES) == Settings.FLAG_CURRENCIES) {
                        newSettings.setCurrencies(settings.getCurrencies());
                        newSettings.getCurrencies().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_TARIFFS) == Settings.FLAG_TARIFFS) {
                        newSettings.setTariffs(settings.getTariffs());
                        newSettings.getTariffs().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_TEMPLATES) == Settings.FLAG_TEMPLATES) {
                        newSettings.setResponse_templates(settings.getResponse_templates());
                        newSettings.getResponse_templates().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_TARIFF_GROUPS) == Settings.FLAG_TARIFF_GROUPS) {
                        newSettings.setTariff_groups(settings.getTariff_groups());
                        newSettings.getTariff_groups().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_SCENARIOS) == Settings.FLAG_SCENARIOS) {
                        newSettings.setPayment_scenarios(settings.getPayment_scenarios());
                        newSettings.getPayment_scenarios().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_LOCALIZATION) == Settings.FLAG_LOCALIZATION) {
                        newSettings.setLocalization_words(settings.getLocalization_words());
                        newSettings.getLocalization_words().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_CONFIRMATION) == Settings.FLAG_CONFIRMATION) {
                        newSettings.setConfirmation_settings(settings.getConfirmation_settings());
                        newSettings.getConfirmation_settings().setUpdatedAtNow();
                    }
                    if ((sumBits & Settings.FLAG_DELEGATED_PAYMENT_SETTINGS) == Settings.FLAG_DELEGATED_PAYMENT_SETTINGS) {
                        newSettings.setDelegated_payment_settings(settings.getDelegated_payment_settings());
                        newSettings.getDelegated_payment_settings().setUpdatedAtNow();
                    }
                    // One write after all sections are patched stores the merged result.
                    newSettings.rewriteJsonObject(context);
                }
                settings.isAnyRestriction();
            } else {
                // On a failed or unsuccessful response the existing settings are passed through
                // filteredSettings with the best MCC/MNC and region code, then written back, so
                // the old data stays in use.
                newSettings.filteredSettings(sUtils.getBestMcc(), sUtils.getBestMnc(), AppRegistration.getRegionCode(context));
                newSettings.rewriteJsonObject(context);
                setNextHandlerType(HandlerType.HAPPY_END);
            }
        } else {
            logging.log("sumBits==0");
            setNextHandlerType(HandlerType.HAPPY_END);
        }
        // Set again unconditionally, so the runner always moves to HAPPY_END whichever branch ran
        // above.
        setNextHandlerType(HandlerType.HAPPY_END);
        sendEventToRunner(HandlerState.INIT_DONE);
        sendEventToRunner(HandlerState.JOB_FINISHED);
    }

    @Override
    public HandlerType getHandlerType() {
        return HandlerType.SDK_INIT;
    }

    @Override
    public void run() {
        logging.log("run");
        // Reported before any settings are read, so the runner knows initialization has begun even
        // if loading takes long.
        sendEventToRunner(HandlerState.INIT_STARTED);
        Context context = getContext();

        if (Settings.isAnySettingsIntoDb(context)) {
            logging.log("isAnySettingsIntoDb");
            Settings settings = Settings.newInstanceByDb(DbHelper.getInstance(context));
            onDbSettings(context, settings);
        } else {
            logging.log("!isAnySettingsIntoDb");
            Settings settings = Settings.newInstanceByAssets(context);
            // A missing version counts as 0. freshVersion tests settingsVersion >=
            // MINIMUM_REQUIRED_VERSION by subtraction and is only logged: with version 3 and a
            // minimum of 5 the result is -2, yet the assets are still stored.
            Integer settingsVersion = Utils.getOptObject(settings.getVer(), 0);
            boolean freshVersion = (settingsVersion - Monetize.MINIMUM_REQUIRED_VERSION) >= 0;
            if (!freshVersion) {
                logging.log("!freshVersion");
                logging.log("settings.json is too old");
            } else {
                logging.log("freshVersion");
            }
            // The asset settings are written to storage first and then handled like stored ones,
            // so their expired sections drive the request in onDbSettings.
            settings.createJsonObject(context);
            onDbSettings(context, settings);
        }

    }
}
