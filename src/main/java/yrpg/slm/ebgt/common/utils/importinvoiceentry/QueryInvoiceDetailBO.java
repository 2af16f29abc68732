/*
 * Carries the input for looking up invoice details by serial number: the cost-bearing company's
 * id, the serial numbers, a bill key and the form view.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 按流水号查询发票详情的入参：费用承担公司、发票流水号、单据在发票云的标识
 */
public class QueryInvoiceDetailBO {

    private Long orgId;
    private List<String> serialNos;
    private String bxdKey;
    private IFormView view;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /**
     * 按费用承担公司和逗号分隔的发票流水号构建
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(DynamicObject costCompany, String serialNosStr) {
        QueryInvoiceDetailBO queryBO = new QueryInvoiceDetailBO();
        queryBO.setOrgId(ErCommonUtils.getPk(costCompany));
        List<String> serialNos = new ArrayList<>();
        // split keeps empty pieces between commas, and each piece is trimmed and dropped if empty,
        // so " A, ,B," gives [A, B]; a null serialNosStr throws NullPointerException.
        for (String serialNo : serialNosStr.split(",")) {
            if (!serialNo.trim().isEmpty()) {
                serialNos.add(serialNo.trim());
            }
        }
        queryBO.setSerialNos(serialNos);
        // bxdKey and view are left null here; callers set them afterwards if they need them.
        return queryBO;
    }
}
