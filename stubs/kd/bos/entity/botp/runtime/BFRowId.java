// Stand-in for the Kingdee Cosmic platform: a bill row as link tracking knows it (table, bill id, entry row id).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final String mainTableId;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String mainTableId, Long billId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
