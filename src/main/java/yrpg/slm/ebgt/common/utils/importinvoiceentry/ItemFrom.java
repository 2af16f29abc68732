/*
 * Names the source of an item, with each constant tied to a fixed string code from "0" to "5".
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public enum ItemFrom {
    Manual("0"),
    InvoiceCloud("1"),
    OCR("2"),
    TripBusiness("3"),
    EntryImport("4"),
    Relation("5");

    private String value;

    private ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Compares by exact text. A null argument returns false.
     */
    public boolean equalsFrom(String value) {
        return this.value.equals(value);
    }
}
