// Stand-in for the Kingdee Cosmic platform: the host's form view; it records what plug-ins ask of it for the runner to print.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import host.Runner;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import host.Store;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FormView implements IFormView {
    private final String entityId;
    private IDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    /** What plug-ins asked of the view, in order. */
    public final List<String> requests = new ArrayList<>();

    public FormView(String entityId) {
        this.entityId = entityId;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    protected void record(String request) {
        requests.add(request);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible " + visible + ": " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable " + enable + ": " + Arrays.toString(keys));
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent: " + data);
    }

    @Override
    public void close() {
        record("close");
    }

    // Controls, shown forms, parent view and form operations.
    /** The data the form returned to its parent (host side). */
    public Object returnData;
    /** The form's plug-ins (host side). */
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** The designed layout: kinds of the controls that are no field or entry ("Label", "Button", "Image"). */
    public final Map<String, String> controlTypes = new HashMap<>();
    /** The form's entry operations: operation key -> the entry it adds a row to or deletes the current row from. */
    public final Map<String, String> entryOperations = new HashMap<>();
    /** The forms this view showed, in order (host side). */
    public final List<FormShowParameter> shown = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private FormShowParameter formShowParameter;
    private IFormView parentView;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            IDataEntityProperty p = model == null ? null : model.getDataEntityType().findProperty(k);
            String kind = controlTypes.getOrDefault(k, p instanceof EntryProp ? "entry" : p instanceof BasedataProp ? "BasedataEdit" : "Button");
            Control c = "entry".equals(kind) ? entryControl() : "BasedataEdit".equals(kind) ? new BasedataEdit()
                    : "Label".equals(kind) ? new Label() : "Image".equals(kind) ? new Image() : control(kind, k, p);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** The control showing an entry: a grid here, a card entry on a mobile view. */
    protected Control entryControl() {
        return new EntryGrid();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        if (formShowParameter == null) {
            formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(entityId);
        }
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public String getPageId() {
        return "page-" + getFormShowParameter().getFormId();
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
        String target = parameter instanceof ListShowParameter ? " list of " + ((ListShowParameter) parameter).getBillFormId() : "";
        record("showForm " + parameter.getFormId() + target + (parameter.getCustomParams().isEmpty() ? "" : " "
                + JSON.toJSONString(plain(parameter.getCustomParams()), SerializerFeature.WriteMapNullValue, SerializerFeature.MapSortField)));
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            ListShowParameter list = (ListShowParameter) parameter;
            record("list " + list.getBillFormId() + " " + list.getListFilterParameter().getQFilters() + " rows " + listIds(list));
        }
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new TreeMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        return Runner.json(v);
    }

    @Override
    public void updateView(String key, int row) {
    }

    /** An operation on the form: beforeDoOperation (a cancel stops it), its effect, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key) {
        String entry = entryOperations.getOrDefault(key, key.startsWith("newentry") || key.startsWith("deleteentry") ? "entryentity" : null);
        FormOperate operate = new FormOperate(key, entry);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(selectedData());
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            record("operation " + key + ": cancelled" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            return result;
        }
        EntryProp prop = entry == null ? null : (EntryProp) model.getDataEntityType().findProperty(entry);
        if (prop != null && !key.startsWith("delete")) {
            int row = model.createNewEntryRow(entry);
            model.setEntryCurrentRowIndex(entry, row);
            AfterAddRowEventArgs added = new AfterAddRowEventArgs(prop, new RowDataEntity[]{new RowDataEntity(row, model.getEntryRowEntity(entry, row))});
            new ArrayList<>(plugins).forEach(p -> p.afterAddRow(added));
        } else if (prop != null) {
            int row = model.getEntryCurrentRowIndex(entry);
            model.deleteEntryRow(entry, row);
            AfterDeleteRowEventArgs deleted = new AfterDeleteRowEventArgs(prop, new int[]{row});
            new ArrayList<>(plugins).forEach(p -> p.afterDeleteRow(deleted));
        } else {
            OperationServiceHelper.apply(key, model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        }
        if (entry == null) {
            result.setMessage(before.getListSelectedData().size() + " selected");
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** Toolbars (tb..., ...toolbar...), the bill list (billlistap) and the edits of other fields; else a button. */
    protected Control control(String kind, String key, IDataEntityProperty p) {
        boolean designed = controlTypes.containsKey(key);
        if ("Toolbar".equals(kind) || !designed && (key.startsWith("tb") || key.contains("toolbar"))) {
            return new Toolbar();
        } else if ("BillList".equals(kind) || !designed && "billlistap".equals(key)) {
            return new BillList();
        } else if ("TextEdit".equals(kind) || !designed && p != null) {
            return new TextEdit();
        }
        return new Button();
    }

    /** What an operation acts on: the bills selected in a list, or the bill of the form. */
    private ListSelectedRowCollection selectedData() {
        if (getFormShowParameter() instanceof ListShowParameter) {
            return this.<BillList>getControl("billlistap").getSelectedRows();
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(model.getDataEntity().getPkValue()));
        return rows;
    }

    /** The ids of the records a list shows: those its list filter lets through. */
    public static List<Object> listIds(ListShowParameter parameter) {
        List<Object> ids = new ArrayList<>();
        QFilter[] filters = parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        for (DynamicObject o : Store.load(parameter.getBillFormId(), filters, null)) {
            ids.add(o.getPkValue());
        }
        return ids;
    }
}
