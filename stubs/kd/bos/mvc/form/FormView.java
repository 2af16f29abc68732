// Stand-in for the Kingdee Cosmic platform: the host's form view; it records what plug-ins ask of it for the runner to print.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import host.Model;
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
        record("returnDataToParent: " + data);
    }

    @Override
    public void close() {
        record("close");
    }

    private final Map<String, Control> controls = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    /** The forms the plug-ins showed, in order; the host answers their close callbacks from here. */
    public final List<FormShowParameter> shown = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = newControl(k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** The control a key stands for: an entry's grid, a field's edit, the bill list, a toolbar, a label, image or button. */
    protected Control newControl(String key) {
        IDataEntityProperty p = model == null ? null : model.getDataEntityType().findProperty(key);
        if (p instanceof EntryProp) {
            return new CardEntry();
        } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        } else if (p != null) {
            return new TextEdit();
        } else if ("billlistap".equals(key)) {
            return new BillList();
        } else if (key.startsWith("tb") || key.contains("toolbar")) {
            return new Toolbar();
        } else if (key.contains("label")) {
            return new Label();
        } else if (key.contains("image")) {
            return new Image();
        } else if (key.contains("btn") || key.contains("button")) {
            return new Button();
        }
        return new Control();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** Records the form; a list shows the ids of the records its filter lets through. */
    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
        String list = "";
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            ListShowParameter lp = (ListShowParameter) parameter;
            list = " list " + lp.getBillFormId() + " " + lp.getListFilterParameter().getQFilters() + " rows " + listIds(lp);
        }
        record("showForm: " + parameter + list);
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
     * An operation of the form: beforeDoOperation (a cancel stops it), its effect, afterDoOperation. Its type and entry
     * come from the form's design (operations/ENTITY.json, e.g. {"flownewentry": {"type": "newentry", "entry": "..."}}),
     * else the key is the type. newentry adds a row; other keys act on the bill, or on the rows selected in a list.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject declared = operations().getJSONObject(operateKey);
        String opType = declared == null ? operateKey : declared.getString("type");
        String entry = declared == null ? null : declared.getString("entry");
        if ("newentry".equals(opType) && entry == null) {
            entry = model.getDataEntityType().getProperties().stream().filter(p -> p instanceof EntryProp).findFirst()
                    .map(IDataEntityProperty::getName).orElse(null);
        }
        FormOperate op = new FormOperate(operateKey, entry);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        boolean list = formShowParameter instanceof ListShowParameter;
        if (list) {
            before.setListSelectedData(this.<BillList>getControl("billlistap").getSelectedRows());
        } else {
            before.getListSelectedData().add(new ListSelectedRow(model.getDataEntity().getPkValue()));
        }
        List<AbstractFormPlugin> plugins = new ArrayList<>(((Model) model).plugins());
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage() == null ? "" : before.getCancelMessage());
            record("operation " + operateKey + " cancelled: " + result.getMessage());
            return result;
        }
        if ("newentry".equals(opType)) {
            addRow(entry);
        } else if (list) {
            for (ListSelectedRow row : before.getListSelectedData()) {
                DynamicObject bill = Store.find(model.getDataEntityType().getName(), row.getPrimaryKeyValue());
                if (bill != null) {
                    OperationServiceHelper.apply(opType, bill);
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            }
        } else {
            OperationServiceHelper.apply(opType, model.getDataEntity());
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        record("operation " + operateKey + ": " + result);
        return result;
    }

    /** A new row of an entry, made the current row; afterAddRow reaches the plug-ins. */
    public int addRow(String entry) {
        int row = model.createNewEntryRow(entry);
        model.setEntryCurrentRowIndex(entry, row);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) model.getDataEntityType().findProperty(entry),
                new RowDataEntity[]{new RowDataEntity(row, model.getEntryRowEntity(entry, row))});
        new ArrayList<>(((Model) model).plugins()).forEach(p -> p.afterAddRow(args));
        return row;
    }

    private JSONObject operations() {
        try (java.io.InputStream in = FormView.class.getResourceAsStream("/operations/" + entityId + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
