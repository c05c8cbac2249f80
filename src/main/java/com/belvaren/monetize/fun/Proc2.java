/*
 * Callback taking two arguments and returning nothing.
 */
package com.belvaren.monetize.fun;

public interface Proc2<A, B> {
    void call(A a, B b);
}
