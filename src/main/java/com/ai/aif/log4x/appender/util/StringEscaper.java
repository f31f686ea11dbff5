package com.ai.aif.log4x.appender.util;

/**
 * 转义换行符与tab符，使一条日志保持在一行
 */
public final class StringEscaper {

    private StringEscaper() {
    }

    /**
     * CR and LF become the two characters "\r" and "\n".
     */
    public static String escapeNewlines(String str) {
        // CR LF gives the four characters \r\n; a null str throws NullPointerException.
        return str.replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * TAB becomes the two characters "\t".
     */
    public static String escapeTabs(String str) {
        // A null str throws NullPointerException.
        return str.replace("\t", "\\t");
    }
}
