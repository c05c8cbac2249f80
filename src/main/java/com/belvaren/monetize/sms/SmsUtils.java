/*
 * Abstract class with no members, so it cannot be instantiated and adds nothing to a subclass.
 */
package com.belvaren.monetize.sms;

public abstract class SmsUtils {

}
