/*
 * Names the two operations, update and delete, each carrying its own name as its value.
 */
package yrpg.slm.ebgt.common.utils.invoice;

public enum InvoiceCloudOperEnum {
    update("update"),
    delete("delete");

    private String value;

    InvoiceCloudOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
