package com.belvaren.monetize.base64;

/**
 * The MD5 signature of several values joined in order; a null value adds nothing.
 */
public class Md5 {
    private final String hex;

    private Md5(String hex) {
        this.hex = hex;
    }

    @Override
    public String toString() {
        return hex;
    }

    public static class Builder {
        private final StringBuilder text = new StringBuilder();

        public Builder append(String value) {
            if (value != null) {
                text.append(value);
            }
            return this;
        }

        /**
         * The values are joined with no separator, so "ab" then "c" signs the same as "a" then
         * "bc".
         */
        public Md5 build() {
            return new Md5(CryptoSerialization.toMD5(text.toString()));
        }
    }
}
