/*
 * Reads boxed signed values as unsigned values of a wider type, and passes null through.
 */
package com.lansatec.tachoapp.util;

public class Unsigned {

    /**
     * For example, -1 becomes 4294967295 after the mask.
     */
    public static Long convert(Integer value) {
        //noinspection UnnecessaryUnboxing
        return value == null ? null : 0xffffffffL & value.intValue();
    }

    /**
     * For example, -1 becomes 255.
     */
    public static Short convert(Byte value) {
        //noinspection UnnecessaryUnboxing
        return value == null ? null : (short) (0xff & value.byteValue());
    }
}
