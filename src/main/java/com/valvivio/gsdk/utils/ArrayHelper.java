package com.valvivio.gsdk.utils;

public class ArrayHelper {
    public static <T> boolean ArrayContain(T[] array, T value) {
        for (T o : array) {
            // Compares by reference with ==, so equal but distinct objects do not match; a null
            // array throws.
            if (o == value) {
                return true;
            }
        }

        return false;
    }
}
