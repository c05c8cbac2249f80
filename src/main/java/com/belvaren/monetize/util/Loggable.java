/*
 * Gives each subclass a logger named after its own runtime simple class name.
 */
package com.belvaren.monetize.util;

public class Loggable {
    protected Logging logging = new Logging(getClass().getSimpleName()) {
        @Override
        protected boolean isDBG() {
            return true;
        }
    };
}
