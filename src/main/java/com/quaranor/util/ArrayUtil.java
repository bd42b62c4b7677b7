/*
 * Shuffles a string array in place and returns the same array.
 */
package com.quaranor.util;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayUtil {

    private final static Logger logger = LoggerFactory.getLogger(ArrayUtil.class);

    // 随机排序
    public static String[] randomSort(String[] arr) {
        if (arr != null) {
            // Arrays.asList is backed by arr, so shuffling the list reorders the caller's array;
            // null passes through untouched.
            Collections.shuffle(Arrays.asList(arr));
        }
        return arr;
    }



}
