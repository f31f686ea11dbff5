package com.ai.aif.log4x.util;

/**
 * 类名工具
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The simple name: what follows the last '.' and the last '$', so "a.b.Foo$Inner" gives
     * "Inner".
     */
    public static String getClassNameOnly(String className) {
        // lastIndexOf gives -1 when the character is absent, so +1 keeps the whole string; a name
        // ending in '.' gives "".
        String name = className.substring(className.lastIndexOf('.') + 1);
        return name.substring(name.lastIndexOf('$') + 1);
    }

    /**
     * Cuts package segments to their first letter, from the left, until the name fits in
     * maxLength; the last segment is never cut, so the result may still be longer.
     */
    public static String getAbbreviatedName(String name, int maxLength) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        // Limit -1 keeps empty segments, so "a..B" gives three and the dots are rebuilt one for
        // one.
        String[] segments = name.split("\\.", -1);
        int length = name.length();
        for (int i = 0; i < segments.length - 1 && length > maxLength; i++) {
            if (segments[i].length() > 1) {
                // Each cut saves length-1 characters: "com.ai.aif.Foo" (14) with maxLength 10
                // gives 12, 11, then 9: "c.a.a.Foo".
                length -= segments[i].length() - 1;
                segments[i] = segments[i].substring(0, 1);
            }
        }
        // length is now the exact size of the result.
        StringBuilder buf = new StringBuilder(length);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                buf.append('.');
            }
            buf.append(segments[i]);
        }
        return buf.toString();
    }
}
