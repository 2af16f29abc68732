/*
 * Runs an expense bill form that links business detail rows (yrpg_ebgt_authenticity) to invoice
 * rows (invoiceentry). It keeps three other tables in step with those links: the link table
 * (yrpg_realaffiliations), the plan totals (yrpg_plan_mxassociation) and the payee account rows
 * (yrpg_accountentry). A new bill takes its sales team and office from the applier, and its first
 * payee account from the current user. Toolbar clicks bind or unbind invoices, and row deletions
 * cascade into the link table and the comma-joined invoice numbers. Plan totals are re-summed
 * after the fzh operation, after amount edits and after detail rows are deleted. F7 lookups are
 * narrowed by sales team, and payee fields drive one another through propertyChanged, button
 * clicks and a bank-list callback.
 */
package yrpg.slm.ebgt.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.plugin.form.daily.common.PayerTypeEnum;
import yrpg.slm.ebgt.plugin.form.daily.servicehelper.CoreBaseBillServiceHelper;
import yrpg.slm.ebgt.plugin.form.daily.servicehelper.ListConstructorHelper;
import yrpg.slm.ebgt.plugin.form.daily.servicehelper.PayeeServiceHelper;
import yrpg.slm.ebgt.plugin.form.daily.utils.AccountInfo;
import yrpg.slm.ebgt.plugin.form.daily.utils.PublicReimbursePayerAcctUtils;

/**
 * Serves as the bill's event handler and also as the BeforeF7SelectListener registered in
 * registerListener, so beforeF7Select receives the lookups of the four basedata fields hooked
 * there.
 */
public class ExpenseConnectInvoiceBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {
    /**
     * Used only by updateView, which logs a field it could not refresh instead of letting the
     * exception reach the caller.
     */
    private static final Log log = LogFactory.getLog(ExpenseConnectInvoiceBillPlugin.class);

    /**
     * Holds the four payer kinds that clearOtherPayer may clear. OTHER is not in it, so the OTHER
     * branch of that method's switch is never reached from this array.
     */
    private static String[] payerTypeArray = {PayerTypeEnum.PAYER.getType(), PayerTypeEnum.CASORG.getType(),
            PayerTypeEnum.CUSTOMER.getType(), PayerTypeEnum.SUPPLIER.getType()};

