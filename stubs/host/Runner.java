// Stand-in for the Kingdee Cosmic platform: the runner plays the host. It reads a scenario (JSON), creates the plug-in by its
// class name, calls it in the order the platform does, and prints the outcome. See README.md for the scenario's keys.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Runner {
    /** What a run left behind: the bills, built targets, the view's and operations' messages, and SQL rows. */
    public static final class Outcome {
        public final List<DynamicObject> bills = new ArrayList<>();
        public final List<DynamicObject> targets = new ArrayList<>();
        public final List<String> messages = new ArrayList<>();
        public final Map<String, List<Map<String, Object>>> sqlRows = new LinkedHashMap<>();
        public Object returned;
        /** Rows the run showed: a report's table, a group-by's result, the jobs dispatched. */
        public final List<Map<String, Object>> rows = new ArrayList<>();

        public String text() {
            JSONObject out = new JSONObject(true);
            out.put("bills", json(bills));
            if (!targets.isEmpty()) {
                out.put("targets", json(targets));
            }
            JSONObject saved = new JSONObject(true);
            for (String key : Store.SAVED) {
                String[] k = key.split(" ");
                saved.put(key, json(Store.find(k[0], k[1])));
            }
            out.put("saved", saved);
            out.put("deleted", new ArrayList<>(Store.DELETED));
            out.put("messages", messages);
            if (returned != null) {
                out.put("returned", String.valueOf(returned));
            }
            out.put("sql", sqlRows);
            if (!rows.isEmpty()) {
                out.put("rows", json(rows));
            }
            return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect);
        }
    }

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        System.out.println(run(Path.of(args[0])).text());
        InvoiceCloud.stop();
    }

    public static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    public static Outcome run(Path scenario) throws Exception {
        return run(JSON.parseObject(new String(Files.readAllBytes(scenario), StandardCharsets.UTF_8), Feature.OrderedField));
    }

    public static Outcome run(JSONObject s) throws Exception {
        Store.reset();
        DB.reset();
        JobClient.DISPATCHED.clear();
        kd.bos.cache.ThreadCache.reset();
        kd.bos.entity.cache.AppCache.reset();
        RequestContext context = new RequestContext();
        JSONObject user = s.getJSONObject("user");
        if (user != null) {
            context.setCurrUserId(user.getLongValue("id"));
            context.setUserName(user.getString("name"));
        }
        context.setOrgId(s.getLongValue("org"));
        RequestContext.set(context);
        JSONObject store = s.getJSONObject("store");
        if (store != null) {
            for (Map.Entry<String, Object> e : store.entrySet()) {
                for (Object r : (JSONArray) e.getValue()) {
                    Store.put(record(Store.type(e.getKey()), (JSONObject) r));
                }
            }
        }
        if (s.containsKey("invoiceCloud")) {
            // the invoice cloud stand-in on loopback; the settings the code reads (er_stdconfig) point at it
            String address = InvoiceCloud.start(s.getJSONObject("invoiceCloud"));
            for (String key : new String[]{"invoicecloud.domain_prod", "invoicecloud.domain_test"}) {
                JSONObject setting = new JSONObject();
                setting.put("key", key);
                setting.put("value", address);
                Store.put(record(Store.type("er_stdconfig"), setting));
            }
            // what the cloud's pages send back names its address as ${invoiceCloud}
            if (s.containsKey("steps")) {
                s.put("steps", JSON.parse(s.getJSONArray("steps").toJSONString().replace("${invoiceCloud}", address)));
            }
        }
        JSONObject files = s.getJSONObject("files");
        if (files != null) {
            // attachment files, by url, in the file service's temporary folder
            for (Map.Entry<String, Object> f : files.entrySet()) {
                java.nio.file.Path file = kd.bos.fileservice.FileService.file(f.getKey());
                Files.createDirectories(file.getParent());
                Files.write(file, String.valueOf(f.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }
        for (Object sql : s.getJSONArray("sql") == null ? new JSONArray() : s.getJSONArray("sql")) {
            DB.execute(null, sql.toString(), null);
        }
        String entity = s.getString("entity");
        List<DynamicObject> bills = new ArrayList<>();
        for (Object b : s.getJSONArray("bills") == null ? new JSONArray() : s.getJSONArray("bills")) {
            bills.add(record(Store.type(entity), (JSONObject) b));
        }
        CONTROLS.set(s.getJSONObject("controls"));
        Object plugin = instantiate(s.getString("plugin"));
        JSONArray steps = s.getJSONArray("steps") == null ? new JSONArray() : s.getJSONArray("steps");
        Outcome out = new Outcome();
        if (plugin instanceof AbstractOperationServicePlugIn) {
            // a bill given without an id is new: not in the store until the operation saves it
            bills.stream().filter(b -> !isNew(b)).forEach(Store::put);
            List<DynamicObject> loaded = new ArrayList<>();
            bills.forEach(b -> loaded.add(isNew(b) ? b : Store.find(entity, b.getPkValue())));
            for (Object step : steps) {
                try {
                    operation((AbstractOperationServicePlugIn) plugin, entity, ((JSONObject) step).getString("operation"), loaded, out,
                            ((JSONObject) step).getJSONObject("refused"));
                } catch (KDException | KDBizException ex) {
                    out.messages.add("error: " + ex.getMessage());
                }
            }
            out.bills.addAll(loaded);
        } else if (plugin instanceof AbstractFormPlugin) {
            form((AbstractFormPlugin) plugin, entity, bills.isEmpty() ? null : bills.get(0), s.getBooleanValue("loaded"), steps, out, s);
        } else if (plugin instanceof AbstractConvertPlugIn) {
            bills.forEach(Store::put);
            for (Object step : steps) {
                String target = ((JSONObject) step).getString("convert");
                try {
                    out.targets.addAll(Convert.convert(entity, target, Store.load(entity, null, null), new java.util.HashSet<>(),
                            (AbstractConvertPlugIn) plugin));
                } catch (KDException | KDBizException e) {
                    out.messages.add("error: " + e.getMessage());
                }
            }
        } else {
            bills.forEach(Store::put);
            for (Object o : steps) {
                JSONObject step = (JSONObject) o;
                if (plugin instanceof IWorkflowPlugin) {
                    DynamicObject bill = bills.get(step.getIntValue("bill"));
                    List<Long> approvers = step.getJSONArray("approvers") == null ? null : step.getJSONArray("approvers").toJavaList(Long.class);
                    AgentExecution execution = new AgentExecution(String.valueOf(bill.getPkValue()), entity, approvers);
                    ((IWorkflowPlugin) plugin).notify(execution);
                } else if (plugin instanceof IEventServicePlugin) {
                    List<String> keys = new ArrayList<>();
                    for (Object i : step.getJSONArray("bills")) {
                        keys.add(i instanceof Integer ? String.valueOf(bills.get((Integer) i).getPkValue()) : i.toString());
                    }
                    out.returned = ((IEventServicePlugin) plugin).handleEvent(new EntityEvent(step.getString("event"), keys));
                } else if (plugin instanceof AbstractTask) {
                    JSONObject params = step.getJSONObject("execute");
                    ((AbstractTask) plugin).execute(RequestContext.get(), params == null ? new JSONObject() : params);
                } else if (plugin instanceof AbstractWriteBackPlugIn) {
                    writeBack((AbstractWriteBackPlugIn) plugin, entity, bills, step.getString("writeBack"));
                } else if (plugin instanceof IBalanceUpdatePlugin) {
                    List<DynamicObject> balances = new ArrayList<>();
                    for (Object i : step.getJSONArray("balance")) {
                        balances.add(Store.find(entity, bills.get((Integer) i).getPkValue()));
                    }
                    try {
                        ((IBalanceUpdatePlugin) plugin).afterUpdate(new BalanceUpdateArgs(balances));
                        out.messages.add("balance update: success");
                    } catch (KDBizException e) {
                        out.messages.add("balance update refused: " + e.getMessage());
                    }
                } else if (plugin instanceof CustomAggFunction) {
                    groupBy((CustomAggFunction<?>) plugin, entity, step, out);
                } else if (step.containsKey("call")) {
                    out.returned = call(plugin.getClass(), step.getString("call"), step.getJSONArray("args"));
                }
            }
            for (DynamicObject b : bills) {
                DynamicObject now = Store.find(entity, b.getPkValue());
                out.bills.add(now == null ? b : now);
            }
            for (Object[] job : JobClient.DISPATCHED) {
                JobInfo info = (JobInfo) job[0];
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("job", info.getName());
                row.put("task", info.getTaskClassname());
                row.put("params", info.getParams());
                row.put("outcome", job[1]);
                out.rows.add(row);
            }
        }
        for (Object sql : s.getJSONArray("show") == null ? new JSONArray() : s.getJSONArray("show")) {
            out.sqlRows.put(sql.toString(), DB.rows(sql.toString(), null));
        }
        return out;
    }

    /** The host's order for an operation plug-in; a bill with validation errors, or a cancel, stops it. */
    static OperationResult operation(AbstractOperationServicePlugIn plugin, String entity, String key, List<DynamicObject> bills, Outcome out) {
        return operation(plugin, entity, key, bills, out, null);
    }

    /** refused: {bill index: message}, what the host's own checks (e.g. its budget control) report on those bills. */
    static OperationResult operation(AbstractOperationServicePlugIn plugin, String entity, String key, List<DynamicObject> bills, Outcome out,
                                     JSONObject refused) {
        plugin.setBillEntityType((BillEntityType) Store.type(entity));
        plugin.onPreparePropertys(new PreparePropertysEventArgs());
        ExtendedDataEntity[] ext = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < ext.length; i++) {
            ext[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(ext);
        plugin.onAddValidators(validators);
        OperationResult result = plugin.getOperationResult();
        for (AbstractValidator v : validators.getValidators()) {
            v.setDataEntities(ext);
            v.setOperateKey(key);
            v.setEntityKey(entity);
            v.setValidateResult(result.getValidateResult());
            v.validate();
        }
        if (refused != null) {
            refused.forEach((i, msg) -> result.getValidateResult().getValidateErrors().add(
                    new OperateErrorInfo(bills.get(Integer.parseInt(i)).getPkValue(), msg.toString())));
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject b : bills) {
            if (result.getValidateResult().getValidateErrors().stream().noneMatch(err -> String.valueOf(err.getPkValue()).equals(String.valueOf(b.getPkValue())))) {
                valid.add(b);
            }
        }
        result.getValidateResult().getValidateErrors().forEach(err -> out.messages.add("validation: " + err.getMessage()));
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        if (data.length > 0) {
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                out.messages.add("cancelled: " + before.getCancelMessage());
                result.setSuccess(false);
                result.getValidateResult().getValidateErrors().add(new OperateErrorInfo(null, before.getCancelMessage()));
            } else {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, data));
                for (DynamicObject b : data) {
                    OperationServiceHelper.apply(key, b);
                    result.getSuccessPkIds().add(b.getPkValue());
                }
                plugin.endOperationTransaction(new EndOperationTransactionArgs(key, data));
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(key, data));
            }
        }
        plugin.onReturnOperation(new ReturnOperationArgs(result));
        out.messages.add("operation " + key + ": " + result);
        return result;
    }

    /** The host's order for a form, bill, list or mobile plug-in. A business error is shown, as the host does. */
    static void form(AbstractFormPlugin plugin, String entity, DynamicObject bill, boolean loaded, JSONArray steps, Outcome out, JSONObject s) {
        MainEntityType type = Store.type(entity);
        FormView view = plugin instanceof AbstractMobBillPlugIn ? new MobileBillView(entity)
                : plugin instanceof AbstractMobFormPlugin ? new MobileFormView(entity) : new FormView(entity);
        DynamicObject data = bill;
        if (loaded && bill != null) {
            Store.put(bill);
            data = Store.find(entity, bill.getPkValue());
        }
        // the scenario's "pageCache": what the page held before the steps (e.g. the key of the button that opened the invoice cloud)
        JSONObject pageCache = s.getJSONObject("pageCache");
        if (pageCache != null) {
            pageCache.forEach((k, v) -> view.getPageCache().put(k, String.valueOf(v)));
        }
        JSONObject controls = CONTROLS.get();
        if (controls != null) {
            controls.forEach((k, v) -> view.controlTypes.put(k, String.valueOf(v)));
        }
        Model model = new Model(type, data == null ? new DynamicObject(type) : data);
        view.setModel(model);
        model.plugins.add(plugin);
        view.plugins.add(plugin);
        view.setFormShowParameter(showParameter(plugin, s));
        showParameters(view, s);
        plugin.setView(view);
        try {
            plugin.initialize();
            plugin.registerListener(new EventObject(view));
            // The platform fires preOpenForm before the form is opened and initialised. Here it
            // comes after initialize and registerListener, so a plug-in's preOpenForm already sees
            // the view those calls set up.
            preOpenForm(plugin, view);
            if (loaded) {
                plugin.beforeBindData(new EventObject(view));
            } else {
                plugin.afterCreateNewData(new EventObject(view));
            }
            plugin.afterBindData(new EventObject(view));
        } catch (KDException | KDBizException e) {
            view.requests.add("error: " + e.getMessage());
            steps = new JSONArray();
        }
        for (Object o : steps) {
            JSONObject step = (JSONObject) o;
            try {
                if (step.containsKey("setValue")) {
                    focus(model, type.findProperty(step.getString("setValue")), step.getIntValue("row"));
                    model.setValue(step.getString("setValue"), plain(step.get("value")), step.getIntValue("row"));
                } else if (step.containsKey("click")) {
                    Control control = view.getControl(step.getString("click"));
                    if (control.clickListeners.isEmpty()) {
                        plugin.click(new EventObject(control));
                    } else {
                        control.fireClick();
                    }
                } else if (step.containsKey("rowClick")) {
                    ((AbstractGrid) view.getControl(step.getString("rowClick"))).fireRowClick(step.getIntValue("row"));
                } else if (step.containsKey("f7")) {
                    ListShowParameter list = f7(view, step.getString("f7"), step.containsKey("field") ? step.getString("field") : step.getString("f7"), step.getIntValue("row"));
                    if (list != null && step.containsKey("select")) {
                        select(view, step, list);
                    }
                } else if (step.containsKey("operation")) {
                    view.invokeOperation(step.getString("operation"));
                } else if (step.containsKey("closedCallBack")) {
                    closedCallBack(plugin, view, step);
                } else if (step.containsKey("customEvent")) {
                    plugin.customEvent(new kd.bos.form.events.CustomEventArgs(view, step.getString("key"), step.getString("customEvent"), step.getString("eventArgs")));
                } else if (step.containsKey("itemClick")) {
                    itemClick(plugin, view, step);
                } else if (step.containsKey("selectRows")) {
                    selectRows(view, step);
                } else if (step.containsKey("hyperLinkClick")) {
                    // a click on a hyperlink cell of an entry's grid reaches the grid's hyperlink listeners
                    EntryGrid grid = view.getControl(step.getString("hyperLinkClick"));
                    HyperLinkClickEvent click = new HyperLinkClickEvent(grid, step.getString("field"), step.getIntValue("row"));
                    new ArrayList<>(grid.hyperLinkListeners).forEach(l -> l.hyperLinkClick(click));
                } else if (step.containsKey("search")) {
                    ((kd.bos.list.MobileSearch) view.getControl(step.getString("search"))).fireSearch(step.getString("text"));
                }
            } catch (KDException | KDBizException e) {
                view.requests.add("error: " + e.getMessage());
            }
        }
        for (Control c : view.controls().values()) {
            if (c instanceof MobTable) {
                out.rows.addAll(((MobTable) c).show());
            }
        }
        out.bills.add(model.getDataEntity());
        out.messages.addAll(view.requests);
        out.returned = view.returnData;
    }

    /** The form's show parameter (form id, custom parameters), its designed controls and entry operations, its parent. */
    private static void showParameters(FormView view, JSONObject s) {
        FormShowParameter show = view.getFormShowParameter();
        show.setFormId(s.containsKey("formId") ? s.getString("formId") : view.getEntityId());
        JSONObject params = s.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object v = e.getValue();
                show.getCustomParams().put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        JSONObject operations = s.getJSONObject("operations");
        if (operations != null) {
            operations.forEach((k, v) -> view.entryOperations.put(k, v.toString()));
        }
        JSONObject parent = s.getJSONObject("parent");
        if (parent != null) {
            String entity = parent.getString("entity");
            FormView parentView = new FormView(entity);
            parentView.getFormShowParameter().setFormId(entity);
            JSONObject bill = parent.getJSONObject("bill");
            parentView.setModel(new Model(Store.type(entity), record(Store.type(entity), bill == null ? new JSONObject() : bill)));
            view.setParentView(parentView);
            view.getFormShowParameter().setParentPageId(parentView.getPageId());
        }
    }

    /** The show parameter the form opens with: a list's, a bill's or a form's; "parentFormId" names the form it is opened from. */
    private static FormShowParameter showParameter(AbstractFormPlugin plugin, JSONObject s) {
        FormShowParameter show = plugin instanceof AbstractListPlugin ? new ListShowParameter()
                : plugin instanceof AbstractMobBillPlugIn ? new MobileBillShowParameter()
                : plugin instanceof AbstractBillPlugIn ? new BillShowParameter() : new FormShowParameter();
        show.setParentFormId(s.getString("parentFormId"));
        return show;
    }

    /** preOpenForm: a plug-in that cancels keeps the form from opening; the host shows the cancel message. */
    private static void preOpenForm(AbstractFormPlugin plugin, FormView view) {
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view.getFormShowParameter());
        plugin.preOpenForm(preOpen);
        if (preOpen.isCancel()) {
            throw new KDException("form not opened: " + preOpen.getCancelMessage());
        }
    }

    /** A toolbar item ("toolbar", default tbmain): beforeItemClick (a cancel stops it), then itemClick; a list's plug-ins hear its toolbar. */
    private static void itemClick(AbstractFormPlugin plugin, FormView view, JSONObject step) {
        Control toolbar = view.getControl(step.getString("toolbar") == null ? "tbmain" : step.getString("toolbar"));
        List<Object> listeners = new ArrayList<>(toolbar.itemClickListeners);
        if (plugin instanceof AbstractListPlugin && !listeners.contains(plugin)) {
            listeners.add(plugin);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, step.getString("itemClick"), step.getString("operation"));
        listeners.forEach(l -> ((ItemClickListener) l).beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent click = new ItemClickEvent(toolbar, step.getString("itemClick"), step.getString("operation"));
            listeners.forEach(l -> ((ItemClickListener) l).itemClick(click));
        }
    }

    /** The user's edit of a row of an entry, or its F7 there, makes that row the entry's current row. */
    private static void focus(kd.bos.entity.datamodel.IDataModel model, IDataEntityProperty field, int row) {
        if (field != null && field.getParent() instanceof EntryType) {
            model.setEntryCurrentRowIndex(field.getParent().getName(), row);
        }
    }

    /** The user selects rows of an entry's grid ("rows": indexes) or bills of the list ("ids"). */
    private static void selectRows(FormView view, JSONObject step) {
        Control grid = view.getControl(step.getString("selectRows"));
        if (grid instanceof BillList) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            step.getJSONArray("ids").forEach(id -> rows.add(new ListSelectedRow(id)));
            ((BillList) grid).setSelectedRows(rows);
        } else {
            int[] rows = step.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray();
            ((EntryGrid) grid).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
            SelectRowsEvent changed = new SelectRowsEvent(grid, java.util.Arrays.stream(rows).boxed().collect(java.util.stream.Collectors.toList()));
            new ArrayList<>(((EntryGrid) grid).selectRowsListeners).forEach(l -> l.selectRowsChange(changed));
        }
    }

    /** The user picks "select" (an id) in the F7 list, if the list shows it: the field takes it. */
    private static void select(FormView view, JSONObject step, ListShowParameter list) {
        Object pick = step.get("select");
        if (FormView.listIds(list).stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(pick)))) {
            view.getModel().setValue(step.containsKey("field") ? step.getString("field") : step.getString("f7"), pick, step.getIntValue("row"));
        } else {
            view.requests.add("F7 " + step.getString("f7") + ": " + pick + " is not in the list");
        }
    }

    /** Data a closing form returns: a record {"entity", "id"}, selected list rows {"rows": [ids]}, text as it is. */
    private static Object returnData(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("rows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ((JSONObject) v).getJSONArray("rows").forEach(id -> rows.add(new ListSelectedRow(id)));
            return rows;
        }
        return v instanceof JSONObject ? Store.find(((JSONObject) v).getString("entity"), ((JSONObject) v).get("id")) : v;
    }

    /**
     * The user opens the F7 list of a basedata field (its edit control's key, and the field when the key differs): the
     * listeners filter or cancel it; the rows it lists are shown.
     */
    private static ListShowParameter f7(FormView view, String key, String field, int row) {
        BasedataProp prop = (BasedataProp) view.getModel().getDataEntityType().findProperty(field);
        focus(view.getModel(), prop, row);
        ListShowParameter list = view instanceof MobileFormView ? new MobileListShowParameter() : new ListShowParameter();
        list.setBillFormId(prop.getBaseEntityId());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(key), prop, row, list);
        ((BasedataEdit) view.getControl(key)).fireBeforeF7Select(event);
        if (event.isCancel()) {
            view.requests.add("F7 " + key + ": cancelled");
            return null;
        }
        List<Object> numbers = new ArrayList<>();
        QFilter[] filters = list.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        Store.load(prop.getBaseEntityId(), filters, list.getListFilterParameter().getOrderBy()).forEach(r -> numbers.add(r.get("number")));
        view.requests.add("F7 " + key + " lists " + numbers);
        if (!list.getTreeFilterParameter().getQFilters().isEmpty()) {
            view.requests.add("F7 " + key + " tree " + list.getTreeFilterParameter().getQFilters());
        }
        return list;
    }

    /**
     * A form this view showed closes with its return data: the plug-in named in its close callback hears it (the form's
     * plug-in when no shown form names the action). In the return data, a key "name:entry" gives a DynamicObjectCollection
     * of rows of that entry of the closed form ("entity", default this form's entity), put under "name".
     */
    private static void closedCallBack(AbstractFormPlugin plugin, FormView view, JSONObject step) {
        String actionId = step.getString("closedCallBack");
        Object listener = plugin;
        for (FormShowParameter p : view.shownForms) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                listener = p.getCloseCallBack().getPlugin();
            }
        }
        Object data = step.get("returnData");
        if (data instanceof JSONObject && ((JSONObject) data).keySet().stream().anyMatch(k -> k.contains(":"))) {
            MainEntityType child = Store.type(step.getString("entity") == null ? view.getEntityId() : step.getString("entity"));
            JSONObject given = (JSONObject) data;
            JSONObject map = new JSONObject(true);
            for (Map.Entry<String, Object> e : given.entrySet()) {
                String[] key = e.getKey().split(":");
                if (key.length == 2) {
                    EntryProp entry = (EntryProp) child.findProperty(key[1]);
                    DynamicObjectCollection rows = new DynamicObjectCollection(entry.getItemType(), null);
                    for (Object r : (JSONArray) e.getValue()) {
                        rows.add(record(entry.getItemType(), (JSONObject) r));
                    }
                    map.put(key[0], rows);
                } else {
                    map.put(key[0], e.getValue());
                }
            }
            data = map;
        } else if (data instanceof JSONObject && (((JSONObject) data).containsKey("entity") && ((JSONObject) data).containsKey("id")
                || ((JSONObject) data).keySet().equals(java.util.Set.of("rows")))) {
            data = returnData(data);
        }
        ((AbstractFormPlugin) listener).closedCallBack(new ClosedCallBackEvent(view, actionId, data));
    }

    private static Object plain(Object v) {
        return v instanceof JSONObject ? ((JSONObject) v).get("id") : v;
    }

    /** A record of the scenario as a DynamicObject: entries as arrays of rows, basedata as ids, dates as text. */
    public static DynamicObject record(DynamicObjectType type, JSONObject values) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty p = type.getProperties().get(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    rows.add(record(((EntryProp) p).getItemType(), (JSONObject) r));
                }
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                ((JSONArray) v).forEach(i -> ids.add(plain(i)));
                o.set(e.getKey(), ids);
            } else if (p instanceof BasedataProp) {
                o.set(e.getKey(), plain(v));
            } else {
                o.set(e.getKey(), v);
            }
        }
        return o;
    }

    /** A DynamicObject as JSON: entries as rows, basedata as its id with number and name, dates as text. */
    public static Object json(Object v) {
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            ((List<?>) v).forEach(x -> a.add(json(x)));
            return a;
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            JSONObject j = new JSONObject(true);
            for (Map.Entry<String, Object> e : d.values().entrySet()) {
                Object x = e.getValue();
                if (x instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) x;
                    JSONObject r = new JSONObject(true);
                    r.put("id", ref.getPkValue());
                    for (String k : new String[]{"number", "name"}) {
                        if (ref.values().get(k) != null) {
                            r.put(k, ref.values().get(k));
                        }
                    }
                    j.put(e.getKey(), r);
                } else {
                    j.put(e.getKey(), json(x));
                }
            }
            return j;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    /** The host's write-back: the source bills written back by the target's operation are saved, then the plug-in is told. */
    static void writeBack(AbstractWriteBackPlugIn plugin, String entity, List<DynamicObject> bills, String opType) {
        plugin.setOpType(opType);
        List<DynamicObject> sources = new ArrayList<>();
        bills.forEach(b -> sources.add(Store.find(entity, b.getPkValue())));
        Store.save(sources.toArray(new DynamicObject[0]));
        plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs(sources.toArray(new DynamicObject[0])));
    }

    /** A DataSet group-by with the custom aggregate function: the entity's rows, grouped by "groupBy", "field" aggregated as "alias". */
    static void groupBy(CustomAggFunction<?> function, String entity, JSONObject step, Outcome out) {
        String[] fields = step.getJSONArray("groupBy").toArray(new String[0]);
        DataSet rows = QueryServiceHelper.queryDataSet("runner", entity, String.join(",", fields) + "," + step.getString("field"), null, null);
        for (Row r : rows.groupBy(fields).agg(function, step.getString("field"), step.getString("alias")).finish()) {
            out.rows.add(r.values());
        }
    }

    /** A static method of the class called as its callers call it; arguments given by the parameter types (dates as text,
     * records as {"entity", "id"}, sets and lists as arrays, text as text or JSON). */
    static Object call(Class<?> type, String name, JSONArray args) throws Exception {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    Class<?> p = m.getParameterTypes()[i];
                    Object a = args.get(i);
                    if (p == Date.class) {
                        values[i] = DynamicProperty.toDate(a);
                    } else if (p == DynamicObject.class) {
                        values[i] = Store.find(((JSONObject) a).getString("entity"), ((JSONObject) a).get("id"));
                    } else if (p == Set.class) {
                        values[i] = new LinkedHashSet<>(((JSONArray) a).toJavaList(Long.class));
                    } else if (p == String.class) {
                        values[i] = a instanceof String ? a : JSON.toJSONString(a);
                    } else if (a instanceof JSONObject && !Map.class.isAssignableFrom(p)) {
                        // a parameter object given by its properties
                        values[i] = ((JSONObject) a).toJavaObject(p);
                    } else {
                        values[i] = a;
                    }
                }
                return m.invoke(null, values);
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.size() + " arguments in " + type.getName());
    }

    private static boolean isNew(DynamicObject bill) {
        return ((Number) bill.getPkValue()).longValue() == 0L;
    }

    /** The scenario's "controls": control types by key, for form plug-ins that cast the view's controls. */
    private static final ThreadLocal<JSONObject> CONTROLS = new ThreadLocal<>();
}
