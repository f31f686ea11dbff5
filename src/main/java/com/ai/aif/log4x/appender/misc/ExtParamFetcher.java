/*
 * Declares nine string getters, from system code to page id, for external parameters;
 * DefaultExtParamFetcher supplies them from Log4xManager.
 */
package com.ai.aif.log4x.appender.misc;

/**
 * 
 * 外部参数读取器接口
 * 
 *
 */
public interface ExtParamFetcher {

	public String getSysCode();
	
	public String  getHostName();
	
	public String getAppName();
	
	public String getContainerId();
	
	public String getTraceId();
	
	public String getOpcode();
	
	public String getRegion();
	
	public String getTransId();
	
	public String getPageId();
}
