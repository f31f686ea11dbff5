/*
 * Log4j2 string layout that writes each event as one JSON object, but only when the event is at
 * least as severe as acceptLevel. Host, container, app, system code, trace, transaction, opcode
 * and region values come from an ExtParamFetcher chosen by class name. A non-blank opcode or
 * region in the thread context overrides the fetcher's value. Filtered events and failed writes
 * give "", which Log4xAppender drops, and the appender recognises this layout by CONTENT_TYPE.
 */
package com.ai.aif.log4x.appender.log4j2;

import com.ai.aif.log4x.appender.layout.LayoutUtil;
import com.ai.aif.log4x.appender.layout.Log4xLayout;
import com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher;
import com.ai.aif.log4x.appender.misc.ExtParamFetcher;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonGenerator;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.ai.aif.log4x.util.ExceptionUtils;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;
import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * AIF平台标准日志格式Json布局。
 */
@Plugin(name = "Log4xJsonLayout", category = "Core", elementType = "layout")
public final class Log4xJsonLayout extends AbstractStringLayout implements Log4xLayout {

	/**
	 * One factory is shared by all instances; each toJson call creates its own generator from it.
	 */
	private final static JsonFactory factory = new MappingJsonFactory();

	private static final String STACK = "stack";
	private static final String MESSAGE = "message";
	private static final String THROWN_NAME = "thrown_name";
	private static final String THROWN_MSG = "thrown_msg";
	
	/**
	 * Appenders check this content type to decide to forward the output unchanged as "jsonlog".
	 */
	static final String CONTENT_TYPE = "application/json";
	
	/**
	 * Chosen at construction from the configured class name and never replaced.
	 */
	private ExtParamFetcher extParamFetcher;

	/**
	 * Log4j2 gives more severe levels smaller intLevel values, so a larger compare result means a
	 * less severe event.
	 */
	private Level acceptLevel;
	private boolean includeMdc;
	private final static String DEFAULT_MDCID = "mdc";
	/**
	 * SimpleDateFormat keeps mutable state, so each logging thread gets its own instance.
	 */
	private final ThreadLocal<DateFormat> dateFormat;

	private Log4xJsonLayout(Configuration config, Charset charset, boolean includeMdc, String className, String acceptLevel) {
		super(config, charset, null, null);

		this.includeMdc = includeMdc;
		this.dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
		// OptionConverter returns the supplied DefaultExtParamFetcher when the class name is null,
		// cannot be loaded, or does not implement ExtParamFetcher.
		this.extParamFetcher = (ExtParamFetcher)OptionConverter.instantiateByClassName(className,
				ExtParamFetcher.class,
				new DefaultExtParamFetcher());
		// An unrecognised name falls back to DEBUG. When the attribute is missing altogether, the
		// factory passes "ERROR" instead.
		this.acceptLevel = Level.toLevel(acceptLevel, Level.DEBUG);
	}

	@Override
	public byte[] getHeader() {
		// With no header or footer, the output is the JSON object alone.
		return null;
	}

