// Stand-in for the Kingdee Cosmic platform: base of write-back plug-ins; the host calls afterSaveSourceBill once the
// source bills written back by the target bill's operation ("Audit", "UnAudit", ...) are saved.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;

public abstract class AbstractWriteBackPlugIn {
    private String opType;

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }
}
