/*
 * One invoice in the PC response, carrying only its serial number.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票云PC端返回的一张发票
 */
public class InvoiceDataVO {

    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
