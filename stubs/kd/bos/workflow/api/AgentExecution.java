// Stand-in for the Kingdee Cosmic platform: the workflow's execution of one bill, handed to workflow plug-ins.
package kd.bos.workflow.api;

import java.util.List;

public class AgentExecution {
    private final String businessKey;
    private final String entityNumber;
    private final List<Long> currentApprover;

    public AgentExecution(String businessKey, String entityNumber, List<Long> currentApprover) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.currentApprover = currentApprover;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Long> getCurrentApprover() {
        return currentApprover;
    }
}
