/*
 * Exposes the UTF-8 charset as a constant in this package's own utility class.
 */
package com.ai.aif.log4x.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 字符集常量
 */
public final class Charsets {

    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
