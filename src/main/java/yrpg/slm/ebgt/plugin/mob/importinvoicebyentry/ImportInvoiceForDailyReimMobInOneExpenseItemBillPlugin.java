/*
 * Imports invoices from the invoice cloud into one expense row of a mobile daily reimbursement
 * page, opened as a child of a parent bill page. The abstract base drives the import, and this
 * class supplies its services: a before-import check, expense-item creation and incremental
 * merging. When the cloud page closes, closedCallBack parses the returned JSON into a
 * SimpleXhInvoiceVO, hands its invoice data to handleXhInvoice against the parent model, then
 * saves attachments. Several methods read both this page and the parent view, mainly its
 * invoiceentry rows and yrpg_costcompany, so they need the page to be opened from a parent.
 * Clicking an invoice number on an expense row lists that row's invoices through the
 * invoiceitementry link rows.
 */
package yrpg.slm.ebgt.plugin.mob.importinvoicebyentry;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErCommonUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.IInvoiceService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.IncrementalServiceI;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoicePluginUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MappingItemWithOrgInvoiceServiceImp;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.SimpleXhInvoiceVO;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.plugin.mob.dependents.AbstractImportInvoiceForReimMobByItemEntryBillPlugin;
import yrpg.slm.ebgt.plugin.mob.dependents.CreateExpenseItemEntryForMobServiceImpl;
import yrpg.slm.ebgt.plugin.mob.dependents.IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.BeforeImportInvoiceService;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.DailyReimburseBeforeImportInvoiceServiceImpl;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.ShowInvoiceCloudPageUtil;

/**
 * 日常费用报销明细导入发票
 */
