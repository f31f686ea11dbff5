/*
 * Sends events through Log4j 2 loggers set up by log4j2-test.xml and checks what reaches Kafka
 * through the embedded KafkaBroker. Each test tags its messages with a fresh UUID marker and reads
 * back only the records carrying it, so output from other tests or classes cannot match. One test
 * covers the JSON layout: which events are forwarded, how ThreadContext entries are placed and how
 * throwables appear. Another covers the prefixed text and bare layouts, and the last covers a
 * named parameter fetcher and the layout's fallbacks.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.appender.log4j2.Log4xJsonLayout;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3, 4 and 8 through Log4j 2 and log4j2-test.xml.
 */
public class Log4j2Test {

    @BeforeClass
    public static void startBroker() throws Exception {
        // Runs once before any test in the class, since every test reads its output back from this
        // broker.
        KafkaBroker.start();
    }

    @Test
    public void jsonLayoutSendsErrorsByDefaultWithThreadContextAndThrowable() throws Exception {
        String marker = UUID.randomUUID().toString();
        Logger logger = LogManager.getLogger("log4x.json");
        // This line also carries the marker, but only one marked record is expected below and it
        // is the error, so neither this Kafka client event nor the info line may reach the topic.
        LogManager.getLogger("org.apache.kafka.clients").error("kafka " + marker);
        ThreadContext.put("opcode", "ORDER_CREATE");
        ThreadContext.put("user", "u1");
        logger.info("info " + marker);
        logger.error("error " + marker, new IllegalStateException("boom"));
        // Clears the thread's context so opcode and user do not carry over into later tests on the
        // same thread.
        ThreadContext.clearMap();

        List<JsonNode> logs = KafkaBroker.records(marker, 1);
        assertEquals(1, logs.size());
        assertEquals("jsonlog", logs.get(0).get("msgType").asText());
        JsonNode error = KafkaBroker.json(logs.get(0));
        assertEquals("error " + marker, error.get("message").asText());
        assertEquals("ERROR", error.get("level").asText());
        assertEquals("log4x.json", error.get("name").asText());
        // The location is the simple class name, the method and "(L:" plus a line number; the
        // actual value is the failure message, so a mismatch shows what was sent.
        assertTrue(error.get("location").asText(), error.get("location").asText()
                .matches("Log4j2Test\\.jsonLayoutSendsErrorsByDefaultWithThreadContextAndThrowable\\(L:\\d+\\)"));
        // The opcode is lifted to a top-level field and dropped from mdc, while other entries such
        // as user stay under mdc.
        assertEquals("ORDER_CREATE", error.get("opcode").asText());
        assertEquals("u1", error.get("mdc").get("user").asText());
        assertFalse(error.get("mdc").has("opcode"));
        assertEquals(IllegalStateException.class.getName(), error.get("thrown_name").asText());
        assertTrue(error.get("stack").asText().contains("at com.ai.aif.log4x.Log4j2Test."));
    }

    @Test
    public void textLayoutOrNoneSendsPrefixedEscapedLines() throws Exception {
        String marker = UUID.randomUUID().toString();
        LogManager.getLogger("log4x.text").info(marker + "\nsecond\tline");
        LogManager.getLogger("log4x.bare").info("{} bare", marker);

        List<JsonNode> logs = KafkaBroker.records(marker, 2);
        assertEquals(2, logs.size());
        // The text prefix is "DEMO", the host IP, the server name and the client's trace id, each
        // followed by a space.
        String prefix = "DEMO " + RuntimeUtils.getHostIp() + " " + RuntimeUtils.getCurrServerName() + " "
                + Log4xManager.client().getTraceId() + " ";
        assertEquals("log", logs.get(0).get("msgType").asText());
        // The newline and tab in the message arrive as backslash-n and backslash-t, so the whole
        // event stays on one line after the pattern's "INFO  log4x.text - ".
        assertEquals(prefix + "INFO  log4x.text - " + marker + "\\nsecond\\tline", logs.get(0).get("content").asText());
        assertEquals("log", logs.get(1).get("msgType").asText());
        // The bare logger adds nothing after the prefix, and the "{}" placeholder is filled with
        // the marker.
        assertEquals(prefix + marker + " bare", logs.get(1).get("content").asText());
    }

    @Test
    public void extParamFetcherNamedInTheLayoutSuppliesTheCommonFields() throws Exception {
        String marker = UUID.randomUUID().toString();
        // A blank opcode is set on purpose to check that it does not override the fetcher's value.
        ThreadContext.put("opcode", "");
        LogManager.getLogger("log4x.fetcher").info(marker);
        ThreadContext.clearMap();

        JsonNode json = KafkaBroker.json(KafkaBroker.records(marker, 1).get(0));
        assertEquals("fetched-host", json.get("hostName").asText());
        assertEquals("fetched-app", json.get("appName").asText());
        assertEquals("fetched-sys", json.get("sysCode").asText());
        assertEquals("fetched-trace", json.get("traceId").asText());
        assertEquals("fetched-trans", json.get("transId").asText());
        assertEquals("fetched-region", json.get("region").asText());
        assertFalse(json.has("containerId"));
        // a blank MDC opcode leaves the fetcher's
        assertEquals("fetched-op", json.get("opcode").asText());

        // a class that does not load falls back to the default fetcher; an unknown level is DEBUG
        Log4xJsonLayout layout = Log4xJsonLayout.createLayout(null, false, "NO_SUCH_LEVEL", Charsets.UTF_8,
                "com.ai.aif.log4x.NoSuchFetcher");
        // The event is built directly and given to the layout, without any logger, so only the
        // layout and its fallback fetcher take part.
        String debug = layout.toSerializable(Log4jLogEvent.newBuilder().setLoggerName("x").setLevel(Level.DEBUG)
                .setMessage(new SimpleMessage("m")).setSource(new StackTraceElement("a.X", "m", "X.java", 1)).build());
        // Matching the client's own trace id shows that the default fetcher filled the field after
        // the named class failed to load.
        assertEquals(Log4xManager.client().getTraceId(), new ObjectMapper().readTree(debug).get("traceId").asText());
    }
}
