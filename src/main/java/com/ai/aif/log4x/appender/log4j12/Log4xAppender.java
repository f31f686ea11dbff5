/*
 * Log4j 1.2 appender that turns each formatted event into a Log message and hands it to the client
 * obtained from Log4xManager. append first checks that the appender is open and has a layout,
 * drops events from Kafka loggers, formats the event and stops on blank output. The layout's
 * content type picks the message type: JSON and syslog text pass through unchanged. Any other
 * layout's text is prefixed with system code, host IP, server name and trace ID, and its newlines
 * and tabs are escaped.
 */
package com.ai.aif.log4x.appender.log4j12;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4x Appender
 */
public class Log4xAppender extends AppenderSkeleton {
    /**
     * 日志客户端应用
     */
    private final Log4xClient client;

    public Log4xAppender() {
        // The client is looked up once here, while the plain-text branch calls
        // Log4xManager.client() again for each event's trace ID.
        client = Log4xManager.client();
    }

    @Override
    protected void append(final LoggingEvent loggingEvent) {
        // A closed appender or a missing layout drops the event; the layout is dereferenced below,
        // so this check must come first.
        if (!checkEntryConditions()) {
            return;
        }

        /**
         * 跳过kafka自身的日志，避免递归写日志
         */
        if (loggingEvent.getLoggerName().startsWith("org.apache.kafka")
                || loggingEvent.getLoggerName().startsWith("kafka")) {
            LogLog.debug("Recursive logging from [" + loggingEvent.getLoggerName() + "] for appender [" + getName() + "].");
            return;
        }

        // 获取日志内容
        String content = this.layout.format(loggingEvent);
        // Blank output means nothing is sent; Log4xJsonLayout, for example, returns "" for events
        // below its acceptLevel or when writing fails.
        if (Strings.isBlank(content)) {
            return;
        }

        Log log = new Log();
        // Only the content type string decides the branch, so any layout reporting
        // "application/json" is sent as "jsonlog".
        if (Log4xJsonLayout.CONTENT_TYPE.equals(this.layout.getContentType())) {
            log.setMsgType("jsonlog");
            log.setContent(content);
        } else if ("application/syslog".equals(this.layout.getContentType())) {
            log.setMsgType("syslog");
            log.setContent(content);
        } else {
            log.setMsgType("log");
            final StringBuilder buf = new StringBuilder();
            // [sysCode] [hostIp] [serverName] [traceId] [content]
            buf.append(Log4xManager.config().getSysCode()).append(' ');
            buf.append(RuntimeUtils.getHostIp()).append(' ');
            buf.append(RuntimeUtils.getCurrServerName()).append(' ');
            buf.append(Log4xManager.client().getTraceId()).append(' ');
            buf.append(content);
            String msg = StringEscaper.escapeNewlines(buf.toString());
            msg = StringEscaper.escapeTabs(msg);
            log.setContent(msg);
        }
        // The send time is the event's own timestamp in epoch milliseconds, not the time of
        // sending.
        log.setSendTime(loggingEvent.getTimeStamp());
        client.writeLog(log);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // Tells Log4j configuration that this appender needs a layout.
        return true;
    }

    /**
     * Are we ready to log? Is the appender open and does it have a layout.
     * 
     * @return whether the appender is ready to log
     */
    protected boolean checkEntryConditions() {
        if (this.closed) {
            LogLog.warn("Not allowed to write to a closed appender.");
            return false;
        }

        // Reports through the appender's error handler and drops the event.
        if (this.layout == null) {
            errorHandler.error("No layout set for the appender named [" + name + "].");
            return false;
        }

        return true;
    }
}
