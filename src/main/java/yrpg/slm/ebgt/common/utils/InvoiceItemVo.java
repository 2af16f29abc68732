package yrpg.slm.ebgt.common.utils;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 比较因子相同的一组发票，及其关联的费用明细（授权）行
 */
public class InvoiceItemVo {

    private String compareString;
    private List<DynamicObject> invoiceList;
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