	@Override
	public byte[] getFooter() {
		return null;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 * Called by the Log4j2 configuration. includeMdc defaults to false, acceptLevel to ERROR (so
	 * by default only ERROR and FATAL events are written), and charset to UTF-8.
	 */
	@PluginFactory
	public static Log4xJsonLayout createLayout(@PluginConfiguration Configuration config,
			@PluginAttribute("includeMdc") boolean includeMdc,
			@PluginAttribute(value = "acceptLevel", defaultString = "ERROR") String acceptLevel,
			@PluginAttribute(value = "charset", defaultString = "UTF-8") Charset charset,
			@PluginAttribute(value = "extParamFetcher", defaultString = "com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher") String extParamFetcher) {
		return new Log4xJsonLayout(config, charset, includeMdc, extParamFetcher, acceptLevel);
	}

	@Override
	public String toSerializable(LogEvent event) {
		// For example, with acceptLevel ERROR (intLevel 200) an INFO event (400) compares greater
		// than zero and returns "", while a FATAL event (100) is written.
		if (event.getLevel().compareTo(acceptLevel) > 0) {
			return "";
		}
		
		try {
			return toJson(event);
		} catch (IOException e) {
			return "";
		}
	}

	public String toJson(LogEvent event) throws IOException {
		StringWriter writer = new StringWriter();
		this.toJson(writer, event);
		return writer.toString();
	}

	public Writer toJson(Writer writer, LogEvent event) throws IOException {
		// The event is flattened into plain values, so the main writer has no dependency on
		// LogEvent.
		this.toJson(
				writer,
				event.getLoggerName(), 
				event.getTimeMillis(), 
				event.getLevel().toString(),
				event.getThreadName(), 
				event.getSource(), 
				event.getMessage().getFormattedMessage(), 
				event.getThrown());
		return writer;
	}

	public Writer toJson(Writer writer, String loggerName, long timeStamp, String level, String threadName,
			StackTraceElement source, String message, Throwable thrown) throws IOException {

		// Each call gets a new generator bound to the given writer. Fields are written in a fixed
		// order, and the generator is closed at the end.
		JsonGenerator json = factory.createGenerator(writer);
		json.writeStartObject();
		json.writeStringField(HOSTNAME, this.extParamFetcher.getHostName());
		
		// Container id and transaction id are written only when they are non-blank, while opcode
		// is written even when it has no value.
		if (Strings.isNotBlank(this.extParamFetcher.getContainerId())) {
			json.writeStringField(CONTAINERID, this.extParamFetcher.getContainerId());
		}
		
		json.writeStringField(APPNAME, this.extParamFetcher.getAppName());
		json.writeNumberField(PROCID, RuntimeUtils.getPid());
		json.writeStringField(SYSCODE, this.extParamFetcher.getSysCode());
		json.writeStringField(TRACEID, this.extParamFetcher.getTraceId());
		
		if (Strings.isNotBlank(this.extParamFetcher.getTransId())) {
			json.writeStringField(TRANSID, this.extParamFetcher.getTransId());
		}
		
		String opcode = this.extParamFetcher.getOpcode(); 
		String region = this.extParamFetcher.getRegion();
		// The thread context of the calling thread supplies the MDC entries. An opcode or region
		// taken from it is removed from the map so that it does not appear again inside the "mdc"
		// object.
		Map<String, String> mdcMap = ThreadContext.getContext();
		if (mdcMap != null && mdcMap.size() > 0) {
			if (mdcMap.containsKey("opcode") && Strings.isNotBlank(mdcMap.get("opcode"))) {
				opcode = mdcMap.get("opcode");
				mdcMap.remove("opcode");
			}
			if (mdcMap.containsKey("region") && Strings.isNotBlank(mdcMap.get("region"))) {
				region = mdcMap.get("region");
				mdcMap.remove("region");
			}
		}
		
		json.writeStringField(OPCODE, opcode);
		if (Strings.isNotBlank(region)) {
			json.writeStringField(REGION, region);
		}
		
		// The millisecond timestamp is formatted with the pattern above in the JVM's default time
		// zone.
		json.writeStringField(LOGTIME, dateFormat.get().format(new Date(timeStamp)));
		json.writeStringField(LEVEL, level);
		json.writeStringField(THREAD, threadName);
		json.writeStringField(NAME, loggerName);
		json.writeStringField(LOCATION, LayoutUtil.getLocationInfo(source));
		
		// The nested "mdc" object is written only when includeMdc is on and entries are left after
		// the opcode and region removal.
		if (this.includeMdc && mdcMap != null && mdcMap.size() > 0) {
			json.writeFieldName(DEFAULT_MDCID);
			json.writeStartObject();
			for (Map.Entry<String, String> me : mdcMap.entrySet()) {
				json.writeStringField(me.getKey(), me.getValue());
			}
			
			json.writeEndObject();
		}
		
		json.writeStringField(MESSAGE, message);
		// For an exception, the class name, localized message and full stack trace text are added
		// after the message.
		if (thrown != null) {
			json.writeStringField(THROWN_NAME, thrown.getClass().getName());
			json.writeStringField(THROWN_MSG, thrown.getLocalizedMessage());
			
			json.writeStringField(STACK, ExceptionUtils.getStackTrace(thrown));
		}
		
		json.writeEndObject();
		// Flushing and then closing the generator pushes all buffered JSON into the writer before
		// it is returned.
		json.flush();
		json.close();
		
		return writer;
	}

}
