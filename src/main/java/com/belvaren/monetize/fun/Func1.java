/*
 * Callback taking one argument and returning a result.
 */
package com.belvaren.monetize.fun;

public interface Func1<Arg, Res> {
    Res call(Arg a);
}
