/*
 * Mobile bill plugin that turns invoices returned from the invoice cloud into invoice entry rows
 * and keeps the automapinvoice control in step with them. processInvoiceVO builds an ordered chain
 * of invoice services unless the subclass's check vetoes it. closedCallBack parses the mobile
 * return data, passes the invoices to handleXhInvoice and only then saves attachments. Deleting
 * rows on the invoice or expense entries clears stale expense–invoice links, and binding or
 * loading data re-evaluates whether automapinvoice may be used. The empty overrides replace the
 * inherited handlers, so the parent's handling of those events does not run here.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.IInvoiceService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceEvent;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceMobClientInterface;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoicePluginUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.OffsetAmountInvoiceServiceImpl;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.PubReimburseBeforeImportInvoiceServiceImpl;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.SimpleXhInvoiceVO;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;

public abstract class AbstractImportInvoiceNonautoMobBillPlugin extends AbstractImportInvoiceNonautoBillPlugin implements InvoiceMobClientInterface {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceNonautoMobBillPlugin.class);
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // The duplicate-removal service is obtained before the check, but it is registered only
        // when check returns false.
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // If check returns true, the whole import pipeline is skipped and no service is added for
        // this context.
        if (!this.check(invoiceContext)) {
            IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
            // When the page cache entry supplementinvoice is exactly "true", the copy service is
            // switched into supplement mode. The cast is valid because the instance is created as
            // that class on this line.
            IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, this.getView().getEntityId());
            /*****mob自定义参数，控制发票是否做为补单发票处理****/
            if ("true".equals(this.getPageCache().get("supplementinvoice"))) {
                ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
            }
            IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
            IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getView());
            IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
            // Services are handed over in this order: duplicate removal, pre-handling, copying the
            // VO into entry objects, amount offset, pre-import handling, and finally entry
            // creation.
            this.addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, beforeImportInvoiceService, createInvoiceEntryServiceImpl);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting from invoiceentry re-evaluates whether automapinvoice is enabled.
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
        }
        // autoMapInvoice is fixed at false, so the clear below runs whenever the deleted row
        // belongs to invoiceentry, yrpg_ebgt_authenticity or yrpg_realaffiliations.
        boolean autoMapInvoice = false;
        if (Arrays.asList("invoiceentry",
                "yrpg_ebgt_authenticity", "yrpg_realaffiliations").contains(name) &&
                autoMapInvoice == false) {
            RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView());
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }


    @Override
    public void afterBindData(EventObject e) {
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
    }

    protected abstract BillOfInvoice getBillOfInvoice();
    /**
     * Returning true makes processInvoiceVO skip building the invoice service chain.
     */
    protected abstract boolean check(InvoiceContext invoiceContext);


    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void click(EventObject evt) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {

    }

    public void flexBeforeClosed(FlexBeforeClosedEvent e){

    }

    @Override
    public void afterLoadData(EventObject e) {

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

    }

    @Override
    protected void loadAfterProcessUpdateView() {
        // Once invoiceentry holds any row, automatic invoice mapping is disabled after loading.
        if (checkBeforeRelate("invoiceentry")) {
            getView().setEnable(false, "automapinvoice");
        }
    }


    // 指定分录中已有数据行时返回 true。
    protected boolean checkBeforeRelate(String entry) {
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        return collection.size() > 0;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The parent handler runs first, for every action id.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the mobile invoice-import callback is handled below; other ids go straight to the
        // attachment-deletion step.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            //先处理发票再处理附件。
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                // The return data is round-tripped through a JSON string to bind it to
                // SimpleXhInvoiceVO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // Attachments are saved when there are no invoices at all or when handleXhInvoice
                // reports success. For example, an empty invoiceData list with two attachments
                // still saves both.
                if ((simpleXhInvoiceVO.getInvoiceData() == null || simpleXhInvoiceVO.getInvoiceData().isEmpty())
                        || handleXhInvoice(this, simpleXhInvoiceVO, getModel())) {
                    // 发票及附件都进行处理成功后再去保存附件
                    InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
                } else {
                    // When invoice handling fails, the page rule is applied and the method returns
                    // early, skipping handleDeleteAttachment.
                    invoiceDeletePageRule(isDeleting());
                    return;
                }
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }
            log.info("导入发票，刷新按钮控件");
            // This line is reached after successful handling or after the non-JSON path, so the
            // page rule is refreshed in both cases.
            invoiceDeletePageRule(isDeleting());
        }
        // Runs for every action id except on the failed-import early return above.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }
}
