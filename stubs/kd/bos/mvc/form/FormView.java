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
import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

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

    private final Map<String, Control> controls = new java.util.LinkedHashMap<>();

    /**
     * The form's control of that key, as designed: forms/FORM.json names each control's class ("type") and, for a
     * mobile table, its "columns" (key: type). A control not declared there is a plain Control.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject design = forms().getJSONObject(k);
            if (design == null) {
                return new Control(k);
            }
            try {
                Control c = (Control) Class.forName(design.getString("type")).getConstructor(String.class).newInstance(k);
                JSONObject columns = design.getJSONObject("columns");
                if (c instanceof MobTable && columns != null) {
                    columns.forEach((ck, type) -> ((MobTable) c).getColumns().add(new MobTableColumn(ck, type.toString())));
                }
                return c;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The controls the plug-ins asked for. */
    public Map<String, Control> controls() {
        return controls;
    }

    private JSONObject forms() {
        try (java.io.InputStream in = FormView.class.getResourceAsStream("/forms/" + entityId + ".json")) {
            return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
