package com.belvaren.monetize.core;

/** The procedure of processing the payment process in case of receipt of a new payment method for processing during the execution of the current.
 *
 */
public enum BehaviorByChangingPaymentMethod {
    /** Blocking the screen when changing the payment method during the current active process.
     */
    BlockScreen,
    /**
     * These constants carry no data; any behaviour for them lives in the code that switches on
     * them.
     */
    SystemEvent,
    AppEvent,
    OnlyBackgrounds
}
