/*
 * Carries the context of the bill operation that triggers an invoice status change; it is a
 * mutable holder with getters and setters and no logic.
 */
package yrpg.slm.ebgt.common.utils.invoice;

/**
 * @desc: 操作的单据信息
 **/
public class BillOperationInfo {
    /**
     * 单据元数据编码
     */
    private String billMetadataNumber;

    /**
     * 单据编码
     */
    private String billNumber;

    /**
     * 单据ID
     */
    private long billId;

    /**
     * 操作ID
     */
    private Object operationId;
    /**
     * 组织
     */
    private Object orgId;

    /**
     * icpID
     */
    private Object icpId;

    /**
     * 是否异步
     */
    private boolean async;

    /**
     * 是否工作流审批上下文
     */
    private boolean isWorkflow;

    public String getBillMetadataNumber() {
        return billMetadataNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * Primitive long, so an unset bill id reads as 0 rather than null.
     */
    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public Object getOperationId() {
        return operationId;
    }

    public void setOperationId(Object operationId) {
        this.operationId = operationId;
    }

    public Object getOrgId() {
        return orgId;
    }

    public Object getIcpId() {
        return icpId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public void setIcpId(Object icpId) {
        this.icpId = icpId;
    }

    /**
     * Read by CommonInvoiceServiceImpl.updateInvoiceStatus: when true, a failed reply or any
     * exception there is reported back with errcode "0000" instead of failing.
     */
    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * The setter is named setWorkflow but writes the isWorkflow field, which isWorkflow() returns.
     */
    public void setWorkflow(boolean workflow) {
        isWorkflow = workflow;
    }

    public boolean isWorkflow() {
        return isWorkflow;
    }
}
