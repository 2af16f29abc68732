/*
 * Adds mobile invoice import to a daily expense reimbursement bill, built on an abstract base
 * class that runs the import flow and calls back into the overrides here for the pre-import
 * service, bill type, expense-entry service and entry keys. Lifecycle hooks refresh the invoice
 * labels, the expense amount and which controls are visible. Click handlers switch the
 * "invoiceentry" card entry between a delete mode, where each row shows its delete image, and a
 * normal mode, where those images are hidden. closedCallBack takes the data returned by the
 * invoice-cloud import page or by a child page, and most of its paths end by recomputing the
 * invoice count and total from the model's current rows.
 */
package yrpg.slm.ebgt.plugin.mob;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.CreateExpenseItemEntryServiceImpl;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErCommonUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.IInvoiceService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceEvent;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoicePluginUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ItemFrom;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MappingItemWithOrgInvoiceServiceImp;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.SimpleXhInvoiceVO;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.AbstractImportInvoiceForReimMobBillPlugin;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.CommonViewControlUtil;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.DailyReimburseBeforeImportInvoiceServiceImpl;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.MobShowUtils;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.ShowInvoiceCloudPageUtil;

/**
 * @ClassName: yrpg.slm.ebgt.plugin.mob.ImportInvoiceForDailyReimMobBillPlugin
 * @Description: 日常费用报销单导入发票插件（移动端）
 **/
