package com.ai.aif.log4x.util;

/**
 * 字符串工具
 */
public final class Strings {

    private Strings() {
    }

    /**
     * A null, empty or whitespace-only string is blank.
     */
    public static boolean isBlank(String str) {
        // trim drops every character up to U+0020, so control characters count as blank but a
        // non-breaking space does not.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
