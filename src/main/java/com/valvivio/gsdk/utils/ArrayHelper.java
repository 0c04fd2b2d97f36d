package com.valvivio.gsdk.utils;

public class ArrayHelper {
    public static <T> boolean ArrayContain(T[] array, T value) {
        for (T o : array) {
            // Compares with equals, so equal but distinct objects match; a null array throws.
            if (o == null ? value == null : o.equals(value)) {
                return true;
            }
        }

        return false;
    }
}
