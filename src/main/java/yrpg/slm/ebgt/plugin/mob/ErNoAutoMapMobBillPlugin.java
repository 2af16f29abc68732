/*
 * Extends the invoice-import mobile bill plugin so the user can open the invoice–expense relate
 * pop-up and apply its result to the bill. Clicking the relate label checks that expense and
 * invoice entries have rows, gives every unsaved row a generated id, and shows the pop-up floating
 * with a close callback keyed by its form id. closedCallBack hands the returned expense and
 * invoice id lists to the relate util to link them. The plugin also sets needsuppleinvoice to "0"
 * when automapinvoice turns on and refreshes the invoice label after loading.
 */
package yrpg.slm.ebgt.plugin.mob;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MappingItemWithOrgInvoiceServiceImp;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.AbstractImportInvoiceNonautoMobBillPlugin;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.BillOfInvoice;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.InvoicePluginUtils;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.RelateExpenseOrTripItemAndInvoiceUtil;

/**
 *
 *      手工关联标准
 */
public class ErNoAutoMapMobBillPlugin extends AbstractImportInvoiceNonautoMobBillPlugin
{


    /**
     * Form id of the pop-up, used as well as the action id of its close callback.
     */
    private static String ER_INVOICE_RELATE_EXPENSE = "yrpg_invoice_relate_expen";

    @Override
    public void registerListener(EventObject e)
    {

        // relateimportlabelap is registered here and is also the key returned by getClickKey and
        // getCloseCallBackKey.
        this.addClickListeners("relateimportlabelap", "relatelabelap");
    }


    @Override
    public void click(EventObject evt)
    {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            switch (ctl.getKey()) {
                case "relatelabelap":
                    // Expense rows are checked before invoice rows, so at most one tip shows per
                    // click.
                    if (!checkBeforeRelate("yrpg_ebgt_authenticity")) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先添加费用明细。", "ErNoAutoMapMobPlugin_0",
                                "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    if (!checkBeforeRelate("invoiceentry")) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先导入发票。", "ErNoAutoMapMobPlugin_1",
                                "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    // Ids are filled in before the pop-up opens because it copies each row's id,
                    // and relate lookups there drop rows whose id is 0.
                    setEntryid("yrpg_ebgt_authenticity");
                    setEntryid("invoiceentry");
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId(ER_INVOICE_RELATE_EXPENSE);
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    showParameter.setCloseCallBack(new CloseCallBack(this, ER_INVOICE_RELATE_EXPENSE));
                    this.getView().showForm(showParameter);
                    break;
            }
        }
    }

    @Override
    protected String getCloseCallBackKey()
    {
        return "relateimportlabelap";
    }


    @Override
    protected String getClickKey()
    {
        return "relateimportlabelap";
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType()
    {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }


    private void setEntryid(String entry)
    {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        collection.forEach(m -> {
            Long entryId = (Long) m.getPkValue();
            if (Objects.equals(entryId, 0L)) {
                // A new long id is generated through ORM for the entity of this view's parent;
                // rows whose key is already non-zero keep it.
                entryId = ORM.create().genLongId(this.getView().getParentView().getEntityId());
                m.set("id", entryId);
            }
        });
    }


    @Override
    protected BillOfInvoice getBillOfInvoice()
    {
        return null;
    }


    @Override
    protected boolean check(InvoiceContext invoiceContext)
    {
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        // The base class runs first so it can handle its own callbacks before the relate action is
        // checked.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ER_INVOICE_RELATE_EXPENSE.equals(actionId)) {
            Map<String, List<Long>> map = (Map) closedCallBackEvent.getReturnData();
            // A null or empty return leaves the bill unchanged.
            if (map == null || map.size() == 0) {
                return;
            }
            List<Long> expenseIds = map.get("yrpg_ebgt_authenticity");
            List<Long> invoiceIds = map.get("invoiceentry");
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(this.getView(), BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
        }
    }

    /**
     * 勾选自动关联发票后，设置为无需补充发票
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        if ("automapinvoice".equals(key)) {
            // The new value of the first change-set item is parsed as text, so only "true", in any
            // case, sets needsuppleinvoice to "0"; turning the flag off changes nothing.
            Object automapinvoice = e.getChangeSet()[0].getNewValue();
            if (Boolean.parseBoolean(automapinvoice.toString())) {
                this.getModel().setValue("needsuppleinvoice", "0");
            }
        }
    }

    @Override
    protected void loadAfterProcessUpdateView()
    {
        super.loadAfterProcessUpdateView();
        // The invoice label is refreshed after the base update so it reflects the reloaded
        // entries.
        InvoicePluginUtils.updateInvoiceLabel(this.getView());
    }
}
