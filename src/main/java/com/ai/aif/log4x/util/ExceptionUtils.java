package com.ai.aif.log4x.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The stack trace as printStackTrace prints it, causes included.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // A StringWriter needs no closing; a null throwable throws NullPointerException.
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
