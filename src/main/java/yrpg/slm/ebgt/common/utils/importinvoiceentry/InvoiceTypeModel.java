/*
 * Plain mutable holder for one invoice type record: id, number, name and five yes/no flags.
 * InvoiceTypeUtils.buildInvoiceTypeModel fills one of these per queried row through the setters.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public class InvoiceTypeModel {

    private Long id;

    private String number;

    private String name;

    /**
     * The five flags are primitive booleans, so they are false on a new instance until a setter is
     * called.
     */
    private boolean isVatInvoice;

    private boolean isSpecialInvoice;

    private boolean isEInvoice;

    private boolean isTransportInvoice;

    private boolean isProforma;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVatInvoice() {
        return isVatInvoice;
    }

    public void setVatInvoice(boolean vatInvoice) {
        isVatInvoice = vatInvoice;
    }

    public boolean isSpecialInvoice() {
        return isSpecialInvoice;
    }

    public void setSpecialInvoice(boolean specialInvoice) {
        isSpecialInvoice = specialInvoice;
    }

    public boolean isEInvoice() {
        return isEInvoice;
    }

    public void setEInvoice(boolean EInvoice) {
        isEInvoice = EInvoice;
    }

    public boolean isTransportInvoice() {
        return isTransportInvoice;
    }

    public void setTransportInvoice(boolean transportInvoice) {
        isTransportInvoice = transportInvoice;
    }

    public boolean isProforma() {
        return isProforma;
    }

    public void setProforma(boolean proforma) {
        isProforma = proforma;
    }

    /**
     * Builds a single-line dump such as InvoiceTypeModel{id=5, number='X', name='Y',
     * isVatInvoice='true', ...}. The boolean flags are wrapped in single quotes just like the
     * strings, and null id, number or name appear as null.
     */
    @Override
    public String toString() {
        return "InvoiceTypeModel{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", isVatInvoice='" + isVatInvoice + '\'' +
                ", isSpecialInvoice='" + isSpecialInvoice + '\'' +
                ", isEInvoice='" + isEInvoice + '\'' +
                ", isTransportInvoice='" + isTransportInvoice + '\'' +
                ", isProforma='" + isProforma + '\'' +
                '}';
    }
}
