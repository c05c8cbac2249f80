package com.belvaren.monetize.core;

/**
 * Outcome of a purchase as given in {@link PurchaseResponse#getCode()}. UNDEFINED marks a
 * transaction that is still running.
 */
public enum PaymentState {
    UNDEFINED,
    SUCCESS,
    /**
     * A scenario error produces FAILED, with SCENARIOS_SETTINGS_ERROR as its detail.
     */
    FAILED,
    CANCELLED,
    INFORMATION
}
