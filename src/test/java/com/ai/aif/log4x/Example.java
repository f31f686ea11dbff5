/*
 * Logs a few sample lines through log4j 1.2, log4j2 or logback, chosen by the first argument,
 * using each framework's own API and configuration. The framework's configured appenders queue the
 * records in the shared client. The client's shutdown hook then sends them before the JVM exits.
 * An unknown or missing argument prints usage and logs nothing.
 */
package com.ai.aif.log4x;

/**
 * Logs a few lines through one framework's own API, with the configurations in the test
 * resources: java Example log4j12|log4j2|logback. Start a broker first (KafkaBroker).
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        // No argument gives the empty string, which matches no branch and ends at the usage
        // message.
        String framework = args.length > 0 ? args[0] : "";
        Exception failure = new IllegalStateException("payment declined");
        if ("log4j12".equals(framework)) {
            org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("log4x.json");
            logger.debug("not sent: below the layout's AcceptLevel");
            // opcode is set in log4j's MDC before the info line, so the info and error lines carry
            // it.
            org.apache.log4j.MDC.put("opcode", "ORDER_CREATE");
            logger.info("order 42 created");
            logger.error("order 42 not paid", failure);
            org.apache.log4j.Logger.getLogger("log4x.text").info("order 42\nshipped");
        } else if ("log4j2".equals(framework)) {
            org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger("log4x.json");
            logger.info("not sent: below the layout's default acceptLevel ERROR");
            org.apache.logging.log4j.ThreadContext.put("opcode", "ORDER_CREATE");
            logger.error("order 42 not paid", failure);
            org.apache.logging.log4j.LogManager.getLogger("log4x.text").info("order 42\nshipped");
        } else if ("logback".equals(framework)) {
            org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger("log4x.json");
            logger.debug("not sent: below the layout's acceptLevel");
            // MDC here is this package's own class, not slf4j's, used through its chained calls to
            // set the operation fields.
            MDC.oplog().opcode("ORDER_CREATE").serialNo("42").success(true);
            logger.info("order 42 created");
            logger.error("order 42 not paid", failure);
            org.slf4j.LoggerFactory.getLogger("log4x.text").info("order 42\nshipped");
        } else {
            System.err.println("usage: Example log4j12|log4j2|logback");
            return;
        }
        // At this point the records may still be queued; returning from main lets the JVM exit and
        // run the hook that sends them.
        System.out.println("logged through " + framework + "; the records are sent to Kafka before the JVM exits");
    }
}
