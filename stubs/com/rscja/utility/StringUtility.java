package com.rscja.utility;

/**
 * Stand-in for the PDA vendor SDK's string helper.
 */
public class StringUtility {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
