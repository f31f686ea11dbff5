/*
 * Logback counterpart of the Log4j2 JSON layout, with the same field set and order. Settings
 * arrive through setters: includeMdc defaults to true and acceptLevel to DEBUG. The fetcher is
 * always DefaultExtParamFetcher. The MDC comes from the event's property map. The logger name is
 * passed through ClassUtils.getAbbreviatedName with a length of 32. The location comes from the
 * first caller frame, and the stack text is built from the throwable proxy's frames.
 */
package com.ai.aif.log4x.appender.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import com.ai.aif.log4x.appender.layout.LayoutUtil;
import com.ai.aif.log4x.appender.layout.Log4xLayout;
import com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher;
import com.ai.aif.log4x.appender.misc.ExtParamFetcher;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonGenerator;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.ai.aif.log4x.util.ClassUtils;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * AIF平台标准日志格式Json布局。
 */
public class Log4xJsonLayout extends LayoutBase<ILoggingEvent> implements Log4xLayout {
	
	private final static JsonFactory factory = new MappingJsonFactory();
	
	private static final String STACK = "stack";
	private static final String MESSAGE = "message";
	private static final String THROWN_NAME = "thrown_name";
	private static final String THROWN_MSG = "thrown_msg";
	
	static final String CONTENT_TYPE = "application/json";
	
	private ExtParamFetcher extParamFetcher;
	
	/**
	 * With this default, TRACE events are dropped until setAcceptLevel changes it.
	 */
	private Level acceptLevel = Level.toLevel("debug", Level.DEBUG);
	
	private boolean includeMdc = true;
	private final static String DEFAULT_MDCID = "mdc";
	/**
	 * SimpleDateFormat keeps mutable state, so each logging thread gets its own instance.
	 */
	private final ThreadLocal<DateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
	
	public Log4xJsonLayout() {
		super();
		// No setter replaces the fetcher, so this instance is used for every event.
		this.extParamFetcher = new DefaultExtParamFetcher();
	}
	
	/**
	 * 设置是否包括MDC信息
	 */
	public void setIncludeMdc(String includeMdc) {
		// A blank or null value keeps the current setting. Any value other than "true", in any
		// letter case, gives false; for example, "yes" turns the MDC off.
		if (Strings.isNotBlank(includeMdc)) {
			this.includeMdc = Boolean.parseBoolean(includeMdc);
		}
	}
	
	/**
	 * 设置可接受的最低的日志级别。
	 *  <ul>
	 *  <li>TRACE < DEBUG < INFO < WARN < ERROR</li>
	 *  <li>DEBUG表示在不低于DEBUG的情况下记录日志</li>  
	 *  </ul>
	 */
	public void setAcceptLevel(String acceptLevel) {
		// A null or unrecognised name falls back to DEBUG.
		this.acceptLevel = Level.toLevel(acceptLevel, Level.DEBUG);
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String doLayout(ILoggingEvent event) {
		// Logback level integers grow with severity (DEBUG 10000, ERROR 40000), so events less
		// severe than acceptLevel give "", which the appender drops.
		if (event.getLevel().toInteger().compareTo(acceptLevel.toInteger()) < 0) {
			return "";
		}
		try {
			return toJson(event);
		} catch (IOException e) {
			// A write failure gives "", which the appender treats as nothing to send.
			return "";
		}
	}

	public String toJson(ILoggingEvent event) throws IOException {
		StringWriter writer = new StringWriter();
		this.toJson(writer, event);
		return writer.toString();
	}

	public Writer toJson(Writer writer, ILoggingEvent event) throws IOException {
		this.toJson(
				writer,
				event.getLoggerName(), 
				event.getTimeStamp(), 
				event.getLevel().toString(),
				event.getThreadName(), 
				event.getCallerData(), 
				event.getFormattedMessage(), 
				event.getThrowableProxy(), 
				event.getMDCPropertyMap());
		return writer;
	}

	public Writer toJson(Writer writer, String loggerName, long timeStamp, String level, String threadName,
			StackTraceElement[] sources, String message, IThrowableProxy thrown, Map<String, String> mdcMap)
			throws IOException {
		
		JsonGenerator json = factory.createGenerator(writer);
		json.writeStartObject();
		json.writeStringField(HOSTNAME, this.extParamFetcher.getHostName());
		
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
		// A non-blank MDC opcode or region overrides the fetcher's value and is removed from a copy
		// of the event's map. Because of that removal it does not appear again inside the "mdc" object.
		if (mdcMap != null && mdcMap.size() > 0) {
			mdcMap = new HashMap<String, String>(mdcMap);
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
		
		json.writeStringField(LOGTIME, dateFormat.get().format(new Date(timeStamp)));
		json.writeStringField(LEVEL, level);
		json.writeStringField(THREAD, threadName);
		json.writeStringField(NAME, ClassUtils.getAbbreviatedName(loggerName, 32));
		
		// Caller data can be empty; when present, its first frame is where the logging call was
		// made.
		if (sources != null && sources.length > 0) {
			json.writeStringField(LOCATION, LayoutUtil.getLocationInfo(sources[0]));
		}
		
		if (this.includeMdc && mdcMap != null && mdcMap.size() > 0) {
			json.writeFieldName(DEFAULT_MDCID);
			json.writeStartObject();
			for (Map.Entry<String, String> me : mdcMap.entrySet()) {
				json.writeStringField(me.getKey(), me.getValue());
			}
			
			json.writeEndObject();
		}
		
		json.writeStringField(MESSAGE, message);
		if (thrown != null) {
			json.writeStringField(THROWN_NAME, thrown.getClassName());
			json.writeStringField(THROWN_MSG, thrown.getMessage());
			
			// Only the top-level throwable's own frames are written, each followed by a newline
			// and a tab. Two frames give "f1\n\tf2\n\t", with a trailing separator.
			StringBuilder stackBuf = new StringBuilder();
			for (StackTraceElementProxy proxy : thrown.getStackTraceElementProxyArray()) {
				stackBuf.append(proxy.getSTEAsString()).append("\n\t");
			}
			
			json.writeStringField(STACK, stackBuf.toString());
		}
		
		json.writeEndObject();
		// Flushing and then closing the generator pushes all buffered JSON into the writer before
		// it is returned.
		json.flush();
		json.close();
		
		return writer;
	}
	
	
}
