/*
 * Builds the configuration from log4x.properties and then one client from it on first use of this
 * class, which also starts the client's sender thread.
 */
package com.ai.aif.log4x;

/**
 * 持有共享的配置与日志客户端，配置只读取一次
 */
public final class Log4xManager {

    private static final Log4xConfig CONFIG = new Log4xConfig("log4x.properties");

    private static final Log4xClient CLIENT = new Log4xClient(CONFIG);

    private Log4xManager() {
    }

    public static Log4xConfig config() {
        return CONFIG;
    }

    public static Log4xClient client() {
        return CLIENT;
    }
}
