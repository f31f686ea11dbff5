/*
 * One record as sent to Kafka: Jackson serializes it through its six getters into a JSON object.
 * Only msgType, content and sendTime can be set. sysCode, appName and hostName are fixed when the
 * object is constructed.
 */
package com.ai.aif.log4x.message.format;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.util.RuntimeUtils;

/**
 * 发送到Kafka的日志记录：msgType, content, sendTime, sysCode, appName, hostName
 */
public class Log {
    /**
     * 消息类型：jsonlog、log或syslog
     */
    private String msgType;
    /**
     * 日志内容
     */
    private String content;
    /**
     * Now, unless an appender sets the event's own time.
     */
    private long sendTime = System.currentTimeMillis();

    /**
     * Reading the shared config here means the first Log constructed initializes Log4xManager,
     * which loads the properties and starts the client.
     */
    private String sysCode = Log4xManager.config().getSysCode();

    private String appName = Log4xManager.config().getAppName();

    /**
     * RuntimeUtils caches the host name, so this costs no lookup per record.
     */
    private String hostName = RuntimeUtils.getCurrServerName();

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getSysCode() {
        return sysCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getHostName() {
        return hostName;
    }
}
