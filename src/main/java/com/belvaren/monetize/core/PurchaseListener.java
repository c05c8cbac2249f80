package com.belvaren.monetize.core;

/**
 * The <code>PurchaseListener</code> interface is used to subscribe to payment responses
 */
public interface PurchaseListener {
    /**
     * Callback method to transmit the payment result. You can determine whether the
     * payment was a success or not by getting the payment state {@link PaymentState} through
     * {@link PurchaseResponse#getCode()} method.
     *
     * @param response is for determination was payment successful or not.
     * @see PurchaseResponse
     */
    void onPurchaseEventReceive(PurchaseResponse response);
}
