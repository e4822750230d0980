/*
 * Mutable holder for a string value, a code and an expiry time; toString labels the expiry time as
 * expired.
 */
package app.ui;

public final class ValueData {
        public String value;
        public int code;
        public long expiresAt;

        @Override public String toString() {
            return "ValueData{value='" + value + "', code=" + code + ", expired=" + expiresAt + "}";
        }
    }
