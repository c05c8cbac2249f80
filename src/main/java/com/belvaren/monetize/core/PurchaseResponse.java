package com.belvaren.monetize.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.parsing.AsJsonable;

import java.io.Serializable;

/**
 * Payment result passed to PurchaseListener and kept in ResponseCache; it is serialized through
 * asJson and rebuilt from that JSON, so the JsonProperty names form the stored format.
 */
public class PurchaseResponse extends AsJsonable implements Serializable {
    /**
     * Key for a {@link PurchaseResponse} instance inside {@link android.content.Intent}
     */
    public static final String EXTRA_PURHCASE_INFO = "net.billingpro.lib.extra_purchase_info";

    /**
     * Details of the payment state
     */
    @JsonProperty("details")
    private PaymentStateDetails details;
    /**
     * Describes the result of payment
     */
    @JsonProperty("code")
    private PaymentState code;
    /**
     * A {@link PaymentMethod} instance describing the method of payment that was used
     */
    @JsonProperty("payment_method")
    private PaymentMethod paymentMethod;
    /**
     * Transaction ID
     */
    @JsonProperty("transaction_id")
    private String transactionId;
    /**
     * Meta info of the purchase
     */
    @JsonProperty("meta_info")
    private String metaInfo;

    /**
     * String value of response from application server
     */
    @JsonProperty("answer")
    private String answerFromApplicationServer;

    /**
     * Name of tariff group
     */
    @JsonProperty("tariff_group_name")
    private String tariffGroupName;

    /**
     * Required for rebuilding an instance from JSON.
     */
    public PurchaseResponse() {
        super();
    }

    /**
     * metaInfo is marked non-null here, but the setter and getter still handle null.
     */
    public PurchaseResponse(@Nullable PaymentMethod paymentMethod,
                            @Nullable PaymentState code,
                            @Nullable PaymentStateDetails details,
                            @Nullable String transactionId,
                            @NonNull String metaInfo,
                            @Nullable String answerFromApplicationServer,
                            @Nullable String tariffGroupName) {
        super();
        this.paymentMethod = paymentMethod;
        this.code = code;
        this.details = details;
        this.transactionId = transactionId;
        this.metaInfo = metaInfo;
        this.answerFromApplicationServer = answerFromApplicationServer;
        this.tariffGroupName = tariffGroupName;
    }

    /**
     * Payment method through which the purchase has been requested
     *
     * @return a {@link PaymentMethod} through which the purchase has been requested, or null
     */
    @Nullable
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * To set the payment method through which the purchase has been requested.
     *
     * @param paymentMethod is from a {@link PaymentMethod}
     */
    public void setPaymentMethod(@Nullable PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Getting code for payment state
     *
     * @return code from {@link PaymentState}
     */
    @Nullable
    public PaymentState getCode() {
        return code;
    }

    /**
     * Set code of {@link PaymentState}
     */
    public void setCode(@Nullable PaymentState code) {
        this.code = code;
    }

    /**
     * Getting payment state description
     *
     * @return  human readable enum payment state
     */
    @Nullable
    public PaymentStateDetails getDetails() {
        return details;
    }

    /**
     * Setting payment state description
     */
    public void setDetails(@Nullable PaymentStateDetails details) {
        this.details = details;
    }

    /**
     * Get string value for transaction id
     *
     * @return Transaction id
     */
    @Nullable
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Set string value for transaction id
     */
    public void setTransactionId(@Nullable String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Meta info of the purchase
     *
     * @return meta info, or an empty string if it is not set
     */
    @NonNull
    public String getMetaInfo() {
        return metaInfo == null ? "" : metaInfo;
    }

    public void setTariffGroupName(@Nullable String tariffGroupName) {
        this.tariffGroupName = tariffGroupName;
    }

    @Nullable
    public String getTariffGroupName() {
        return tariffGroupName;
    }

    /**
     * Set the meta info of the purchase
     */
    public void setMetaInfo(@Nullable String metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Nullable
    public String getAnswerFromApplicationServer() {
        return answerFromApplicationServer;
    }

    public void setAnswerFromApplicationServer(String answerFromApplicationServer) {
        this.answerFromApplicationServer = answerFromApplicationServer;
    }

    @Override
    public String toString() {
        return asJson();
    }

    /**
     * Only UNDEFINED counts as not final; a null code counts as final.
     */
    public boolean isNotFinal() {
        return getCode() == PaymentState.UNDEFINED;
    }
}
