/*
 * Loads one properties resource from the class path once, at construction, and serves its values
 * by key with surrounding whitespace trimmed. A missing or unreadable resource is reported on
 * stderr, and every getter then returns null.
 */
package com.ai.aif.log4x;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * log4x的配置，读取自类路径上的log4x.properties
 */
public class Log4xConfig {

    private final Properties properties = new Properties();

    /**
     * The resource is looked up through this class's class loader, so the name is taken from the
     * class path root without a leading slash.
     */
    Log4xConfig(String resource) {
        // Without the file every setting is null and the client reports that it cannot send.
        try (InputStream in = Log4xConfig.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                System.err.println("log4x: no " + resource + " on the class path");
            } else {
                properties.load(in);
            }
        } catch (IOException e) {
            System.err.println("log4x: could not read " + resource + ": " + e);
        }
    }

    /**
     * 系统标识
     */
    public String getSysCode() {
        return get("sysCode");
    }

    /**
     * 应用名称
     */
    public String getAppName() {
        return get("appName");
    }

    /**
     * Kafka bootstrap servers, host:port[,host:port]
     */
    public String getKafkaServers() {
        return get("kafka.servers");
    }

    /**
     * 日志发送的Kafka主题
     */
    public String getKafkaTopic() {
        return get("kafka.topic");
    }

    private String get(String key) {
        String value = properties.getProperty(key);
        // Trimming means "kafka.topic = logs " yields "logs"; an absent key stays null rather than
        // becoming empty.
        return value == null ? null : value.trim();
    }
}
