/*
 * Callback taking one argument and returning nothing.
 */
package com.belvaren.monetize.fun;

public interface Proc1<A> {
    void call(A a);
}
