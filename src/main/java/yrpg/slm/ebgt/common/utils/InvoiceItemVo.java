/*
 * Plain holder for one group of invoice rows that share a compare string, together with the
 * business entry rows linked to that group, from which one merged entry row is built. It has no
 * logic, and both lists are stored by reference as given.
 */
package yrpg.slm.ebgt.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按比较字符串(yrpg_comparestring)分组的一组发票，及与其关联的业务分录，用于生成合并分录行
 */
public class InvoiceItemVo {
    // 分组关键字
    private String compareString;
    // 该组发票行
    private List<DynamicObject> invoiceList;
    // 与该组发票关联的业务分录行
    private List<DynamicObject> authList;

    public String getCompareString() {
        return compareString;
    }

    public void setCompareString(String compareString) {
        this.compareString = compareString;
    }

    public List<DynamicObject> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<DynamicObject> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<DynamicObject> getAuthList() {
        return authList;
    }

    public void setAuthList(List<DynamicObject> authList) {
        this.authList = authList;
    }
}
