// Stand-in for the Kingdee Cosmic platform: the host's form view; it records what plug-ins ask of it for the runner to print.
package kd.bos.mvc.form;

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
    /** Control types by key (the form's design), e.g. "Label", "CardEntry", "Control"; a key not declared is no control of the form. */
    public final Map<String, String> controlTypes = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private IFormView parentView;
    /** The forms the plug-ins asked to show, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controlTypes.containsKey(key)) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, k -> {
            String type = controlTypes.get(k);
            Control c;
            if ("CardEntry".equals(type)) {
                c = new CardEntry();
            } else if ("Container".equals(type)) {
                c = new Container();
            } else {
                c = (Control) host.Runner.instantiate("kd.bos.form.control." + type);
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

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("showForm: " + parameter);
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

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return parentView != null && pageId != null && pageId.equals(parentView.getPageId()) ? parentView : null;
    }
}
