package com.belvaren.monetize.parsing;

/**
 * Base of the classes kept as JSON. It holds no state, so Serializable subclasses stay
 * serializable.
 */
public abstract class AsJsonable {

    public String asJson() {
        try {
            return JacksonShared.getObjectWriter(false).writeValueAsString(this);
        } catch (Exception e) {
            throw new RuntimeException("cannot write as json: " + e);
        }
    }

    public static <T> T newInstance(Class<T> clazz, String json) {
        return JacksonShared.newInstanceByJson(json, clazz);
    }
}
