/*
 * Holds a default text plus resource and system identifiers for an enum label; loadKDString
 * returns just the stored default text and does no resource lookup.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 多语言枚举名称：默认文本与资源标识
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceId;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return description;
    }

}
