/*
 * Holds a device's registration details (phone number, region code, pay-method refresh bit flags,
 * MCC, MNC and SIM serial) and stores them as one JSON record through DbHelper. Records are built
 * from an incoming registration SMS, from a JSON string, or by reading the stored JSON back.
 * getInstanceCache keeps the loaded record in a static field until onInstanceDirty clears it.
 * Callers should check isRegistered first, because loading requires a non-empty stored string.
 */
package com.belvaren.monetize.entity.registration;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.db.CRUDable;
import com.belvaren.monetize.db.DbHelper;
import com.belvaren.monetize.fun.FunList;
import com.belvaren.monetize.fun.Func1;
import com.belvaren.monetize.parsing.JacksonShared;
import com.belvaren.monetize.sms.SmsIncomingRegistration;
import com.belvaren.monetize.util.ServiceUtils;
import com.belvaren.monetize.util.Utils;

import java.util.Map;

/**
 * Unknown keys in stored or received JSON are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppRegistration extends CRUDable {

    /**
     * Process-wide cache, filled lazily by getInstanceCache and reset to null by onInstanceDirty;
     * it is not part of the JSON.
     */
    @JsonIgnore
    private static AppRegistration sInstance = null;

    @JsonProperty("simSerialNumber")
    private String simSerialNumber;
    @JsonProperty("phoneNumber")
    private String phoneNumber;
    @JsonProperty("regionCode")
    private Integer regionCode;
    @JsonProperty("payMethodsRefreshFlag")
    private Integer payMethodsRefreshFlag;
    @JsonProperty("MCC")
    private Integer MCC;
    @JsonProperty("MNC")
    private Integer MNC;

    public AppRegistration() {

    }

    public AppRegistration(String phoneNumber, Integer regionCode,
                           Integer payMethodsRefreshFlag, Integer MCC, Integer MNC) {
        this.phoneNumber = phoneNumber;
        this.regionCode = regionCode;
        this.payMethodsRefreshFlag = payMethodsRefreshFlag;
        this.MCC = MCC;
        this.MNC = MNC;
    }

    /**
     * Copies the five SMS values but not the SIM serial, which initSimSerialNumber fills from the
     * device afterwards.
     */
    public AppRegistration(SmsIncomingRegistration sms) {
        this(sms.getPhoneNumber(), sms.getRegionCode(),
                sms.getPayMethodsRefreshFlag(), sms.getMCC(), sms.getMNC());
    }

    public void initSimSerialNumber(Context c) {
        this.simSerialNumber = new ServiceUtils(c).getSimSerialNumber();
    }

    /**
     * Requires a non-empty string. A parse failure is printed and then reported through
     * Utils.require(false); if that call returns, the method returns null.
     */
    public static AppRegistration newInstanceByJson(String json) {
        Utils.require(!TextUtils.isEmpty(json));

        AppRegistration instance = null;
        try {
            instance = JacksonShared.getObjectReader(AppRegistration.class).readValue(json);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.require(false);
        }
        return instance;
    }

    public static AppRegistration newInstanceByDb(DbHelper db) {
        Utils.requireNotNullObject(db);

        String json = db.readJsonString(AppRegistration.class);
        return newInstanceByJson(json);
    }

    /**
     * Synchronized so concurrent first calls load the record once. Later calls return the cached
     * object without touching the database until onInstanceDirty resets it.
     */
    public static synchronized AppRegistration getInstanceCache(Context c) {

        if (sInstance == null) {
            sInstance = newInstanceByDb(DbHelper.getInstance(c));
        }

        return sInstance;
    }

    /**
     * Returns null when no record is stored. It checks the count first because loading an absent
     * record would fail the non-empty requirement.
     */
    public static Integer getRegionCode(Context c) {
        Integer reg = null;
        if (isRegistered(c)) {
            AppRegistration registration = getInstanceCache(c);
            reg = registration.getRegionCode();
        }
        return reg;
    }

    @Override
    public String asJson() {
        try {
            return JacksonShared.getObjectWriter(false).writeValueAsString(this);
        } catch (Exception e) {
            throw new RuntimeException("cannot write as json: " + e);
        }
    }

    /**
     * Dropping the cache makes the next getInstanceCache call reread the stored JSON instead of
     * returning the old object.
     */
    @Override
    public void onInstanceDirty() {
        sInstance = null;
    }

    public static boolean isRegistered(Context c) {
        return DbHelper.getInstance(c).getJsonObjectCount(AppRegistration.class) > 0;
    }

    /**
     * True only when every bit of flagConstant is set. With flag 6 (binary 110), constant 2 gives
     * 6 & 2 = 2, so true, while constant 3 gives 6 & 3 = 2, so false. The flag is unboxed, so it
     * must not be null.
     */
    public boolean isFlagNeedToRefresh(int flagConstant) {
        return (this.getPayMethodsRefreshFlag() & flagConstant) == flagConstant;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Integer getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(Integer regionCode) {
        this.regionCode = regionCode;
    }

    public Integer getPayMethodsRefreshFlag() {
        return payMethodsRefreshFlag;
    }

    public void setPayMethodsRefreshFlag(Integer payMethodsRefreshFlag) {
        this.payMethodsRefreshFlag = payMethodsRefreshFlag;
    }

    public Integer getMCC() {
        return MCC;
    }

    public void setMCC(Integer MCC) {
        this.MCC = MCC;
    }

    public Integer getMNC() {
        return MNC;
    }

    public void setMNC(Integer MNC) {
        this.MNC = MNC;
    }

    public String getSimSerialNumber() {
        return simSerialNumber;
    }

    public void setSimSerialNumber(String simSerialNumber) {
        this.simSerialNumber = simSerialNumber;
    }

    @Override
    public String toString() {
        Map<String, Object> map = Utils.hashOf("phoneNumber", phoneNumber,
                "regionCode", regionCode,
                "payMethodsRefreshFlag", payMethodsRefreshFlag,
                "MCC", MCC,
                "MNC", MNC,
                "simSerialNumber", simSerialNumber);
        return map.toString();
    }

    /**
     * True when all five server-supplied values are non-null; the SIM serial is left out of the
     * check.
     */
    public boolean isValid() {
        return FunList.from(new Object[]{phoneNumber, regionCode, payMethodsRefreshFlag, MCC, MNC})
                .forall(new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object any) {
                        return any != null;
                    }
                });
    }
}
