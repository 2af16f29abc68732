/*
 * Drives invoice import on a bill form. It wires click, hyperlink and toolbar listeners, opens
 * invoice-cloud import, delete and list pages for PC or mobile, and handles their close callbacks
 * or mobile custom events. The import itself runs through executeProcess: it builds an
 * InvoiceContext, runs validators, lets the subclass fill the context in processInvoiceVO, runs
 * the registered IInvoiceService steps in order, refreshes the model, links invoices to a single
 * selected item and saves a numbered bill. State is kept across requests in the page cache: the
 * deleting flag, the expand marker for the invoice entry, the click keys and pending delete
 * confirmations. Subclasses supply the bill type, company, expense-date rule and callback keys,
 * and may override the service factory methods to replace pipeline stages.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.invoice.APIHelper;
import yrpg.slm.ebgt.common.utils.invoice.ErCacheUtils;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceService;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceServiceFactory;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.AbstractImportInvoiceNonautoBillPlugin;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.DoNotingImpl;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.ShowInvoiceCloudPageUtil;

/**
 * The type Abstract import invoice bill plugin.
 *
 */
public abstract class AbstractImportInvoiceBillPlugin
    extends AbstractBillPlugIn
    implements IInvoiceCloudWebParse, HyperLinkClickListener {

    /**
     * The constant CLICK_KEY.
     */
    protected static final String CLICK_KEY = "clickKey";

    /**
     * Action id of the close callback that importInvoiceMob uses when it opens the mobile import
     * page.
     */
    protected static final String IMPORT_INVOICE_IN_MOB = "IMPORT_INVOICE_IN_MOB";

    /**
     * 删除发票列表按钮
     */
    public static final String LAB_DELETE_INVOICE = "lab_delete_invoice";
    /**
     * 发票列表删除完成按钮
     */
    public static final String LAB_DONE_INVOICE = "lab_done_invoice";
    /**
     * 删除发票列表按钮的名字，注意是对Entry的操作
     */
    public static final String DELINVOICEHEADENTRY = "delinvoiceheadentry";
    /**
     * 删除条目回调
     */
    private static final String DELETE_ENTRY_CALLBACK = "beforedeleteentry";
    /**
     * 是否在删除发票状态
     */
    private static final String IS_DELETING_INVOICE = "is_deleting_invoice";

    public static final String FLEX_AROW111 = "flex_arow111";

    public static final String VECTORAP111 = "vectorap111";
    /**
     * 展开收起发票单据
     */
    public static final String SHOW_INVOICE_ENTRY = "show_invoice_entry";
    /**
     * 是否新枚举插件
     */
    protected boolean isNewPlugin = false;

    /**
     * The Log.
     */
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceBillPlugin.class);

    /**
     * Extension point looked up under the "FI_ER_INVOICE_AFTERSELECTINVOICE" key. After a PC or
     * mobile import finishes, callReplace passes a view to each extension's finish method.
     */
    protected PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = PluginProxy.create(
            null,
            AfterSelectInvoice.class,
            "FI_ER_INVOICE_AFTERSELECTINVOICE",
            (PluginFilter) null);

    /**
     * Pipeline steps, filled only through addProcessServices. process() runs them in insertion
     * order, so the order of those calls is the execution order.
     */
    private List<IInvoiceService> processServices = new ArrayList<>();

    /**
     * Filled during executeProcess by registerInvoiceValidators: the currency and type validators
     * come first, then whatever addInvoiceValidators returns.
     */
    private List<InvoiceValidator> invoiceValidators = new ArrayList<>();

    /**
     * Listeners must be registered here so that later click, hyperlink and item-click events reach
     * this plugin. The null and type checks skip controls that a form does not define.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册附件移除监听
        Map<String, Object> panelMap = InvoicePluginUtils.getAttachmentPanel(this);
        // The attachment panel and its model come from the same lookup, so a removed attachment is
        // tracked against the matching data model.
        InvoiceAttachmentRemoveListener.register((AttachmentPanel)panelMap.get("panel"), (IDataModel)panelMap.get("model"));

        // 注册点击监听
        addClickListeners(new String[] {LAB_DELETE_INVOICE, LAB_DONE_INVOICE,
            "delinvoiceheadentry", "flex_arow111", "vectorap111", "lbl_invoicecount","invoiceno","vectorapinvoice"});

        if(getControl("invoiceentry") instanceof CardEntry){
            EntryGrid entryGrid = getView().getControl("invoiceentry");
            if(null != entryGrid){
                entryGrid.addHyperClickListener(this);
            }
        }

        // 增加工具栏
        if(getControl("tbmain")!=null){
            addItemClickListeners("tbmain");
        }


        //超链接监听【移动端点击发票号，查看发票详情】
        if (getControl("invoiceentry") != null &&
                (EntryGrid) getControl("invoiceentry") != null) {
            // Hyperlink clicks on the invoice entry go to hyperLinkClick, which opens invoice
            // details on mobile clients only.
            EntryGrid entryGridAp = (EntryGrid) getControl("invoiceentry");
            entryGridAp.addHyperClickListener(this);
        }

        // Both toolbars are optional; item clicks are wired only for the toolbars this form
        // defines.
        if (getControl("advcontoolbarap22") != null) {
            this.addItemClickListeners("advcontoolbarap22");
        }
        if (getControl("advcontoolbarap31") != null) {
            this.addItemClickListeners("advcontoolbarap31");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A non-empty PACKAGE_IMPORT marker in the cache leaves the package sign as it is; only an
        // empty marker sets it.
        String sign = this.getPageCache().get("PACKAGE_IMPORT");
        if (StringUtils.isEmpty(sign)) {
            InvoicePackageUtil.setPackageSign(this);
        }
    }

    /**
     * Runs after each data bind, in this order: it re-applies the delete/done label state saved in
     * the page cache, then refreshes the invoice-cloud flag, then applies the quick-reimbursement
     * import switch.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 控制发票信息分录的删除与否
        // 删除与完成按钮只显示其一
        invoiceDeletePageRule(isDeleting());
        // 更新发票云是否启用
        updateInvoiceCloudEnable();
        // 快速配置开关读取处理
        InvoicePluginUtils.importInvoiceForQuickReim(this);
    }

    /**
     * Reads the cost company and, if there is one, stores whether invoice cloud is enabled for it.
     * The enable or disable hook runs only for bills in an editable status. Example: a new bill
     * with a blank status is treated as "A", so if its company has invoice cloud enabled,
     * processWhenInvoiceIsEnable is called. With no cost company nothing is written.
     */
    protected void updateInvoiceCloudEnable() {
        DynamicObject newCostCompanyDO = getCostCompanyDO();
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        // Only statuses "A" and "D" let the hooks change the page; bills in any other status just
        // get the flag.
        List<String> allowEditStatusList = Arrays.asList("A", "D");
        if (null != newCostCompanyDO) {
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
            setInvoiceCloudEnable(invoiceIsEnabled);
            if (allowEditStatusList.contains(billStatus)) {
                if (invoiceIsEnabled) {
                    processWhenInvoiceIsEnable();
                } else {
                    processWhenInvoiceIsDisable();
                }
            }
        }
    }

    /**
     * Writes the flag only if the entity declares the property chosen by invoiceCloudEnableKey. It
     * then clears the data-changed mark, so this automatic write alone does not mark the bill as
     * modified.
     */
    protected void setInvoiceCloudEnable(boolean isEnable) {
        String key = invoiceCloudEnableKey();
        if (getModel().getDataEntityType().getProperty(key) != null) {
            getModel().setValue(key, isEnable);
        }
        getModel().setDataChanged(false);
    }

    /**
     * Trip reimbursement bills and the "er_tripreimexpenseitem_m" entity keep the flag in
     * "invoicecloudenable"; every other entity uses "isenableinvoice".
     */
    protected String invoiceCloudEnableKey() {
        String entityId = getView().getEntityId();
        return ErEntityTypeUtils.isTripReimburseBill(entityId)
            || StringUtils.equals(entityId, "er_tripreimexpenseitem_m")
                ? "invoicecloudenable"
                : "isenableinvoice";
    }

    /**
     * 发票云启用时初始化页面
     */
    protected void processWhenInvoiceIsEnable() {

    }

    /**
     * 发票云未启用时初始化页面
     */
    protected void processWhenInvoiceIsDisable() {

    }

    /**
     * 控制发票分录删除与否
     */
    public void invoiceDeletePageRule(boolean b) {
        log.info("控制发票信息分录的删除图标显示与否:{}", b);
        // Entities without an invoice entry skip the whole method, so such forms never touch the
        // labels or the cache flag.
        boolean flag = getModel().getDataEntity(true).getDataEntityType().getProperties()
            .containsKey("invoiceentry");
        if (flag) {
            // b true means delete mode: the done label is shown and the delete label hidden. b
            // false is the reverse.
            if (b) {
                // 如果当前是删除所需发票的话，则显示完成按钮，删除按钮不显示
                getView().setVisible(true, new String[] {LAB_DONE_INVOICE});
                getView().setVisible(false, new String[] {LAB_DELETE_INVOICE});
            } else {
                // 否则，显示删除所需发票按钮，完成按钮不显示
                getView().setVisible(false, new String[] {LAB_DONE_INVOICE});
                getView().setVisible(true, new String[] {LAB_DELETE_INVOICE});
            }
            //费用报销单和公共报销单有缴款分录时，不允许删除发票信息
            if (ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId())
                || ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                // Withholding rows block deletion: both labels are hidden and b is forced to
                // false. That forced value is what gets stored and applied to the row delete
                // buttons below.
                if (getModel().getEntryRowCount("withholdingentry") > 0) {
                    getView().setVisible(false, new String[] {LAB_DONE_INVOICE});
                    getView().setVisible(false, new String[] {LAB_DELETE_INVOICE});
                    b = false;
                }
            }
            // Stores the effective mode in the page cache; isDeleting reads it back on the next
            // bind or event.
            this.changeDeleteInvoiceStatus(b);

            int invoiceEntrySize = getModel().getEntryRowCount("invoiceentry");
            log.info("控制发票信息分录的删除图标 invoiceEntrySize {}", invoiceEntrySize);
            // An empty invoice entry hides both labels whatever the mode, because there is no row
            // to delete.
            if (0 == invoiceEntrySize) {
                getView().setVisible(false, new String[] {LAB_DELETE_INVOICE});
                getView().setVisible(false, new String[] {LAB_DONE_INVOICE});
            }

            if (getControl("invoiceentry") instanceof CardEntry) {
                CardEntry invoiceCard = getControl("invoiceentry");
                log.info("控制发票信息分录的删除图标 invoiceCard {}", invoiceCard);
                if (null != invoiceCard) {
                    // 遍历设置每条分录的删除按钮是否需要显示
                    for (int index = 0; index < invoiceEntrySize; index++) {
                        // Each card row has its own delete child control. Its visibility follows
                        // the effective mode for every row from 0 to invoiceEntrySize - 1.
                        invoiceCard.setChildVisible(b, index, new String[] {DELINVOICEHEADENTRY});
                    }
                    Vector vector = getView().getControl(VECTORAP111);
                    log.info("控制发票信息分录的删除图标 SHOW_INVOICE_ENTRY {}", getPageCache().get(SHOW_INVOICE_ENTRY));
                    // 设置单据体是否显示图案
                    if(null != getPageCache().get(SHOW_INVOICE_ENTRY)){
                        // Only the presence of SHOW_INVOICE_ENTRY counts, not its value. click
                        // stores "false" there, and the entry still counts as expanded.
                        vector.setFontClass("kdfont kdfont-zhankai4");
                    }else {
                        vector.setFontClass("kdfont kdfont-shouqi7");
                    }
                    // The invoice entry is visible exactly when the expand marker exists in the
                    // cache.
                    getView().setVisible(null != getPageCache().get(SHOW_INVOICE_ENTRY),new String[]{"invoiceentry"});
                }
            }
        }
    }

    /**
     * Stored as the text "true" or "false"; isDeleting parses it back.
     */
    private void changeDeleteInvoiceStatus(boolean b) {
        IPageCache pageCache = this.getPageCache();
        pageCache.put(IS_DELETING_INVOICE, String.valueOf(b));
    }

    /**
     * Handles the answer to the delete-entry confirmation. Any other callback id, or any answer
     * other than Yes, leaves the rows untouched.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();

        if (StringUtils.equals(callBackId, DELETE_ENTRY_CALLBACK)) {

            if (evt.getResult() == MessageBoxResult.Yes) {

                // The pending deletion sits in the page cache under the same id as the callback,
                // holding the entry name and the row indexes.
                ConfirmTransferBO transfer =
                    ErCacheUtils.getValueFromPageCache(this.getPageCache(), DELETE_ENTRY_CALLBACK,
                        ConfirmTransferBO.class);

                // A missing cache entry or a null index list means there is nothing to delete, so
                // the Yes answer has no effect.
                if (transfer != null && transfer.getDeleteIds() != null) {

                    transfer.setOK(true);

                    // The cache entry is cleared first; then the boxed indexes are turned into an
                    // int array for deleteEntryRows. Example: deleteIds [0, 2] on entry
                    // "invoiceentry" becomes deleteEntryRows("invoiceentry", {0, 2}).
                    ErCacheUtils.removeInPage(this.getPageCache(), DELETE_ENTRY_CALLBACK);
                    this.getModel().deleteEntryRows(transfer.getEntryName(),
                        transfer.getDeleteIds().stream().mapToInt(Integer::intValue).toArray());
                }
            }
        }
    }

    public boolean isDeleting() {

        IPageCache pageCache = this.getPageCache();

        String status = pageCache.get(IS_DELETING_INVOICE);

        // A missing flag parses as false, so a fresh page starts outside delete mode.
        return Boolean.parseBoolean(status);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control)source;
            String key = ctl.getKey();
            // Fetched once for the delete-label case below, which switches the expand icon.
            Vector vector = getView().getControl("vectorap111");

            switch (key) {
                // 改为删除所需发票
                case LAB_DELETE_INVOICE:
                    // Entering delete mode also expands the invoice entry, so the row delete
                    // buttons switched on by invoiceDeletePageRule can be seen.
                    invoiceDeletePageRule(true);
                    vector.setFontClass("kdfont kdfont-zhankai4");
                    // Any value works as the expand marker, because other code checks only whether
                    // it is present.
                    getPageCache().put(SHOW_INVOICE_ENTRY,"false");
                    getView().setVisible(true,new String[]{"invoiceentry"});
                    break;

                // 改为完成
                case LAB_DONE_INVOICE:
                    invoiceDeletePageRule(false);
                    break;

                // 查询所有发票
                case "lbl_invoicecount":
                    // Opens the invoice-cloud list for every serial number on the bill, using the
                    // cost company's configuration.
                    List<String> serialNos = InvoiceServiceHelper.getAllSerialNos(getModel());
                    ShowInvoiceCloudPageUtil.showAllInvoiceList(this,
                        KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())), serialNos);
                    break;
                //选择单条发票显示详情
                case "vectorapinvoice":
                    // 获取发票分录控件
                    EntryGrid entryGrid = getView().getControl("invoiceentry");

                    // 获取当前选择的分录
                    int[] rowIndexs = entryGrid.getSelectRows();
                    List<String> serialNos1 = new ArrayList<>();
                    // With no selected rows nothing opens. Otherwise the serial numbers of all
                    // selected rows go into a single list page.
                    if (rowIndexs != null && rowIndexs.length > 0) {
                        for (int rowIndex : rowIndexs) {
                            // 获取当前选中的发票
                            String serialNo = (String) getModel().getValue("serialno", rowIndex);
                            serialNos1.add(serialNo);
                        }
                        ShowInvoiceCloudPageUtil.showAllInvoiceList(this,
                                KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())), serialNos1);
                    }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Toggles the expand marker. With no marker, the icon switches, the marker is stored and the
     * entry is shown; with a marker, it is removed and the entry hidden. Visibility is set on the
     * passed view, while the icon comes from this plugin's own view. If there is no vector
     * control, nothing changes.
     */
    public void setVector(IFormView view) {
        Vector vector = getView().getControl("vectorap111");
        if(vector != null){
            // 如果当前状态为 收起 则将缓存标识设定为收起
            if(null == getPageCache().get(SHOW_INVOICE_ENTRY)){
                vector.setFontClass("kdfont kdfont-zhankai4");
                getPageCache().put(SHOW_INVOICE_ENTRY,"false");
            }else{
                vector.setFontClass("kdfont kdfont-shouqi7");
                getPageCache().remove(SHOW_INVOICE_ENTRY);
            }
            view.setVisible(null != getPageCache().get(SHOW_INVOICE_ENTRY),new String[]{"invoiceentry"});
        }
    }

    /**
     * 超链接点击超链接【用于移动端处理】
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        // Only mobile clients open details from a hyperlink; PC forms return at once.
        if (isPc()) {
            return;
        }
        String fieldName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        // Clicks on other hyperlink fields are ignored. A click on the invoice number opens a list
        // page holding only that row's serial number.
        if (StringUtils.equals(fieldName, "invoiceno")) {
            // 获取当前选中的发票
            String serialNo = (String) getModel().getValue("serialno", rowIndex);
            Set<String> serialNos = Sets.newHashSet(serialNo);
            ShowInvoiceCloudPageUtil.showAllInvoiceList(this,
                    KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO())),
                    serialNos);
        }
    }

    /**
     * 页面关闭回调 具体的值从子类给出
     */
    protected String getCloseCallBackKey() {
        // Empty by default. showSelectedInvoicePage uses this as the callback id, and
        // closedCallBack matches the returned action id against it, so the two stay in step.
        return "";
    }

    /**
     * 暂时处理已经融合发票页面的回调。该类现在主要给单据界面的发票快速使用
     */
    protected String getAnotherCloseCallBackKey() {
        // Empty by default. In that case checkCacheClickKey is false for any non-blank cached key
        // until a subclass overrides this.
        return "";
    }

    /**
     * 页面关闭回调  只有缓存与之一致时才进入
     */
    protected boolean checkCacheClickKey(String clickKey) {

        // Reads the CLICK_KEY entry, which is a different entry from "invoice.ClickKey" written by
        // setClickKey.
        String cacheClickKey = this.getPageCache().get(CLICK_KEY);

        // All three conditions must hold: the cached key is non-blank, it equals clickKey, and
        // clickKey equals the alternate callback key. Example: cache "pick", alternate key "pick"
        // and clickKey "pick" give true; any mismatch, or a blank cache, gives false.
        return StringUtils.isNoneBlank(cacheClickKey)
                && StringUtils.equals(cacheClickKey, clickKey)
                &&
                StringUtils.equals(getAnotherCloseCallBackKey(), clickKey);

    }

    /**
     * Returns the PC parsing service whatever the client type.
     */
    @Override
    public IWebJsonParseService getWebParaParse() {
        return new InvoiceCloudDeserializeServicePC();
    }

    /**
     * 显示所有导入发票
     */
    public void showInvoiceList(List<String> serialNos) {}

    /**
     * 判断是否pc
     *
     * @return true or false true:pc false:mobile
     */
    public boolean isPc() {
        // True only for plugins that implement InvoicePcClientInterface. Both other branches yield
        // false, so mobile-client plugins and plugins with neither interface are treated alike.
        if (this instanceof InvoicePcClientInterface) {
            return true;
        } else {
            return this instanceof InvoiceMobClientInterface ? false : false;
        }
    }

    /**
     * 弹出发票删除界面
     */
    protected void showDeleteAttachPage() {

        // 将参数传给发票云，便于后续增加参数扩展使用
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        // The bill id is resolved before the cost-company check, so it is computed even when the
        // method stops there.
        importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(this.getView().getModel().getDataEntity()));
        importRequestParam.setTaxRegNum(getTaxRegNum());
        DynamicObject costCompanyDO = this.getCostCompanyDO();
        // Without a cost company there is no company id to send to the cloud, so the user sees an
        // error and no page opens.
        if (costCompanyDO == null) {
            this.getView().showErrorNotification("请先选择费用承担公司！");
            return;
        }
        importRequestParam.setInvoiceCompanyId((Long)costCompanyDO.getPkValue());

        // 判断在PC还是在移动端查看附件信息
        boolean isPcDelIc = isPc();

        // Both branches use the "delete_attach_callback_key" action id, which closedCallBack
        // leaves out of import and edit handling.
        if (isPcDelIc) {
            // 弹出pc端删除附件页面
            InvoiceService.getInstanceService().showDeleteAttachPageInPC(this, this.getModel(),
                new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
        } else {
            // 弹出移动端删除附件页面
            InvoiceService.getInstanceService().showDeleteAttachPageInMob(this, this.getModel(),
                new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
        }
    }

    /**
     * 跟cache key 标记 ，回调有效
     * 弹出发票导入页面
     */
    protected void showSelectedInvoicePage(IFormView view, String key) {
        // Records the key under "invoice.ClickKey", then opens the import page with an empty
        // serial number.
        setClickKey(key);
        showSelectedInvoicePage("", view);
    }

    /**
     * 跟cache key 标记 ，回调有效
     * 弹出发票导入页面
     */
    protected void showSelectedInvoicePage(String serialNo, IFormView view, String key) {
        // Same as the two-argument form, but passes a specific serial number to the cloud page.
        setClickKey(key);
        showSelectedInvoicePage(serialNo, view);
    }

    /**
     * 弹出发票导入页面
     *
     * @param serialNo 发票序号
     * @param view 界面View
     */
    protected void showSelectedInvoicePage(String serialNo, IFormView view) {
        // Uses "0" as the default operation mode.
        showSelectedInvoicePage(serialNo, "0", view);
    }

    /**
     * Opens the PC import page after three checks; each failed check shows a tip and stops. A cost
     * company must be chosen, it must have an invoice-cloud configuration, and that configuration
     * must carry a registered firm name.
     */
    protected void showSelectedInvoicePage(String serialNo, String optMode, IFormView view) {

        log.info(String.format("showSelectedInvoicePage method input parameter serialNo is : %s", serialNo));

        // 找到报销单上的费用承担公司
        DynamicObject costCompany = getCostCompanyDO();
        if (costCompany == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写费用承担公司。", "AbstractImportInvoicePlugin_0",
                "fi-er-formplugin", new Object[] {}));
            return;
        }

        // 根据发票云注册 找到当前费用承担公司的发票云注册信息
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long)costCompany.getPkValue());
        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "AbstractImportInvoicePlugin_8",
                "fi-er-formplugin", new Object[] {}));
            return;
        }

        String firmName = config.getFirmname();

        // 卡脖子的地方，如果找不到费用承担公司的企业注册信息，则卡住不让用，提示维护后再使用
        if (StringUtils.isBlank(firmName)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString(
                    "当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
                    "AbstractImportInvoicePlugin_1", "fi-er-formplugin", new Object[] {}));
            return;
        }

        // 将参数传给发票云，便于后续增加参数扩展使用
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        // Everything the cloud page needs goes in one request object: bill id, tax number from the
        // configuration, company id, entity id, serial number and, if it is non-blank, the
        // operation mode.
        importRequestParam.setBillId(
            APIHelper.getBillNoCachedInCloud(view.getModel().getDataEntity()));
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId((Long)getCostCompanyDO().getPkValue());
        importRequestParam.setEntityName(view.getEntityId());
        importRequestParam.setSerialNo(serialNo);
        // A blank mode is not sent, so the request object keeps its own default.
        if (StringUtils.isNotBlank(optMode)) {
            importRequestParam.setOptMode(optMode);
        }

        // The alternate callback key wins only when checkCacheClickKey accepts it; otherwise the
        // subclass's regular close key is used. closedCallBack later compares the returned action
        // id with these same keys.
        String callBackKey = getAnotherCloseCallBackKey();
        // 优先判断另一个
        if (!checkCacheClickKey(callBackKey)) {
            callBackKey = this.getCloseCallBackKey();
        }

        // 导入，修改，查看的ActionId
        InvoiceService.getInstanceService().showImportInvoicePageInPC(this, view.getModel(),
            new CloseCallBack(this, callBackKey), importRequestParam);
    }

    /**
     * 打开融合删除页面
     *
     * @param billId bill id
     * @param entityId entity id
     * @param view view
     */
    protected void openInvoiceCloudDel(String billId, String entityId, IFormView view) {
        // Ignores its arguments and opens the delete-attachment page.
        showDeleteAttachPage();
    }

    /**
     * 打开融合查询页面
     *
     * @param billId bill id
     * @param entityId entity id
     * @param view view
     */
    protected void openInvoiceCloudQuery(String billId, String entityId, IFormView view) {
        // Ignores its arguments and opens the same delete-attachment page as openInvoiceCloudDel.
        showDeleteAttachPage();
    }

    /**
     * Copies organisation-level and configuration-level switches into the context's InvoiceConfig
     * before the validators and the subclass run, so every later step reads the same settings.
     */
    protected void buildInvoiceConfig(InvoiceContext invoiceContext) {
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        invoiceConfig.setOrgOffset(isOrgOffset());
        invoiceConfig.setImportNonDeductionTaxAmout(isNonOffsetImportTaxAmout());
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        invoiceConfig.setUseExpenseDate(isUseExpenseDate());

        // 获取发票币别
        invoiceConfig.setInvoiceCurrencyId(getInvoiceCurrency());
    }

    /**
     * Subclass hook, called after validation passes and before process() runs the registered
     * steps. An InvoiceCloudException thrown here is shown by executeProcess as an error
     * notification.
     */
    public abstract void processInvoiceVO(InvoiceContext context) throws InvoiceCloudException;

    /**
     * 已废弃
     *
     * @param list
     * @throws InvoiceCloudException
     */
    @Deprecated
    public void processInvoiceVO(List<InvoiceVO> list) throws InvoiceCloudException {
        // Builds a context with only the configuration and the invoice list. It leaves out the
        // selected items, views and page serial numbers that executeProcess adds.
        InvoiceContext invoiceContext = new InvoiceContext();
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceVOs(list);
        processInvoiceVO(invoiceContext);
    }

    /**
     * Appends to invoiceValidators: the two built-in validators first, then any extra ones. A null
     * or empty list from addInvoiceValidators adds nothing.
     */
    private void registerInvoiceValidators() {
        invoiceValidators.add(new InvoiceCurrencyValidator());

        invoiceValidators.add(new InvoiceTypeValidator());

        List<InvoiceValidator> otherInvoiceValidators = addInvoiceValidators();
        if (otherInvoiceValidators == null || otherInvoiceValidators.isEmpty()) {
            return;
        }
        invoiceValidators.addAll(otherInvoiceValidators);
    }

    private void executeInvoiceValidators(InvoiceContext context) {
        DataModelProxy proxy = new DataModelProxy(getModel());
        FormViewProxy proxyView = new FormViewProxy(getView());
        // Validators run in list order against proxies of the model and view. validateInvoiceInfo
        // then reads the context's invoice results.
        Iterator<InvoiceValidator> iterator = invoiceValidators.iterator();
        while (iterator.hasNext()) {
            InvoiceValidator invoiceValidator = iterator.next();
            invoiceValidator.validator(proxyView, proxy, context);
        }
    }

    /**
     * Scans each invoice's process messages and stops at the first one whose level is "error"
     * (case ignored). It shows that message in a tip and returns false; later messages, even
     * errors, are not shown. An empty result map passes.
     */
    private final boolean validateInvoiceInfo(InvoiceContext invoiceContext) {
        Map<String, InvoiceProcessResult> invoiceResult = invoiceContext.getInvoiceResult();
        Iterator<Map.Entry<String, InvoiceProcessResult>> iterator = invoiceResult.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, InvoiceProcessResult> entry = iterator.next();
            InvoiceProcessResult result = entry.getValue();
            List<InvoiceProcessMessage> processResult = result.getProcessResult();
            Iterator<InvoiceProcessMessage> messageIterator = processResult.iterator();
            while (messageIterator.hasNext()) {
                InvoiceProcessMessage processMessage = messageIterator.next();
                if (StringUtils.equalsIgnoreCase("error", processMessage.getLevel())) {
                    this.getView().showTipNotification(String
                        .format(ResManager.loadKDString("发票业务检查不通过，原因：%1$s",
                            "AbstractImportInvoicePlugin_6",
                            "fi-er-formplugin", new Object[] {}),
                            processMessage.getMessage()));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 添加自己的服务实现类
     */
    protected final void addProcessServices(IInvoiceService... services) {
        // Services are appended in argument order; further calls keep adding to the end of the
        // list.
        for (IInvoiceService service : services) {
            this.processServices.add(service);
        }
    }

    /**
     * 流程处理
     */
    private final void process() {

        try {
            // The execution order is logged as names joined by arrows, e.g. "【A】 -->> 【B】" for two
            // services.
            String serviceSeqStr = processServices.stream()
                    .map(s -> "【" + s.getClass().getSimpleName() + "】")
                    .collect(Collectors.joining(" -->> "));

            log.info("【发票流程】" + this.getClass().getSimpleName() + "发票流程执行顺序:" + serviceSeqStr);

            // With no registered services, only the order log line is written.
            if (!CollectionUtils.isEmpty(processServices)) {
                for (IInvoiceService processService : processServices) {
                    String serviceName = processService.getClass().getSimpleName();
                    if (processService != null) {
                        try {
                            log.info("【导入发票】开始执行： " + serviceName + " ......");
                            long startTime = System.currentTimeMillis();
                            processService.process();
                            long endTime = System.currentTimeMillis();
                            // The duration is in whole seconds by integer division, so a 1999 ms
                            // step logs 1s and a 900 ms step logs 0s.
                            long actionTime = (endTime - startTime) / 1000;
                            log.info("【导入发票】 " + serviceName + " 执行结束，共耗时：" + actionTime + "s");
                        } catch (Exception ex) {
                            throw ex;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String msg = ResManager.loadKDString("【发票导入】异常：", "AbstractImportInvoicePlugin_0",
                    "fi-er-business", new Object[] {});
            log.error(msg, ex);
            // Any step failure stops the remaining steps and surfaces as a KDBizException. Its
            // message is the localized prefix followed by the original message.
            throw new KDBizException(ex, new ErrorCode("0", msg + ex.getMessage()));
        }
    }

    /**
     * 执行发票导入流程
     *
     * @param queryInvoiceDetail 查询发票导入
     */
    public final void executeProcess(List<InvoiceVO> queryInvoiceDetail) {
        // Only InvoiceCloudException is caught below. A KDBizException from process() reaches the
        // caller unchanged, and earlier steps may already have changed the model by then.
        try {
            InvoiceContext invoiceContext = new InvoiceContext();
            buildInvoiceConfig(invoiceContext); // 获取构建配置信息
            invoiceContext.setInvoiceVOs(queryInvoiceDetail); // --> 发票详细信息

            // The selected items depend on the subclass type: nonauto plugins supply their
            // selected list, reimburse-by-item plugins their single selected item. Other plugins
            // set no selection.
            if (AbstractImportInvoiceNonautoBillPlugin.class.isAssignableFrom(this.getClass())) {
                invoiceContext.setSelectItem(((AbstractImportInvoiceNonautoBillPlugin)this).getSelectedItems());
            } else if (AbstractImportInvoiceForReimByItemEntryBillPlugin.class.isAssignableFrom(this.getClass())) {
                DynamicObject selectedItem = ((AbstractImportInvoiceForReimByItemEntryBillPlugin)this).getSelectedItem();
                invoiceContext.setSelectItem(Collections.singletonList(selectedItem));
            }

            invoiceContext.setCurrentPageInvoiceSerialNos(getCurrentPageInvoiceSerialNos());

            invoiceContext.setView(getView());

            invoiceContext.setExtView(getExtView());

            invoiceContext.setImportInvoiceClass(this.getClass());

            // Validators are registered on each import, just before they run.
            registerInvoiceValidators();

            executeInvoiceValidators(invoiceContext);

            // A failed check returns before processInvoiceVO, so no bill data is changed and no
            // service runs.
            boolean pass = validateInvoiceInfo(invoiceContext);
            if (!pass) {
                return;
            }

            processInvoiceVO(invoiceContext);

            long startProcessTime = System.currentTimeMillis();

            // Runs the services added through addProcessServices; the timing around it is logged
            // in whole seconds.
            process();

            long endProcessTime = System.currentTimeMillis();
            log.info(String.format("【发票导入】执行导入共耗时：%s s", (endProcessTime - startProcessTime) / 1000));

            long startUpdateDataTime = System.currentTimeMillis();

            // Model updates come before the view refresh, so the refreshed view shows the updated
            // values.
            loadAfterProcessUpdateData(invoiceContext);
            loadAfterProcessUpdateView();

            long endUpdateDataTime = System.currentTimeMillis();

            log.info(String.format("【发票导入】刷新数据共耗时：%s s", (endUpdateDataTime - startUpdateDataTime) / 1000));

            loadAfterProcessExtServiceI(invoiceContext);

            // 清除clickkey 标记
            this.getView().getPageCache().remove("invoice.ClickKey");

            // 只选中一条明细时，关联导入的发票并回写发票号
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The link-back below runs only when exactly one item was selected. With none or
            // several, the imported invoices are not linked.
            List<DynamicObject> selectItem = invoiceContext.getSelectItem();
            if (selectItem != null && selectItem.size() == 1) {
                List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
                DynamicObjectCollection yrpgRealaffiliations = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
                DynamicObjectCollection yrpgEbgtAuthenticity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                dataEntity.getDynamicObjectCollection("invoiceentry");
                // The selected item's id identifies both the relation rows and the authenticity
                // row that receives the invoice numbers.
                long authid = selectItem.get(0).getLong("id");
                String yrpgEbgtInvoiceno = "";
                // For each imported invoice entry, one relation row pairs the invoice entry id
                // with the selected item id, and the invoice number is added to a comma-terminated
                // list. Example: invoices "001" and "002" give "001,002,".
                for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBOs) {
                    Long entryId = invoiceEntryBO.getEntryId();
                    DynamicObject relation = yrpgRealaffiliations.addNew();
                    relation.set("yrpg_invoid", entryId);
                    relation.set("yrpg_exryid", authid);
                    yrpgEbgtInvoiceno += invoiceEntryBO.getInvoiceNo() + ",";
                }
                // The joined numbers are limited to 254 characters before being stored.
                yrpgEbgtInvoiceno = CommonUtils.truncateString(yrpgEbgtInvoiceno, 254);
                // The number list is written both on the data entity's authenticity rows and on
                // the model's entry rows that have the same id.
                for (DynamicObject dynamicObject : yrpgEbgtAuthenticity) {
                    if (dynamicObject.getLong("id") == authid) {
                        dynamicObject.set("yrpg_ebgt_invoiceno", yrpgEbgtInvoiceno);
                    }
                }
                DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                for (DynamicObject dynamicObject : entry) {
                    if (dynamicObject.getLong("id") == authid) {
                        dynamicObject.set("yrpg_ebgt_invoiceno", yrpgEbgtInvoiceno);
                    }
                }
            }

            // Only a bill that already has a number is saved here; an unnumbered bill keeps the
            // changes in the model only.
            if (!StringUtils.isEmpty(dataEntity.getString("billno"))) {
                // 单据已有编号时直接保存
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                // After saving, the advconap container's view is refreshed if the form has one.
                Container advconap = this.getControl("advconap");
                if (advconap != null) {
                    IFormView v = advconap.getView();
                    v.updateView();
                }
            }

        } catch (InvoiceCloudException ex) {
            // Cloud errors become an error notification and a log entry, and the method then
            // returns normally.
            this.getView().showErrorNotification("【发票导入】异常：" + ex);
            log.error("【发票导入】异常：", ex);
        }
    }

    /**
     * 发票导入信息处理
     *
     * @return Compose
     */
    public PreHandleInvoiceServiceImpl getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Each factory method below returns the default implementation of one import stage.
        // Subclasses override them to replace a stage with their own.
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    /**
     * 前置预处理发票
     *
     * @return Compose
     */
    public yrpg.slm.ebgt.plugin.mob.selectinvoice.BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // The default pre-import stage is a DoNotingImpl.
        return new DoNotingImpl(invoiceContext);
    }

    /**
     * 去除重复发票
     *
     * @return IInvoiceService
     */
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Duplicate removal works against this plugin's model.
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    /**
     * 合并发票
     *
     * @return IInvoiceService
     */
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // Merging receives the form's entity id together with the model.
        return new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), getModel());
    }

    /**
     * 前置之前处理发票
     *
     * @return BeforeCreateItemService
     */
    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // The default before-create-item stage is a DoNotingImpl.
        return new DoNotingImpl(invoiceContext);
    }

    /**
     * 填充明细的发票信息
     *
     * @return Compose
     */
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {

        // Invoice entry rows are created in this plugin's model.
        return new CreateInvoiceEntryServiceImpl(invoiceContext, this.getModel());
    }

    /**
     * 生成费用单据或行程单据
     *
     * @return IInvoiceService
     */
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The default expense-or-trip item stage is a DoNotingImpl.
        return new DoNotingImpl(invoiceContext);
    }

    /**
     * 生成费用或行程明细条目之后事件
     *
     * @return IInvoiceService
     */
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // The default after-create stage is a DoNotingImpl.
        return new DoNotingImpl(invoiceContext);
    }

    /**
     * 映射费用类型和消费类型
     *
     * @return IInvoiceService
     */
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        // Mapping uses the subclass's bill type and the current data entity.
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext, this.getBillType(),
            this.getModel().getDataEntity(true));
    }

    /**
     * Reads from getExtView rather than getView, so subclasses that render invoices in another
     * view are covered. Entities without an invoice entry give an empty set, and duplicate serial
     * numbers collapse into one.
     */
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        return getExtView().getModel().getProperty("invoiceentry") != null ? getExtView().getModel()
            .getEntryEntity("invoiceentry").stream()
            .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet())
            : Collections.emptySet();
    }

    /**
     * 获取当前单据类型
     *
     * @return bill type
     */
    public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    /**
     * 获取税号，默认为空
     */
    public String getTaxRegNum() {
        // Empty by default; showDeleteAttachPage sends this as the tax number.
        return "";
    }

    /**
     * PC发票云相关操作回调
     *
     * @param closedCallBackEvent closeEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Runs on PC only; mobile results arrive through customEvent instead.
        if (isPc()) {
            Object returnData = closedCallBackEvent.getReturnData();
            log.info("【发票云】发票云PC前端返回过来的数据为:" + JSON.toJSONString(returnData));

            String billNo = "";
            IDataEntityProperty billNoProp = getModel().getProperty("billno");
            if (billNoProp != null) {
                billNo = (String)getModel().getValue("billno");
            }

            // Attachment deletions from the returned page are handled for every callback, before
            // the return data is checked for null.
            InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(closedCallBackEvent));

            // A callback without return data stops after the attachment handling.
            if (returnData != null) {

                String actionId = closedCallBackEvent.getActionId();

                // 因为多个菜单调用同一个页面，所以当前此处会做一些区分调用
                if (!StringUtils.equals(actionId, "delete_attach_callback_key")) {
                    // The default form-plugin service is used, except for callbacks from
                    // "selectBillingPool", which switch to the Xh invoice service.
                    InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();

                    if (StringUtils.equals(actionId, "selectBillingPool")) {
                        invoiceFormPluginService = InvoicePluginServiceFactory.getXhInvoiceService();
                    }

                    // Import handling runs for the regular close key, or for an alternate key
                    // accepted by checkCacheClickKey. "editinvoice" goes to edit handling. Any
                    // other id gets neither, but still triggers the extensions below.
                    if (StringUtils.equals(actionId, getCloseCallBackKey())
                        || checkCacheClickKey(actionId)) {

                        // 导入
                        invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent<>(closedCallBackEvent));
                    } else if (StringUtils.equals(actionId, "editinvoice")) {

                        // 编辑
                        invoiceFormPluginService.afterEditInvoicePC(this, new InvoiceEvent<>(closedCallBackEvent));
                    }
                    log.info("【发票导入】发票导入处理完成后，二开执行后续操作。");

                    // Extensions receive getExtView, so a subclass that redirects the view passes
                    // that view to finish.
                    IFormView view = getExtView();
                    afterSelectInvoicePluginProxy.callReplace(f -> {
                        f.finish(view);
                        return null;
                    });
                    log.info("【发票导入】发票导入处理完成后，二开执行后续操作结束。");
                }
            }
        }
    }

    /**
     * 发票云移动端操作回调
     *
     * @param e the e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Runs on mobile only; PC results arrive through closedCallBack.
        if (isPc()) {
            return;
        }
        String billNo = "";
        if (getModel().getProperty("billno") != null) {
            billNo = (String)getModel().getValue("billno");
        }

        String msg = e.getEventArgs();
        String eventName = e.getEventName();
        log.info("【发票云】外部 发票助手返回事件名称：" + eventName + "，返回：" + msg);

        // Attachment deletions are handled for every custom event, before any filtering by event
        // name.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(e));

        // Import runs only when all three hold: the plugin is a mobile client, the event name
        // matches its custom event name (case ignored), and an import click key is pending in the
        // cache.
        if ((this instanceof InvoiceMobClientInterface)
            && (((InvoiceMobClientInterface)this).getCustomeEventName().equalsIgnoreCase(eventName))
            && isCurrentClickKey()) {
            try {

                InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getOutSideInvoiceService();
                invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent<>(e));
                log.info("发票导入处理完成后，二开执行后续操作");

                // Mobile extensions receive getView, whereas the PC path passes getExtView.
                afterSelectInvoicePluginProxy.callReplace(f -> {
                    f.finish(this.getView());
                    return null;
                });
                log.info("end 发票导入处理完成后，二开执行后续操作");
                // Re-applies the delete labels and row buttons, because the import may have
                // changed the number of invoice rows.
                invoiceDeletePageRule(isDeleting());
            } catch (Exception ex) {
                // Failures are logged and shown to the user instead of leaving the event handler.
                log.error(ex);
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * Hook for subclasses that work on another view; by default it returns this plugin's own view.
     */
    public IFormView getExtView() {
        return this.getView();
    }

    public void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {}

    /**
     * Reads the field named by getCostCompanyKey, so subclasses can point it at another field.
     */
    public DynamicObject getCostCompanyDO() {
        DynamicObject costCompanyDO = (DynamicObject)getModel().getValue(getCostCompanyKey());
        return costCompanyDO;
    }

    /**
     * 是否使用报销日期进行发票过滤
     *
     * @return
     */
    protected abstract boolean isUseExpenseDate();

    /**
     * 处理星瀚发票的业务处理方式
     *
     * @param plugin
     * @param simpleXhInvoiceVO
     * @return
     */
    protected boolean handleXhInvoice(AbstractImportInvoiceBillPlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO,
                                      IDataModel model) {

        List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();

        // An empty invoice list returns false without importing. Otherwise executeProcess runs on
        // the passed plugin, which need not be this one.
        if (queryInvoiceDetail.isEmpty()) {
            log.info("星瀚发票云返回发票数据为空");
            return false;
        }

        plugin.executeProcess(queryInvoiceDetail);

        return true;

    }

    /**
     * Identifier of the attachment panel; forms with a different panel override it.
     */
    public String getAttachmentPanelId() {
        return "attachmentpanel";
    }

    /**
     * 获取申请人对应的公司
     *
     * @param dataEntity
     * @return
     */
    protected abstract DynamicObject getCompany(DynamicObject dataEntity);

    protected DynamicObject getCompany() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        return getCompany(dataEntity);
    }

    /**
     * Uses the applicant company's invoice entry currency from the system parameters. When the
     * company or its id is missing, it falls back to 1.
     */
    protected long getInvoiceCurrency() {

        DynamicObject company = getCompany(getModel().getDataEntity(true));

        if (company != null) {
            Long companyId = ErCommonUtils.getPk(company);
            log.info("申请人公司ID为null，companyId：" + companyId);
            if (companyId != null) {
                return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
            }
        } else {
            log.info("申请人公司为空");
        }
        return 1L;
    }

    /**
     * The tax-offset decision takes both the applicant company id and the cost company id.
     */
    protected boolean isOrgOffset() {
        return InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(getCompany()),
            ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /**
     * Reads the non-deduction import switch for the cost company's invoice-cloud configuration.
     */
    protected boolean isNonOffsetImportTaxAmout() {
        return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /**
     * getClickKey reads the same "invoice.ClickKey" entry, so the result is true whenever a
     * non-blank key is stored there.
     */
    private boolean isCurrentClickKey() {

        String key = this.getPageCache().get("invoice.ClickKey");

        if (StringUtils.isBlank(key)) {
            return false;
        }

        return StringUtils.equals(getClickKey(), key);
    }

    /**
     * setClickKey and getClickKey share the "invoice.ClickKey" entry, which executeProcess clears
     * after an import.
     */
    protected void setClickKey(String key) {
        this.getPageCache().put("invoice.ClickKey", key);
    }

    protected String getClickKey() {
        return this.getPageCache().get("invoice.ClickKey");
    }

    public PluginProxy<AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
        return afterSelectInvoicePluginProxy;
    }

    /**
     * Looks up the after-process extension service as a singleton.
     */
    private void loadAfterProcessExtServiceI(InvoiceContext context) {
        // 发票导入后置服务
        InvoiceServiceFactory.getSingletonService(IAfterProcessExtService.class);
    }

    /**
     * 本方法只能处理单据通用属性，某些属性涉及改单据标识的；还需要子类单独处理
     *
     * @param context 发票上下文
     */
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // Only entities with an "iscurrency" field are touched. The flag is set to true when no
        // invoice carries currency data: either there are no entries, or the only currency value
        // is null or 0. Example: currencies {null} or {0} set the flag; {0, 7} leaves it
        // unchanged.
        if (getModel().getProperty("iscurrency") != null) {
            Set<Long> invoiceCurrencyId =
                context.getInvoiceEntryBOs().stream().map(bo -> bo.getInvoiceCurrencyId())
                    .collect(Collectors.toSet());
            if (invoiceCurrencyId.isEmpty() || (invoiceCurrencyId.size() == 1
                && (invoiceCurrencyId.contains(null) || invoiceCurrencyId.contains(0L)))) {
                // 发票无币别信息时将 iscurrency 置为是
                getModel().setValue("iscurrency", true);
            }
        }
    }

    /**
     * 导入后处理更新相关界面视图
     */
    protected void loadAfterProcessUpdateView() {}

    public boolean isNewPlugin() {
        return this.isNewPlugin;
    }

    protected String getCostCompanyKey() {
        return "yrpg_costcompany";
    }

    /**
     * Mobile import entry point. It stores the click key, picks the organisation, checks the
     * invoice-cloud configuration and firm name, then opens the mobile import page with
     * IMPORT_INVOICE_IN_MOB as the callback id.
     */
    protected void importInvoiceMob(String key) {
        setClickKey(key);
        long orgId;
        DynamicObject costCompany = this.getCostCompanyDO();
        // Without a cost company, the request context's organisation is used, so mobile import
        // still opens on a bill with no company filled in.
        if (costCompany == null) {
            RequestContext requestContext = RequestContext.get();
            orgId = requestContext.getOrgId();
        } else {
            orgId = costCompany.getLong("id");
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。",
                "ImportInvoiceForTripReimGridMobPlugin_0",
                "fi-er-formplugin", new Object[] {}));
            return;
        }
        String firmName = config.getFirmname();
        // 卡脖子的地方，如果找不到费用承担公司的企业注册信息，则卡住不让用，提示维护后再使用
        if (StringUtils.isBlank(firmName)) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。",
                    "ImportInvoiceForTripReimGridMobPlugin_1", "fi-er-formplugin",
                    new Object[] {}));
            return;
        }
        log.info("打开小程序，选择发票");
        IDataModel model = this.getExtView().getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Long billId = (Long)dataEntity.getPkValue();

        // An unsaved bill has a null or 0 id. A new id is generated and written to "id" so the
        // page receives a concrete bill id that stays on the bill.
        if ((billId == null) || Objects.equals(billId, 0L)) {
            billId = ORM.create().genLongId(model.getDataEntityType());
            model.setValue("id", billId);
        }
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(String.valueOf(billId));
        importRequestParam.setInvoiceCompanyId(orgId);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        // The entity name comes from the data entity type, unlike the PC path, which uses the
        // view's entity id.
        importRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
        // 打开移动端发票导入页面
        InvoiceService
            .getInstanceService().showImportInvoicePageInMob(this, model,
            new CloseCallBack(this, IMPORT_INVOICE_IN_MOB), importRequestParam);
    }

    /**
     * Override it if you need, default is empty
     *
     * @return invoice validators
     */
    protected List<InvoiceValidator> addInvoiceValidators() {
        // Returns null by default, which registerInvoiceValidators treats like an empty list.
        return null;
    }

    /**
     * 删除分录确认时通过页面缓存传递的数据
     */
    private static class ConfirmTransferBO {

        /** 分录标识 **/
        private String entryName;
        /** 是否确认 **/
        private boolean isOK;
        /** 要删除的行号 **/
        private List<Integer> deleteIds;

        public boolean isOK() {
            return isOK;
        }

        public void setOK(boolean OK) {
            isOK = OK;
        }

        public List<Integer> getDeleteIds() {
            return deleteIds;
        }

        public void setDeleteIds(List<Integer> deleteIds) {
            this.deleteIds = deleteIds;
        }

        public String getEntryName() {
            return entryName;
        }

        public void setEntryName(String entryName) {
            this.entryName = entryName;
        }
    }
}
