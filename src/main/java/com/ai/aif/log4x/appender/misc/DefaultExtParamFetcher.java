/*
 * Supplies log fields by querying Log4xManager afresh on every call and keeps no state: the system
 * code comes from its config, host, app and container id from the client's current trace, the
 * trace id from the client itself, and the last four values from getTC().
 */
package com.ai.aif.log4x.appender.misc;

import com.ai.aif.log4x.Log4xManager;

/**
 * @see ExtParamFetcher
 * 
 *
 */
public class DefaultExtParamFetcher implements ExtParamFetcher{

	@Override
	public String getSysCode() {
		return Log4xManager.config().getSysCode();
	}

	@Override
	public String getHostName() {
		return Log4xManager.client().getCurrentTrace().getHostName();
	}

	@Override
	public String getAppName() {
		return Log4xManager.client().getCurrentTrace().getAppName();
	}

	@Override
	public String getContainerId() {
		// The container id is the current trace's docker id.
		return Log4xManager.client().getCurrentTrace().getDockerId();
	}

	@Override
	public String getTraceId() {
		return Log4xManager.client().getTraceId();
	}

	@Override
	public String getOpcode() {
		return Log4xManager.client().getTC().getOpCode();
	}

	@Override
	public String getRegion() {
		return Log4xManager.client().getTC().getRegion();
	}

	@Override
	public String getTransId() {
		return Log4xManager.client().getTC().getTransId();
	}

	@Override
	public String getPageId() {
		return Log4xManager.client().getTC().getPageId();
	}
}
