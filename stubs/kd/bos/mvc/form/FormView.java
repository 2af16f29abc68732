// Stand-in for the Kingdee Cosmic platform: the host's form view; it records what plug-ins ask of it for the runner to print.
package kd.bos.mvc.form;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import host.Store;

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

            public String getPageId() {
                return FormView.this.getPageId();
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

    /**
     * This stub only records the message; the platform shows it to the user in a message box.
     */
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

    /**
     * Empty in this stub; on the platform this sends the model's current values to the client so
     * the page redraws.
     */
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

    /**
     * This stub only records the request; the platform closes the page on the client.
     */
    @Override
    public void close() {
        record("close");
    }

    private final Map<String, Control> controls = new HashMap<>();
    /** Control types by key (the form's design), e.g. "Label", "CardEntry"; other keys are plain controls. */
    public final Map<String, String> controlTypes = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private IFormView parentView;
    /** The forms the plug-ins asked to show, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String type = controlTypes.get(k);
            Control c;
            if ("CardEntry".equals(type)) {
                c = new CardEntry();
            } else if ("Container".equals(type)) {
                c = new Container();
            } else if ("BasedataEdit".equals(type)) {
                c = new BasedataEdit();
            } else if (type != null) {
                c = (Control) host.Runner.instantiate(type.contains(".") ? type : "kd.bos.form.control." + type);
            } else {
                c = fieldControl(k);
            }
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /**
     * This stub only records the form, and works out a filtered list's rows from the store; the
     * platform opens the form on the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("showForm: " + parameter);
        if (parameter instanceof ListShowParameter && !((ListShowParameter) parameter).getListFilterParameter().getQFilters().isEmpty()) {
            // a filtered list: the records it shows
            ListShowParameter list = (ListShowParameter) parameter;
            record("list " + list.getBillFormId() + " " + list.getListFilterParameter().getQFilters() + " rows " + listIds(list));
        }
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        DynamicObject bill = model.getDataEntity();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, bill.getDataEntityType().getName(), new DynamicObject[]{bill}, option);
        record("invokeOperation " + operationKey + ": " + result);
        return result;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    /**
     * This stub finds only the parent view; the platform looks up any open page of the session by
     * its page id.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return parentView != null && pageId != null && pageId.equals(parentView.getPageId()) ? parentView : null;
    }

    /** The controls the plug-ins asked for, by key. */
    public Map<String, Control> controls() {
        return controls;
    }

    /** The data the form returned to its parent (host side). */
    public Object returnData;
    /** The form's plug-ins (host side). */
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** The form's entry operations: operation key -> the entry it adds a row to or deletes the current row from. */
    public final Map<String, String> entryOperations = new HashMap<>();

    /** The control of a key the design leaves out: an entry's grid, a basedata field's edit, else a plain control. */
    private Control fieldControl(String key) {
        IDataEntityProperty p = model == null ? null : model.getDataEntityType().findProperty(key);
        return p instanceof EntryProp ? entryControl() : p instanceof BasedataProp ? new BasedataEdit() : control(key, p);
    }

    /** The control showing an entry: a grid here, a card entry on a mobile view. */
    protected Control entryControl() {
        return new EntryGrid();
    }

    /** An operation on the form: beforeDoOperation (a cancel stops it), its effect, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key) {
        String entry = entryOperations.getOrDefault(key, key.startsWith("newentry") || key.startsWith("deleteentry") ? "entryentity" : null);
        FormOperate operate = new FormOperate(key, entry);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        before.setListSelectedData(selectedData());
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation " + key + ": cancelled" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        EntryProp prop = entry == null ? null : (EntryProp) model.getDataEntityType().findProperty(entry);
        OperationResult result = new OperationResult();
        if (prop != null && !key.startsWith("delete")) {
            int row = model.createNewEntryRow(entry);
            model.setEntryCurrentRowIndex(entry, row);
            AfterAddRowEventArgs added = new AfterAddRowEventArgs(prop, new RowDataEntity[]{new RowDataEntity(row, model.getEntryRowEntity(entry, row))});
            new ArrayList<>(plugins).forEach(p -> p.afterAddRow(added));
        } else if (prop != null) {
            int row = model.getEntryCurrentRowIndex(entry);
            BeforeDeleteRowEventArgs deleting = new BeforeDeleteRowEventArgs(prop, new int[]{row});
            new ArrayList<>(plugins).forEach(p -> p.beforeDeleteRow(deleting));
            model.deleteEntryRow(entry, row);
            AfterDeleteRowEventArgs deleted = new AfterDeleteRowEventArgs(prop, new int[]{row});
            new ArrayList<>(plugins).forEach(p -> p.afterDeleteRow(deleted));
        } else if (formShowParameter instanceof ListShowParameter) {
            // a list's operation acts on the bills selected in it
            result = OperationServiceHelper.executeOperate(key, entityId, before.getListSelectedData().getPrimaryKeyValues(), OperateOption.create());
            record("invokeOperation " + key + ": " + result);
        } else {
            result = invokeOperation(key, OperateOption.create());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** Toolbars (tb..., ...toolbar...), the bill list (billlistap) and the edits of other fields; else a plain control. */
    private Control control(String key, IDataEntityProperty p) {
        if (key.startsWith("tb") || key.contains("toolbar")) {
            return new Toolbar();
        } else if ("billlistap".equals(key)) {
            return new BillList();
        }
        return p != null ? new TextEdit() : new Control();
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

    /**
     * This stub ignores the delay; on the platform it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        record("showTipNotification: " + message);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata " + key + ": " + metadata);
    }

    /** The client's side of the view: control methods called on it reach the controls. */
    public IClientViewProxy getClientProxy() {
        return (key, method, args) -> {
            record("invokeControlMethod " + key + ": " + method);
            if ("clearSelRows".equals(method) && getControl(key) instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) getControl(key)).selectRows(new int[0]);
            }
        };
    }
}