public class ImportInvoiceForDailyReimMobInOneExpenseItemBillPlugin extends AbstractImportInvoiceForReimMobByItemEntryBillPlugin
    implements HyperLinkClickListener {
  private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobInOneExpenseItemBillPlugin.class);

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Runs after the base class has bound data, so the page is populated when this plugin is
    // registered with ShowInvoiceCloudPageUtil.
    ShowInvoiceCloudPageUtil.registCheckback(this);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String cacheKey = this.getClickKey();
    // Changes raised while the click key is "importinvoicemergebyitem" are ignored, so rows
    // written during a merge import do not pass through this handler.
    if (!StringUtils.equals(cacheKey, "importinvoicemergebyitem")) {
      String name = e.getProperty().getName();
      // Only the first entry of the change set is read.
      Object newValue = e.getChangeSet()[0].getNewValue();
      IDataModel model = this.getModel();
      if (StringUtils.equals(name, "entrycostcompany")) {
        DynamicObject newCostCompanyDO = (DynamicObject)newValue;
        // Casting null is legal, so the earlier cast cannot fail; clearing the cost company just
        // returns here.
        if (newValue == null) {
          return;
        }
        DynamicObject bill = model.getDataEntity(true);
        // The child bill's item-to-invoice mapping is merged with the parent bill's mapping. For
        // keys present in both, the parent's set is added into the child's set. Example: child
        // {1:{10}} and parent {1:{11}, 2:{12}} give {1:{10,11}, 2:{12}}.
        Map<Long, Set<Long>> itemMapInvoice = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
        if(this.getView().getParentView() != null){
          Map<Long, Set<Long>> headItemMapInvoice = InvoiceUtils.autoMapInvoiceMappingInfo(this.getView().getParentView().getModel().getDataEntity(true));
          Iterator entryIterator = headItemMapInvoice.entrySet().iterator();
          while(entryIterator.hasNext()){
            Map.Entry<Long, Set<Long>> entry = (Map.Entry)entryIterator.next();
            Set<Long> temp = (Set)itemMapInvoice.get(entry.getKey());
            if (temp == null) {
              itemMapInvoice.put(entry.getKey(), entry.getValue());
            } else {
              ((Set)temp).addAll((Collection)entry.getValue());
            }
          }
        }

        if (!itemMapInvoice.isEmpty()) {
          KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout((Long)newCostCompanyDO.getPkValue());
          DynamicObjectCollection coll = this.getModel().getEntryEntity("expenseentryentity");

          for(int i = 0; i < coll.size(); ++i) {
          }

        }
      }
    }
  }

  @Override
  public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
    // The before-import service gets this page's model, not the parent's.
    return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
  }

  @Override
  public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
    return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
  }

  @Override
  public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
    // The parent view must exist, since its model is passed to the item-creation service along
    // with the selected authenticity row.
    IDataModel model = this.getModel();
    IFormView pView = this.getView().getParentView();
    IDataModel pModel = pView.getModel();
    return new CreateExpenseItemEntryForMobServiceImpl(invoiceContext, model, pModel, this.getSelectedItem());
  }

  @Override
  public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int currIndex) {
    IncrementalServiceI incrementalServiceImpl = new IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(invoiceContext, currIndex, -1);
    // The merge service takes the invoice currency from this page before it is returned.
    incrementalServiceImpl.setInvoiceCurrencyId(this.getInvoiceCurrency());
    return incrementalServiceImpl;
  }

  @Override
  public boolean isPc() {
    // Marks this plugin as the mobile variant rather than the PC one.
    return false;
  }

  @Override
  public String getCustomeEventName() {
    return "alreadyBackFromInvoiceCloud";
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // The expense grid may be absent from the form, so the hyperlink listener is attached only
    // when the control exists.
    if (this.getControl("expenseentryentity") != null) {
      ((EntryGrid)(Object)this.getControl("expenseentryentity")).addHyperClickListener(this);
    }
    this.addClickListeners(new String[]{"invoicenolabel", "importinvoiceallforone", "save"});
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    String actionId = event.getActionId();
    // Only closures of the mobile invoice import page are handled here, and other action ids are
    // ignored.
    if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
      Object returnData = event.getReturnData();
      log.info("【发票云】发票云移动端返回数据类型： " + (returnData == null ? "null" : returnData.getClass().getName()));
      if (returnData instanceof JSONObject) {
        JSONObject importInvoiceReturnData = (JSONObject)returnData;
        log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
        // The JSONObject is serialized and parsed again so fastjson can map it onto the typed
        // SimpleXhInvoiceVO.
        SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
        boolean isSuccess = true;
        // Null or empty invoice data counts as success, so attachments are still saved.
        if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
          isSuccess = handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getParentView().getModel());
        }
        if (!isSuccess) {
          // On failure the delete rule is applied and the method returns early, skipping the
          // attachment save.
          this.invoiceDeletePageRule(this.isDeleting());
          return;
        }
        InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
      } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
        InvoicePluginUtils.mobTest(this, returnData);
      }

      this.getModel().getEntryEntity("invoiceentry");
      // The delete rule is applied after every non-failing return from the import page.
      this.invoiceDeletePageRule(this.isDeleting());
    }

  }

  /**
   * Prefers the parent's yrpg_costcompany whenever the parent form defines that property, even if
   * its value is null. It falls back to this entity's own company field only when there is no
   * parent or no such property.
   */
  protected DynamicObject getCompany(DynamicObject dataEntity) {
    IFormView view = this.getView();
    IFormView pView = view.getParentView();
    if(pView != null){
      IDataModel model = pView.getModel();
      if(model.getDataEntityType().getProperty("yrpg_costcompany")!= null){
        return (DynamicObject)model.getValue("yrpg_costcompany");
      }
    }
    return dataEntity.getDynamicObject("company");
  }

  @Override
  public IFormView getExtView() {
    // Resolves the parent page by its page id, as a view without plugins.
    return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
  }

  public void hyperLinkClick(HyperLinkClickEvent event) {
    //点击发票号时展示该行关联的发票
    String fieldName = event.getFieldName();
    int rowIndex = event.getRowIndex();
    // Only clicks on the invoiceno_entry column open the invoice list.
    if (StringUtils.equals(fieldName, "invoiceno_entry")) {
      this.showInvoiceListInMiniProg(rowIndex);
    }
  }

  /**
   * 查看发票夹
   *
   * @param rowCurrIndex 费用明细行号
   */
  private void showInvoiceListInMiniProg(int rowCurrIndex) {
    // Finds the invoices of one expense row in two steps: link rows in invoiceitementry whose
    // itementryid matches the row's primary key give invoice head ids, and the invoiceentry rows
    // with those primary keys give serial numbers. Example: row pk 100 with link rows (100→5),
    // (100→6) and (200→7) collects heads {5, 6} and their serial numbers.
    List<String> serialNos = new ArrayList<>();
    IDataModel showInvoiceModel = this.getModel();
    DynamicObjectCollection expenseItemEntryDOs =
        showInvoiceModel.getEntryEntity("expenseentryentity");
    DynamicObjectCollection invoiceHeadEntryDOs =
        showInvoiceModel.getEntryEntity("invoiceentry");
    DynamicObjectCollection invoiceItemEntryDOs =
        showInvoiceModel.getEntryEntity("invoiceitementry");
    DynamicObject expenseItemEntryDO = expenseItemEntryDOs.get(rowCurrIndex);
    //获取费用报销单的费用明细内码
    Long itemEntryID = (Long) expenseItemEntryDO.getPkValue();
    //查找该费用明细关联的发票中间表分录
    //根据发票中间表分录找到发票分录，取持久化流水号
    Set<Long> invoiceHeadEntryIds =
        invoiceItemEntryDOs.stream().filter(invoiceItem -> (Objects.equals(invoiceItem.getLong("itementryid"), itemEntryID))).map(invoiceItem ->
            invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());
    //查看发票
    serialNos.addAll(invoiceHeadEntryDOs.stream().filter(invoiceHead -> invoiceHeadEntryIds.contains(invoiceHead.getPkValue())).map(invoiceHead -> invoiceHead.getString("serialno")).collect(Collectors.toList()));
    log.info("点击发票超链接，serialno: " + serialNos);
    //按费用承担公司取发票云配置
    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
    //展示列表
    ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this, config, serialNos, showInvoiceModel);
  }

  @Override
  public DynamicObject getCostCompanyDO() {
    IDataModel model = this.getModel();
    // This page's yrpg_costcompany is used first. Only when the property is missing or empty is
    // the parent page's value read, and null is returned if neither page has a value.
    if (model.getProperty("yrpg_costcompany") == null || model.getValue("yrpg_costcompany") == null) {
      IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
      if (parentView == null || parentView.getModel().getProperty("yrpg_costcompany") == null || parentView.getModel().getValue("yrpg_costcompany") == null) {
        return null;
      }
      return (DynamicObject)parentView.getModel().getValue("yrpg_costcompany");
    }
    return (DynamicObject)model.getValue("yrpg_costcompany");
  }


  @Override
  protected boolean isUseExpenseDate() {
    return false;
  }

  @Override
  protected Set<String> getCurrentPageInvoiceSerialNos() {
    // Collects serial numbers from the invoiceentry rows of both this page and the parent page.
    // The set merges duplicates, and a parent view is required.
    IDataModel model = this.getModel();
    IFormView pView = this.getView().getParentView();
    IDataModel pModel = pView.getModel();
    DynamicObjectCollection pInvoiceEntryDOs =
        pModel.getEntryEntity("invoiceentry");
    DynamicObjectCollection invoiceEntryDOs =
        model.getEntryEntity("invoiceentry");
    Set<String> serialNosFromPage = Sets.newHashSet();
    serialNosFromPage.addAll(invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet()));
    serialNosFromPage.addAll(pInvoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getString("serialno")).collect(Collectors.toSet()));
    return serialNosFromPage;
  }

  @Override
  protected int getCurrentIndex() {
    // The current row of the yrpg_ebgt_authenticity entry serves as the selected expense row index
    // across the import.
    return this.getModel().getEntryCurrentRowIndex("yrpg_ebgt_authenticity");
  }

  @Override
  protected Long getOrSetSelectedExpenseEntryId() {
    DynamicObject selectedItem = getSelectedItem();
    // Never reads a zero id, because getSelectedItem assigns one first.
    return selectedItem.getLong("id");
  }

  @Override
  protected DynamicObject getSelectedItem() {
    int currentIndex = this.getCurrentIndex();
    // The entity is fetched with true, and the row is picked by the current index of the
    // yrpg_ebgt_authenticity entry.
    DynamicObject curSelectedItem = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_ebgt_authenticity").get(currentIndex);

    long id = curSelectedItem.getLong("id");
    // A zero id means the row has no key yet. One is generated from this page's entity type and
    // written back, so repeated calls return the same id.
    if(id==0){
      id = ORM.create().genLongId(getModel().getDataEntityType());
      curSelectedItem.set("id",id);
    }

    return curSelectedItem;
  }
}
