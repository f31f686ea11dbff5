/*
 * Log4j 1.2 layout that renders each event as one JSON object through a Jackson generator, taking
 * host, container, app, system, trace and transaction values from a pluggable ExtParamFetcher.
 * format filters by acceptLevel and then goes through the toJson overloads down to the field-level
 * writer; an IOException becomes "", which Log4xAppender treats as nothing to send. Non-blank
 * opcode and region values in Log4j's MDC replace the fetcher's values and are removed from the
 * context, so they appear only as top-level fields. When includeMdc is on, the rest of the context
 * is nested under "mdc". activateOptions or setExtParamFetcher must run before formatting, because
 * toJson calls the fetcher without a null check.
 */
package com.ai.aif.log4x.appender.log4j12;

import com.ai.aif.log4x.appender.layout.Log4xLayout;
import com.ai.aif.log4x.appender.misc.DefaultExtParamFetcher;
import com.ai.aif.log4x.appender.misc.ExtParamFetcher;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonFactory;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.core.JsonGenerator;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.databind.MappingJsonFactory;
import com.ai.aif.log4x.util.ClassUtils;
import com.ai.aif.log4x.util.ExceptionUtils;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * <p>
 * JSON日志结构化布局：<br>
 * { sysCode,appName,transId,opcode,hostName,logTime,level,thread,name,location,mdc,message,
 * thrown_name,thrown_msg,stack }
 * </p>
 */
public final class Log4xJsonLayout extends Layout implements Log4xLayout {
    /**
     * Json Factory 对象
     */
    private static final JsonFactory factory = new MappingJsonFactory();

    private static final String STACK = "stack";
    /**
     * 消息
     */
    private static final String MESSAGE = "message";
    /**
     * 异常名称
     */
    private static final String THROWN_NAME = "thrown_name";
    private static final String THROWN_MSG = "thrown_msg";
    /**
     * 日志类型
     */
    public static final String CONTENT_TYPE = "application/json";

    /**
     * Null until setExtParamFetcher or activateOptions assigns it.
     */
    private ExtParamFetcher extParamFetcher;

    /**
     * Off by default; only a non-blank setter value changes it.
     */
    private boolean includeMdc = false;

    /**
     * Events below this level are formatted as "" and so are not sent by Log4xAppender.
     */
    private Level acceptLevel = Level.DEBUG;

    private static final String DEFAULT_MDCID = "mdc";

    /**
     * Millisecond pattern, applied in the JVM's default time zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 设置额外参数获取类
     * 
     * @param extParamFetcherCls
     */
    public void setExtParamFetcher(String extParamFetcherCls) {
        // A null or blank class name falls back to the default fetcher.
        if (Strings.isBlank(extParamFetcherCls)) {
            extParamFetcher = new DefaultExtParamFetcher();

        } else {
            // The name is trimmed first; Log4j's OptionConverter returns the given
            // DefaultExtParamFetcher when the class cannot be loaded, instantiated or cast to
            // ExtParamFetcher.
            extParamFetcher = (ExtParamFetcher) OptionConverter.instantiateByClassName(extParamFetcherCls.trim(), ExtParamFetcher.class,
                    new DefaultExtParamFetcher());

        }
    }

    /**
     * 设置是否包含mdc信息
     * 
     * @param includeMdc
     */
    public void setIncludeMdc(String includeMdc) {
        if (Strings.isNotBlank(includeMdc)) {
            // parseBoolean gives true only for "true" in any case, so "yes" turns the option off.
            this.includeMdc = Boolean.parseBoolean(includeMdc);
        }
    }

