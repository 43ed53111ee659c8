package com.melnelor.bdf.util.base;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * @return true if the string is null, empty or whitespace only
     */
    public static boolean isBlank(String str) {
        // trim() strips only chars up to U+0020, so a non-breaking space counts as content.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

}
