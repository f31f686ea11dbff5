package com.ai.aif.log4x;

import com.ai.aif.log4x.appender.misc.ExtParamFetcher;

/**
 * An application's own fetcher, named in the layouts' settings: fixed values, and a blank
 * container id so that the layouts leave it out.
 */
public class FixedExtParamFetcher implements ExtParamFetcher {

    @Override
    public String getSysCode() {
        return "fetched-sys";
    }

    @Override
    public String getHostName() {
        return "fetched-host";
    }

    @Override
    public String getAppName() {
        return "fetched-app";
    }

    @Override
    public String getContainerId() {
        // A single space is blank, so the layouts leave containerId out, as Log4j12Test checks.
        return " ";
    }

    @Override
    public String getTraceId() {
        return "fetched-trace";
    }

    @Override
    public String getOpcode() {
        // Used only while the MDC opcode is blank; Log4j12Test puts " " to reach it.
        return "fetched-op";
    }

    @Override
    public String getRegion() {
        // A region set in the MDC replaces this one.
        return "fetched-region";
    }

    @Override
    public String getTransId() {
        return "fetched-trans";
    }

    @Override
    public String getPageId() {
        return null;
    }
}
