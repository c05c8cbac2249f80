/*
 * Holds a settings document mapped from JSON by Jackson, built from app assets, the database or
 * the get_settings HTTP answer, and answers lookups for payment methods, tariffs, tariff groups,
 * templates, scenarios, confirmations, localized text and delegated operators. Each block is a
 * BaseSetting whose data objects may carry mcc, mnc and region tags and hold a list of items. Most
 * lookups flatten these lists in order and take the first or nearest match.
 * updateAllSettingsViaHttp either takes the server's blocks or narrows the held ones through
 * filteredSettings. Price lookups chain tariff groups, currency conversion and tariffs, and the
 * static helpers all read one shared instance cached from the database.
 */
package com.belvaren.monetize.entity.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.core.Monetize;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.db.CRUDable;
import com.belvaren.monetize.db.DbHelper;
import com.belvaren.monetize.entity.registration.AppRegistration;
import com.belvaren.monetize.entity.settings.confirmation.ConfirmationSettings;
import com.belvaren.monetize.entity.settings.confirmation.Confirmation_256;
import com.belvaren.monetize.entity.settings.currency.Currency_4;
import com.belvaren.monetize.entity.settings.data.Price;
import com.belvaren.monetize.entity.settings.data.RegionData;
import com.belvaren.monetize.entity.settings.delegated.Delegated_512;
import com.belvaren.monetize.entity.settings.delegated.OperatorItem;
import com.belvaren.monetize.entity.settings.delegated.PaymentTypeItem;
import com.belvaren.monetize.entity.settings.localization.Localization_128;
import com.belvaren.monetize.entity.settings.paymethod.PaymentMethod_2;
import com.belvaren.monetize.entity.settings.scenarios.Scenarios_64;
import com.belvaren.monetize.entity.settings.system.SystemSetting_1;
import com.belvaren.monetize.entity.settings.tariff.Tarrif_8;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroupItem;
import com.belvaren.monetize.entity.settings.tariffgroup.TariffGroup_32;
import com.belvaren.monetize.entity.settings.template.Restriction_16;
import com.belvaren.monetize.entity.settings.template.Template_16;
import com.belvaren.monetize.entity.settings.template.TemplatesRestrictions_16;
import com.belvaren.monetize.fun.FunList;
import com.belvaren.monetize.fun.Func1;
import com.belvaren.monetize.fun.Func2;
import com.belvaren.monetize.httpclient.HttpRequest;
import com.belvaren.monetize.httpclient.HttpRequestOptions;
import com.belvaren.monetize.httpclient.HttpRequestResult;
import com.belvaren.monetize.httpclient.MSDKRequest;
import com.belvaren.monetize.parsing.JacksonShared;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings extends CRUDable {

    /**
     * One bit per settings block; the ten values are distinct powers of two, so any set of blocks
     * can be combined with | into one number.
     */
    public static final Integer FLAG_SYS_SETTINGS = 1;
    public static final Integer FLAG_PAY_METHODS = 2;
    public static final Integer FLAG_CURRENCIES = 4;
    public static final Integer FLAG_TARIFFS = 8;
    public static final Integer FLAG_TEMPLATES = 16;
    public static final Integer FLAG_TARIFF_GROUPS = 32;
    public static final Integer FLAG_SCENARIOS = 64;
    public static final Integer FLAG_LOCALIZATION = 128;
    public static final Integer FLAG_CONFIRMATION = 256;
    public static final Integer FLAG_DELEGATED_PAYMENT_SETTINGS = 512;
    /**
     * All ten bits together: 1+2+4+8+16+32+64+128+256+512 = 1023, which updateAllSettingsViaHttp
     * sends as the setting query value to ask for every block.
     */
    public static final Integer FLAG_ALL = (FLAG_SYS_SETTINGS
            | FLAG_PAY_METHODS
            | FLAG_CURRENCIES
            | FLAG_TARIFFS
            | FLAG_TEMPLATES
            | FLAG_TARIFF_GROUPS
            | FLAG_SCENARIOS
            | FLAG_LOCALIZATION
            | FLAG_CONFIRMATION
            | FLAG_DELEGATED_PAYMENT_SETTINGS);

    /**
     * Multiplier that getBoundMultiplier returns when currency conversion or reading the matched
     * row throws.
     */
    private final double AMOUNT_MULTYPLLIER_DEF = 0.1;
    /**
     * Each row is {lower bound, upper bound, multiplier} on a ruble amount, with -1 meaning no
     * bound. Both ends are inclusive, so 100 fits the first two rows and 1000 the last two. For a
     * price of 500 rubles the middle row gives 0.25, so findTariff accepts tariffs from 375 to
     * 625.
     */
    private double[][] amountBoundsRubleCents = new double[][]{
            {0, 100, 1.1},
            {100, 1000, 0.25},
            {1000, -1, 0.1}
    };

    /**
     * Process-wide cache, filled lazily by getInstanceCache from the database and reset to null by
     * onInstanceDirty; volatile makes the reset visible to other threads.
     */
    private volatile static Settings sInstance = null;

    /**
     * Jackson creates instances through this no-argument constructor; every block stays null until
     * parsing or a setter fills it.
     */
    public Settings() {
    }

    /**
     * Parses one settings document and runs validateFields on it. A parse failure is printed and
     * passed to Utils.require(false); if that call returns, the method returns null, so callers
     * get either a parsed instance or null.
     */
    public static Settings newInstanceByJson(String json) {
        // Null or empty text goes to Utils.require as a failed condition before Jackson sees it.
        Utils.require(!TextUtils.isEmpty(json));
        Settings instance = null;
        try {
            instance = JacksonShared.getObjectReader(Settings.class).readValue(json);
            validateFields(instance);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.require(false);
        }
        return instance;
    }

    /**
     * Checks nine blocks for presence; delegated_payment_settings is not among them. All checks
     * share one try, so if one throws, the later blocks go unchecked and the failure is only
     * logged, and newInstanceByJson still returns the instance as parsed.
     */
    private static void validateFields(Settings instance) {
        Log.d("Settings", "validateFields start");
        try {
            Utils.requireNotNullObject(instance.getSystem_settings(), "not found system_settings!");
            Utils.requireNotNullObject(instance.getAvailable_payment_methods(), "not found available_payment_methods!");
            Utils.requireNotNullObject(instance.getCurrencies(), "not found currencies!");
            Utils.requireNotNullObject(instance.getTariffs(), "not found get_tariffs!");
            Utils.requireNotNullObject(instance.getResponse_templates(), "not found response_templates!");
            Utils.requireNotNullObject(instance.getTariff_groups(), "not found tariff_groups!");
            Utils.requireNotNullObject(instance.getPayment_scenarios(), "not found payment_scenarios!");
            Utils.requireNotNullObject(instance.getLocalization_words(), "not found localization_words!");
            Utils.requireNotNullObject(instance.getConfirmation_settings(), "not found confirmation_settings!");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Settings", "exception: " + e.toString());
        }
    }

    /**
     * Rebuilds the settings from the JSON text stored in the database for the Settings class,
     * through the same parse-and-validate path as the other factories.
     */
    public static Settings newInstanceByDb(DbHelper db) {
        Utils.requireNotNullObject(db);
        return newInstanceByJson(db.readJsonString(Settings.class));
    }

    /**
     * Reads settings.json from the app assets, strips whatever comes before the first brace, then
     * parses the rest.
     */
    public static Settings newInstanceByAssets(Context context) {
        Utils.requireNotNullObject(context);
        return newInstanceByJson(trimBomCharacter(Utils.readJsonFromAssets(context, "settings.json")));
    }

    /**
     * Loads the database copy once, then returns that same object until onInstanceDirty clears it.
     * Being synchronized, concurrent first calls load it only once. A null from newInstanceByDb
     * leaves the cache empty, so the next call tries again.
     */
    public static synchronized Settings getInstanceCache(Context context) {
        if (sInstance == null) {
            sInstance = newInstanceByDb(DbHelper.getInstance(context));
        }
        return sInstance;
    }

    /**
     * True when the database holds at least one stored Settings JSON object, so callers can tell
     * whether newInstanceByDb has anything to read.
     */
    public static boolean isAnySettingsIntoDb(Context context) {
        Utils.requireNotNullObject(context);
        return DbHelper.getInstance(context).getJsonObjectCount(Settings.class) > 0;
    }

    /**
     * Drops every character before the first '{', which removes a byte order mark or other leading
     * text. Empty input is returned as is. Text with no '{' makes indexOf return -1, and substring
     * then throws StringIndexOutOfBoundsException.
     */
    private static String trimBomCharacter(String settings) {
        Utils.requireNotNullObject(settings);
        if (!TextUtils.isEmpty(settings)) {
            int bomPosition = settings.indexOf("{");
            settings = settings.substring(bomPosition, settings.length());
        }
        return settings;
    }

    /**
     * Serializes this object back to JSON through the shared Jackson writer; any writer failure
     * becomes an unchecked RuntimeException carrying the cause's text.
     */
    @Override
    public String asJson() {
        try {
            return JacksonShared.getObjectWriter(false).writeValueAsString(this);
        } catch (Exception ex) {
            throw new RuntimeException("cannot write as json: " + ex);
        }
    }

    /**
     * Flattens the val lists of every confirmation data object into one list, in block order. Any
     * exception, such as a missing block, is printed and the items gathered up to that point are
     * returned, so the result may be empty but is never null.
     */
    public List<Confirmation_256> getConfirmation() {
        List<Confirmation_256> result = new ArrayList<>();
        try {
            List<DataObject<Confirmation_256>> blocks = getConfirmation_settings().getData();
            for (DataObject<Confirmation_256> doc : blocks) {
                result.addAll(doc.getVal());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * success and ver map top-level JSON keys. updateAllSettingsViaHttp copies only the blocks, so
     * these two keep whatever this object was built with.
     */
    @JsonProperty("success")
    private Boolean success;

    @JsonProperty("ver")
    private Integer ver;

    /**
     * Each block is a BaseSetting whose data list holds DataObjects; each DataObject has a val
     * list of items and may carry the mcc, mnc and region tags the filter methods test.
     */
    @JsonProperty("system_settings")
    private BaseSetting<SystemSetting_1> system_settings;

    @JsonProperty("available_payment_methods")
    private BaseSetting<PaymentMethod_2> available_payment_methods;
    @JsonProperty("currencies")
    private BaseSetting<Currency_4> currencies;
    @JsonProperty("tariffs")
    private BaseSetting<Tarrif_8> tariffs;
    /**
     * validateFields and setUpdatedAtNow both leave this block out, and updateAllSettingsViaHttp
     * copies it only when the answer has it, so it can be null.
     */
    @JsonProperty("delegated_payment_settings")
    private BaseSetting<Delegated_512> delegated_payment_settings;
    @JsonProperty("response_templates")
    private BaseSetting<TemplatesRestrictions_16> response_templates;
    @JsonProperty("tariff_groups")
    private BaseSetting<TariffGroup_32> tariff_groups;
    @JsonProperty("payment_scenarios")
    private BaseSetting<Scenarios_64> payment_scenarios;
    @JsonProperty("localization_words")
    private BaseSetting<Localization_128> localization_words;
    @JsonProperty("confirmation_settings")
    private BaseSetting<Confirmation_256> confirmation_settings;

    /**
     * Flattens response templates across three levels: data objects, their
     * TemplatesRestrictions_16 groups, and each group's templates, all in order. Exceptions are
     * printed and the partial list is returned.
     */
    public List<Template_16> getTemplates() {
        List<Template_16> result = new ArrayList<>();
        try {
            List<DataObject<TemplatesRestrictions_16>> blocks = getResponse_templates().getData();
            for (DataObject<TemplatesRestrictions_16> block : blocks) {
                List<TemplatesRestrictions_16> groups = block.getVal();
                for (TemplatesRestrictions_16 group : groups) {
                    List<Template_16> templates = group.getTemplates();
                    for (Template_16 t : templates) {
                        result.add(t);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Integer getVer() {
        return ver;
    }

    public void setVer(Integer ver) {
        this.ver = ver;
    }

    public BaseSetting<SystemSetting_1> getSystem_settings() {
        return system_settings;
    }

    /**
     * Returns the first item of the first data object. An empty data or val list throws
     * IndexOutOfBoundsException, and a null block throws NullPointerException.
     */
    public SystemSetting_1 getSystemSettings() {
        return getSystem_settings().getData().get(0).getVal().get(0);
    }

    public void setSystem_settings(BaseSetting<SystemSetting_1> system_settings) {
        this.system_settings = system_settings;
    }

    public BaseSetting<PaymentMethod_2> getAvailable_payment_methods() {
        return available_payment_methods;
    }

    /**
     * Same first-item access as getSystemSettings, on the payment method block;
     * isPaymentMethodsBlockExists tells whether the first val list has an item to return.
     */
    public PaymentMethod_2 getPaymentMethods() {
        return getAvailable_payment_methods().getData().get(0).getVal().get(0);
    }

    /**
     * Looks only at the first data object, so items in later data objects are not counted; an
     * empty data list throws instead of returning false.
     */
    public boolean isPaymentMethodsBlockExists() {
        return getAvailable_payment_methods().getData().get(0).getVal().size() > 0;
    }


    public void setAvailable_payment_methods(BaseSetting<PaymentMethod_2> available_payment_methods) {
        this.available_payment_methods = available_payment_methods;
    }

    public BaseSetting<Currency_4> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(BaseSetting<Currency_4> currencies) {
        this.currencies = currencies;
    }

    public BaseSetting<Tarrif_8> getTariffs() {
        return tariffs;
    }

    public void setTariffs(BaseSetting<Tarrif_8> tariffs) {
        this.tariffs = tariffs;
    }

    public BaseSetting<Delegated_512> getDelegated_payment_settings() {
        return delegated_payment_settings;
    }

    public void setDelegated_payment_settings(BaseSetting<Delegated_512> delegated_payment_settings) {
        this.delegated_payment_settings = delegated_payment_settings;
    }

    public BaseSetting<TemplatesRestrictions_16> getResponse_templates() {
        return response_templates;
    }

    public void setResponse_templates(BaseSetting<TemplatesRestrictions_16> response_templates) {
        this.response_templates = response_templates;
    }

    public BaseSetting<TariffGroup_32> getTariff_groups() {
        return tariff_groups;
    }

    public void setTariff_groups(BaseSetting<TariffGroup_32> tariff_groups) {
        this.tariff_groups = tariff_groups;
    }

    public BaseSetting<Scenarios_64> getPayment_scenarios() {
        return payment_scenarios;
    }

    public void setPayment_scenarios(BaseSetting<Scenarios_64> payment_scenarios) {
        this.payment_scenarios = payment_scenarios;
    }

    public BaseSetting<Localization_128> getLocalization_words() {
        return localization_words;
    }

    public void setLocalization_words(BaseSetting<Localization_128> localization_words) {
        this.localization_words = localization_words;
    }

    public BaseSetting<Confirmation_256> getConfirmation_settings() {
        return confirmation_settings;
    }

    public void setConfirmation_settings(BaseSetting<Confirmation_256> confirmation_settings) {
        this.confirmation_settings = confirmation_settings;
    }

    /**
     * Clears the shared cache so the next getInstanceCache call reloads from the database; this
     * object's own blocks are left as they are.
     */
    @Override
    public void onInstanceDirty() {
        sInstance = null;
    }

    /**
     * Copies every block from the server answer, including system settings and the delegated
     * settings when the answer has them, then stamps each one and persists them. Success is judged
     * by the raw text containing "success":true, before any parsing. On failure the data already
     * held is narrowed to the current network and region instead.
     */
    public void updateAllSettingsViaHttp(@NonNull Context context) {
        // The best mcc and mnc go into the request and, on the failure path, are read again for
        // filteredSettings.
        ServiceUtils serviceUtils = new ServiceUtils(context);
        String mcc = serviceUtils.getBestMcc();
        String mnc = serviceUtils.getBestMnc();
        // region_id stays null when no region code is registered.
        String region_id;
        if (AppRegistration.getRegionCode(context) != null) {
            region_id = AppRegistration.getRegionCode(context).toString();
        } else {
            region_id = null;
        }
        String path = "/api3/get_settings";
        // Asks for every block through FLAG_ALL and sends the promotion id, library version,
        // network codes, locale and region as query values.
        HttpRequestOptions options = MSDKRequest
                .get(path, context)
                .domain(MSDKRequest.DEFAULT_DOMAIN)
                .path(path)
                .query("setting", FLAG_ALL.toString())
                .query("promotion", serviceUtils.getPromotionId().toString())
                .query("ver", Monetize.LIB_VERSION.toString())
                .query("mcc", mcc)
                .query("mnc", mnc)
                .query("loc", serviceUtils.getLocal())
                .query("region_id", region_id)
                .build();
        // get() hands back the finished result, so this call waits for the response before going
        // on.
        HttpRequestResult result = new HttpRequest(context, options).get();
        if (result.isSuccess && result.answer.contains("\"success\":true")) {
            // Each block of the parsed copy is moved into this object and stamped right after, so
            // every stamp lands on the new block rather than the one it replaced.
            Settings settings = newInstanceByJson(result.answer);
            setSystem_settings(settings.getSystem_settings());
            getSystem_settings().setUpdatedAtNow();
            setAvailable_payment_methods(settings.getAvailable_payment_methods());
            getAvailable_payment_methods().setUpdatedAtNow();
            setCurrencies(settings.getCurrencies());
            getCurrencies().setUpdatedAtNow();
            setTariffs(settings.getTariffs());
            getTariffs().setUpdatedAtNow();
            setResponse_templates(settings.getResponse_templates());
            getResponse_templates().setUpdatedAtNow();
            setTariff_groups(settings.getTariff_groups());
            getTariff_groups().setUpdatedAtNow();
            setPayment_scenarios(settings.getPayment_scenarios());
            getPayment_scenarios().setUpdatedAtNow();
            setLocalization_words(settings.getLocalization_words());
            getLocalization_words().setUpdatedAtNow();
            setConfirmation_settings(settings.getConfirmation_settings());
            getConfirmation_settings().setUpdatedAtNow();
            // When the answer lacks the delegated block, the block held before is kept.
            if (settings.getDelegated_payment_settings() != null) {
                setDelegated_payment_settings(settings.getDelegated_payment_settings());
                getDelegated_payment_settings().setUpdatedAtNow();
            }
            rewriteJsonObject(context);
        } else {
            // Nothing is written here; filteredSettings changes the blocks in memory only.
            filteredSettings(serviceUtils.getBestMcc(), serviceUtils.getBestMnc(), AppRegistration.getRegionCode(context));
        }
    }

    /**
     * Stamps the nine validated blocks in a fixed order, leaving out the delegated block. A null
     * block throws, the exception is printed, and the blocks after it keep their old stamp.
     */
    public void setUpdatedAtNow() {
        try {
            getSystem_settings().setUpdatedAtNow();
            getAvailable_payment_methods().setUpdatedAtNow();
            getCurrencies().setUpdatedAtNow();
            getTariffs().setUpdatedAtNow();
            getResponse_templates().setUpdatedAtNow();
            getTariff_groups().setUpdatedAtNow();
            getPayment_scenarios().setUpdatedAtNow();
            getLocalization_words().setUpdatedAtNow();
            getConfirmation_settings().setUpdatedAtNow();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every restriction from every template group of every data object into a FunList, so
     * callers can use exists on it. A null response_templates block throws.
     */
    private FunList<Restriction_16> getRestrictionFlatList() {
        FunList<Restriction_16> list = new FunList<>();
        List<DataObject<TemplatesRestrictions_16>> blocks = getResponse_templates().getData();
        for (DataObject<TemplatesRestrictions_16> block : blocks) {
            List<TemplatesRestrictions_16> groups = block.getVal();
            for (TemplatesRestrictions_16 group : groups) {
                for (Restriction_16 r : group.getRestrictions()) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /**
     * True when at least one restriction exists anywhere in the response templates.
     */
    public boolean isAnyRestriction() {
        return getRestrictionFlatList().size() > 0;
    }

    /**
     * Matches with equals against each restriction's region, so a restriction with a null region
     * never matches; regionCode itself must not be null.
     */
    private boolean isRestrictedRegionCode(final Integer regionCode) {
        Utils.requireNotNullObject(regionCode);
        return getRestrictionFlatList().exists(new Func1<Restriction_16, Boolean>() {
            @Override
            public Boolean call(Restriction_16 arg) {
                return regionCode.equals(arg.getRegion());
            }
        });
    }


    /**
     * A missing region code counts as not restricted. The code is fetched twice, once for the null
     * check and once for the lookup.
     */
    public boolean isRestrictedRegion(Context context) {
        return AppRegistration.getRegionCode(context) != null
                ? isRestrictedRegionCode(AppRegistration.getRegionCode(context))
                : false;
    }

    /**
     * Converts the amount to rubles, finds the bounds row whose range holds it, and returns that
     * row's multiplier. If conversion throws, or reading the found row throws, the 0.1 default is
     * used. For an amount of 50 rubles the first row gives 1.1.
     */
    private double getBoundMultiplier(String currency, double amount) {
        double amountInRubles;
        double multiplier;
        try {
            amountInRubles = Currency_4.convertToRubles(this, currency, amount);
            final double newAmount = amountInRubles;
            double[] array = FunList.from(Arrays.asList(amountBoundsRubleCents)).find(new Func1<double[], Boolean>() {
                @Override
                public Boolean call(double[] arg) {
                    double lbound = arg[0];
                    double rbound = arg[1];
                    boolean matches = true;
                    // A lower bound of -1 would be treated as open, though every row here has a
                    // real lower bound.
                    matches &= lbound != -1 ? lbound <= newAmount : true;
                    // An upper bound of -1 is open, so the last row takes every amount from 1000
                    // up. On booleans, the non-short-circuit & still gives the plain logical
                    // result.
                    return matches & (rbound == -1 || newAmount <= rbound);
                }
            });
            // Only the row choice depends on rubles; findTariff applies the multiplier to the
            // original price in its own currency.
            multiplier = array[2];
        } catch (Exception e) {
            e.printStackTrace();
            multiplier = AMOUNT_MULTYPLLIER_DEF;
        }
        return multiplier;
    }


    /**
     * Lower edge of the accepted band, amount times (1 - multy). With multy 1.1 and amount 50 it
     * is -5, so no non-negative tariff fails the lower check.
     */
    private double calcMinPrice(double multy, double amount) {
        return amount - amount * multy;
    }

    /**
     * Upper edge, amount times (1 + multy): 50 with 1.1 gives 105, and 500 with 0.25 gives 625.
     */
    private double calcMaxPrice(double multy, double amount) {
        return amount * multy + amount;
    }


    /**
     * Returns the tariff in the given currency, compared case-insensitively, whose amount is
     * closest to price and within the bounds of getBoundMultiplier around it. On equal distance the
     * earlier tariff is kept. The result is null when no such tariff exists.
     */
    public Tarrif_8 findTariff(final double price, final String currencyName) {
        // The band is computed once, before filtering, and tariffs in other currencies are dropped
        // before any distance is compared.
        final double multyplier = getBoundMultiplier(currencyName, price);
        final double minPrice = calcMinPrice(multyplier, price);
        final double maxPrice = calcMaxPrice(multyplier, price);
        List<Tarrif_8> tariffs = getTariffsFlatList();
        // foldLeft is seeded with null, so the first surviving tariff becomes the first candidate;
        // if nothing survives the filter, the seed null comes back.
        Tarrif_8 result = FunList.<Tarrif_8>from(tariffs)
                .filter(new Func1<Tarrif_8, Boolean>() {
                    @Override
                    public Boolean call(Tarrif_8 t) {
                        return t.getCurrency().equalsIgnoreCase(currencyName)
                                && minPrice <= t.getAmount() && t.getAmount() <= maxPrice;
                    }
                }).foldLeft(null, new Func2<Tarrif_8, Tarrif_8, Tarrif_8>() {
                    @Override
                    public Tarrif_8 call(Tarrif_8 argA, Tarrif_8 argB) {
                        if (argA == null) {
                            argA = argB;
                        } else {
                            if (argB != null) {
                                double diffA = Math.abs(price - argA.getAmount());
                                double diffB = Math.abs(price - argB.getAmount());
                                // The candidate is replaced only when the new tariff is strictly
                                // closer. For price 100 with tariffs 95 then 105, both are 5 away
                                // and 95 stays.
                                if (!(diffA <= diffB)) {
                                    argA = argB;
                                }
                            }
                        }
                        return argA;
                    }
                });
        return result;
    }

    /**
     * Returns a new empty list on each call; no settings block is read.
     */
    public List<PaymentTypeItem> getAllowedList() {

        List<PaymentTypeItem> paymentTypeItems = new ArrayList<>();

        return paymentTypeItems;
    }

    /**
     * Flattens all tariff data objects in order, with no network or region filtering, so
     * findTariff searches every stored tariff.
     */
    private List<Tarrif_8> getTariffsFlatList() {
        List<Tarrif_8> tariffs = new ArrayList<>();
        for (DataObject<Tarrif_8> doc : getTariffs().getData()) {
            for (Tarrif_8 cur : doc.getVal()) {
                tariffs.add(cur);
            }
        }
        return tariffs;
    }

    /**
     * Flattens all tariff group data objects in order; findTariffGroup searches this list, so the
     * first group with a given name wins.
     */
    public List<TariffGroup_32> getTariffGroupFlatList() {
        List<TariffGroup_32> tariffs = new ArrayList<>();
        for (DataObject<TariffGroup_32> doc : getTariff_groups().getData()) {
            for (TariffGroup_32 cur : doc.getVal()) {
                tariffs.add(cur);
            }
        }
        return tariffs;
    }

    /**
     * Uses the first entry of the flattened confirmation list whose payment method equals
     * paymentMethod, and returns that entry's settings list. paymentMethod must not be null,
     * because equals is called on it.
     */
    public List<ConfirmationSettings> findConfirmationSettings(final Integer paymentMethod) {
        List<Confirmation_256> clist = getConfirmation();
        Confirmation_256 c = FunList.<Confirmation_256>from(clist)
                .filter(new Func1<Confirmation_256, Boolean>() {
                    @Override
                    public Boolean call(Confirmation_256 arg) {
                        return paymentMethod.equals(arg.getPayment_method());
                    }
                }).head();
        return c.getConfirmationSettings();
    }

    /**
     * Returns the first template, in getTemplates order, whose id equals idTemplate; idTemplate
     * must be non-null whenever any template exists.
     */
    public Template_16 findTemplate_16(final Integer idTemplate) {
        List<Template_16> tlist = getTemplates();
        return FunList.<Template_16>from(tlist)
                .filter(new Func1<Template_16, Boolean>() {
                    @Override
                    public Boolean call(Template_16 arg) {
                        return idTemplate.equals(arg.getId());
                    }
                }).head();
    }

    /**
     * A null or empty name returns null without searching; otherwise names are compared
     * case-sensitively.
     */
    public TariffGroup_32 findTariffGroup(final String tgName) {
        TariffGroup_32 tg = null;
        if (TextUtils.isEmpty(tgName)) {
            tg = null;
        } else {
            List<TariffGroup_32> tlist = getTariffGroupFlatList();
            tg = FunList.<TariffGroup_32>from(tlist)
                    .filter(new Func1<TariffGroup_32, Boolean>() {
                        @Override
                        public Boolean call(TariffGroup_32 arg) {
                            return tgName.equals(arg.getName());
                        }
                    }).head();
        }
        return tg;
    }

    // Finds the item of the named tariff group with the given payment method.
    public TariffGroupItem findTariffGroupItem(String tgName, final String method) {
        // A missing group gives null. Otherwise, unlike the group name, the method is compared
        // case-insensitively, and the first matching item is taken.
        TariffGroup_32 tgroup = findTariffGroup(tgName);
        return tgroup == null
                ? null
                : FunList.<TariffGroupItem>from(tgroup.getItems())
                .filter(new Func1<TariffGroupItem, Boolean>() {
                    @Override
                    public Boolean call(TariffGroupItem arg) {
                        return method.equalsIgnoreCase(arg.getMethod());
                    }
                }).head();
    }

    /**
     * The currency of the first tariff in the first data object counts as local; null when the
     * data list or its first val list is empty. getCurrency falls back to this value.
     */
    public String getLocalCurrency() {
        String currency;
        if ((getTariffs().getData().size() > 0) && (getTariffs().getData().get(0).getVal().size() > 0)) {
            Tarrif_8 t = getTariffs().getData().get(0).getVal().get(0);
            currency = t.getCurrency();
        } else {
            currency = null;
        }
        return currency;
    }

    /**
     * For each data object in turn, tries the requested locale, then
     * Localization_128.DEFAULT_LOCALIZE, then the id under any locale, stopping at the first
     * non-empty text. So if the first block has the id only under some other locale, step three
     * returns that text and later blocks are never read. Returns an empty string, never null, when
     * nothing matches or the block is missing.
     */
    public String getString(String id, String locale) {
        String result = "";
        if (getLocalization_words() == null)
            return result;
        if (getLocalization_words().getData().size() > 0)
            for (DataObject<Localization_128> listLoc : getLocalization_words().getData()) {
                result = getString(id, locale, listLoc.getVal());
                if (!TextUtils.isEmpty(result)) {
                    break;
                }
                result = getString(id, Localization_128.DEFAULT_LOCALIZE, listLoc.getVal());
                if (!TextUtils.isEmpty(result)) {
                    break;
                }
                result = getString(id, listLoc.getVal());
                if (!TextUtils.isEmpty(result)) {
                    break;
                }
            }
        return TextUtils.isEmpty(result) ? "" : result;
    }

    /**
     * First entry whose id and locale both equal the arguments, compared case-sensitively; an
     * empty string when there is none.
     */
    private String getString(String id, String loc, List<Localization_128> listLocalization) {
        String val = "";
        for (Localization_128 localization : listLocalization) {
            if (localization.getId().equals(id))
                if (localization.getLoc().equals(loc)) {
                    val = localization.getVal();
                    break;
                }
        }
        return val;
    }

    /**
     * First entry with the id under any locale, in list order; an empty string when there is none.
     */
    private String getString(String id, List<Localization_128> listLocalization) {
        String val = "";
        for (Localization_128 localization : listLocalization) {
            if (localization.getId().equals(id)) {
                val = localization.getVal();
                break;
            }
        }
        return val;
    }

    /**
     * Runs only when both network codes are non-empty. Five blocks are replaced with filtered
     * copies and stamped; the rest are kept. Filtering starts from the blocks already held, so a
     * second call cannot bring back objects an earlier call dropped. synchronized keeps two calls
     * on the same object from interleaving.
     */
    public synchronized void filteredSettings(String bestMcc, String bestMnc, Integer regionCode) {
        if (!TextUtils.isEmpty(bestMcc) && !TextUtils.isEmpty(bestMnc)) {
            setResponse_templates(getFilteredTemplatesRestrictions(bestMcc, bestMnc, regionCode));
            getResponse_templates().setUpdatedAtNow();
            setTariffs(getFilteredTariffs(bestMcc, bestMnc, regionCode));
            getTariffs().setUpdatedAtNow();
            setTariff_groups(getFilteredTarrifGroup(bestMcc, bestMnc, regionCode));
            getTariff_groups().setUpdatedAtNow();
            setPayment_scenarios(getFilteredScenarios(bestMcc, bestMnc, regionCode));
            getPayment_scenarios().setUpdatedAtNow();
            setAvailable_payment_methods(getFilteredAvailablePaymentMethods(bestMcc, bestMnc, regionCode));
            getAvailable_payment_methods().setUpdatedAtNow();
        }
    }

    /**
     * Builds a new block from the payment method data objects that fit; the objects are shared,
     * not copied. An object with neither an mcc/mnc pair nor a region is kept. One with a pair is
     * kept only when both equal the parsed codes, so bestMnc "01" matches mnc 1. A region is then
     * checked only on a kept object and must equal regionCode, so a null regionCode drops every
     * region-tagged object. An object with a region but no pair is never kept.
     */
    private BaseSetting<PaymentMethod_2> getFilteredAvailablePaymentMethods(String bestMcc, String bestMnc, Integer regionCode) {
        BaseSetting<PaymentMethod_2> availablePaymentMethods = new BaseSetting<>();
        if (!TextUtils.isEmpty(bestMcc) && !TextUtils.isEmpty(bestMnc)) {
            for (DataObject<PaymentMethod_2> doc : getAvailable_payment_methods().getData()) {
                try {
                    boolean addObject = false;
                    boolean containsMccAndMnc = false;
                    boolean containsRegionId;
                    boolean equalsMccAndMnc;
                    boolean equalsRegionId;

                    // An object with only mcc or only mnc counts as having no pair.
                    containsMccAndMnc = doc.getMcc() != null && doc.getMnc() != null;
                    containsRegionId = doc.getRegionId() != null;

                    if (!containsMccAndMnc && !containsRegionId) {
                        addObject = true;
                    }

                    if (containsMccAndMnc) {
                        // parseInt runs only for objects that carry a pair, so non-numeric codes
                        // throw only there; the catch below skips that one object and the loop
                        // goes on.
                        equalsMccAndMnc = doc.getMcc().equals(Integer.parseInt(bestMcc)) && doc.getMnc().equals(Integer.parseInt(bestMnc));
                        addObject = equalsMccAndMnc;
                    }

                    if (containsRegionId && addObject) {
                        equalsRegionId = doc.getRegionId().equals(regionCode);
                        addObject = equalsRegionId;
                    }

                    if (addObject) {
                        availablePaymentMethods.getData().add(doc);
                    }
                } catch (NumberFormatException e) {
                    // mcc or mnc is not numeric
                }
            }
        }
        return availablePaymentMethods;
    }

    /**
     * Applies the same keep rule as getFilteredAvailablePaymentMethods to the tariff group data
     * objects.
     */
    private BaseSetting<TariffGroup_32> getFilteredTarrifGroup(String bestMcc, String bestMnc, Integer regionCode) {
        BaseSetting<TariffGroup_32> tariffGroups = new BaseSetting<>();
        if (!TextUtils.isEmpty(bestMcc) && !TextUtils.isEmpty(bestMnc)) {
            for (DataObject<TariffGroup_32> doc : getTariff_groups().getData()) {
                try {
                    boolean addObject = false;
                    boolean containsMccAndMnc = false;
                    boolean containsRegionId;
                    boolean equalsMccAndMnc;
                    boolean equalsRegionId;

                    containsMccAndMnc = doc.getMcc() != null && doc.getMnc() != null;
                    containsRegionId = doc.getRegionId() != null;

                    if (!containsMccAndMnc && !containsRegionId) {
                        addObject = true;
                    }

                    if (containsMccAndMnc) {
                        equalsMccAndMnc = doc.getMcc().equals(Integer.parseInt(bestMcc)) && doc.getMnc().equals(Integer.parseInt(bestMnc));
                        addObject = equalsMccAndMnc;
                    }

                    if (containsRegionId && addObject) {
                        equalsRegionId = doc.getRegionId().equals(regionCode);
                        addObject = equalsRegionId;
                    }

                    if (addObject) {
                        tariffGroups.getData().add(doc);
                    }
                } catch (NumberFormatException e) {
                    // mcc or mnc is not numeric
                }
            }
        }
        return tariffGroups;
    }

    /**
     * Same keep rule as getFilteredAvailablePaymentMethods, over response template data objects;
     * restrictions inside them are filtered along with the templates, which changes what
     * isAnyRestriction and isRestrictedRegion see.
     */
    private BaseSetting<TemplatesRestrictions_16> getFilteredTemplatesRestrictions(String bestMcc, String bestMnc, Integer regionCode) {
        BaseSetting<TemplatesRestrictions_16> templatesRestrictions = new BaseSetting<>();
        if (!TextUtils.isEmpty(bestMcc) && !TextUtils.isEmpty(bestMnc)) {
            for (DataObject<TemplatesRestrictions_16> doc : getResponse_templates().getData()) {
                try {
                    boolean addObject = false;
                    boolean containsMccAndMnc = false;
                    boolean equalsMccAndMnc = false;
                    boolean containsRegionId = false;
                    boolean equalsRegionId = false;

                    containsMccAndMnc = doc.getMcc() != null && doc.getMnc() != null;
                    containsRegionId = doc.getRegionId() != null;

                    if (!containsMccAndMnc && !containsRegionId) {
                        addObject = true;
                    }

                    if (containsMccAndMnc) {
                        equalsMccAndMnc = doc.getMcc().equals(Integer.parseInt(bestMcc)) && doc.getMnc().equals(Integer.parseInt(bestMnc));
                        addObject = equalsMccAndMnc;
                    }

                    if (containsRegionId && addObject) {
                        equalsRegionId = doc.getRegionId().equals(regionCode);
                        addObject = equalsRegionId;
                    }

                    if (addObject) {
                        templatesRestrictions.getData().add(doc);
                    }
                } catch (NumberFormatException e) {
                    // mcc or mnc is not numeric
                }
            }
        }
        return templatesRestrictions;
    }

    /**
     * Same keep rule, over tariff data objects; findTariffByMccMnc also calls it with a null
     * region to get network-matched tariffs without replacing the stored block.
     */
    private BaseSetting<Tarrif_8> getFilteredTariffs(String bestMcc, String bestMnc, Integer regionCode) {
        BaseSetting<Tarrif_8> tariffs = new BaseSetting<>();
        if (!TextUtils.isEmpty(bestMcc) && !TextUtils.isEmpty(bestMnc)) {
            for (DataObject<Tarrif_8> doc : getTariffs().getData()) {
                try {
                    boolean addObject = false;
                    boolean containsMccAndMnc = false;
                    boolean containsRegionId;
                    boolean equalsMccAndMnc;
                    boolean equalsRegionId;

                    containsMccAndMnc = doc.getMcc() != null && doc.getMnc() != null;
                    containsRegionId = doc.getRegionId() != null;

                    if (!containsMccAndMnc && !containsRegionId) {
                        addObject = true;
                    }

                    if (containsMccAndMnc) {
                        equalsMccAndMnc = doc.getMcc().equals(Integer.parseInt(bestMcc)) && doc.getMnc().equals(Integer.parseInt(bestMnc));
                        addObject = equalsMccAndMnc;
                    }

                    if (containsRegionId && addObject) {
                        equalsRegionId = doc.getRegionId().equals(regionCode);
                        addObject = equalsRegionId;
                    }

                    if (addObject) {
                        tariffs.getData().add(doc);
                    }
                } catch (NumberFormatException e) {
                    // mcc or mnc is not numeric
                }
            }
        }
        return tariffs;
    }

    /**
     * Returns the first scenario, across data objects in order, whose name equals scenariosName
     * exactly; null for an empty name or no match.
     */
    public Scenarios_64 findScenariosItem(final String scenariosName) {
        Scenarios_64 scenarios = null;
        if (!TextUtils.isEmpty(scenariosName)) {
            for (DataObject<Scenarios_64> scenariosData : getPayment_scenarios().getData()) {
                for (Scenarios_64 s : scenariosData.getVal()) {
                    if (s.getName().equals(scenariosName)) {
                        return s;
                    }
                }
            }
        }
        return scenarios;
    }

    /**
     * Same keep rule as getFilteredAvailablePaymentMethods, over the payment scenario data
     * objects.
     */
    private BaseSetting<Scenarios_64> getFilteredScenarios(String bestMcc, String bestMnc, Integer regionCode) {
        BaseSetting<Scenarios_64> scenarios = new BaseSetting<>();
        if (!TextUtils.isEmpty(bestMcc) && !TextUtils.isEmpty(bestMnc)) {
            for (DataObject<Scenarios_64> doc : getPayment_scenarios().getData()) {
                try {
                    boolean addObject = false;
                    boolean containsMccAndMnc = false;
                    boolean containsRegionId;
                    boolean equalsMccAndMnc;
                    boolean equalsRegionId;

                    containsMccAndMnc = doc.getMcc() != null && doc.getMnc() != null;
                    containsRegionId = doc.getRegionId() != null;

                    if (!containsMccAndMnc && !containsRegionId) {
                        addObject = true;
                    }

                    if (containsMccAndMnc) {
                        equalsMccAndMnc = doc.getMcc().equals(Integer.parseInt(bestMcc)) && doc.getMnc().equals(Integer.parseInt(bestMnc));
                        addObject = equalsMccAndMnc;
                    }

                    if (containsRegionId && addObject) {
                        equalsRegionId = doc.getRegionId().equals(regionCode);
                        addObject = equalsRegionId;
                    }

                    if (addObject) {
                        scenarios.getData().add(doc);
                    }
                } catch (NumberFormatException e) {
                    // mcc or mnc is not numeric
                }
            }
        }
        return scenarios;
    }

    // Static methods
    public static String getString(String id, Context context) {
        String result = "";
        try {
            Settings settings = getInstanceCache(context);
            result = settings == null ? "" : settings.getString(id, context.getResources().getConfiguration().locale.getCountry().toLowerCase());
        } catch (RuntimeException ex) {
        }
        return result;
    }

    /**
     * Like the other static wrappers below, reads through getInstanceCache and turns a missing
     * cache or any RuntimeException into null.
     */
    public static Scenarios_64 getScenariosItem(String scenariosName, Context context) {
        Scenarios_64 scenarios = null;
        try {
            Settings settings = getInstanceCache(context);
            if (settings != null) {
                scenarios = settings.findScenariosItem(scenariosName);
            }
        } catch (RuntimeException ex) {
        }
        return scenarios;
    }

    /**
     * Null for an empty name, an unknown group, no cache or any RuntimeException.
     */
    public static TariffGroup_32 getTariffGroup(String tariffGroupName, Context context) {
        TariffGroup_32 group = null;
        try {
            Settings settings = getInstanceCache(context);
            if (settings != null) {
                group = settings.findTariffGroup(tariffGroupName);
            }
        } catch (RuntimeException ex) {
        }
        return group;
    }

    /**
     * Null when no template matches, the cache is missing, or the lookup throws.
     */
    @Nullable
    public static Template_16 getTemplate(Integer idTemplate, Context context) {
        Template_16 template = null;
        try {
            Settings settings = getInstanceCache(context);
            if (settings != null) {
                template = settings.findTemplate_16(idTemplate);
            }
        } catch (RuntimeException ex) {
        }
        return template;
    }

    /**
     * Any RuntimeException from the lookup, such as one from a null paymentMethod while entries
     * exist, ends in null.
     */
    @Nullable
    public static List<ConfirmationSettings> getConfirmationSettings(Integer paymentMethod, Context context) {
        List<ConfirmationSettings> list = null;
        try {
            Settings settings = getInstanceCache(context);
            if (settings != null) {
                list = settings.findConfirmationSettings(paymentMethod);
            }
        } catch (RuntimeException ex) {
        }
        return list;
    }

    /**
     * A null currency means the local one from getLocalCurrency, which may itself be null.
     */
    private String getCurrency(String currency) {
        return currency == null ? getLocalCurrency() : currency;
    }

    /**
     * Prices the group in the local currency for the device's current network and returns the
     * Price as a string, or null when no price is found.
     */
    public String getPriceTariffGroup(String tariffGroupName, Context context) {
        ServiceUtils serviceUtils = new ServiceUtils(context);
        Price price = getPriceTariffGroup(tariffGroupName, null, serviceUtils.getBestMcc(), serviceUtils.getBestMnc());
        return price != null ? price.toString() : null;
    }

    /**
     * The amount of each group item is converted into the target currency and truncated to int.
     * For SMS items it is replaced by the nearest tariff amount for this network. SMS items with
     * no such tariff are skipped. The largest amount is the price; a result of 0 is reported as
     * null.
     */
    public Price getPriceTariffGroup(String tariffGroupName, String currency, String mcc, String mnc) {
        TariffGroup_32 tariffGroup = findTariffGroup(tariffGroupName);
        logging.log("tariff_group_name=" + tariffGroupName);
        if (tariffGroup == null) {
            logging.log("tariff group not found!");
            return null;
        } else {
            // A null currency becomes the local one; if the result is empty, the method ends with
            // null.
            currency = getCurrency(currency);
            logging.log("resultCurrency=" + currency);
            if (!TextUtils.isEmpty(currency)) {
                int maxAmount = 0;
                for (TariffGroupItem item : tariffGroup.getItems()) {
                    // The cast truncates toward zero, so 149.9 becomes 149 before any tariff
                    // comparison.
                    int amount = (int) convertAmount(this, item, currency);
                    logging.log("converted amount=" + amount + " mcc=" + mcc + " mnc=" + mnc);
                    // valueOf needs the method string to be an exact PaymentMethod constant name;
                    // any other string throws IllegalArgumentException.
                    PaymentMethod method = PaymentMethod.valueOf(item.getMethod());
                    if (method == PaymentMethod.SMS) {
                        // For SMS, the converted amount only picks the nearest tariff for this
                        // network, and that tariff's own amount replaces it. Items card 149.9 RUB
                        // and SMS 100 RUB, with network tariffs 99 and 300 RUB, give 149 and 99,
                        // so the price is 149.
                        Tarrif_8 tariff = findTariffByMccMnc(amount, currency, mcc, mnc);
                        if (tariff != null) {
                            amount = tariff.getAmount();
                            logging.log("tariff amount=" + tariff.getAmount());
                            logging.log("tariff currency=" + tariff.getCurrency());
                            logging.log("tariff prefix=" + tariff.getPrefix());
                            logging.log("tariff service number=" + tariff.getService_number());
                        } else {
                            continue;
                        }
                    }
                    // maxAmount starts at 0, so a zero or negative amount never becomes the price.
                    if (maxAmount < amount) {
                        maxAmount = amount;
                    }
                }

                logging.log("max amount=" + maxAmount);

                return maxAmount == 0 ? null : new Price(maxAmount, currency);
            } else {
                logging.log("result currency not found!");
                return null;
            }
        }
    }

    /**
     * Uses tariffs bound to this network, or unbound ones. Region-bound tariffs are dropped
     * because the region is passed as null. The nearest tariff of all blocks is returned, null
     * when none has the currency. On equal distance the earlier tariff is kept.
     */
    private Tarrif_8 findTariffByMccMnc(final int amount, final String currency, String mcc, String mnc) {
        // Filters without a region and without replacing the stored tariff block; empty mcc or mnc
        // gives an empty block and so a null result.
        BaseSetting<Tarrif_8> filteredTariffs = getFilteredTariffs(mcc, mnc, null);
        Tarrif_8 result = null;
        for (DataObject<Tarrif_8> doc : filteredTariffs.getData()) {
            // The running result from earlier data objects seeds each fold, so the nearest tariff
            // is chosen across all blocks. Distances are ints: for amount 100, tariffs 90 then 110
            // are both 10 away, and 90 stays.
            result = FunList.<Tarrif_8>from(doc.getVal())
                    .filter(new Func1<Tarrif_8, Boolean>() {
                        @Override
                        public Boolean call(Tarrif_8 t) {
                            return t.getCurrency().equalsIgnoreCase(currency);
                        }
                    }).foldLeft(result, new Func2<Tarrif_8, Tarrif_8, Tarrif_8>() {
                        @Override
                        public Tarrif_8 call(Tarrif_8 argA, Tarrif_8 argB) {
                            if (argA == null) {
                                argA = argB;
                            } else {
                                if (argB != null) {
                                    int diffA = Math.abs(amount - argA.getAmount());
                                    int diffB = Math.abs(amount - argB.getAmount());
                                    if (diffA > diffB) {
                                        argA = argB;
                                    }
                                }
                            }
                            return argA;
                        }
                    });
        }
        return result;
    }

    /**
     * Returns the item price unchanged when its currency matches the target, ignoring case;
     * otherwise Currency_4 converts it with the given settings object, which callers pass as this.
     */
    private double convertAmount(Settings settings, TariffGroupItem item, String currency) {
        logging.log("price=" + item.getPrice() + " currency=" + item.getCurrency() + " method=" + item.getMethod());
        double resultPrice = item.getPrice();
        if (!item.getCurrency().equalsIgnoreCase(currency))
            resultPrice = Currency_4.convertCurrencyAmount(settings, item.getCurrency(), currency, item.getPrice());
        return resultPrice;
    }

    /**
     * Needs the delegated block to be present. Only the first item of each data object is read,
     * and a later data object with items overrides the earlier result, so the last such object
     * decides. A method other than MCOMMERCE or SMS gives an empty list; the result is null if the
     * item's own list is null.
     */
    private List<OperatorItem> getAvailableCountries(PaymentMethod method) {
        List<OperatorItem> operatorItems = new ArrayList<>();
        for (DataObject<Delegated_512> delegated : getDelegated_payment_settings().getData()) {
            for (Delegated_512 item : delegated.getVal()) {
                if (method == PaymentMethod.MCOMMERCE) {
                    operatorItems = item.getAllowedOperators().getMCommerce();
                    break;
                }
                if (method == PaymentMethod.SMS) {
                    operatorItems = item.getAllowedOperators().getSms();
                    break;
                }
            }
        }
        return operatorItems;
    }

    /**
     * True when either method has at least one allowed operator; null lists count as empty.
     */
    public boolean hasDelegatedOperators() {
        List<OperatorItem> mc = getAvailableCountries(PaymentMethod.MCOMMERCE);
        List<OperatorItem> sms = getAvailableCountries(PaymentMethod.SMS);
        return (mc != null && mc.size() != 0) || (sms != null && sms.size() != 0);
    }

    /**
     * Keeps operators whose mcc string equals mcc exactly, pairing each localized operator name
     * with its mnc; a null operator list gives an empty result.
     */
    public List<RegionData> getOperators(PaymentMethod method, String mcc, Context context) {
        List<OperatorItem> operatorItems = getAvailableCountries(method);
        List<RegionData> operators = new ArrayList<>();
        if (operatorItems != null)
            for (OperatorItem operator : operatorItems) {
                if (operator.getMcc().equals(mcc)) {
                    operators.add(new RegionData(getOperatorName(operator.getMcc(), operator.getMnc(), context), operator.getMnc()));
                }
            }
        return operators;
    }

    /**
     * Lists each distinct mcc once, in first-seen order, labelled with its localized country name.
     */
    public List<RegionData> getRegions(PaymentMethod method, Context context) {
        List<OperatorItem> operatorItems = getAvailableCountries(method);
        List<RegionData> countries = new ArrayList<>();
        List<String> mccList = new ArrayList<>();
        if (operatorItems != null)
            for (OperatorItem operator : operatorItems) {
                if (!mccList.contains(operator.getMcc())) {
                    mccList.add(operator.getMcc());
                    countries.add(new RegionData(getCountryName(operator.getMcc(), context), operator.getMcc()));
                }
            }
        return countries;
    }

    /**
     * Tries Global.CountryNames.<mcc>, then the default key. Both lookups go through the cached
     * instance, not this object, and both may give an empty string.
     */
    private String getCountryName(String mcc, Context context) {
        String name = Settings.getString("Global.CountryNames." + mcc, context);
        if (TextUtils.isEmpty(name)) {
            name = Settings.getString("Global.CountryNames.default", context);
        }
        return name;
    }

    /**
     * Pads mnc to at least two digits, so "1" becomes "01" and "123" stays "123", giving a key
     * such as Global.OperatorNames.250.01. A non-numeric mnc leaves the suffix empty, so the key
     * ends with a dot.
     */
    private String getOperatorName(String mcc, String mnc, Context context) {
        String result = "";
        DecimalFormat format = new DecimalFormat("00");
        try {
            result = format.format(Integer.parseInt(mnc));
        } catch (Exception e) {
        }
        String name = Settings.getString("Global.OperatorNames." + mcc + "." + result, context);
        if (TextUtils.isEmpty(name)) {
            name = Settings.getString("Global.OperatorNames.default", context);
        }
        return name;
    }

    // Every item of every block is checked.
    public boolean isPayMethodExists(PaymentMethod method) {
        // found is never reset and the loop has no early exit, so even after a match, an item
        // whose name is not a PaymentMethod constant makes valueOf throw IllegalArgumentException.
        boolean found = false;
        for (DataObject<PaymentMethod_2> doc : getAvailable_payment_methods().getData()) {
            Iterator<PaymentMethod_2> iterator = doc.getVal().iterator();
            while (iterator.hasNext()) {
                PaymentMethod_2 item = iterator.next();
                PaymentMethod currentMethod = PaymentMethod.valueOf(item.getPayment_method());
                if (currentMethod == method) {
                    found = true;
                }
            }
        }
        return found;
    }
}
