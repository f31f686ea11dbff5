/*
 * Checks the layout and MDC rules without a broker: how a stack frame becomes a location string,
 * logback's accept level, per-event log times under concurrent use, and the package's MDC builder.
 * The events are built by hand and given straight to layouts, so nothing is queued or sent to
 * Kafka.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.log4x.appender.layout.LayoutUtil;
import com.ai.aif.log4x.appender.logback.Log4xJsonLayout;
import com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher;
import com.ai.aif.log4x.util.Charsets;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The rules that the layouts and the MDC API rest on.
 */
public class LayoutRulesTest {

    /**
     * The expected strings show the rules: the class is cut to its simple name; "L:" replaces the
     * file name only when it matches that simple name plus ".java"; -2 means a native method, a
     * null file name means an unknown source, and -1 leaves the parentheses empty.
     */
    @Test
    public void locationInfo() {
        assertEquals("Foo.bar(L:12)", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", "Foo.java", 12)));
        assertEquals("Inner.bar(Foo.java:12)",
                LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo$Inner", "bar", "Foo.java", 12)));
        assertEquals("Foo.bar(Native Method)", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", "Foo.java", -2)));
        assertEquals("Foo.bar(Unknown Source)", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", null, 12)));
        assertEquals("Foo.bar()", LayoutUtil.getLocationInfo(new StackTraceElement("a.b.Foo", "bar", "Foo.java", -1)));
    }

    /**
     * An event below the accept level lays out to the empty string. The default accepts DEBUG and
     * rejects TRACE, and an unknown level name falls back to DEBUG rather than failing.
     */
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

    /**
     * Eight threads share one logback layout and one log4j2 layout, each thread with its own
     * timestamp, and check 2000 times each that the output holds that event's own logTime;
     * formatted times crossing between threads would fail the check.
     */
    @Test
    public void jsonLayoutsWriteEachEventsLogTimeWhenThreadsLogAtOnce() throws Exception {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("x");
        Log4xJsonLayout logback = new Log4xJsonLayout();
        com.ai.aif.log4x.appender.log4j2.Log4xJsonLayout log4j2 = com.ai.aif.log4x.appender.log4j2.Log4xJsonLayout
                .createLayout(null, false, "ERROR", Charsets.UTF_8, DefaultExtParamFetcher.class.getName());
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            // Spacing the times 3214567891 ms apart gives each thread a different date: t=0 is
            // 1500000000000 and t=1 is 1503214567891.
            long time = 1500000000000L + t * 3214567891L;
            runs.add(pool.submit(() -> {
                // The expected text uses the same pattern and the JVM's default time zone, as the
                // layouts are expected to.
                String logTime = "\"logTime\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)) + "\"";
                LoggingEvent event = new LoggingEvent(getClass().getName(), logger, Level.ERROR, "m", null, null);
                event.setTimeStamp(time);
                LogEvent event2 = Log4jLogEvent.newBuilder().setLevel(org.apache.logging.log4j.Level.ERROR).setTimeMillis(time)
                        .setMessage(new SimpleMessage("m")).setSource(new StackTraceElement("a.B", "c", "B.java", 1)).build();
                for (int i = 0; i < 2000; i++) {
                    assertTrue(logback.doLayout(event).contains(logTime));
                    assertTrue(log4j2.toSerializable(event2).contains(logTime));
                }
                return null;
            }));
        }
        for (Future<?> run : runs) {
            // get rethrows a worker's assertion failure wrapped in ExecutionException, so the test
            // fails if any thread saw a wrong time.
            run.get();
        }
        pool.shutdown();
    }

    @Test
    public void mdcApi() {
        // A null value is stored in slf4j's MDC as the empty string rather than removing the key.
        MDC.build().opcode(null);
        assertEquals("", org.slf4j.MDC.get("opcode"));
        MDC.build("audit");
        assertEquals("audit", org.slf4j.MDC.get("type"));
        // Both a null and an empty key are rejected by put, get and remove alike.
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
        // clear removes the remaining opcode entry too, not just keys set through build.
        MDC.build().clear();
        assertNull(org.slf4j.MDC.get("opcode"));
    }
}
