package com.belvaren.monetize.core;

/**
 * Payment channels. The ordinals are the integers the server uses for them (settings
 * "payment_method", templates), and follow the bit order of the registration flags.
 */
public enum PaymentMethod {
    /**
     * Inserting or reordering constants changes the integers sent to and read from the server.
     */
    SMS,
    GOOGLE,
    PAYPAL,
    AMAZON,
    SAMSUNG,
    MCOMMERCE,
    QIWI
}
