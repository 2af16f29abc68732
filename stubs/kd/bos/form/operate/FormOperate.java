// Stand-in for the Kingdee Cosmic platform: an operation done on a form (its key and, for entry operations, the entry).
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;
    private final String entryKey;

    public FormOperate(String operateKey, String entryKey) {
        this.operateKey = operateKey;
        this.entryKey = entryKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
