/*
 * Wraps the SLF4J MDC adapter in one shared instance whose fluent setters write standard
 * operation-log keys into the logging context. The adapter is fetched once, when the static
 * instance is built during class initialisation. Every setter goes through put, which rejects a
 * null or empty key and returns the shared instance so calls can be chained. get, remove and clear
 * pass straight to the adapter after the same key check. String setters store null as "", and
 * success and costTime store their decimal text.
 */
package com.ai.aif.log4x;

import org.slf4j.spi.MDCAdapter;

/**
 * MDC api, operation log standardized writing, define the standard api to facilitate rapid application development
 *
 */
public class MDC {
    private MDCAdapter mdcAdapter;
    
    /**
     * The only instance ever created, since the constructor is private; build(type) and oplog()
     * write "type" into the context before returning it, so that key stays set until removed or
     * cleared.
     */
    static volatile MDC mdc = new MDC();
    
    private MDC() {
        // The adapter is captured once, so later calls always use this same adapter object.
        mdcAdapter = org.slf4j.MDC.getMDCAdapter();
    }
    
    public static MDC build() {
        return mdc;
    }
    
    public static MDC build(String type) {
    	mdc.put("type", type);
    	return mdc;
    }
    
    public static MDC oplog() {
    	mdc.put("type", "oplog");
    	return mdc;
    }

    public MDC opcode(String opcode) {
        // testNull turns a null opcode into "", so the key is still written; put itself passes a
        // null value through unchanged.
        return put(OPCODE, testNull(opcode));
    }
    
    public MDC region(String region) {
        return put(REGION, testNull(region));
    }

    public MDC serialNo(String serialNo) {
        return put(SERIAL_NO, testNull(serialNo));
    }
    
    public MDC entityType(String entityType) {
        return put(ENTITY_TYPE, testNull(entityType));
    }

    public MDC entityName(String entityName) {
        return put(ENTITY_NAME, testNull(entityName));
    }

    public MDC desc(String desc) {
        return put(DESC, testNull(desc));
    }
    
    /**
     * For example, success(false) stores the text "false".
     */
    public MDC success(boolean status) {
        return put(SUCCESS, String.valueOf(status));
    }
    
    public MDC costTime(long costTime) {
        return put(COST_TIME, String.valueOf(costTime));
    }
    
    /**
     * Returns the shared mdc rather than this, which is the same object because only one instance
     * exists.
     */
    public MDC put(String key, String val) throws IllegalArgumentException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key parameter cannot be empty");
        }
        mdcAdapter.put(key, val);
        return mdc;
    }

    public String get(String key) throws IllegalArgumentException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key parameter cannot be empty");
        }
        return mdcAdapter.get(key);
    }
    
    public void remove(String key) throws IllegalArgumentException {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key parameter cannot be empty");
        }
        mdcAdapter.remove(key);
    }
    
    public void clear() {
        mdcAdapter.clear();
    }
    
    /**
     * Applied only by the string setters, never by the public put.
     */
    private static String testNull(String val) {
        return val != null ? val : "";
    }
    
    private static final String SERIAL_NO = "serialNo";
    private static final String OPCODE = "opcode";
    private static final String REGION = "region";
    private static final String ENTITY_TYPE = "entityType";
    private static final String ENTITY_NAME = "entityName";
    private static final String DESC = "desc";
    private static final String COST_TIME = "costTime";
    private static final String SUCCESS = "success";
}
