/*
 * Pairs a message text with a level string; the callers shown use "info". The no-argument
 * constructor and setters allow building it field by field, and nothing limits level to a fixed
 * set.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票处理消息：级别（error/info/level）与内容
 */
public class InvoiceProcessMessage {

    private String message;

    private String level;

    public InvoiceProcessMessage() {
    }

    public InvoiceProcessMessage(String message, String level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
