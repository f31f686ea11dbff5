/*
 * Logs through SLF4J to Logback, configured by logback-test.xml, and checks the records that reach
 * Kafka through the embedded KafkaBroker, matched by a fresh UUID marker for each test. The tests
 * cover which events the JSON layout forwards and how it places the MDC and throwables, the
 * prefixed and escaped text layout, and an operation log built with this package's MDC helper.
 */
package com.ai.aif.log4x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.JsonNode;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs 5, 6 and 7 through SLF4J, Logback and logback-test.xml.
 */
public class LogbackTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        // Started once for the class; every test reads its records back from this broker.
        KafkaBroker.start();
    }

    @Test
    public void jsonLayoutSendsAcceptedEventsWithMdcAndThrowable() throws Exception {
        String marker = UUID.randomUUID().toString();
        Logger logger = LoggerFactory.getLogger("log4x.json.checkout.payment.OrderService");
        // Exactly two marked records are expected, the info and the error, so this debug line and
        // the Kafka client error must both be left out.
        logger.debug("debug " + marker);
        LoggerFactory.getLogger("org.apache.kafka.clients").error("kafka " + marker);
        org.slf4j.MDC.put("opcode", "ORDER_CREATE");
        org.slf4j.MDC.put("user", "u1");
        logger.info("info " + marker);
        // The MDC is cleared before the error is logged, so only the info event carries opcode and
        // user.
        org.slf4j.MDC.clear();
        logger.error("error " + marker, new IllegalStateException("boom"));

        List<JsonNode> logs = KafkaBroker.records(marker, 2);
        assertEquals(2, logs.size());
        assertEquals("jsonlog", logs.get(0).get("msgType").asText());
        JsonNode info = KafkaBroker.json(logs.get(0));
        assertEquals("info " + marker, info.get("message").asText());
        assertEquals("INFO", info.get("level").asText());
        // The logger name is shortened: each of the first three segments is cut to its first
        // letter, and the last two stay whole.
        assertEquals("l.j.c.payment.OrderService", info.get("name").asText());
        assertTrue(info.get("location").asText(), info.get("location").asText()
                .matches("LogbackTest\\.jsonLayoutSendsAcceptedEventsWithMdcAndThrowable\\(L:\\d+\\)"));
        assertEquals("ORDER_CREATE", info.get("opcode").asText());
        assertEquals("u1", info.get("mdc").get("user").asText());
        assertFalse(info.get("mdc").has("opcode"));

        JsonNode error = KafkaBroker.json(logs.get(1));
        assertEquals(IllegalStateException.class.getName(), error.get("thrown_name").asText());
        assertEquals("boom", error.get("thrown_msg").asText());
        // The stack text starts with the first frame, which lies in this test class.
        assertTrue(error.get("stack").asText().startsWith("at com.ai.aif.log4x.LogbackTest."));
    }

    @Test
    public void textLayoutSendsPrefixedEscapedLines() throws Exception {
        String marker = UUID.randomUUID().toString();
        LoggerFactory.getLogger("log4x.text").info(marker + "\nsecond\tline");

        List<JsonNode> logs = KafkaBroker.records(marker, 1);
        assertEquals(1, logs.size());
        assertEquals("log", logs.get(0).get("msgType").asText());
        // Unlike the Log4j 2 prefix, this one has the server name followed by "demo-app" and no
        // host IP.
        assertEquals("DEMO " + RuntimeUtils.getCurrServerName() + " demo-app " + Log4xManager.client().getTraceId()
                + " INFO  log4x.text - " + marker + "\\nsecond\\tline", logs.get(0).get("content").asText());
    }

    @Test
    public void mdcOperationLogLiftsOpcodeAndRegion() throws Exception {
        String marker = UUID.randomUUID().toString();
        // Uses this package's MDC builder rather than SLF4J's: it records an operation log with
        // opcode, region and further typed fields.
        MDC.oplog().opcode("ORDER_CREATE").region("GD").serialNo("42").entityType("order").success(true).costTime(15);
        LoggerFactory.getLogger("log4x.json").info(marker);
        // The builder's opcode shows up in the SLF4J MDC, which is how the layout picks it up.
        assertEquals("ORDER_CREATE", org.slf4j.MDC.get("opcode"));
        // Clears the builder's entries so they do not leak into later tests.
        MDC.build().clear();

        JsonNode json = KafkaBroker.json(KafkaBroker.records(marker, 1).get(0));
        assertEquals("ORDER_CREATE", json.get("opcode").asText());
        assertEquals("GD", json.get("region").asText());
        JsonNode mdc = json.get("mdc");
        assertEquals("oplog", mdc.get("type").asText());
        assertEquals("42", mdc.get("serialNo").asText());
        assertEquals("order", mdc.get("entityType").asText());
        // Boolean and numeric fields arrive as strings in mdc, as "true" and "15".
        assertEquals("true", mdc.get("success").asText());
        assertEquals("15", mdc.get("costTime").asText());
        // Opcode and region move to top-level fields and are removed from mdc, while the other
        // operation log fields stay there.
        assertFalse(mdc.has("opcode") || mdc.has("region"));
    }
}
