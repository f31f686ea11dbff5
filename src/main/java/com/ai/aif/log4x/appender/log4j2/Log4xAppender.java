/*
 * Sends each Log4j2 event to the shared Log4xClient as a Log record. Events from Kafka loggers are
 * skipped. Other events are rendered through the configured layout, or as the raw formatted
 * message when there is none, and then decoded to text; blank text is dropped. The layout's
 * content type picks the message type. Log4xJsonLayout output goes out unchanged as "jsonlog" and
 * syslog output as "syslog". Any other text gets a prefix of system code, host IP, server name and
 * trace id, and then has its newlines and tabs escaped.
 */
package com.ai.aif.log4x.appender.log4j2;

import com.ai.aif.log4x.Log4xClient;
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.appender.util.StringEscaper;
import com.ai.aif.log4x.message.format.Log;
import com.ai.aif.log4x.util.Charsets;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.StringLayout;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.layout.SerializedLayout;
import org.apache.logging.log4j.core.util.StringEncoder;

@Plugin(name = "Log4xAppender", category = "Core", elementType = "appender", printObject = true)
public final class Log4xAppender extends AbstractAppender {
	
	/**
	 * Called by the Log4j2 configuration to build the appender. Only the name is required.
	 * ignoreExceptions defaults to true, and the layout or filter may be left out, in which case
	 * append works without a layout.
	 */
	@PluginFactory
	public static Log4xAppender createAppender(@PluginElement("Layout") final Layout<? extends Serializable> layout,
											   @PluginElement("Filter") final Filter filter,
											   @Required(message = "No name provided for Log4xAppender")
											   @PluginAttribute("name") final String name,
											   @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) final boolean ignoreExceptions) {
		return new Log4xAppender(name, layout, filter, ignoreExceptions);
	}
	
	/**
	 * Taken once when the appender is built and used for every writeLog call. The trace id in the
	 * text prefix is read through Log4xManager.client() again on each event.
	 */
	private final Log4xClient client = Log4xManager.client();
	
	private Log4xAppender(final String name, final Layout<? extends Serializable> layout, final Filter filter,
						  final boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions);
	}
	
	@Override
	public void append(LogEvent event) {
		// avoid kafka internal log.
		if (event.getLoggerName().startsWith("org.apache.kafka")
				|| event.getLoggerName().startsWith("kafka")) {
			// LOGGER is the Log4j status logger, so this note does not pass back through this
			// appender.
			LOGGER.debug("Recursive logging from [{}] for appender [{}].", event.getLoggerName(), getName());
			return;
		}
		Layout<? extends Serializable> layout = getLayout();
		byte[] data;
		if (layout != null) {
			// A serialized layout needs its header in front of the body. With a 4-byte header and
			// a 100-byte body, data is 104 bytes long and the body starts at index 4.
			if (layout instanceof SerializedLayout) {
				byte[] header = layout.getHeader();
				byte[] body = layout.toByteArray(event);
				data = new byte[header.length + body.length];
				System.arraycopy(header, 0, data, 0, header.length);
				System.arraycopy(body, 0, data, header.length, body.length);
			} else {
				data = layout.toByteArray(event);
			}
		} else {
			// With no layout, the message is encoded as UTF-8, and the decode below also falls
			// back to UTF-8 because a null layout is not a StringLayout.
			data = StringEncoder.toBytes(event.getMessage().getFormattedMessage(), Charsets.UTF_8);
		}
		// A string layout's bytes are decoded with its own charset; all other bytes as UTF-8.
		String content = new String(data, layout instanceof StringLayout ? ((StringLayout) layout).getCharset() : Charsets.UTF_8);
		// Log4xJsonLayout returns "" for events less severe than its acceptLevel and when JSON
		// writing fails, so those events stop here.
		if (Strings.isBlank(content)) {
			return;
		}
		
		Log log = new Log();
		// The null checks are needed because the no-layout path also reaches this point; it always
		// ends in the plain "log" branch.
		if (layout != null && Log4xJsonLayout.CONTENT_TYPE.equals(layout.getContentType())) {
			log.setMsgType("jsonlog");
			log.setContent(content);
		} else if (layout != null && "application/syslog".equals(layout.getContentType())) {
			log.setMsgType("syslog");
			log.setContent(content);
		} else {
			// Fields are joined by single spaces, in the order system code, host IP, server name,
			// trace id, and then the rendered content.
			log.setMsgType("log");
			StringBuilder buf = new StringBuilder();
			buf.append(Log4xManager.config().getSysCode()).append(' ');
			buf.append(RuntimeUtils.getHostIp()).append(' ');
			buf.append(RuntimeUtils.getCurrServerName()).append(' ');
			buf.append(Log4xManager.client().getTraceId()).append(' ');
			buf.append(content);
			// 转义换行符
			String escaped = StringEscaper.escapeNewlines(buf.toString());
			// 转义tab符
			log.setContent(StringEscaper.escapeTabs(escaped));
			
		}
		// The send time is the event's own timestamp, not the time this method runs.
		log.setSendTime(event.getTimeMillis());
		client.writeLog(log);
	}
	
	@Override
	public void start() {
		super.start();
	}
	
	/**
	 * The lifecycle state is set here around the parent call, which is passed false so that it
	 * does not change the state itself; the parent's result is returned.
	 */
	@Override
	public boolean stop(long timeout, TimeUnit timeUnit) {
		setStopping();
		boolean stopped = super.stop(timeout, timeUnit, false);
		setStopped();
		return stopped;
	}
	
}
