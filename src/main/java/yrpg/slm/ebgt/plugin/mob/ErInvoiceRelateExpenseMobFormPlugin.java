/*
 * Runs a mobile pop-up where the user picks expense rows and invoice rows copied from the parent
 * reimbursement bill, then sends the chosen ids back to the parent. On new data, createData copies
 * chosen fields of the parent's yrpg_ebgt_authenticity and invoiceentry entries into same-keyed
 * local entries and stores each parent row id in an <entry>id field; text in either search box
 * reruns that copy with a filter. Clicking expense rows, or a select-all label, also selects the
 * invoice rows already linked to the selected expenses through the parent's yrpg_realaffiliations
 * entry. The confirm click checks the picks, including that one invoice maps to a single business
 * subject number, then returns both id lists and closes.
 */
package yrpg.slm.ebgt.plugin.mob;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.BillOfInvoice;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.InvoiceTypeComboBoxUtil;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.RelateExpenseOrTripItemAndInvoiceUtil;

/**
 * 发票关联费用界面
 *
 */
public class ErInvoiceRelateExpenseMobFormPlugin extends AbstractFormPlugin implements MobileSearchTextChangeListener,
        RowClickEventListener
{

    @Override
    public void initialize()
    {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // The click handler tells these three keys apart: the confirm button and the select-all
        // labels for the expense and invoice entries.
        this.addClickListeners("confrim", "labelap", "invoicelabelap");
        addSearchListener("expensesearchap");
        addSearchListener("invoicesearchap");
        // Both grids get row-click listeners, but entryRowClick acts only on the expense grid.
        this.addRowClick("invoiceentry");
        this.addRowClick("yrpg_ebgt_authenticity");
    }


    @Override
    public void afterCreateNewData(EventObject e)
    {
        // A null search skips the filter in createData, so both entries start with every parent
        // row.
        createExpense(null);
        createInovoices(null);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // Combo items for the invoice type field are built by the util with argument 1; the null
        // check covers a form that has no such control.
        List loadInvoiceTypesComboItems = InvoiceTypeComboBoxUtil.loadInvoiceTypesComboItems(1);

        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("invoicetype");
        if (comboEdit != null) {
            comboEdit.setComboItems(loadInvoiceTypesComboItems);
        }
    }

    /**
     * 点击确认按钮、全选/取消全选按钮
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        if (evt.getSource() instanceof Control && "confrim".equals(((Control) evt.getSource()).getKey())) {
            // These ids are the parent row ids that createData stored in the <entry>id field, so
            // they point at parent bill rows, not at rows of this form.
            List<Long> expenseIds = getChooseIds("yrpg_ebgt_authenticity");
            List<Long> invoiceIds = getChooseIds("invoiceentry");
            Map<String, List<Long>> map = new HashMap<>(4);
            map.put("yrpg_ebgt_authenticity", expenseIds);
            map.put("invoiceentry", invoiceIds);

            // A non-empty message from checkRelate blocks the return; only an empty one lets the
            // subject checks below run.
            String msg = RelateExpenseOrTripItemAndInvoiceUtil.checkRelate(getView().getParentView(), BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
            } else {

                //同一张发票只能关联相同的业务科目,包括已经关联的
                long parentid = getView().getParentView().getModel().getDataEntity().getLong("id");
                // The parent bill is reloaded by id from storage, so map1 holds only saved expense
                // rows, and the subjects of unsaved rows are not counted.
                DynamicObject nowbill = BusinessDataServiceHelper.loadSingle(parentid, "yrpg_ebgt_reimbursement");
                DynamicObjectCollection nowauthenticitys = nowbill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                // map1 maps each saved expense row id to its business subject number; rows with no
                // subject are left out and never cause a conflict.
                Map<Long, String> map1 = new HashMap<>();
                for (DynamicObject nowauthenticity : nowauthenticitys) {
                    long entryid = nowauthenticity.getLong("id");
                    DynamicObject commercecourse = nowauthenticity.getDynamicObject("yrpg_commerce_course");
                    if (commercecourse != null) {
                        map1.put(entryid, commercecourse.getString("number"));
                    }
                }
                //报销费用选择了多个的判断
                int[] exIndexs = ((CardEntry) this.getControl("yrpg_ebgt_authenticity")).getSelectRows();
                // With two or more expense rows picked, their distinct subject numbers may be at
                // most one; for example subjects A, A, B give [A, B], which shows the tip and
                // stops.
                if (exIndexs != null && exIndexs.length > 1) {
                    List<String> courseList = new ArrayList<>();
                    for (int i = 0; i < exIndexs.length; i++) {
                        DynamicObject authenticity = getModel().getEntryRowEntity("yrpg_ebgt_authenticity", exIndexs[i]);
                        long authenticityid = authenticity.getLong("yrpg_ebgt_authenticityid");
                        if (map1.containsKey(authenticityid)) {
                            String courseNumber = map1.get(authenticityid);
                            if (!courseList.contains(courseNumber)) {
                                courseList.add(courseNumber);
                            }
                        }
                    }
                    if (courseList.size() > 1) {
                        this.getView().showTipNotification("同一张发票不可关联不同业务科目");
                        return;
                    }
                }

                //发票明细
                int[] invoIndexs = ((CardEntry) this.getControl("invoiceentry")).getSelectRows();
                if (invoIndexs != null && invoIndexs.length > 0) {
                    for (int i = 0; i < invoIndexs.length; i++) {
                        DynamicObject invoiceentry = getModel().getEntryRowEntity("invoiceentry", invoIndexs[i]);
                        String invoiceNo = invoiceentry.getString("invoiceno");
                        List<String> courseListForSelect = new ArrayList<>();
                        if (exIndexs != null && exIndexs.length > 0) {
                            for (int selectRow : exIndexs) {
                                DynamicObject entry = getModel().getEntryRowEntity("yrpg_ebgt_authenticity", selectRow);
                                long authenticityid = entry.getLong("yrpg_ebgt_authenticityid");
                                if (map1.containsKey(authenticityid)) {
                                    String courseNumber = map1.get(authenticityid);
                                    if (!courseListForSelect.contains(courseNumber)) {
                                        courseListForSelect.add(courseNumber);
                                    }
                                }
                            }
                        }


                        DynamicObjectCollection entity = getModel().getEntryEntity("yrpg_ebgt_authenticity");
                        List<String> courseList = new ArrayList<>();
                        for (DynamicObject entry : entity) {
                            String invoiceNow = entry.getString("yrpg_ebgt_invoiceno");
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(invoiceNow)) {
                                // The stored value is split on commas and matched as whole items:
                                // "1001,1002" gives [1001, 1002], so invoice number 100 does not
                                // match.
                                List<String> invoiceNoListNow = Arrays.stream(invoiceNow.split(",")).collect(Collectors.toList());
                                if (invoiceNoListNow.contains(invoiceNo)) {
                                    long authenticityid = entry.getLong("yrpg_ebgt_authenticityid");
                                    if (map1.containsKey(authenticityid)) {
                                        String courseNumber = map1.get(authenticityid);
                                        if (!courseList.contains(courseNumber)) {
                                            courseList.add(courseNumber);
                                        }
                                    }
                                }
                            }
                        }
                        courseList.addAll(courseListForSelect);
                        // The two lists can repeat the same number, so a HashSet removes
                        // duplicates before counting; for example [A] plus [A] counts as one
                        // subject.
                        Set<String> setAllCourse = new HashSet<>(courseList);
                        courseList.clear();
                        courseList.addAll(setAllCourse);
                        if (courseList.size() > 1) {
                            this.getView().showTipNotification("同一张发票不可关联不同业务科目,发票号为：" + invoiceNo);
                            return;
                        }
                    }
                } else {
                    // With no invoice row selected, this tip is shown.
                    this.getView().showTipNotification("请选择发票行");
                }


                // The map keys are the entry keys, and the parent's close callback reads the two
                // id lists under them.
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        } else if ((evt.getSource() instanceof Control && "labelap".equals(((Control) evt.getSource()).getKey())) || (evt.getSource() instanceof Control && "invoicelabelap".equals(((Control) evt.getSource()).getKey()))) {
            String key = ((Control) evt.getSource()).getKey();
            // Select-all state is kept per label in the page cache: a missing value or "0" means
            // the next click selects all, and "1" means it clears.
            String cacheKey = "er_invoice_relate_expense_" + key;
            String entry = "labelap".equals(key) ? "yrpg_ebgt_authenticity" : "invoiceentry";
            IPageCache pageCache = this.getView().getPageCache();
            Label label = (Label) this.getControl(key);
            if (org.apache.commons.lang3.StringUtils.isEmpty(pageCache.get(cacheKey)) || "0".equals(pageCache.get(cacheKey))) {
                choose(entry, true);
                pageCache.put(cacheKey, "1");
                // After a select-all, invoice selection is resynced from the current expense
                // selection, so linked invoice rows get selected too.
                selectedRelateInvoiceEntryByClickExpenseEntry(BillOfInvoice.DailyReimburseBill);
                label.setText(ResManager.loadKDString("取消全选", "ErInvoiceRelateExpenseMobPlugin_1",
                        "fi-er-formplugin", new Object[0]));
            } else {
                choose(entry, false);
                pageCache.put(cacheKey, "0");
                label.setText(ResManager.loadKDString("全选", "ErInvoiceRelateExpenseMobPlugin_0",
                        "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 发票号、费用项目查询
     *
     * @param mobileSearchTextChangeEvent
     */
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent)
    {
        // Each search box rebuilds only its own entry; a key other than the two cases falls
        // through the switch and does nothing.
        MobileSearch search = (MobileSearch) mobileSearchTextChangeEvent.getSource();
        switch (search.getKey()) {
            case "expensesearchap":
                createExpense(mobileSearchTextChangeEvent.getText());
                break;
            case "invoicesearchap":
                createInovoices(mobileSearchTextChangeEvent.getText());
                break;
        }
    }

    /**
     * 行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt)
    {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            // 关联费用并且事件找得到勾选信息，处理
            if (org.apache.commons.lang3.StringUtils.equals(entryKey, BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null) {
                selectedRelateInvoiceEntryByClickExpenseEntry(BillOfInvoice.DailyReimburseBill);
            }
        }
    }

    /**
     * 票据数据加载
     *
     * @param search
     */
    private void createInovoices(String search)
    {
        createData("invoiceentry", Arrays.asList("invoicetype", "totalamount", "invoiceno", "invoicedate"), search);
    }

    /**
     * 报销费用数据加载
     *
     * @param search
     */
    private void createExpense(String search)
    {
        // Search text for this entry is matched against the expense item name, not the invoice
        // number.
        createData("yrpg_ebgt_authenticity", Arrays.asList("yrpg_ebgt_expprj", "yrpg_ebgt_realexattot", "yrpg_ebgt_invoiceno", "yrpg_lineremark", "yrpg_ebgt_realhappendate"), search);
    }

    private List<Long> getChooseIds(String entry)
    {
        // Selected indexes are used as positions in the entry collection, so they must match the
        // current row order; no selection gives an empty list.
        int[] exIndexs = ((CardEntry) this.getControl(entry)).getSelectRows();
        List<Long> ids = new ArrayList<>(exIndexs.length);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        for (int i : exIndexs) {
            ids.add(collection.get(i).getLong(entry + "id"));
        }
        return ids;
    }

    /**
     * 数据初始化到对应分录中
     *
     * @param entry
     * @param fields
     * @param search
     */
    private void createData(String entry, List<String> fields, String search)
    {
        // Existing rows are deleted first, so each call replaces the entry instead of appending to
        // it.
        this.getModel().deleteEntryData(entry);

        Map<String, IDataEntityProperty> map = new HashMap<>(8);
        DataEntityPropertyCollection expensePropertys =
                this.getModel().getEntryEntity(entry).getDynamicObjectType().getProperties();

        Map<String, IDataEntityProperty> oldMap = new HashMap<>(8);
        // The source is the parent's entry with the same key, so this form's entry and the
        // parent's must share the key and every copied field name.
        List<DynamicObject> oldCollection = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        DataEntityPropertyCollection oldPropertys = ((DynamicObjectCollection) oldCollection).getDynamicObjectType().getProperties();
        for (String expenseField : fields) {
            map.put(expenseField, expensePropertys.get(expenseField));
            oldMap.put(expenseField, oldPropertys.get(expenseField));
        }
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(search)) {
            String searchProperty;
            if ("invoiceentry".equals(entry)) {
                searchProperty = "invoiceno";
            } else {
                searchProperty = "yrpg_ebgt_expprj.name";
            }
            // The filter is a case-sensitive substring test on the search property; rows whose
            // value is null are dropped.
            oldCollection =
                    oldCollection.stream().filter(m -> m.getString(searchProperty) != null && m.getString(searchProperty).contains(search)).collect(Collectors.toList());
        }
        if (oldCollection.size() != 0) {
            int size = oldCollection.size();
            // Rows are created in one batch and filled by position: local row i gets the field
            // values of the i-th filtered parent row.
            this.getModel().batchCreateNewEntryRow(entry, size);
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
            for (int i = 0; i < size; i++) {
                DynamicObject dyn = collection.get(i);
                DynamicObject oldDyn = oldCollection.get(i);
                for (Map.Entry<String, IDataEntityProperty> ent : map.entrySet()) {
                    String key = ent.getKey();
                    // Values move through the property objects collected above, read from the
                    // parent property and written to the local one.
                    Object val = oldMap.get(key).getValueFast(oldDyn);
                    ent.getValue().setValueFast(dyn, val);
                }
                // Keeping the parent row id here is what lets getChooseIds and the link lookup map
                // local rows back to the parent.
                dyn.set(entry + "id", oldDyn.getLong("id"));
                if ("invoiceentry".equals(entry)) {
                    dyn.set("invoicecurrency", oldDyn.get("invoicecurrency"));
                } else {
                    dyn.set("entrycurrency", oldDyn.get("entrycurrency"));
                }
            }
            // When no parent row is left after filtering, the entry stays empty and this refresh
            // is not reached.
            this.getView().updateView(entry);
        }
    }

    /**
     * 点击报销单费用分录，更新关联的发票
     *
     * @param bill
     */
    public void selectedRelateInvoiceEntryByClickExpenseEntry(BillOfInvoice bill)
    {
        // These are the parent expense row ids of the expense rows selected in this form.
        List<Long> expenseEntryIds = setAndGetSelectedRowEntryId(this.getView(), bill);

        // 获取报销单关联的票据的id
        List<Long> invoiceHeadEntryIds = this.getView().getParentView().getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_realaffiliations").stream().filter(entry -> expenseEntryIds.contains(entry.getLong("yrpg_exryid"))).map(entry -> entry.getLong("yrpg_invoid")).collect(Collectors.toList());

        // 2.根据选择的id定位行
        DynamicObjectCollection invoiceHeadEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");

        List<Integer> invoiceHeadRowIndexs = Lists.newArrayList();

        // Local invoice rows whose stored parent id is in that list become the rows to select;
        // rows hidden by an invoice search cannot be found.
        for (int i = 0; i < invoiceHeadEntryEntity.size(); i++) {
            if (invoiceHeadEntryIds.contains(invoiceHeadEntryEntity.get(i).getLong("invoiceentryid"))) {
                invoiceHeadRowIndexs.add(i);
            }
        }

        // 3执行界面选择
        if (invoiceHeadRowIndexs != null && invoiceHeadRowIndexs.size() > 0) {
            EntryGrid invoiceHeadGrid = (EntryGrid) getView().getControl("invoiceentry");
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }

    public List<Long> setAndGetSelectedRowEntryId(IFormView view, BillOfInvoice bill)
    {
        // An entry with no rows gives an empty list; otherwise each selected index is mapped to
        // its row, and rows whose id field is 0 are dropped.
        EntryGrid grid = (EntryGrid) view.getControl(bill.getExpenseEntryEntityName());
        int[] rowIndexs = grid.getSelectRows();
        DynamicObjectCollection expenseEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(bill.getExpenseEntryEntityName());
        if (CollectionUtils.isEmpty(expenseEntryEntity)) {
            return new ArrayList<>();
        }
        List<Long> expenseEntryIds = Arrays.stream(rowIndexs).mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex)).filter(expenseEntry -> !Objects.equals(expenseEntry.getLong(bill.getExpenseEntryEntityName() + "id"), 0L)).map(entry -> entry.getLong(bill.getExpenseEntryEntityName() + "id")).collect(Collectors.toList());
        return expenseEntryIds;
    }


    private void addRowClick(String entry)
    {
        // The null check skips entries whose grid control is missing from the form.
        AbstractGrid invoiceentry = (AbstractGrid) this.getView().getControl(entry);
        if (invoiceentry != null) {
            invoiceentry.addRowClickListener(this);
        }
    }

    private void addSearchListener(String mobileSearch)
    {
        MobileSearch invoicesearchap = (MobileSearch) this.getView().getControl(mobileSearch);
        if (invoicesearchap != null) {
            invoicesearchap.addMobileSearchTextChangeListener(this);
        }
    }

    private void choose(String entry, boolean all)
    {
        // With all false an empty index array is passed; with true every index from 0 to size-1 is
        // passed, for example 3 rows give [0, 1, 2].
        EntryGrid invoiceHeadGrid = (EntryGrid) getView().getControl(entry);
        // 全选或取消全选
        if (!all) {
            int[] noRows = new int[0];
            invoiceHeadGrid.selectRows(noRows, -1);
        } else {
            // 3执行界面选择
            DynamicObjectCollection invoiceHeadEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(entry);

            List<Integer> invoiceHeadRowIndexs = Lists.newArrayListWithExpectedSize(invoiceHeadEntryEntity.size());

            for (int i = 0; i < invoiceHeadEntryEntity.size(); i++) {
                invoiceHeadRowIndexs.add(i);
            }

            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }
}