public class ImportInvoiceForDailyReimMobBillPlugin extends AbstractImportInvoiceForReimMobBillPlugin {
    /**
     * Logs the raw JSON returned by the invoice cloud and the case where there are no serial
     * numbers to show.
     */
    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobBillPlugin.class);

    @Override
    public DailyReimburseBeforeImportInvoiceServiceImpl getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // A new service is built on each call and handed this form's current data model, so the
        // pre-import checks work on the bill as it is now.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Tells the shared mapping logic that imported invoices map to expense items on this bill.
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The base initialisation runs first, then delete mode is reset, a bill number is filled
        // in when missing and the count and amount labels are filled.
        super.afterCreateNewData(e);
        //隐藏图片删除
        hideImage();

        //对于单据编号没值的，需要补一个值
        ErCommonUtils.genBillIdIfNotExist(this.getModel());
        //更新发票总数和发票总金额
        putInvoiceCountAndAmount();
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();

        // After the base view refresh, shows the expense entry, the flex panels and the control
        // info before the labels and amounts are recomputed.
        getView().setVisible(true, "yrpg_ebgt_authenticity", "yrpg_expenseflex", "yrpg_expense_al", "reimbursecontrolinfo");
        //更新发票上标签
        InvoicePluginUtils.updateInvoiceLabel(getView());

        CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());

        //发票云控件，是否可用
        MobShowUtils.updateInvoiceCloudEnable(this.getModel(), this.getView());

        //根据组织是否启用自动影像而判定是否显示当前的自动识别影像按钮
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        //创建处理费用分录的类
        CreateExpenseItemEntryServiceImpl createExpenseItemEntryServiceImpl = new CreateExpenseItemEntryServiceImpl(invoiceContext, this.getModel(), isOrgOffset());
        // The service receives the shared invoice context, this model and the organisation offset
        // flag from the base class.
        return createExpenseItemEntryServiceImpl;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions from the invoice entry matter here; both the invoice label and the
        // expense amount are recomputed from the remaining rows.
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            //发票删除后，标签需要更新
            InvoicePluginUtils.updateInvoiceLabel(getView());
            CommonViewControlUtil.setExpenseAmount(getModel(), getView());
        }
    }

    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            //发票删除后，标签需要更新
            InvoicePluginUtils.updateInvoiceLabel(getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The invoice label depends on the bill currency, so a currency change triggers a refresh.
        if ("currency".equals(propName)) {
            //币别变化后，标签需要更新
            InvoicePluginUtils.updateInvoiceLabel(getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //每次绑定数据以后，更新下标签
        InvoicePluginUtils.updateInvoiceLabel(getView());
        CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        // Registers this plugin with the invoice-cloud page helper each time data is bound.
        ShowInvoiceCloudPageUtil.registCheckback(this);

        //隐藏图片删除
        hideImage();
        //更新发票总数和发票总金额
        putInvoiceCountAndAmount();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These keys are routed to beforeClick and click below.
        this.addClickListeners("image_invoice", "yrpg_deletet", "yrpg_lbl_invoicecount", "yrpg_imageapdelete1",
                "yrpg_invoice","yrpg_labelapdone","yrpg_mbaritemap1","yrpg_imageapdelete");
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Runs before a row's delete image takes effect and adjusts the grid selection, so that
        // the delete acts on a row index that exists.
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if ("yrpg_imageapdelete1".equals(key)) {
                DynamicObjectCollection invoiceentry = getView().getModel().getEntryEntity("invoiceentry");
                //发票分录控件
                EntryGrid expenseEntryGrid = (EntryGrid) this.getView().getControl("yrpg_invoiceentry");
                //原系统已经选中的行信息
                int[] selectRows = expenseEntryGrid.getSelectRows();
                //没有选中行时，选中第一行
                if (selectRows.length <= 0) {
                    // With nothing selected, row 0 becomes the target.
                    expenseEntryGrid.selectRows(0);
                } else if (selectRows.length > 0) {
                    // The last entry of the selection array is taken. For example, a selection of
                    // {1, 3} gives row 3.
                    int selectRow = selectRows[selectRows.length - 1];
                    //选中最后一个已选中的行
                    expenseEntryGrid.selectRows(selectRow);
                    //而删除最后一行会造成，没有可选中的行，所以我这里需要主动选择上一行的数据
                    if (selectRow >= invoiceentry.size()) {
                        // Clamps an index past the end to the last row. With 3 rows, a selected
                        // index of 3 becomes 2.
                        expenseEntryGrid.selectRows(invoiceentry.size() - 1);
                    }
                    if (selectRow < 0) {
                        //设置选中时，选中第一行的数据
                        expenseEntryGrid.selectRows(0);
                    }
                }
                //重新设置序号
                for (int i = 0; i < invoiceentry.size(); i++) {
                    // Renumbers seq from 1 in collection order, so that row i carries seq i+1.
                    invoiceentry.get(i).set("seq", i + 1);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");

        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            // Enters delete mode: swaps the delete button for the done label and shows the delete
            // image on every invoice row.
            if ("yrpg_deletet".equals(key)) {
                deleteVisible();
                //获取单据体控件
                CardEntry accountCard = (CardEntry) this.getView().getControl("yrpg_invoiceentry");
                int accountEntrySize = this.getModel().getEntryRowCount("invoiceentry");
                for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                    accountCard.setChildVisible(true, rowIndex, new String[]{"yrpg_imageapdelete1"});
                }
            } else if ("yrpg_labelapdone".equals(key)) {
                // Leaves delete mode: the reverse of the branch above, hiding every row's delete
                // image.
                doneVisible();
                //获取单据体控件
                CardEntry accountCard = (CardEntry) this.getView().getControl("yrpg_invoiceentry");
                int accountEntrySize = this.getModel().getEntryRowCount("invoiceentry");
                for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                    accountCard.setChildVisible(false, rowIndex, new String[]{"yrpg_imageapdelete1"});
                }
            } else if ("image_expense_delete".equals(key)) {
                // Redraws the invoice card entry so that it reflects the model.
                this.getView().updateView("yrpg_invoiceentry");
            } else if ("yrpg_mbaritemap1".equals(key)) {
                hideImage();
            } else if ("yrpg_mbaritemap2".equals(key)) {
                hideImage();
            } else if ("yrpg_imageapdelete1".equals(key)) {
                // A row delete click changes the invoice rows, so the count and total are
                // recomputed.
                putInvoiceCountAndAmount();
            }
            // The image_invoice key does nothing here. The count label opens the full invoice
            // list, using the invoice-cloud config of the cost company, and yrpg_invoice (in any
            // letter case) starts a mobile import.
            if(!StringUtils.equals(key,"image_invoice")) {
                if (StringUtils.equals(key, "yrpg_lbl_invoicecount")) {
                    List<String> serialNos = this.getAllSerialNos();
                    ShowInvoiceCloudPageUtil.showAllInvoiceList(this, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())), serialNos);
                } else if ("yrpg_invoice".equalsIgnoreCase(key)) {
                    importInvoiceMob(key);
                }
            }
        }
    }
    private void hideExpenseImage() {
        this.getView().setVisible(true,"yrpg_expense_delete");
        this.getView().setVisible(false,"yrpg_expense_done");
        CardEntry metaEntry = (CardEntry) this.getControl("yrpg_ebgt_authenticity");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        for(int i=0;i<entry.size();i++){
            metaEntry.setChildVisible(false, i,"yrpg_imageapdelete");
        }
    }

    /**
     * Normal mode: the delete button is visible and the done label is hidden.
     */
    private void doneVisible() {
        this.getView().setVisible(true,"yrpg_deletet");
        this.getView().setVisible(false,"yrpg_labelapdone");
    }

    /**
     * Delete mode: the done label is visible in place of the delete button.
     */
    private void deleteVisible() {
        this.getView().setVisible(false,"yrpg_deletet");
        this.getView().setVisible(true,"yrpg_labelapdone");
    }

    /**
     * Returns the form to normal mode and hides the delete image on every current invoice row; it
     * is called on create, on bind and from the menu bar items.
     */
    private void hideImage() {
        //隐藏删除按钮
        doneVisible();
        CardEntry metaEntry = (CardEntry) this.getControl("yrpg_invoiceentry");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("invoiceentry");
        for(int i=0;i<entry.size();i++){
            metaEntry.setChildVisible(false, i,"yrpg_imageapdelete1");
        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        // The key of the expense entry that the base class reads and writes imported expense items
        // into.
        return "yrpg_ebgt_authenticity";
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // Null and empty lists both end here without opening any page.
        if (serialNos == null || serialNos.isEmpty()) {
            log.info("发票序列号为空, 不需要查看发票");
            return;
        }
        // The config is looked up from the cost company's key on every call, and the list opens in
        // the mini-program page variant.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        //1 首先删除“发票”单据体的分录
        int invoiceHeadCount = getModel().getEntryRowCount("invoiceentry");
        // Builds every row index, so 3 rows give {0, 1, 2} and the whole invoice entry is cleared.
        int[] rowIndexs = IntStream.range(0, invoiceHeadCount).toArray();
        this.getModel().deleteEntryRows("invoiceentry", rowIndexs);

        //2 删除来源为发票云的费用分录
        DynamicObjectCollection expenseItemEntryDOs = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        //找到需要删除的费用分录序号
        List<Integer> needDelExpenseItemRowIndexs = new ArrayList<>();
        // Collects, in ascending order, the indices of the expense rows whose itemfrom equals the
        // invoice-cloud source value; rows entered by hand stay.
        for (int row = 0; row < expenseItemEntryDOs.size(); row++) {
            DynamicObject expenseItemEntryDO = expenseItemEntryDOs.get(row);
            String itemFrom = expenseItemEntryDO.getString("itemfrom");
            if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                needDelExpenseItemRowIndexs.add(row);
            }
        }

        // Skips the delete call when nothing matched, so deleteEntryRows is never passed an empty
        // index array.
        if (!expenseItemEntryDOs.isEmpty() && !needDelExpenseItemRowIndexs.isEmpty()) {
            int[] deletedIndexs = needDelExpenseItemRowIndexs.stream().mapToInt(i -> i).toArray();
            this.getModel().deleteEntryRows("yrpg_ebgt_authenticity", deletedIndexs);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Result of the mobile invoice import page; only a JSONObject payload is parsed.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());

                //处理返回给我的发票数据
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // Invoice rows are processed only when the returned invoice list is non-empty;
                // attachments are handled further down either way.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    //如果错误，直接不需要处理后面的
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                        // When handleXhInvoice reports failure, the buttons are refreshed and the
                        // method returns at once, skipping attachment saving and the count and
                        // amount update.
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }
                // Attachments from the same payload are saved even when it carried no invoices.
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());


            } else {
                //当是开发环境时，需要打开模拟数据的按钮
                if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    // Loads simulated return data, only when both the intranet flag and the mobile
                    // simulator flag are set.
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }
            log.info("导入发票，刷新按钮控件");
            //刷新按钮
            invoiceDeletePageRule(isDeleting());
        }
        // A separate check rather than an else-if; this action id belongs to the child page, which
        // returns a map holding an edited dataEntity.
        if(Objects.equals(actionId, "yrpg_reimbursement_app_yw")){
            Object returnData = event.getReturnData();
            if(returnData instanceof Map){
                HashMap returnMap = (HashMap)returnData;
                DynamicObject dataEntity = (DynamicObject )returnMap.get("dataEntity");
                DynamicObject dynamicObject = dataEntity;
                DynamicObjectCollection yrpgEbgtAuthenticity = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                // Replaces this bill's expense entry collection with the one from the returned
                // entity.
                getModel().getDataEntity(true).set("yrpg_ebgt_authenticity",yrpgEbgtAuthenticity);

            }
            // Handles the attachments deleted on the child page, then hides every row delete
            // image, which leaves the invoice entry in normal mode.
            InvoicePluginUtils.handleDeleteAttachment(this,new InvoiceEvent<>(event));
            CardEntry metaEntry = (CardEntry )this.getControl("yrpg_invoiceentry");
            DynamicObjectCollection entry = this.getModel().getEntryEntity("invoiceentry");
            for(int i=0;i<entry.size();i++){
                metaEntry.setChildVisible(false, i,"yrpg_imageapdelete1");
            }
        }
        //更新发票张数和发票合计金额
        putInvoiceCountAndAmount();
    }

    /**
     * Sums totalamount over the current invoice rows and writes the row count and the total into
     * the two labels. For example, rows of 12.50 and 7.50 sum to 20.00, which stripTrailingZeros
     * and toPlainString turn into "20", while 12.30 becomes "12.3".
     */
    private void putInvoiceCountAndAmount() {
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs =  dataEntity.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoiceEntryDO : invoiceEntryDOs) {
            amount=amount.add(invoiceEntryDO.getBigDecimal("totalamount"));
        }
        String amountstr = amount.stripTrailingZeros().toPlainString();
        // A zero sum, including an empty entry, is shown as "0.00" instead of the "0" that the
        // stripped form would give.
        if(amount.compareTo(BigDecimal.ZERO)==0){
            amountstr="0.00";
        }
        Label countLab=(Label)this.getView().getControl("yrpg_lbl_invoicecount");
        Label amountLab = (Label)this.getView().getControl("yrpg_labelapamountt");
        int size = invoiceEntryDOs.size();
        // The count is the number of rows, whatever their amounts, so a row with amount 0 still
        // counts.
        countLab.setText(String.valueOf(size));
        amountLab.setText("￥ "+amountstr);
    }

    @Override
    protected String getClickKey() {
        // Gives the base class the key of the add-invoice button.
        return "btn_add_invoice";
    }
}
