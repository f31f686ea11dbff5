package com.ai.aif.log4x.appender.layout;

/**
 * json日志格式布局：{sysCode,appName,transId,opcode,hostName,logTime,level,thread,name,location,mdc,message,
 * thrown_name,thrown_msg,stack}
 */
public interface Log4xLayout {

    /**
     * 系统标识
     */
    static final String SYSCODE = "sysCode";
    /**
     * hostName主机名
     */
    static final String HOSTNAME = "hostName";
    /**
     * app名称
     */
    static final String APPNAME = "appName";
    /**
     * 进程ID
     */
    static final String PROCID = "procId";
    /**
     * 容器ID
     */
    static final String CONTAINERID = "containerId";
    /**
     * 调用链
     */
    static final String TRACEID = "traceId";
    /**
     * 交易ID
     */
    static final String TRANSID = "transId";
    /**
     * 操作码
     */
    static final String OPCODE = "opcode";
    /**
     * 地域
     */
    static final String REGION = "region";
    /**
     * 日志时间
     */
    static final String LOGTIME = "logTime";
    /**
     * 日志级别
     */
    static final String LEVEL = "level";
    /**
     * 线程名称
     */
    static final String THREAD = "thread";
    /**
     * 类名称
     */
    static final String NAME = "name";
    /**
     * 代码位置
     */
    static final String LOCATION = "location";

}
