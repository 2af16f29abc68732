// Stand-in for the Kingdee Cosmic platform: the host's data model of the bill on a form; setValue fires propertyChanged on the plug-ins.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model implements IDataModel {
    private final MainEntityType type;
    private DynamicObject bill;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();

    public Model(MainEntityType type, DynamicObject bill) {
        this.type = type;
        this.bill = bill;
    }

    public void setDataEntity(DynamicObject bill) {
        this.bill = bill;
    }

    /** The object a field lives on: the bill, or the row of its entry. */
    private DynamicObject owner(IDataEntityProperty p, int row) {
        if (p != null && p.getParent() instanceof EntryType) {
            return getEntryEntity(p.getParent().getName()).get(row);
        }
        return bill;
    }

    /** The row an entry's field is read or set on: the given row, else the entry's current row. */
    private int row(IDataEntityProperty p, int row) {
        return row >= 0 || p == null || !(p.getParent() instanceof EntryType) ? Math.max(row, 0) : getEntryCurrentRowIndex(p.getParent().getName());
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty p = field(key, row);
        return owner(p, row(p, row)).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = field(key, row);
        row = row(p, row);
        DynamicObject owner = owner(p, row);
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        if (p != null && !initializing && Store.compareValues(old, now) != 0) {
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(owner, row, old, now)});
            for (AbstractFormPlugin plugin : plugins) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", getEntryRowCount(entryKey));
        }
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        Store.number(getEntryEntity(entryKey));
    }

    /** Between beginInit and endInit setValue fires no propertyChanged. */
    private boolean initializing;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    /** The row of a sub-entry field: the field's entry under the given row of the entry that holds it. */
    private DynamicObject subRow(IDataEntityProperty p, int row, int parentRow) {
        String entry = p.getParent().getName();
        for (Object v : bill.values().values()) {
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(entry) != null) {
                return ((DynamicObjectCollection) v).get(parentRow).getDynamicObjectCollection(entry).get(row);
            }
        }
        throw new IndexOutOfBoundsException("no parent row for " + p.getName());
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        IDataEntityProperty p = type.findProperty(key);
        return parentRow < 0 || !inSubEntry(p) ? getValue(key, row) : subRow(p, row, parentRow).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        if (parentRow < 0 || !inSubEntry(type.findProperty(key))) {
            setValue(key, value, row);
        } else {
            // In the platform's model, setting a field of a sub-entry row fires propertyChanged on
            // the plug-ins like any other field. This stub writes the row directly, so no event is
            // fired and the initializing flag is not consulted.
            subRow(type.findProperty(key), row, parentRow).set(key, value);
        }
    }

    @Override
    public void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value) {
        dataEntity.set(property.getName(), value);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        getEntryEntity(entryKey).add(row);
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        getEntryEntity(entryKey).add(index, row);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int index, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = insertEntryRow(entryKey, index + i);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int index) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        rows.get(index).setParent(bill);
        return index;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return Math.min(currentRows.getOrDefault(entryKey, 0), getEntryRowCount(entryKey) - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /**
     * The platform's model records this flag and gives it back through getDataChanged. This stub's
     * body is empty, so the flag is not kept.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }

    /** The rows are the entry's own collection here: nothing to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** Whether the field lives in an entry under another entry (a field of the bill or of its own entries has no parent row). */
    private boolean inSubEntry(IDataEntityProperty p) {
        return p != null && p.getParent() instanceof EntryType && type.getProperties().get(p.getParent().getName()) == null;
    }

    /**
     * The field a key names: the pk "id" given with a row index is the row's id when the form has one entry
     * (without a row index, or on a form of several entries, it is the bill's).
     */
    private IDataEntityProperty field(String key, int row) {
        if (row >= 0 && "id".equals(key)) {
            List<IDataEntityProperty> entries = new ArrayList<>();
            type.getProperties().forEach(p -> {
                if (p instanceof kd.bos.entity.property.EntryProp) {
                    entries.add(p);
                }
            });
            if (entries.size() == 1) {
                return ((kd.bos.entity.property.EntryProp) entries.get(0)).getItemType().getProperties().get("id");
            }
        }
        return type.findProperty(key);
    }
}