    /**
     * Copy of the detail entry taken in beforeDeleteRow. afterDeleteRow reads the removed rows
     * from it by their pre-delete indexes, because by then the model no longer holds them. It
     * stays null until a detail row is deleted.
     */
    private  DynamicObjectCollection authenticity = null;
    /**
     * Copy of the invoice entry taken in beforeDeleteRow, so afterDeleteRow can still read the
     * number and row id of each deleted invoice by its old index.
     */
    private  DynamicObjectCollection invoiceentrys = null;
    /**
     * Fills defaults on a new bill in three steps. It sets the sales team from the applier's
     * marketing user, then sets the office from the applier's department when the team is 03 or
     * 04. Finally it fills the first account row from the current user's default payee account.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //申请人默认申请部门
        DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
        if (applier != null){
            // This filter (number equals the applier's number) is reused further down against
            // bos_user, so both the marketing-user lookup and the user lookup key on the applier's
            // number.
            QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
            DynamicObject user = BusinessDataServiceHelper.loadSingle("rm_mkt_user", "secondsalesteam", new QFilter[]{qFilter});
            if (user != null){
                // Second-level teams 02, 0201 and 0202 map to sales team 03, and 0203 maps to 04.
                // Any other number, or a user without a second-level team, leaves
                // yrpg_ebgt_saleteam as it was.
                List<String> jcgl = new ArrayList<>();
                jcgl.add("02");
                jcgl.add("0201");
                jcgl.add("0202");
                List<String> jcmy = new ArrayList<>();
                jcmy.add("0203");
                DynamicObject saleTeam = user.getDynamicObject("secondsalesteam");
                if (saleTeam != null){
                    if (jcgl.contains(saleTeam.getString("number"))){
                        QFilter qFilter1 = new QFilter("number", "=", "03");
                        // The full sales-team record with number 03 is loaded and written. If no
                        // such record exists, loadSingle yields null and the team field is set to
                        // null.
                        DynamicObject sale = BusinessDataServiceHelper.loadSingle("yrpg_sales_team", new QFilter[]{qFilter1});
                        this.getView().getModel().setValue("yrpg_ebgt_saleteam",sale);
                    }
                    if (jcmy.contains(saleTeam.getString("number"))){
                        QFilter qFilter1 = new QFilter("number", "=", "04");
                        DynamicObject sale = BusinessDataServiceHelper.loadSingle("yrpg_sales_team", new QFilter[]{qFilter1});
                        this.getView().getModel().setValue("yrpg_ebgt_saleteam",sale);
                    }
                }
            }
            //带出部门
            DynamicObject sale = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_saleteam");
            if (sale != null){
                String saleNumber = sale.getString("number");
                // The office is derived only for teams 03 and 04. For example, team 01 leaves
                // yrpg_ebgt_office untouched.
                if (saleNumber.equals("03") || saleNumber.equals("04")){
                    QFilter enableQFilter = new QFilter("enable", "=",true);
                    QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=",false);
                    // Loads the enabled applier user with only its non-part-time department rows.
                    // The loop below still checks ispartjob on each row before using it.
                    DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{qFilter, isPartJobQFilter,enableQFilter});
                    //获取到人员表体entryentity数据
                    if (userDynamicObjects != null) {
                        DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                        if (entryentity != null) {
                            // Each non-part-time department that resolves to a management org
                            // overwrites the office, so when there are several such rows the last
                            // one wins.
                            for (DynamicObject entryentityDynamicObject : entryentity) {
                                //获取到ispartjob数据,判断是否为兼职，true-兼职，false-非兼职
                                if (!entryentityDynamicObject.getBoolean("ispartjob")) {
                                    //获取到dpt数据
                                    DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                                    if (dpt != null) {
                                        //行政组织
                                        QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                                        // The administrative org is matched by the department's
                                        // name together with a number containing MR. A department
                                        // whose name has no such org leaves the office unchanged.
                                        QFilter partNameQFilter1 = new QFilter("number","like","%MR%");
                                        DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter,partNameQFilter1});
                                        if (adminOrgDynamicObject != null) {
                                            //管理组织
                                            DynamicObject OrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});
                                            if (OrgDynamicObject != null) {
                                                this.getView().getModel().setValue("yrpg_ebgt_office", OrgDynamicObject.getLong("id"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        //带出默认账户
        DynamicObjectCollection accountEntry = this.getModel().getEntryEntity("yrpg_accountentry");
        if (accountEntry.size()>0) {
            Object type = this.getModel().getValue("payertype", 0);
            if (type != null) {
                String payerType = this.getModel().getValue("payertype", 0).toString();
                if (payerType.equals("er_payeer")) {
                    IDataModel thismodel = this.getModel();
                    RequestContext requestContext = RequestContext.get();
                    // The default account is looked up for the logged-in user, not for the applier
                    // chosen above.
                    long userId = requestContext.getCurrUserId();

                    DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);
                    if (defaultAccount != null) {
                        // The payer id, the account's payeraccountname (written into payername)
                        // and the remaining account fields filled by CoreBaseBillServiceHelper all
                        // come from the same default account and go into row 0.
                        this.getModel().setValue("payer", defaultAccount.getLong("id"), 0);
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", defaultAccount.getString("payeraccountname"), 0);
                        CoreBaseBillServiceHelper.fillAccountEntry(thismodel, 0, defaultAccount);
                    }
                }
            }
        }
    }

    /**
     * Hooks toolbar clicks, the F7 filter for four basedata fields, and the button clicks on
     * payername and payeraccount that reach click(). Every getControl here must return a control,
     * because each result is used without a null check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbars route to itemClick, which reacts only to the item keys yrpg_correct and
        // yrpg_unbinding.
        this.addItemClickListeners("tbmain", "advcontoolbarap");
        //绑定了要过滤的字段
        BasedataEdit fieldEdit = this.getView().getControl("yrpg_ebgt_busiperiod");
        //当点击了"会计期间"的字段后，触发过滤的方法
        fieldEdit.addBeforeF7SelectListener(this);
        //过滤课程类型
        BasedataEdit courseEdit = this.getView().getControl("yrpg_commerce_course");
        //当点击了"课程"的字段后，触发过滤的方法
        courseEdit.addBeforeF7SelectListener(this);
        TextEdit payerName = this.getControl("payername");
        TextEdit payerAccount = this.getControl("payeraccount");
        // The text fields' buttons, not value edits, open the payer lookup or bank list through
        // click(); typed text is handled separately in propertyChanged.
        payerName.addButtonClickListener(this);
        payerAccount.addButtonClickListener(this);

        //过滤费用项目
        BasedataEdit expenseEdit = this.getView().getControl("yrpg_ebgt_realcostelem1");
        expenseEdit.addBeforeF7SelectListener(this);
        //成本部门
        BasedataEdit costDep = this.getView().getControl("yrpg_ebgt_reentrycostdep");
        costDep.addBeforeF7SelectListener(this);
    }

    /**
     * 新增按钮栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Binding validates everything before it writes. The selected detail rows must share one
        // course, and no selected invoice may join a second course through rows already bound to
        // it. Each selected detail row then gets the merged invoice numbers, plus one link row for
        // each new (detail row id, invoice row id) pair.
        if ("yrpg_correct".equals(evt.getItemKey())) {//发票关联
            Object pkValue = this.getModel().getDataEntity(true).getPkValue();
            Long id = (Long)pkValue;
            // An unsaved bill has primary key 0. Links store saved row ids, so binding is refused
            // with an exception until the bill has been saved.
            if (id==0){
                throw new KDBizException("请先保存后关联！");
            }
            EntryGrid entryGrid = this.getControl("yrpg_ebgt_authenticity");
            int[] selectRows = entryGrid.getSelectRows();
            //关联规则只能是:一对一，一对多
            //判断是否行  判断是否行选中课程科目是否统一  获取行上选中的发票  发票ROW.size>1  设置 yrpg_ebgt_invoiceno字段为选中的invoiceno的逗号拼接
            DynamicObjectCollection entity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            //判断多行关联时，课程科目是否一致
            if (selectRows != null && selectRows.length>1){
                List<String> courseList = new ArrayList<>();
                //获取选中行的 课程科目
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = entity.get(selectRow);
                    //课程科目
                    DynamicObject course  = dynamicObject.getDynamicObject("yrpg_commerce_course");
                    if (course!=null){
                        String courseNumber = course.getString("number");
                        if (!courseList.contains(courseNumber)){
                            courseList.add(courseNumber);
                        }
                    }

                }
                if (courseList.size()>1){
                    this.getView().showTipNotification("同一张发票不可关联不同业务科目");
                    return;
                }
            }
            //获取选中的发票信息
            EntryGrid invoiceEntryGrid = this.getControl("invoiceentry");
            int[] selectInvoiceRows = invoiceEntryGrid.getSelectRows();
            //获取发票信息界面上所有发票
            DynamicObjectCollection invoiceEntity = this.getModel().getEntryEntity("invoiceentry");

            List<String> invoiceNoList = new ArrayList<>();//发票号集合
            List<String> invoiceNoIds = new ArrayList<>();//发票id集合

            // With no invoice row selected, only a tip is shown and invoiceNoList stays empty, so
            // the write phase below does nothing.
            if (selectInvoiceRows!=null && selectInvoiceRows.length>0){
                for (int selectInvoiceRow : selectInvoiceRows) {
                    DynamicObject dynamicObject = invoiceEntity.get(selectInvoiceRow);
                    //获取发票号
                    String invoiceNo = dynamicObject.getString("invoiceno");
                    //获取勾选的课程 的具体值
                    List<String> courseListForSelect = new ArrayList<>();
                    if (selectRows!=null && selectRows.length>0){
                        for (int selectRow : selectRows) {
                            //获取到选中行的data
                            DynamicObject entry = entity.get(selectRow);
                            DynamicObject course  = entry.getDynamicObject("yrpg_commerce_course");
                            if (course!=null){
                                String courseNumber = course.getString("number");
                                if (!courseListForSelect.contains(courseNumber)){
                                    courseListForSelect.add(courseNumber);
                                }
                            }
                        }
                    }
                    //配置过的课程
                    List<String> courseList = new ArrayList<>();

                    // Collects the courses of every detail row, selected or not, whose stored
                    // comma list already contains this invoice number.
                    for (DynamicObject entry : entity) {
                        //已配置的发票号
                        String invoiceNow = entry.getString("yrpg_ebgt_invoiceno");
                        if (StringUtils.isNotEmpty(invoiceNow)){
                            //判断当前发票号是否在该行里面
                            List<String> invoiceNoListNow = Arrays.stream(invoiceNow.split(",")).collect(Collectors.toList());
                            if (invoiceNoListNow.contains(invoiceNo)){
                                //获取发票号在此行对应的课程  放到课程列表里面
                                DynamicObject course  = entry.getDynamicObject("yrpg_commerce_course");
                                if (course!=null){
                                    String courseNumber = course.getString("number");
                                    if (!courseList.contains(courseNumber)){
                                        courseList.add(courseNumber);
                                    }
                                }
                            }
                        }
                    }
                    //已配置的课程和页面选中的课程合并
                    courseList.addAll(courseListForSelect);
                    Set<String> setAllCourse = new HashSet<>(courseList);
                    courseList.clear();
                    courseList.addAll(setAllCourse);
                    if (courseList.size()>1){
                        this.getView().showTipNotification("同一张发票不可关联不同业务科目,发票号为："+invoiceNo);
                        return;
                    }
                    invoiceNoList.add(invoiceNo);
                    String invoiceEntryId =  dynamicObject.getString("id");
                    // Invoice row id "0" marks an unsaved invoice row. The exception aborts the
                    // click while still in the validation loop, before the write phase.
                    if (invoiceEntryId.equals("0")){
                        throw  new KDBizException("请先保存后关联！");
                    }
                    invoiceNoIds.add(invoiceEntryId);
                }
            }else {
                this.getView().showTipNotification("请选择发票行");
            }

            if (invoiceNoList.size()>0){
                if (selectRows != null && selectRows.length>0){
                    // Cleared when a selected detail row has an empty id, which suppresses the
                    // refresh and the success tip at the end.
                    Boolean flag = true;
                    //将选中业务分录的 yrpg_ebgt_invoiceno 修改成 逗号链接的invoiceNoList
                    //判断选中的是否已配置过发票号 是的话取出这些发票和新选择的发票合并去重
                    if (id!=0){
                        DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                        for (int selectRow : selectRows) {
                            //获取到选中行的data
                            DynamicObject dynamicObject = entity.get(selectRow);
                            //获取已存的发票号
                            String invoiceNow = dynamicObject.getString("yrpg_ebgt_invoiceno");
                            // Each row starts from the new numbers and adds its stored ones. The
                            // HashSet removes duplicates but also loses order: new [F2] plus
                            // stored "F1,F2" gives {F1, F2}, and the join order follows hash
                            // iteration.
                            List<String> rowInvoiceNoList = new ArrayList<>(invoiceNoList);
                            if (StringUtils.isNotEmpty(invoiceNow)) {
                                //转列表
                                List<String> invoiceNoListNow = Arrays.stream(invoiceNow.split(",")).collect(Collectors.toList());
                                //获取即要设置的新旧合并
                                rowInvoiceNoList.addAll(invoiceNoListNow);
                                //去重
                                Set<String> set = new HashSet<>(rowInvoiceNoList);
                                rowInvoiceNoList.clear();
                                rowInvoiceNoList.addAll(set);
                            }
                            //转字符串
                            String invoice = String.join(",", rowInvoiceNoList);
                            //截取长度
                            invoice  = CommonUtils.truncateString(invoice,0xfe);
                            this.getView().getModel().setValue("yrpg_ebgt_invoiceno",invoice,selectRow);
                            //设置发票信息子表，业务分录id
                            String fentryId = dynamicObject.getString("id");
                            //判断是否存在业务分录行（没保存的单据会有）
                            if (fentryId.equals("0")){
                                throw new KDBizException("请先保存后关联！");
                            }
                            //发票详情子表
                            if (StringUtil.isNotEmpty(fentryId)) {
                                //生成发票行时，通过业务分录的行id生成,如果两行数据相同，要判断重复
                                int fseq = realEntity.size() + 1;
                                //业务分录发票关联子表，已生成与发票数据相同行的id数组, 生成与发票id数量相同的数据行
                                for (String invoiceNoId : invoiceNoIds) {
                                    //根据发票id和行id确认是否要新增
                                    Boolean isNeedNew = true;
                                    // A pair that already exists (same detail row id and invoice
                                    // row id) is not added again, so binding the same invoice
                                    // twice to a row adds no duplicate link row.
                                    for (DynamicObject real : realEntity) {
                                        String exryid = real.getString("yrpg_exryid");
                                        String invoid = real.getString("yrpg_invoid");
                                        if (exryid.equals(fentryId) && invoid.equals(invoiceNoId)){
                                            isNeedNew = false;
                                        }
                                    }
                                    if (isNeedNew){
                                        // Rows are appended straight to the collection with the
                                        // entry's own type, so updateView below is needed for the
                                        // grid to show them.
                                        DynamicObject row = new DynamicObject(realEntity.getDynamicObjectType());
                                        row.set("seq", fseq);
                                        row.set("yrpg_exryid", fentryId);
                                        row.set("yrpg_invoid", invoiceNoId);
                                        realEntity.add(row);
                                        fseq++; // Increment seq for the next row
                                    }
                                }
                            }else {
                                // An empty detail row id stops the loop at this row. Rows handled
                                // earlier keep their new invoice numbers and link rows.
                                flag = false;
                                this.getView().showTipNotification("请先保存后关联！");
                                break;
                            }
                        }
                        // The refresh and success tip run only when every selected row had a
                        // non-empty id.
                        if (flag){
                            //刷新视图
                            this.getView().updateView("yrpg_realaffiliations");
                            this.getView().showSuccessNotification("关联完成");
                        }
                    }else {
                        this.getView().showTipNotification("请先保存后关联！");
                    }
                }else {
                    this.getView().showTipNotification("请选择业务分录");
                }
            }
        }
        // Unbinding clears the invoice numbers of each selected detail row and deletes every link
        // row that points at one of those rows. With no row selected, nothing happens and no tip
        // is shown.
        if ("yrpg_unbinding".equals(evt.getItemKey())) {//解除绑定
            //更新实际关联子表
            EntryGrid entryGrid = this.getControl("yrpg_ebgt_authenticity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            if (selectRows != null && selectRows.length>0){
                //将选中行的 yrpg_ebgt_invoiceno 清空
                //清空发票详情子表
                DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                List<Integer> needDel = new ArrayList<>();
                for (int selectRow : selectRows) {
                    //获取到选中行的data
                    DynamicObject dynamicObject = entity.get(selectRow);
                    // Set directly on the entity rather than through setValue, so no
                    // propertyChanged event fires. The grid is refreshed explicitly at the end.
                    dynamicObject.set("yrpg_ebgt_invoiceno","");
                    //发票详情子表行id
                    String fentryId = dynamicObject.getString("id");
                    //循环删除的行
                    for (DynamicObject entry : realEntity) {
                        //ExryId 行Id
                        String exryId = entry.getString("yrpg_exryid");
                        if (exryId.equals(fentryId)){
                            int seq = entry.getInt("seq");
                            // seq-1 is used as the row index, which relies on link rows keeping
                            // seq equal to their 1-based position; for example, seq 3 deletes
                            // index 2.
                            needDel.add(seq-1);
                        }
                    }
                }
                int[] array = needDel.stream().mapToInt(i -> i).toArray();
                if (array.length>0){
                    // All indexes are deleted in one call after the scan, so the loops never
                    // iterate a collection that is shrinking.
                    this.getModel().deleteEntryRows("yrpg_realaffiliations", array);
                }
                //刷新视图 yrpg_realaffiliations  yrpg_ebgt_authenticity
                this.getView().updateView("yrpg_ebgt_authenticity");
                this.getView().updateView("yrpg_realaffiliations");
                this.getView().showSuccessNotification("解绑完成");
            }


        }
    }
    /**
     * Snapshots whichever entry is about to lose rows. The clone must happen here, because
     * afterDeleteRow receives only the old indexes and the rows are gone by then.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if ("yrpg_ebgt_authenticity".equals(e.getEntryProp().getName())) {//真实性关联
            authenticity = (DynamicObjectCollection) this.getModel().getEntryEntity("yrpg_ebgt_authenticity").clone();
        }
        if ("invoiceentry".equals(e.getEntryProp().getName())){
            invoiceentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("invoiceentry").clone();
        }
    }

    /**
     * Cascades deletions. Removing detail rows drops their link rows and re-sums the plan totals.
     * Removing invoice rows drops their link rows and strips those invoice numbers from the
     * affected detail rows.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if ("yrpg_ebgt_authenticity".equals(e.getEntryProp().getName())) {//真实性关联
            //删除真实性关联时，修改指标子表 已归集合计 完成计划执行额度 yrpg_apport_amount
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_plan_mxassociation");
            // The indexes refer to positions before the delete, so they are resolved against the
            // authenticity snapshot, not against the current enticity collection.
            int[] indexs = e.getRowIndexs();
            List<Integer> needDel = new ArrayList<>();
            for (int index : indexs) {
                //获取删除的行
                DynamicObject entry  = authenticity.get(index);

                String planLine = entry.getString("yrpg_ebgt_planline");
                String planId = entry.getString("yrpg_ebgt_planid");
                //计划行和计划单id不为空时
                if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)){
                    BigDecimal sumValue = BigDecimal.ZERO;
                    BigDecimal sumValue1 = BigDecimal.ZERO;
                    for (DynamicObject city : enticity) {
                        String planId1 = city.getString("yrpg_ebgt_planid");
                        String planLine1 = city.getString("yrpg_ebgt_planline");
                        //满足行单据行相同,将同行金额加起来
                        if (planId.equals(planId1)  && planLine.equals(planLine1) ){
                            sumValue = sumValue.add(entry.getBigDecimal("yrpg_ebgt_realexattot"));
                            sumValue1 = sumValue1.add(entry.getBigDecimal("yrpg_ebgt_realexpamount"));
                        }
                    }
                    for (DynamicObject mxass : mxassEntry) {
                        String planId1 = mxass.getString("yrpg_ebgt_planid1");
                        String planLine1 = mxass.getString("yrpg_ebgt_planline1");
                        if (planId.equals(planId1)  && planLine.equals(planLine1) ){
                            mxass.set("yrpg_apport_jhhdamount",sumValue);
                            mxass.set("yrpg_apport_amount",sumValue1);
                        }
                    }
                }
                //清空发票详情子表
                //发票详情子表
                DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                //发票详情子表行id
                String  expRealRowId= entry.getString("id");
                if (!expRealRowId.equals("0")){
                    //循环删除的行
                    for (DynamicObject real : realEntity) {
                        //ExryId 行Id
                        String exryId = real.getString("yrpg_exryid");
                        if (exryId.equals(expRealRowId)){
                            int seq = real.getInt("seq");
                            needDel.add(seq-1);
                        }
                    }
                }
            }

            for (DynamicObject mxass : mxassEntry) {
                String planId1 = mxass.getString("yrpg_ebgt_planid1");
                String planLine1 = mxass.getString("yrpg_ebgt_planline1");
                BigDecimal sumValue = BigDecimal.ZERO;
                BigDecimal sumValue1 = BigDecimal.ZERO;
                for (DynamicObject city : enticity) {
                    String planId = city.getString("yrpg_ebgt_planid");
                    String planLine = city.getString("yrpg_ebgt_planline");
                    //满足行单据行相同,将同行金额加起来
                    if (planId.equals(planId1)  && planLine.equals(planLine1) ){
                        sumValue = sumValue.add(city.getBigDecimal("yrpg_ebgt_realexattot"));
                        sumValue1 = sumValue1.add(city.getBigDecimal("yrpg_ebgt_realexpamount"));
                    }
                }
                mxass.set("yrpg_apport_jhhdamount",sumValue);
                mxass.set("yrpg_apport_amount",sumValue1);
            }



            // Link rows are deleted only after all snapshot rows are scanned, so every seq-based
            // index is taken from the unchanged link table.
            if (needDel.size()>0){
                int[] array = needDel.stream().mapToInt(i -> i).toArray();
                if (array.length>0){
                    this.getModel().deleteEntryRows("yrpg_realaffiliations", array);
                }
            }
            //刷新视图 yrpg_realaffiliations  yrpg_plan_mxassociation
            this.getView().updateView();
        }
        // Invoice deletion works by invoice row id. Link rows whose yrpg_invoid equals that id are
        // removed, and the detail row ids they pointed at are recorded.
        if ("invoiceentry".equals(e.getEntryProp().getName())){//发票关联
            //删除指标子表实际关联子表
            int[] indexs = e.getRowIndexs();
            //行id
            List<Integer> needDel = new ArrayList<>();
            //真实business行
            List<String> exryIds = new ArrayList<>();
            //发票号
            List<String> invoiceNos = new ArrayList<>();
            for (int index : indexs) {
                //获取删除的行
                DynamicObject invoiceentry  = invoiceentrys.get(index);
                String invoiceNo = invoiceentry.getString("invoiceno");

                invoiceNos.add(invoiceNo);

                String invoiceId = invoiceentry.getString("id");

                //发票详情子表
                DynamicObjectCollection realEntity = this.getModel().getEntryEntity("yrpg_realaffiliations");
                //循环删除的行
                for (DynamicObject real : realEntity) {
                    if (invoiceId.equals(real.getString("yrpg_invoid"))){
                        String exryId = real.getString("yrpg_exryid");
                        exryIds.add(exryId);
                        int seq = real.getInt("seq");
                        needDel.add(seq-1);
                    }
                }
            }
            int[] array = needDel.stream().mapToInt(i -> i).toArray();
            if (array.length>0){
                this.getModel().deleteEntryRows("yrpg_realaffiliations", array);
            }
            DynamicObjectCollection authEntity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            for (DynamicObject auth : authEntity) {
                String invoiceNow = auth.getString("yrpg_ebgt_invoiceno");
                // Only detail rows that had a link to a deleted invoice are rewritten. For
                // example, stored "F1,F2,F3" with F2 deleted becomes "F1,F3".
                if (exryIds.contains(auth.getString("id")) && StringUtils.isNotEmpty(invoiceNow)) {
                    List<String> invoiceList = Arrays.stream(invoiceNow.split(",")).collect(Collectors.toList());
                    auth.set("yrpg_ebgt_invoiceno", getInvoiceList(invoiceList, invoiceNos));
                }
            }
            this.getView().updateView("yrpg_ebgt_authenticity");
        }

    }

    /**
     * After the fzh operation, re-sums both plan totals for each plan referenced by a detail row.
     * A plan shared by several rows is recomputed once per row, always with the same result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        if (StringUtils.equals("fzh", formOperate.getOperateKey())) {
            //查询是否存在于指标子表中，若存在 修改页面 指标子表  yrpg_apport_jhhdamount 已配合计划金额的值
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");

            for (DynamicObject entry : enticity) {
                String planLine = entry.getString("yrpg_ebgt_planline");
                String planId = entry.getString("yrpg_ebgt_planid");
                //计划行和计划单id不为空时
                if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)){
                    //已合计 实际核对金额
                    setJhhdamount(planLine, planId, "yrpg_ebgt_realexattot", "yrpg_apport_jhhdamount");
                    //已合计 执行总额度金额

                    setJhhdamount(planLine, planId, "yrpg_ebgt_realexpamount", "yrpg_apport_amount");

                }

            }
        }
    }

    /**
     * 设置 已合计金额
     */
    private void setJhhdamount(String planLine, String planId ,String formFiledKey,String filedKey) {
        // Sums formFiledKey over every detail row with the same plan id and plan line, then writes
        // the sum into filedKey on every plan row with that pair. Example: detail rows (P, 2)
        // holding 30 and 70 set filedKey to 100 on each plan row (P, 2).
        if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)){
            //已合计 实际核对金额
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            //查询是否存在于指标子表中，若存在 修改页面 指标子表  yrpg_apport_jhhdamount 已配合计划金额的值
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_plan_mxassociation");
            BigDecimal sumValue = BigDecimal.ZERO;
            for (DynamicObject entry : enticity) {
                String planId1 = entry.getString("yrpg_ebgt_planid");
                String planLine1 = entry.getString("yrpg_ebgt_planline");
                //满足行单据行相同,将同行金额加起来
                if (planId.equals(planId1)  && planLine.equals(planLine1) ){
                    sumValue = sumValue.add(entry.getBigDecimal(formFiledKey));
                }
            }
            for (DynamicObject mxass : mxassEntry) {
                String planId1 = mxass.getString("yrpg_ebgt_planid1");
                String planLine1 = mxass.getString("yrpg_ebgt_planline1");
                if (planId.equals(planId1) && planLine.equals(planLine1)){
                    mxass.set(filedKey,sumValue);
                }
            }
            // The refresh is needed because the plan rows are changed with set(), which does not
            // update the grid by itself.
            this.getView().updateView("yrpg_plan_mxassociation");
        }

    }

    /**
     *  判断已选中列表是否包含 匹配的value 并将list转为String，返回
     */
    private String getInvoiceList(List<String> invoiceList, List<String> invoiceNos) {

        // Removes each deleted number from the stored list and returns the rest joined by commas;
        // invoiceList is changed in place. If the list has a single element and it matches, "" is
        // returned at once, as for [F1] with [F1]. remove drops only the first occurrence, so a
        // duplicated number leaves one copy behind.
        for (String invoice : invoiceNos) {
            if (invoiceList.contains(invoice) && invoiceList.size()==1){
                return "";
            }
            if (invoiceList.contains(invoice)){
                invoiceList.remove(invoice);
            }
        }
        // An empty remainder also yields "", so a row whose invoices are all deleted ends with an
        // empty invoice string.
        if (invoiceList.size()>0){
            return String.join(",",invoiceList);
        }
        return "";
    }

    //过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each branch narrows one lookup, chosen by the property name. Setting cancel keeps that
        // lookup from opening.
        String name = beforeF7SelectEvent.getProperty().getName();
        // The accounting period needs an initiating org first. For teams 03 and 04, only periods
        // starting on or after the org's current closing period are listed; other teams get no
        // period filter.
        if (name.equals("yrpg_ebgt_busiperiod")){
            DynamicObject org = (DynamicObject) this.getModel().getValue("yrpg_provorg");
            if (org == null){
                this.getView().showTipNotification("请先填写发起部门");
                beforeF7SelectEvent.setCancel(true);
            }else {
                QFilter orgFilter = new QFilter("yrpg_useorg.number", "=", org.getString("number"));
                DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                if (saleTeam != null && (saleTeam.getString("number").equals("04")  || saleTeam.getString("number").equals("03"))){
                    QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", saleTeam.getString("number"));
                    // The closing record is looked up for each org and team pair. Without one, the
                    // lookup is cancelled with a tip.
                    DynamicObject closingEndMonth = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_closingendmonth", "yrpg_nowperiod", new QFilter[]{orgFilter, saleTeamFilter});
                    if (closingEndMonth == null){
                        this.getView().showTipNotification("请先维护当前组织的月末关账");
                        beforeF7SelectEvent.setCancel(true);
                    }else {
                        //获取到当前维护的会计期间的开始日期
                        DynamicObject period = closingEndMonth.getDynamicObject("yrpg_nowperiod");
                        Date beginDate = period.getDate("begindate");
                        QFilter beginFilter = new QFilter("begindate", ">=", beginDate);
                        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        // setFilter replaces the list filter instead of adding to it, so only the
                        // begin-date condition set here applies to the list.
                        formShowParameter.getListFilterParameter().setFilter(beginFilter);
                    }


                }
            }
        }
        //过滤课程
        if (name.equals("yrpg_commerce_course")){
            //仅显示 费用要素明细——费用项目——是否允许发票关联
            //销售团队
            DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            // The course lookup is narrowed only for team 01, using the expense item on the
            // current detail row. Other teams and rows without an expense item see all courses.
            if (saleTeam != null && saleTeam.getString("number").equals("01")){
                int index = this.getModel().getEntryCurrentRowIndex("yrpg_ebgt_authenticity");
                DynamicObject selectedData = this.getModel().getEntryRowEntity( "yrpg_ebgt_authenticity",index);
               //费用ID
                DynamicObject expense = selectedData.getDynamicObject("yrpg_ebgt_realcostelem1");
                if (expense != null){
                    //获取yrpg_commerce_course根据expense
                    DynamicObject[] cost = getCostElement(expense);
                    if (cost != null && cost.length>0){
                        //判断 yrpg_commerce_course 是否非空
                        Boolean toFilter = false;
                        //过滤课程id
                        for (DynamicObject dynamicObject : cost) {
                            DynamicObject yrpgCommerceCourse = dynamicObject.getDynamicObject("yrpg_commerce_course");
                            if (yrpgCommerceCourse != null){
                                toFilter = true;
                            }
                        }

                        if (toFilter){
                            //父类 number 不在parentNumberList 也过滤  List<String> numberList
                            List<String> parentNumberList = Arrays.stream(cost).filter(x -> x.getDynamicObject("yrpg_commerce_course") != null)
                                    .map(x -> x.getDynamicObject("yrpg_commerce_course")
                                    .getString("parent.number")).collect(Collectors.toList());
                            QFilter treeFilter = new QFilter("number", "in", parentNumberList);
                            //过滤销售团队和课程独有课程id
                            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                            List<Object> numberList = Arrays.stream(cost).filter(x -> x.getDynamicObject("yrpg_commerce_course") != null)
                                    .map(x -> x.getDynamicObject("yrpg_commerce_course")
                                    .getString("number")).collect(Collectors.toList());
                            QFilter filter = new QFilter("number", "in", numberList);
                            showParameter.getListFilterParameter().setFilter(filter);
                            showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
                        }
                    }
                }
            }
        }
        //过滤黑名单(不给报)
        if (name.equals("yrpg_ebgt_realcostelem1")){
            // Hides expense items flagged yrpg_bxleftnolook whose blocked-team list contains the
            // current sales team number. Without a sales team, the lookup is cancelled.
            DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (saleTeam != null){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter noLookFilter = new QFilter("yrpg_bxleftnolook", "=", true);
                //销售团队number
                List<Object> ids = new ArrayList<>();
                ids.add(saleTeam.getString("number"));
                QFilter saleTeamFilter = new QFilter("yrpg_bxnosaleteam.fbasedataid.number", "in", ids);
                DynamicObject[] treeBill = getExpense(new QFilter[]{noLookFilter, saleTeamFilter});

                if (treeBill != null && treeBill.length>0){
                    List<Object> numberList = Arrays.stream(treeBill).map(x -> x.getString("number")).collect(Collectors.toList());
                    // Uses not in on numbers, so every item outside the loaded set stays visible.
                    // When none is loaded, no tree filter is added.
                    QFilter treeFilter = new QFilter("number", "not in", numberList);
                    showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
                }
            }else {
                this.getView().showTipNotification("请先选择销售团队！");
                beforeF7SelectEvent.setCancel(true);
            }
        }
        //过滤成本部门
        if (name.equals("yrpg_ebgt_reentrycostdep")){
            //过滤部门：部门属于承担费用公司
            DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (saleTeam != null){
                //获取销售团队
                if (saleTeam.getString("number").equals("01")){
                    DynamicObject company = (DynamicObject) this.getModel().getValue("yrpg_costcompany");
                    if (company != null){
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        String companyLongName = "";
                        // 读取 承担公司
                        company = BusinessDataServiceHelper.loadSingle("bos_org",new QFilter[]{new QFilter("id","=",company.getLong("id"))} );
                        // 获取 公司的组织架构
                        DynamicObjectCollection  structure = company.getDynamicObjectCollection("structure");
                        // Takes the full name of the first structure entry in view 01. If there is
                        // none, companyLongName stays empty and the like filter matches every org
                        // with a view-01 structure.
                        for (Iterator iterator = structure.iterator(); iterator.hasNext();) {
                            DynamicObject dynamicObject = (DynamicObject)iterator.next();
                            if ("01".equals(dynamicObject.getDynamicObject("view").getString("number"))){
                                companyLongName = dynamicObject.getString("fullname");
                                break;
                            }
                        }
                        // 获取对应组织的长名称
                        QFilter qFilter = new QFilter("structure.fullname","like",  "%"+companyLongName+"%");
                        qFilter = qFilter.and(new QFilter("structure.view.number","=","01"));
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }else {
                        this.getView().showTipNotification("请先选择费用承担公司！");
                    }
                }
            }
        }

    }
    //根据费用id  获取yrpg_commerce_course id
    private DynamicObject[] getCostElement(DynamicObject expense) {
        // Returns the mapping records for the expense item's primary key, or null when there are
        // none, so callers check both null and length.
        QFilter qFilter = new QFilter("yrpg_costelement.id","=",expense.getPkValue());
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping", "yrpg_commerce_course", new QFilter[]{qFilter});
        if (bills!=null && bills.length>0){
            return bills;
        }else {
            return null;
        }
    }

    //根据过滤条件获取费用项目
    private DynamicObject[] getExpense(QFilter[] qFilter) {
        // Returns the expense items matching the given filters with only their number loaded, or
        // null when none match.
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_costelement", "number", qFilter);
        if (bills!=null && bills.length>0){
            return bills;
        }else{
            return null;
        }
    }

    /**
     * A button click on payername opens the payer lookup for the focused row's payer type. A click
     * on payeraccount opens the bank list for the chosen payer.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String fieldKey = control.getKey();
        switch (fieldKey) {
            case "payername" : //收款人
                selectPayer();
                break;
            case "payeraccount" : //收款账号
                selectAccountByPayer();
                break;
        }
    }

    /**
     * Handles the bank list opened by showBankInfo, which is matched by the action id
     * payeeaccountbank. Only the first selected row is used.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if("payeeaccountbank".equals(actionId)) {
            final Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                final ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
                EntryGrid entry = this.getControl("yrpg_accountentry");
                //-1表示单据头
                int rowIndex = -1;
                if (entry != null) {
                    // The account grid's focus row decides which row receives the bank data, and
                    // it is also the row getPayerType reads.
                    rowIndex = entry.getEntryState().getFocusRow();
                }
                String payerType = this.getPayerType();
                Object entryKey;
                // A CASORG list returns the account by its primary key. Supplier and customer
                // lists return it as an entry primary key, so the entry key is read for them.
                if(PayerTypeEnum.CASORG.getType().equals(payerType)){
                    entryKey = rowInfo.getPrimaryKeyValues()[0];
                }else {
                    entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                }
                AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getBankInfo(payerType, (Long) entryKey);
                PublicReimbursePayerAcctUtils.fillBankInfo(this.getModel(), accountInfo, rowIndex);
            }
        }
    }

    /**
     * 添加 针对收款款信息相关面板的修改逻辑
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the change set is handled, so a batch change to several rows
        // acts on the first row only.
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        switch (fieldKey) {
            case "payertype"://收款人类型
                // Changing the payer type wipes the previous payer and its account data in the
                // changed row.
                clearOldPayer(view, rowIndex, (String) newValue);
                break;
            case "payer":
                // The four payer fields share one handler, which maps the field name back to its
                // payer type.
                setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            case "customer":
                setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            case "casorg":
                setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            case "supplier":
                setAccountInfoByPayer(fieldKey, rowIndex);
                break;
            case "payername":
                String payerName = (String) newValue;
                payerNameChangeAction(payerName, rowIndex);
                break;
            case "payeraccount":
                String payeraccount = (String) newValue;
                if(payeraccount != null) {
                    // Removes all whitespace, so "6222 0000 1234" becomes "622200001234". A null
                    // value is left alone.
                    model.setValue("payeraccount", payeraccount.replaceAll("\\s",""), rowIndex);
                }
                break;
            case "paymode":
                if(newValue == null) {
                    return;
                }
                // A null payment mode returns early; otherwise the record's settlementtype decides
                // whether the account fields are wiped.
                String settlementtype = ((DynamicObject) newValue).getString("settlementtype");
                //现金支付，清空收款信息
                if("0".equals(settlementtype)){
                    //收款信息
                    PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccount02",null, rowIndex);
                    // Clears the five account fields of the same row; any other settlement type
                    // leaves them as they are.
                    PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccount01",null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccount",null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model,"payerbank",null, rowIndex);
                    PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccountname",null, rowIndex);
                }
                break;
            case "yrpg_ebgt_hdamount":
                DynamicObjectCollection accountEntry = this.getModel().getEntryEntity("yrpg_accountentry");
                // 只有一条收款账户信息时，关联金额将更新到金额中
                if(accountEntry.size()==1){
                    // Always writes row 0, whatever row raised the change. With two or more
                    // account rows, nothing is copied.
                    getModel().setValue("orireceiveamount",newValue,0);
                    getModel().setValue("receiveamount",newValue,0);
                    getModel().setValue("oriaccnotpayamount",newValue,0);
                    getModel().setValue("accnotpayamount",newValue,0);
                    getModel().setValue("oriaccbalamount",newValue,0);
                    getModel().setValue("accbalamount",newValue,0);
                }
                break;
            case "orireceiveamount":
                // Writes the new value back to the same field and to five sibling amounts of the
                // changed row, so all six stay equal.
                getModel().setValue("orireceiveamount",newValue,rowIndex);
                getModel().setValue("receiveamount",newValue,rowIndex);
                getModel().setValue("oriaccnotpayamount",newValue,rowIndex);
                getModel().setValue("accnotpayamount",newValue,rowIndex);
                getModel().setValue("oriaccbalamount",newValue,rowIndex);
                getModel().setValue("accbalamount",newValue,rowIndex);
                break;

            case "yrpg_ebgt_realexattot":
                DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                if (saleTeam != null){
                    // The plan line and id are read from the changed detail row, and the sum is
                    // recomputed across all detail rows of that plan. This runs only when a sales
                    // team is set.
                    String planLine = this.getModel().getValue("yrpg_ebgt_planline",rowIndex).toString();
                    String planId = this.getModel().getValue("yrpg_ebgt_planid",rowIndex).toString();
                    setJhhdamount(planLine, planId, "yrpg_ebgt_realexattot", "yrpg_apport_jhhdamount");
                }
                break;
            case "yrpg_ebgt_realexpamount":
                DynamicObject saleTeam1 = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                if (saleTeam1 != null){
                    String planLine = this.getModel().getValue("yrpg_ebgt_planline",rowIndex).toString();
                    String planId = this.getModel().getValue("yrpg_ebgt_planid",rowIndex).toString();
                    // The plan pair is checked for emptiness here, as it also is inside
                    // setJhhdamount.
                    if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)){
                        setJhhdamount(planLine, planId, "yrpg_ebgt_realexpamount", "yrpg_apport_amount");
                    }
                }
                break;
            case "yrpg_costcompany":
                //改变承担费用公司, 成本部门清空
                DynamicObject thisSaleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                if(thisSaleTeam != null) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("yrpg_ebgt_authenticity");
                    for(DynamicObject row : entryEntity) {
                        // set() on each row avoids further change events. Every detail row's cost
                        // department is cleared because the department filter depends on the
                        // paying company.
                        row.set("yrpg_ebgt_reentrycostdep",null);
                    }
                    this.getView().updateView("yrpg_ebgt_authenticity");
                }
                break;
            case "yrpg_ebgt_saleteam":
                //设置部门
                DynamicObject newValue1 = (DynamicObject) newValue;
                if (newValue1 != null){
                    // Applies the same office derivation as afterCreateNewData when the team
                    // becomes 03 or 04. Other teams, or no applier, keep the current office.
                    if (newValue1.getString("number").equals("04")  || newValue1.getString("number").equals("03")){
                        DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
                        if (applier != null){
                            QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
                            QFilter enableQFilter = new QFilter("enable", "=",true);
                            QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=",false);
                            DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{qFilter, isPartJobQFilter,enableQFilter});
                            //获取到人员表体entryentity数据
                            if (userDynamicObjects != null) {
                                DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                                if (entryentity != null) {
                                    for (DynamicObject entryentityDynamicObject : entryentity) {
                                        //获取到ispartjob数据,判断是否为兼职，true-兼职，false-非兼职
                                        if (!entryentityDynamicObject.getBoolean("ispartjob")) {
                                            //获取到dpt数据
                                            DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                                            if (dpt != null) {
                                                //行政组织
                                                QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                                                QFilter partNameQFilter1 = new QFilter("number","like","%MR%");
                                                DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter,partNameQFilter1});
                                                if (adminOrgDynamicObject != null) {
                                                    //管理组织
                                                    DynamicObject OrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});
                                                    if (OrgDynamicObject != null) {
                                                        this.getView().getModel().setValue("yrpg_ebgt_office", OrgDynamicObject.getLong("id"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                break;
        }
    }


    /**
     * Reads payertype from the account row that has focus, which is the row the payer buttons and
     * the bank callback act on.
     */
    protected String getPayerType() {
        EntryGrid entry = this.getControl("yrpg_accountentry");
        int rowIndex  = entry.getEntryState().getFocusRow();
        return (String) this.getModel().getValue("payertype", rowIndex);
    }
    /**
     * Opens the F7 of the basedata field that matches the row's payer type by simulating a click.
     * A blank type shows a tip; OTHER, or a type string that PayerTypeEnum does not recognise,
     * opens nothing.
     */
    private void selectPayer() {
        String payerType = this.getPayerType();
        if(StringUtils.isBlank(payerType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择收款人类型。", "AbstractPublicRBSReceivePlugin_0",
                    "fi-er-formplugin", new Object[0]));
        }else {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
            if(payerTypeEnum != null){
                BasedataEdit basedataEdit = null;
                switch(payerTypeEnum){
                    case SUPPLIER:
                        basedataEdit = this.getControl("supplier");
                        break;
                    case CUSTOMER:
                        basedataEdit = this.getControl("customer");
                        break;
                    case CASORG:
                        basedataEdit = this.getControl("casorg");
                        break;
                    case PAYER:
                        basedataEdit = this.getControl("payer");
                        break;
                    case OTHER:
                        return;
                }
                if(basedataEdit!=null)
                    basedataEdit.click();
            }
        }
    }


    /**
     * 按钮事件 触发 根据收款人类型，营销组织，收款账号或收款人等查询相应的账号信息
     */
    private void selectAccountByPayer() {
        // PAYER and OTHER return at once. Supplier, customer and casorg require a chosen payer,
        // whose primary key is passed to showBankInfo.
        String payerType = this.getPayerType();
        if(StringUtils.isBlank(payerType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择收款人类型。", "ExpenseConnectInvoiceBillPlugin", "slm-ebgt-formplugin"));
        }else {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
            if (payerTypeEnum != null) {
                DynamicObject payer = null;
                switch (payerTypeEnum) {
                    case SUPPLIER:
                        payer = (DynamicObject) this.getModel().getValue("supplier");
                        break;
                    case CUSTOMER:
                        payer = (DynamicObject) this.getModel().getValue("customer");
                        break;
                    case CASORG:
                        payer = (DynamicObject) this.getModel().getValue("casorg");
                        break;
                    case PAYER:
                    case OTHER:
                        return;
                }
                // Reached only for supplier, customer and casorg, so a missing payer always shows
                // the error here.
                if (payer == null && payerTypeEnum != PayerTypeEnum.PAYER) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "ExpenseConnectInvoiceBillPlugin", "slm-ebgt-formplugin"));
                    return;
                }

                if (payer != null) {
                    showBankInfo(payerType, (Long) payer.getPkValue());
                }
            }
        }

    }

    /**
     * Wipes every payer reference in one row and, unless the new type is OTHER, its account fields
     * as well; rowIndex -1 addresses the bill header. beginInit and endInit bracket the writes, so
     * they run in the model's init mode.
     */
    public static void clearOldPayer(IFormView view, Integer rowIndex, String payerType){
        IDataModel model = view.getModel();

        model.beginInit();
        // Fields are cleared only if the model defines them, so a form without supplier, customer
        // or casorg does not fail here.
        IDataEntityProperty property = model.getProperty("supplier");
        if(property != null) {
            PublicReimbursePayerAcctUtils.setValueDIY(model,"supplier",null, rowIndex);
        }

        property = model.getProperty("customer");
        if(property != null) {
            PublicReimbursePayerAcctUtils.setValueDIY(model,"customer",null, rowIndex);
        }

        property = model.getProperty("casorg");
        if(property != null) {
            PublicReimbursePayerAcctUtils.setValueDIY(model,"casorg", null, rowIndex);
        }

        property = model.getProperty("payername");
        if(property != null) {
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payername", null, rowIndex);
        }

        PublicReimbursePayerAcctUtils.setValueDIY(model,"payer", null, rowIndex);

        // The two extra account fields are cleared only for entry rows, and are skipped for the
        // header.
        if(rowIndex != -1) {
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccount02", null, rowIndex);
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccount01", null, rowIndex);
        }

        // For OTHER, the typed payer name and account data are kept, so switching to a free-typed
        // payer does not erase what the user entered.
        if(!PayerTypeEnum.OTHER.getType().equals(payerType)) {
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payername",null, rowIndex);
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccount",null, rowIndex);
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payerbank",null, rowIndex);
            PublicReimbursePayerAcctUtils.setValueDIY(model,"payeraccountname",null, rowIndex);
        }
        // Entry rows refresh field by field, while the header refreshes the whole view.
        if(rowIndex >=0) {
            updateView(view, rowIndex, "supplier", "customer", "casorg", "payer",
                    "payeraccount01", "payeraccount02", "payername", "payeraccount",
                    "payerbank", "payeraccountname");
        }else {
            view.updateView();
        }
        model.endInit();
    }

    /**
     * Refreshes each listed field that has a control at rowIndex. An out-of-range row is logged,
     * and the remaining fields are still refreshed.
     */
    public static void updateView(IFormView view, int rowIndex, String... fields) {
        for(String field : fields) {
            if(view.getControl(field) != null) {
                try {
                    view.updateView(field, rowIndex);
                } catch(IndexOutOfBoundsException e) {
                    log.error("在更新" + field + "字段时出错, rowIndex=" + rowIndex, e);
                }
            }
        }

    }

    /**
     * Decides whether a typed payer name still matches the selected payer. When it does not, the
     * row is switched to payer type OTHER, and its payer references and account fields are
     * cleared.
     */
    private void payerNameChangeAction(String payerName, int rowIndex) {
        IDataModel thisModel = this.getModel();
        Object payerType = PublicReimbursePayerAcctUtils.getValueDIY(thisModel,"payertype", rowIndex);
        // Nothing happens when the row has no payer type or an unrecognised one.
        if(payerType == null) {
            return;
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType.toString());
        if(payerTypeEnum == null) {
            return;
        }
        DynamicObject payer = null;
        switch(payerTypeEnum) {
            case SUPPLIER:
                payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel,"supplier", rowIndex);
                break;
            case CUSTOMER:
                payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel,"customer", rowIndex);
                break;
            case CASORG:
                payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel,"casorg", rowIndex);
                break;
            case PAYER:
                payer = (DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thisModel,"payer", rowIndex);
                break;
            case OTHER:
                // For OTHER, the typed name becomes the account name and the limit info is
                // cleared; no comparison is needed.
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"payeraccountname",payerName, rowIndex);
                PayeeServiceHelper.clearLimitInfo(this.getModel());
                return;
        }

        boolean isOther = false;
        DynamicObject payMode = (DynamicObject) thisModel.getValue("paymode", rowIndex);
        String settlementtype = null;
        if(payMode != null) {
            settlementtype = payMode.getString("settlementtype");
        }

        // A known type with no selected payer is treated as a free-typed payer.
        if(payer == null && ! payerTypeEnum.getType().equals(PayerTypeEnum.OTHER.getType())) {
            isOther = true;
        }

        if(payer != null) {
            //判断是否需要改变为其他收款人
            String payerStr;
            if(payerTypeEnum == PayerTypeEnum.PAYER) {
                // Payer records are compared against outpayer, and the other kinds against their
                // localized name. For payer records the account name is also copied unless the
                // settlement type is "0".
                payerStr = payer.getString("outpayer");
                //如果为现金支付方式，不赋值payeraccountname
                if(settlementtype == null || !"0".equals(settlementtype)) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"payeraccountname", payer.get("payeraccountname"), rowIndex);
                }
            } else {
                payerStr = payer.getLocaleString("name") == null?null:payer.getLocaleString("name").getLocaleValue();
            }

            // The comparison trims and ignores case, so " abc " matches "ABC". Any other
            // difference marks the row as OTHER.
            if(!StringUtils.equalsIgnoreCase(StringUtils.trim(payerStr), StringUtils.trim(payerName))) {
                isOther = true;
            }
        }

        if(isOther) {
            // An empty name leaves the payer type unchanged, but the references and account fields
            // below are still cleared.
            if (!StringUtils.isEmpty(payerName)){
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payertype", PayerTypeEnum.OTHER.getType(), rowIndex);
                if(settlementtype == null || !"0".equals(settlementtype)) {
                    PublicReimbursePayerAcctUtils.setValueDIY(thisModel, "payeraccountname", payerName, rowIndex);
                }
            }
            // References and account fields are cleared in init mode, and the full refresh at the
            // end shows the result.
            thisModel.beginInit();
            IDataEntityProperty property = thisModel.getProperty("supplier");
            if(property != null) {
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"supplier",null, rowIndex);
            }

            property = thisModel.getProperty("customer");
            if(property != null) {
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"customer",null, rowIndex);
            }

            property = thisModel.getProperty("casorg");
            if(property != null) {
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"casorg",null, rowIndex);
            }

            property = thisModel.getProperty("payeraccount");
            if(property != null) {
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"payeraccount",null, rowIndex);
            }

            property = thisModel.getProperty("payeraccountname");
            if(property != null) {
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"payeraccountname",null, rowIndex);
            }

            property = thisModel.getProperty("payerbank");
            if(property != null) {
                PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"payerbank",null, rowIndex);
            }

            PublicReimbursePayerAcctUtils.setValueDIY(thisModel,"payer",null, rowIndex);

            thisModel.endInit();

            this.getView().updateView();
        }
    }


    /**
     * 收款人变更后，带出收款人的默认银行账号
     */
    protected void setAccountInfoByPayer(String payerKindName, Integer rowIndex) {
        // Maps the changed field name to its payer type. An unknown field name shows an error with
        // the 1-based row number, so index 0 reports row 1.
        IDataModel thismodel = this.getModel();
        String payerType = null;
        switch (payerKindName) {
            case "supplier":
                payerType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case "customer":
                payerType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case "casorg":
                payerType = PayerTypeEnum.CASORG.getType();
                break;
            case "payer":
                payerType = PayerTypeEnum.PAYER.getType();
                break;
        }

        if (payerType == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("收款信息第%s行收款人类型为空",
                    "ExpenseConnectInvoiceBillPlugin",
                    "slm-ebgt-formplugin"), rowIndex + 1));
            return;
        }

        IPageCache thisPageCache  = this.getPageCache();
        //缓存收款人类型
        thisPageCache.put("payertype", payerType);

        // The type is set and the rival payer fields are cleared in init mode, before the chosen
        // payer's data is read below.
        thismodel.beginInit();
        PublicReimbursePayerAcctUtils.setValueDIY(thismodel,"payertype", payerType, rowIndex);
        PublicReimbursePayerAcctUtils.updateViewDIY(this.getView(), "payertype", rowIndex);
        clearOtherPayer(payerType, rowIndex);
        thismodel.endInit();

        // Supplier, customer and casorg payers copy their localized name into payername and fill
        // the default bank info for their type and id.
        if(!payerKindName.equalsIgnoreCase("payer")) {
            DynamicObject payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel,payerKindName,rowIndex);
            if(payer == null) {
                PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"payername",null, rowIndex);
            } else{
                Object payerId = payer.getPkValue();
                String payerName = ((DynamicObject)PublicReimbursePayerAcctUtils.getValueDIY(thismodel,payerKindName,rowIndex)).getLocaleString("name").getLocaleValue();
                if(payerId == null) {
                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"payername",null, rowIndex);
                } else{
                    if(StringUtils.isBlank(payerName)) {
                        // A payer with a blank name shows an error and payername is set to null,
                        // but the bank info is still filled.
                        this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员检查该收款人信息是否正确维护。", "ExpenseConnectInvoiceBillPlugin", "fi-er-formplugin"));
                        payerName = null;
                    }

                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"payername",payerName, rowIndex);
                    AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType, (Long)payerId);
                    PublicReimbursePayerAcctUtils.fillBankInfo(thismodel, accountInfo, rowIndex);
                }
            }
        } else{
            DynamicObject payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel,payerKindName,rowIndex);
            if(payer == null) {
                PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"payername",null, rowIndex);
            } else{
                // A payer record holds the underlying person under the key payer. That id keys the
                // default account, which fillAccountEntry copies into the row.
                Object payerId = payer.getDynamicObject("payer").get("id");
                DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount((Long) payerId);
                CoreBaseBillServiceHelper.fillAccountEntry(thismodel, rowIndex,defaultAccount);

            }
        }

    }

    /**
     * Opens the bank-account list for supplier, customer or casorg payers with callback id
     * payeeaccountbank, which closedCallBack handles. PAYER and OTHER open nothing.
     */
    private void showBankInfo(String payerEntityType, Long payerId) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
        ListShowParameter lsp = null;
        switch (payerTypeEnum) {
            case SUPPLIER:
                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
                break;
            case CUSTOMER:
                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
                break;
            case CASORG:
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId);
                break;
            case PAYER:
                break;
            case OTHER:
                break;
        }
        if(lsp != null){
            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccountbank");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }

    /**
     * @param payerType 是哪一种收款人
     */
    private void clearOtherPayer(String payerType, int rowIndex) {
        // Clears the payer field of each type in payerTypeArray other than payerType, compared
        // ignoring case. For a supplier type, for example, it clears customer, casorg and payer.
        List<String> payerTypeList = new ArrayList<>();
        String[] types = payerTypeArray;
        int count = types.length;

        for(int index = 0; index < count; ++index) {
            String property = types[index];
            if (!StringUtils.equalsIgnoreCase(payerType, property)) {
                payerTypeList.add(property);
            }
        }

        Iterator typeIterator = payerTypeList.iterator();

        while(typeIterator.hasNext()) {
            String payerTypeTemp = (String)typeIterator.next();
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property;
            switch(payerTypeEnum) {
                case SUPPLIER:
                    property = this.getModel().getProperty("supplier");
                    if(property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"supplier",null, rowIndex);
                    }
                    break;
                case CUSTOMER:
                    property = this.getModel().getProperty("customer");
                    if(property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"customer",null, rowIndex);
                    }
                    break;
                case CASORG:
                    property = this.getModel().getProperty("casorg");
                    if(property != null) {
                        PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"casorg",null, rowIndex);
                    }
                    break;
                case PAYER:
                    // Payer is cleared without checking that the property exists, unlike the other
                    // three kinds.
                    PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(),"payer",null, rowIndex);
                    break;
                case OTHER:
                    return;
            }
        }

    }

}
