package com.ai.aif.log4x.appender.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

/**
 * Encoder that hands the Log4xAppender its layout's text; the appender picks the message type
 * from the layout's content type.
 */
public class Log4xEncoder extends LayoutWrappingEncoder<ILoggingEvent> {

	/**
	 * 返回布局格式化后的文本
	 */
	public String doEncode(ILoggingEvent event) {
		// layout is LayoutWrappingEncoder's field; the text is returned as is, with no charset
		// applied here.
		return this.layout.doLayout(event);
	}
}
