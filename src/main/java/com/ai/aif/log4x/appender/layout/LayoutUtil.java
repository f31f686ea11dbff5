package com.ai.aif.log4x.appender.layout;

import com.ai.aif.log4x.util.ClassUtils;

public class LayoutUtil {
	/**
	 * Formats a stack element as ClassName.method(L:line), or with the file name when it differs from the class name.
	 */
	public static String getLocationInfo(StackTraceElement stackEl) {
	    // The class name without its package is compared with the file name; for example, Foo in
	    // Foo.java gives "Foo.bar(L:12)", and an inner class in Foo.java gives
	    // "Inner.bar(Foo.java:12)".
	    final String className = ClassUtils.getClassNameOnly(stackEl.getClassName());
	    final String fileName = stackEl.getFileName();
	    boolean eql = className.concat(".java").equals(fileName);
	    // A negative line number with a known file gives "()"; no file name gives "(Unknown
	    // Source)".
	    return className + '.' + stackEl.getMethodName()
	            + (stackEl.isNativeMethod() ? "(Native Method)" : (fileName != null && stackEl.getLineNumber() >= 0 ? '(' + (eql ? ("L:" + stackEl.getLineNumber()) : (fileName
	                    + ':' + stackEl.getLineNumber()))
	                    + ')' : (fileName != null ? "()" : "(Unknown Source)")));
	}
}
