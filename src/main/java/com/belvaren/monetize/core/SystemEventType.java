/*
 * Kinds of event the SDK sends to handlers: SMS delivery results, incoming SMS, user actions in
 * payment screens, and a stop request.
 */
package com.belvaren.monetize.core;

public enum SystemEventType {
    SMS_DELIVERY_OK, //Отправка смс - успешно
    SMS_DELIVERY_FAILED,
    INCOMING_SMS,
    UI_CONFIRM_PAY_DIALOG_USER_CONFIRM, //Подтвердить платеж
    UI_CONFIRM_PAY_DIALOG_USER_CANCEL, //Отменить платеж
    UI_CHECK_PAYMENT_STATUS,
    UI_SELECT_REGION_AND_OPERATOR,
    UI_AOC_USER_CONFIRM,
    UI_AOC_USER_CANCEL,
    UI_RESERVATION_USER_CANCEL,
    STOP_HANDLER,
    SMS_DELIVERY_CANCELED

}
