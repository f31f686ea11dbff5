/*
 * Immutable holder for one thread's trace id and the host, application and container names taken
 * when the trace was made. The package-private constructor means only this package creates traces,
 * as Log4xClient does once per thread.
 */
package com.ai.aif.log4x;

/**
 * 当前线程的调用链信息
 */
public class Trace {

    private final String traceId;

    private final String hostName;

    private final String appName;

    private final String dockerId;

    Trace(String traceId, String hostName, String appName, String dockerId) {
        this.traceId = traceId;
        this.hostName = hostName;
        this.appName = appName;
        this.dockerId = dockerId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * The container id, blank outside a container.
     */
    public String getDockerId() {
        return dockerId;
    }
}
