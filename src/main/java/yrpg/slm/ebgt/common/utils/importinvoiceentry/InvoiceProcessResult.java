/*
 * Collects the messages of one processing step; steps store it in the context result map under
 * their class name, then append to the live list getProcessResult returns.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票处理结果：一个处理步骤产生的消息
 */
public class InvoiceProcessResult {

    private String serviceName;

    private List<InvoiceProcessMessage> processResult = new ArrayList<>();


    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<InvoiceProcessMessage> getProcessResult() {
        return processResult;
    }
}