    /**
     * 发送的日志级别
     * 
     * @param level
     */
    public void setAcceptLevel(String level) {
        // Unknown or null names fall back to DEBUG, so a value like "WARNING" accepts every level
        // from DEBUG up.
        this.acceptLevel = Level.toLevel(level, Level.DEBUG);
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public String format(final LoggingEvent loggingEvent) {
        // For example, with acceptLevel WARN an INFO event yields "" while ERROR is formatted.
        if (!loggingEvent.getLevel().isGreaterOrEqual(acceptLevel)) {
            return "";
        }
        try {
            return toJson(loggingEvent);
        } catch (final IOException ex) {
            return "";
        }
    }

    /**
     * 转换JSON字符串
     * 
     * @param loggingEvent
     * @return
     * @throws IOException
     */
    public String toJson(final LoggingEvent loggingEvent) throws IOException {
        StringWriter writer = new StringWriter();
        toJson(writer, loggingEvent);
        return writer.toString();
    }

    /**
     * 写入JSON信息
     * 
     * @param writer
     * @param loggingEvent
     * @return
     * @throws IOException
     */
    public Writer toJson(final Writer writer, final LoggingEvent loggingEvent) throws IOException {

        // ti is null when the event carries no throwable, and the field-level writer checks for
        // that.
        final ThrowableInformation ti = loggingEvent.getThrowableInformation();
        toJson(writer, loggingEvent.getLoggerName(), loggingEvent.getTimeStamp(), loggingEvent.getLevel().toString(), loggingEvent.getThreadName(),
                loggingEvent.getLocationInformation(), loggingEvent.getRenderedMessage(), ti);

        return writer;
    }

    /**
     * 订制json格式
     * 
     * @param writer
     * @param loggerName
     * @param timeStamp
     * @param level
     * @param threadName
     * @param loc
     * @param message
     * @param ti
     * @return
     * @throws IOException
     */
    public Writer toJson(final Writer writer, final String loggerName, final long timeStamp, final String level, final String threadName, final LocationInfo loc,
            final String message, final ThrowableInformation ti) throws IOException {
        // The generator writes directly into the caller's writer and is closed at the end of this
        // method.
        final JsonGenerator json = factory.createGenerator(writer);
        json.writeStartObject();
        // --------------------[公共字段]----------------------
        json.writeStringField(HOSTNAME, extParamFetcher.getHostName());
        // containerId and transId are optional and are left out when blank; the fetcher is called
        // twice for each.
        if (Strings.isNotBlank(extParamFetcher.getContainerId())) {
            json.writeStringField(CONTAINERID, extParamFetcher.getContainerId());
        }
        json.writeStringField(APPNAME, extParamFetcher.getAppName());
        // The process id is written as a JSON number, not a string.
        json.writeNumberField(PROCID, RuntimeUtils.getPid());
        json.writeStringField(SYSCODE, extParamFetcher.getSysCode());
        json.writeStringField(TRACEID, extParamFetcher.getTraceId());
        if (Strings.isNotBlank(extParamFetcher.getTransId())) {
            json.writeStringField(TRANSID, extParamFetcher.getTransId());
        }
        
        // MDC中的opcode/region优先，取用后从MDC中移除
        String opcode = extParamFetcher.getOpcode();
        String region = extParamFetcher.getRegion();
        Hashtable context = MDC.getContext();
        if (context != null && context.size() > 0) {
        	if (context.containsKey("opcode")) {
        		// A Hashtable cannot hold null values, so valueOf sees a real object; for example,
        		// MDC opcode "Q01" replaces the fetcher's opcode and is removed, while a blank
        		// value stays in the context and the fetcher value is used.
        		String opcodeVal = String.valueOf(context.get("opcode"));
        		if (Strings.isNotBlank(opcodeVal)) {
	        		opcode = opcodeVal;
	        		context.remove("opcode");
        		}
        	}
        	if (context.containsKey("region")) {
        		String regionVal = String.valueOf(context.get("region"));
        		if (Strings.isNotBlank(regionVal)) {
	        		region = regionVal;
	        		context.remove("region");
        		}
        	}
        }

        json.writeStringField(OPCODE, opcode);
        if (Strings.isNotBlank(region)) {
            json.writeStringField(REGION, region);
        }
        json.writeStringField(LOGTIME, dateFormat.format(new Date(timeStamp)));
        json.writeStringField(LEVEL, level);
        json.writeStringField(THREAD, threadName);
        json.writeStringField(NAME, loggerName);
        // Class, method, file and line are taken from the event's LocationInfo and formatted as
        // described at getLocationInfo.
        json.writeStringField(LOCATION, getLocationInfo(loc));
        
        // --------------------[写入MDC]----------------------
        if (includeMdc && context != null && context.size() > 0) {
            // 记录mdc信息
            json.writeFieldName(DEFAULT_MDCID);
            // Keys come out in Hashtable iteration order, and each is cast to String, so a
            // non-String key would throw ClassCastException.
            json.writeStartObject();
            for (Object key : context.keySet()) {
                String keyName = (String) key;
                // Values are written as their String.valueOf text, so numbers and objects appear
                // as JSON strings.
                json.writeStringField(keyName, String.valueOf(context.get(keyName)));
            }
            json.writeEndObject();
        }
        // 日志消息
        json.writeStringField(MESSAGE, message);
        // 异常信息
        if (ti != null) {
            // The three exception fields are written only when a throwable is present; thrown_msg
            // can be JSON null when the throwable has no message.
            final Throwable throwable = ti.getThrowable();
            if (throwable != null) {
                // 异常类名称
                json.writeStringField(THROWN_NAME, throwable.getClass().getName());
                // 异常消息
                json.writeStringField(THROWN_MSG, throwable.getLocalizedMessage());
                // 堆栈信息
                json.writeStringField(STACK, ExceptionUtils.getStackTrace(throwable));
            }
        }
        json.writeEndObject();
        json.flush();
        // Jackson's default AUTO_CLOSE_TARGET closes the passed writer too; for the StringWriter
        // used by toJson(LoggingEvent), closing has no effect on toString.
        json.close();
        return writer;
    }

    /**
     * 获取代码行号
     * 
     * @param loc
     * @return
     */
    private String getLocationInfo(LocationInfo loc) {
        final String className = ClassUtils.getClassNameOnly(loc.getClassName());
        final String fileName = loc.getFileName();
        boolean eql = className.concat(".java").equals(fileName);
        return className + '.' + loc.getMethodName()
                + (fileName != null ? ('(' + (eql ? ("L:" + loc.getLineNumber()) : (fileName + ':' + loc.getLineNumber())) + ')') : "(Unknown Source)");
    }

    @Override
    public boolean ignoresThrowable() {
        // Returning false tells Log4j that this layout writes the throwable itself, as the
        // thrown_name, thrown_msg and stack fields.
        return false;
    }

    @Override
    public void activateOptions() {
        // A fetcher already set through setExtParamFetcher is kept; otherwise the default one is
        // installed.
        if (null == extParamFetcher) {
            this.extParamFetcher = new DefaultExtParamFetcher();
        }
    }
}
