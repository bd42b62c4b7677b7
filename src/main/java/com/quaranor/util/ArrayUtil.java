package com.quaranor.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayUtil {

    private final static Logger logger = LoggerFactory.getLogger(ArrayUtil.class);

    // Returns the given array as it is, without reordering it.
    public static String[] randomSort(String[] arr) {


        // Returns the caller's own array reference, so null input returns null.
        return arr;
    }



}
