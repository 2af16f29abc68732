/*
 * Drives invoice import by expense-detail row on the mobile daily reimbursement bill. It extends
 * the abstract import plugin by supplying the bill type, the expense entry key
 * "yrpg_ebgt_authenticity" and the factories for the pre-import and row-creation services.
 * Lifecycle events (new data, bind, currency change, row deletion) keep the invoice label and the
 * expense total in step with the "invoiceentry" and expense entries. A click on "yrpg_invoice"
 * starts the mobile import. Its result comes back through closedCallBack under action id
 * "IMPORT_INVOICE_IN_MOB", where invoice data is handled before attachments are saved and the page
 * rule is refreshed.
 */
package yrpg.slm.ebgt.plugin.mob.importinvoicebyentry;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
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
 * 日常报销单按费用明细导入发票的移动端插件
 */
public class ImportInvoiceByDailyReimExpenseEntryMobBillPlugin extends AbstractImportInvoiceForReimMobBillPlugin {

	private static final Log log = LogFactory.getLog(ImportInvoiceByDailyReimExpenseEntryMobBillPlugin.class);
	
	@Override
	public DailyReimburseBeforeImportInvoiceServiceImpl getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
		// Each call builds a new service bound to the given context and to the current model.
		return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
	}	

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		
		// Runs after the parent's new-data setup, so the id step works on the already initialized
		// model.
		ErCommonUtils.genBillIdIfNotExist(this.getModel());
	}

	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
		super.loadAfterProcessUpdateData(context);
	}

	@Override
	protected void loadAfterProcessUpdateView() {
			
		super.loadAfterProcessUpdateView();
		
		// Called after the parent's view update, so in this method these four controls are made
		// visible last, followed only by label, total and button refreshes.
		this.getView().setVisible(Boolean.TRUE, new String[]{
				"yrpg_ebgt_authenticity",
				"yrpg_expenseflex",
				"yrpg_expense_al",
				"reimbursecontrolinfo"});
		
		// 更新发票提示信息
		InvoicePluginUtils.updateInvoiceLabel(this.getView());
		
		// 重置费用明细总额
		CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
		
		// 发票云功能控制
		MobShowUtils.updateInvoiceCloudEnable(this.getModel(), this.getView());
		
		// 启用关联系统新发票按钮
		InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), "automapinvoice");
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		CreateExpenseItemEntryServiceImpl createExpenseItemEntryServiceImpl
			= new CreateExpenseItemEntryServiceImpl(invoiceContext, this.getModel(), this.isOrgOffset());
		return createExpenseItemEntryServiceImpl;
	}

	@Override
	public String getCustomeEventName() {
		return "alreadyBackFromInvoiceCloud";
	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		
		super.afterDeleteRow(e);

		// The event fires for every entry, so the label and total are refreshed only when the
		// deleted rows belong to "invoiceentry".
		String name = e.getEntryProp().getName();

		if (StringUtils.equals(name, "invoiceentry")) {
			
			// 删除发票行后，更新发票提示信息
			InvoicePluginUtils.updateInvoiceLabel(this.getView());

			// 重置费用明细总额
			CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
		} 
	}
	
    /**
     * Unlike afterDeleteRow, this neither calls super nor resets the expense total; it refreshes
     * only the invoice label.
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        
		String name = e.getEntryProp().getName();

		if (StringUtils.equals(name, "invoiceentry")) {
			
			// 删除发票行后，更新发票提示信息
			InvoicePluginUtils.updateInvoiceLabel(this.getView());
		} 
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		
		String propName = e.getProperty().getName();

		// Only a currency change touches the label; every other property is left to the parent's
		// handling.
		if ("currency".equals(propName)) {
			// 币别变化后更新发票提示信息
			InvoicePluginUtils.updateInvoiceLabel(this.getView());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		
		super.afterBindData(e);

		// 绑定数据后更新发票提示信息
		InvoicePluginUtils.updateInvoiceLabel(this.getView());
        
		CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        
		// Registered after the data is bound and the label and total are refreshed.
		ShowInvoiceCloudPageUtil.registCheckback(this);
	}
	
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		
        // All five controls get click listeners, but click below acts itself only on
        // "yrpg_invoice"; the others reach only super.click.
        this.addClickListeners(new String[]{
        		"image_invoice",
        		"yrpg_lbl_invoicecount",
        		"yrpg_invoice",
        		"yrpg_imageapdelete1",
        		"yrpg_labelapdone"
        		});
    }
	
	@Override
    public void click(EventObject evt) {
		
		super.click(evt);
		
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		
		// 单据分录
		DynamicObjectCollection expenseItemEntryEntityDynamicObjectCollection 
 =
                dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        
        Object source = evt.getSource();
        if(source instanceof Control) {

            Control ctl = (Control)source;
            String key = ctl.getKey();
                        
            // The key match ignores case, so "YRPG_INVOICE" would also start the import.
            if ("yrpg_invoice".equalsIgnoreCase(key)) {
            	
               importInvoiceMob(key);
            }
        }
	}

	@Override
	protected String getItemEntryEntityKey() {
		return "yrpg_ebgt_authenticity";
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {
				
		// A null or empty list returns before the cloud configuration is loaded, so no page opens.
		if(serialNos == null || serialNos.isEmpty()) {
			
			log.info("发票序列号为空, 不需要查看发票");
			return;
		}
		
		// The configuration is looked up by the primary key of the cost company, so different
		// companies can get different settings.
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig
				.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));

		// 打开发票列表页面
		ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config,
				serialNos);
	}

	@Override
	protected void processWhenInvoiceIsDisable() {

		// 禁用发票管理功能后，删除所有发票明细行
		int invoiceHeadCount = this.getModel().getEntryRowCount("invoiceentry");
		// Builds the indexes 0..n-1 so every invoice row is removed in one call; with no rows the
		// array is empty.
		int[] rowIndexs = IntStream.range(0, invoiceHeadCount).toArray(); 
		this.getModel().deleteEntryRows("invoiceentry", rowIndexs);

		// 禁用发票管理功能后，删除费用明细中来源于发票云的费用明细
		DynamicObjectCollection expenseItemEntryDOs = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
		List<Integer> needDelExpenseItemRowIndexs = new ArrayList<>();
        // Indexes are collected first and deleted together afterwards, because deleting inside the
        // loop would shift later rows; for example, invoice-cloud rows at 1 and 3 yield [1, 3] in
        // a single delete.
        for (int row = 0; row < expenseItemEntryDOs.size(); row++) {
           String itemFrom  =  expenseItemEntryDOs.get(row).getString("itemfrom");
           if(StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
        	   needDelExpenseItemRowIndexs.add(row);
           }
        }
        if(!expenseItemEntryDOs.isEmpty() && !needDelExpenseItemRowIndexs.isEmpty()) {
        	int[] deletedIndexs = needDelExpenseItemRowIndexs.stream().mapToInt(i->i).toArray();
        	this.getModel().deleteEntryRows("yrpg_ebgt_authenticity", deletedIndexs);
        }         
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
    	
        String actionId = event.getActionId();
        
        // Any other action id skips straight to the attachment-deletion handling at the end.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            
        	Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
            	// 小程序页面返回值
                JSONObject importInvoiceReturnData = (JSONObject)returnData;

                log.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                
                // The JSON object is serialized and parsed again to map the mini-program reply
                // onto the invoice VO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject
                        .parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);

                // 发票云发票处理
                if (null != simpleXhInvoiceVO.getInvoiceData() && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                	
                	// On failure the page rule is refreshed and the method returns, which also
                	// skips the attachment save, the later refresh and the attachment-deletion
                	// handling.
                	if(!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())){
                		// handleXhInvoice 处理失败时也刷新按钮控件
            			invoiceDeletePageRule(this.isDeleting());
            			
                	 	return;
                	}
                }
                
                // 附件处理
                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else {
            	// 非JSONObject返回值，仅在内网且开启模拟器时做测试处理
            	if(ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            		// A non-JSON reply is processed only on the intranet with the simulator
            		// enabled; otherwise it is ignored, though the page rule below is still
            		// refreshed.
            		InvoicePluginUtils.mobTest(this, returnData);
            	}
            }
			log.info("导入发票，刷新按钮控件");
			invoiceDeletePageRule(this.isDeleting());  
        }
        
        // Runs for every closed callback, whatever the action id, unless invoice handling failed
        // above.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<ClosedCallBackEvent>(event));
        
    }
    
	@Override
	protected String getClickKey() {
		// Key of the add-invoice button, given to the parent.
		return "btn_add_invoice";
	}
	
}
