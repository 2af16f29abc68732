/*
 * Request parameters for querying invoice details by serial number; nothing has a default, so
 * unset fields stay null. orgId is a String here while QueryInvoiceDetailBO holds it as a Long, so
 * building one from the other needs a conversion.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;

/**
 * 星瀚发票云按流水号查询发票详情的参数
 */
public class QueryInvoiceDetailParam {

    private String billId;
    private String billType;
    private String entityId;
    private String orgId;
    private List<String> serialNos;
    /**
     * A list, so one request can carry several company title and tax number pairs.
     */
    private List<CompanyInfo> companyInfo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    /**
     * 公司信息：抬头与税号
     */
    public static class CompanyInfo {

        /**
         * Company title as plain text; neither it nor taxNo is checked for format in this class.
         */
        private String name;

        private String taxNo;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }
    }
}
