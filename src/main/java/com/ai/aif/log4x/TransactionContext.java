/*
 * Mutable holder of four transaction fields, each null until set. Log4xClient hands each thread
 * its own instance, and the fields are plain, not volatile, so a value set on one thread is
 * reliably read back only on that same thread.
 */
package com.ai.aif.log4x;

/**
 * 当前线程的交易上下文，由开始交易的代码填写
 */
public class TransactionContext {

    private String opCode;

    private String region;

    private String transId;

    private String pageId;

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
