/*
 * Logback appender that encodes each event with its Log4xEncoder and sends the result to the
 * shared Log4xClient. Kafka logger events and blank output are dropped. Output of Log4xJsonLayout
 * is sent unchanged as "jsonlog". Other text gets a prefix of system code, host name, app name and
 * trace id, and has its newlines and tabs escaped. The encoder must be set through setEncoder
 * before any event arrives.
 */
package com.ai.aif.log4x.appender.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.Strings;

/**
 * Logback的自定义Appender
 */
public class Log4xAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
	
	private final Log4xClient client = Log4xManager.client(); 
	/**
	 * Set by Logback configuration through setEncoder; append uses it to render every event.
	 */
	private Log4xEncoder encoder;

	@Override
	public void start() {
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	protected void append(ILoggingEvent event) {
		// avoid kafka internal log.
		if (event.getLoggerName().startsWith("org.apache.kafka")
				|| event.getLoggerName().startsWith("kafka")) {
			return;
		}
		
		String message = encoder.doEncode(event);
		// The JSON layout gives "" for an event below its acceptLevel, and such events are dropped.
		if (Strings.isBlank(message)) {
			return;
		}
		Log log = new Log();
		
		// The layout's content type decides the format, so the encoder must carry a layout.
		Layout layout = this.getEncoder().getLayout();
		if (Log4xJsonLayout.CONTENT_TYPE.equals(layout.getContentType())) {
			log.setMsgType("jsonlog");
			log.setContent(message);
		} else {
			log.setMsgType("log");
			StringBuilder buf = new StringBuilder();
			// The prefix values come from the new Log's own getters, not from the event.
			buf.append(log.getSysCode()).append(' ');
			buf.append(log.getHostName()).append(' ');
			buf.append(log.getAppName()).append(' ');
			buf.append(Log4xManager.client().getTraceId()).append(' ');
			buf.append(message);
			// 转义换行符
			String escaped = StringEscaper.escapeNewlines(buf.toString());
			// 转义tab符
			log.setContent(StringEscaper.escapeTabs(escaped));
		}
		
		client.writeLog(log);
	}

	public Log4xEncoder getEncoder() {
		return encoder;
	}

	public void setEncoder(Log4xEncoder encoder) {
		this.encoder = encoder;
	}

}
