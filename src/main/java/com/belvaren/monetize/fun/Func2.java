/*
 * Callback taking two arguments and returning a result.
 */
package com.belvaren.monetize.fun;

public interface Func2<ArgA, ArgB, Res> {
    Res call(ArgA a, ArgB b);
}
