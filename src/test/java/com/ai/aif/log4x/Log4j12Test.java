/*
 * Sends records through log4j 1.2, with the loggers, layouts and appender set up by the test
 * log4j.properties, to the forked broker and reads them back by a random marker. The checks cover
 * the JSON layout's fields, level filtering, MDC handling and thrown exceptions, and the text
 * layout's line prefix and escaping. They also cover common fields supplied by a fetcher named in
 * the layout settings. Every record comes from this thread, so its trace id equals the client's
 * trace id for the test thread.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.appender.log4j12.Log4xJsonLayout;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.ObjectMapper;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 2 and 8 through log4j 1.2 and log4j.properties.
 */
public class Log4j12Test {

    /**
     * Starts the broker once for the class; KafkaBroker ignores later calls.
     */
    @BeforeClass
    public static void startBroker() throws Exception {
        KafkaBroker.start();
    }

    @Test
    public void jsonLayoutSendsAcceptedEventsWithMdcAndThrowable() throws Exception {
        String marker = UUID.randomUUID().toString();
        Logger logger = Logger.getLogger("log4x.json");
        logger.debug("debug " + marker);
        Logger.getLogger("org.apache.kafka.clients").error("kafka " + marker);
        MDC.put("opcode", "ORDER_CREATE");
        MDC.put("user", "u1");
        logger.info("info " + marker);
        // user is removed before the error line, so only the info record's mdc holds it.
        MDC.remove("user");
        logger.error("error " + marker, new IllegalStateException("boom"));

        List<JsonNode> logs = KafkaBroker.records(marker, 2);
        assertEquals(2, logs.size());
        assertEquals("jsonlog", logs.get(0).get("msgType").asText());
        JsonNode info = KafkaBroker.json(logs.get(0));
        assertEquals("info " + marker, info.get("message").asText());
        assertEquals("DEMO", info.get("sysCode").asText());
        assertEquals("demo-app", info.get("appName").asText());
        assertEquals(RuntimeUtils.getCurrServerName(), info.get("hostName").asText());
        // The trace id is the logging thread's, and this test's thread did the logging, so the
        // client returns the same id here.
        assertEquals(Log4xManager.client().getTraceId(), info.get("traceId").asText());
        assertEquals(RuntimeUtils.getPid(), info.get("procId").asInt());
        assertEquals("INFO", info.get("level").asText());
        assertEquals("log4x.json", info.get("name").asText());
        // The location comes from the calling frame, so its method name is this test's and the
        // file name form is "L:" plus the line.
        assertTrue(info.get("location").asText(), info.get("location").asText()
                .matches("Log4j12Test\\.jsonLayoutSendsAcceptedEventsWithMdcAndThrowable\\(L:\\d+\\)"));
        // opcode is lifted out to a top-level field and left out of the nested mdc object, while
        // other MDC keys stay in it.
        assertEquals("ORDER_CREATE", info.get("opcode").asText());
        assertEquals("u1", info.get("mdc").get("user").asText());
        assertFalse(info.get("mdc").has("opcode"));
        // No transId was set anywhere, so the field is left out rather than written as null.
        assertFalse(info.has("transId"));

        JsonNode error = KafkaBroker.json(logs.get(1));
        assertEquals("error " + marker, error.get("message").asText());
        assertEquals(IllegalStateException.class.getName(), error.get("thrown_name").asText());
        assertEquals("boom", error.get("thrown_msg").asText());
        // The stack field holds the full trace, including frames of this test class.
        assertTrue(error.get("stack").asText().contains("at com.ai.aif.log4x.Log4j12Test."));
    }

    @Test
    public void textLayoutSendsPrefixedEscapedLines() throws Exception {
        String marker = UUID.randomUUID().toString();
        Logger.getLogger("log4x.text").info(marker + "\nsecond\tline");

        List<JsonNode> logs = KafkaBroker.records(marker, 1);
        assertEquals(1, logs.size());
        assertEquals("log", logs.get(0).get("msgType").asText());
        // Expected content: sysCode, host IP, host name and trace id separated by spaces, the
        // level padded to five characters, the logger name, " - ", then the message with its
        // newline and tab turned into two-character escapes so the record stays on one line.
        assertEquals("DEMO " + RuntimeUtils.getHostIp() + " " + RuntimeUtils.getCurrServerName() + " "
                + Log4xManager.client().getTraceId() + " INFO  log4x.text - " + marker + "\\nsecond\\tline",
                logs.get(0).get("content").asText());
    }

    @Test
    public void extParamFetcherNamedInTheLayoutSuppliesTheCommonFields() throws Exception {
        String marker = UUID.randomUUID().toString();
        // A blank opcode in the MDC counts as unset, so the fetcher's opcode is kept; the region
        // set here replaces the fetcher's.
        MDC.put("opcode", " ");
        MDC.put("region", "GD");
        Logger.getLogger("log4x.fetcher").info(marker);
        MDC.remove("opcode");

        JsonNode json = KafkaBroker.json(KafkaBroker.records(marker, 1).get(0));
        assertEquals("fetched-host", json.get("hostName").asText());
        assertEquals("fetched-app", json.get("appName").asText());
        assertEquals("fetched-sys", json.get("sysCode").asText());
        assertEquals("fetched-trace", json.get("traceId").asText());
        assertEquals("fetched-trans", json.get("transId").asText());
        // The fetcher returns a single space as container id, which is blank, so the layout leaves
        // the field out.
        assertFalse(json.has("containerId"));
        // a blank MDC opcode leaves the fetcher's; a set MDC region replaces the fetcher's
        assertEquals("fetched-op", json.get("opcode").asText());
        assertEquals("GD", json.get("region").asText());

        // a class that does not load falls back to the default fetcher
        Log4xJsonLayout layout = new Log4xJsonLayout();
        // The class does not exist, so the layout falls back to the default fetcher, whose trace
        // id is the client's trace id for this thread.
        layout.setExtParamFetcher("com.ai.aif.log4x.NoSuchFetcher");
        layout.setAcceptLevel("NO_SUCH_LEVEL");
        layout.activateOptions();
        // an unknown accept level is DEBUG
        String debug = layout.format(new LoggingEvent(Logger.class.getName(), Logger.getLogger("x"), Level.DEBUG, "m", null));
        // A DEBUG event is laid out, which shows the unknown accept level became DEBUG.
        assertEquals(Log4xManager.client().getTraceId(), new ObjectMapper().readTree(debug).get("traceId").asText());
    }
}
