package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ai.aif.log4x.appender.layout.LayoutUtil;
import com.ai.aif.log4x.appender.logback.Log4xJsonLayout;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The rules that the layouts and the MDC API rest on.
 */
public class LayoutRulesTest {

    @Test
    public void locationInfo() {
        assertEquals("Foo.bar(L:12)", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", "Foo.java", 12)));
        assertEquals("Inner.bar(Foo.java:12)",
                LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo$Inner", "bar", "Foo.java", 12)));
        assertEquals("Foo.bar(Native Method)", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", "Foo.java", -2)));
        assertEquals("Foo.bar(Unknown Source)", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", null, 12)));
        assertEquals("Foo.bar()", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", "Foo.java", -1)));
    }

    @Test
    public void logbackAcceptLevelDefaultsToDebugAsDoesAnUnknownName() {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("x");
        LoggingEvent debug = new LoggingEvent(getClass().getName(), logger, Level.DEBUG, "m", null, null);
        LoggingEvent trace = new LoggingEvent(getClass().getName(), logger, Level.TRACE, "m", null, null);
        Log4xJsonLayout layout = new Log4xJsonLayout();
        assertNotEquals("", layout.doLayout(debug));
        assertEquals("", layout.doLayout(trace));
        layout.setAcceptLevel("ERROR");
        assertEquals("", layout.doLayout(debug));
        layout.setAcceptLevel("NO_SUCH_LEVEL");
        assertNotEquals("", layout.doLayout(debug));
    }

    @Test
    public void mdcApi() {
        MDC.build().opcode(null);
        assertEquals("", org.slf4j.MDC.get("opcode"));
        MDC.build("audit");
        assertEquals("audit", org.slf4j.MDC.get("type"));
        for (String key : new String[] {null, ""}) {
            try {
                MDC.build().put(key, "v");
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                MDC.build().get(key);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            try {
                MDC.build().remove(key);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        MDC.build().remove("type");
        assertNull(org.slf4j.MDC.get("type"));
        MDC.build().clear();
        assertNull(org.slf4j.MDC.get("opcode"));
    }
}
