// Stand-in for the Kingdee Cosmic platform: the result of a push: target bills and the report per source bill.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message = "";
    private String targetBillFormId;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTargetBillFormId() {
        return targetBillFormId;
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills built (for the host). */
    public List<DynamicObject> targets() {
        return targets;
    }

    /** The target bills, read again from the store, their referenced data filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : targetBillIds) {
            DynamicObject o = host.Store.find(type.getName(), id);
            list.add(o != null ? o : targets.stream().filter(t -> t.getPkValue().equals(id)).findFirst().orElseThrow());
        }
        provider.fillReferenceData(list.toArray(), type);
        return list;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type, boolean includeEntry) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
