/*
 * Delegates the empty check to CommonUtils.isEmptyString.
 */
package com.cyrotor.other.centahouse.util;

public class StringUtils {

    /** null 或长度为 0 的字符串 */
    public static boolean isEmpty(String value) {
        return CommonUtils.isEmptyString(value);
    }
}
