/*
 * Four states naming whether registration info arrived, by SMS, HTTP or both.
 */
package com.belvaren.monetize.entity.registration;

public enum RegInit {
    NOT_RECEIVE_REG_INFO,
    RECEIVE_SMS_BLOCK,
    RECEIVE_HTTP_BLOCK,
    RECEIVE_HTTP_AND_SMS_BLOCK
}
