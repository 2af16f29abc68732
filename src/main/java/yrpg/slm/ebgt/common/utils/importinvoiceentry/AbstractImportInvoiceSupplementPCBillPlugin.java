/*
 * Supplies the supplement-entry variant of the PC invoice-import form plugin. getSelectedItems
 * turns the rows the user selected in the expense grid, or in the trip grid for bill kind "1",
 * into entry objects. processInvoiceVO builds the chain of invoice services for the import:
 * duplicate removal, pre-handling, copying to entry objects as a supplement without mapping
 * expense items, amount offset, a pre-import step and entry creation.
 * getCurrentPageInvoiceSerialNos adds the serial numbers of unbound invoice rows to the set that
 * counts as already on the page.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.AbstractImportInvoiceNonautoBillPlugin;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票补录
 */

public abstract  class  AbstractImportInvoiceSupplementPCBillPlugin extends  AbstractImportInvoiceNonautoBillPlugin implements InvoicePcClientInterface{
	protected static final Log logger = LogFactory.getLog(AbstractImportInvoiceBillPlugin.class);
	@Override
	public List<DynamicObject> getSelectedItems(){
		List<DynamicObject> selectItems = new ArrayList<>();
		if (getModel().getProperty("expenseentryentity")!=null){
			EntryGrid expenseEntryGrid = (EntryGrid) getView().getControl("expenseentryentity");
			// Selected indexes come from the grid control, while the rows come from the model's
			// entry collection, so each index is used as a position in that collection.
			int[] selectRows = expenseEntryGrid.getSelectRows();
			if (selectRows==null || selectRows.length<1){
				throw new KDBizException(ResManager.loadKDString("未选中行，请检查。", "AbstractImportInvoiceSupplementPCPlugin_0", "fi-er-formplugin", new Object[0]));
			}
			DynamicObjectCollection expenseEntryCollection = this.getModel().getEntryEntity("expenseentryentity");
			// Even with rows selected, an empty or null collection is rejected here before any
			// index is read.
			if (expenseEntryCollection==null || expenseEntryCollection.isEmpty()){
				throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceSupplementPCPlugin_1", "fi-er-formplugin", new Object[0]));
			}
			//获取所选择的支出分录
			for (int rowIndex : selectRows) {
				DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
				selectItems.add(dynamicObject);
			}
		}else if (getModel().getProperty("tripentry")!=null){
			String billKind = (String) getModel().getValue("billkind");
			if (StringUtils.equals(billKind, "1")){// 单据类型为1时，提取行程分录中所选中的行
				EntryGrid tripExpenseEntry = (EntryGrid) getView().getControl("entryentity");
				int[] selectRows = tripExpenseEntry.getSelectRows();
				if (selectRows==null || selectRows.length<1){
					throw new KDBizException(ResManager.loadKDString("未选中行，请检查。", "AbstractImportInvoiceSupplementPCPlugin_0", "fi-er-formplugin", new Object[0]));
				}
				DynamicObjectCollection expenseEntryCollection = this.getModel().getEntryEntity("entryentity");
				if (expenseEntryCollection==null || expenseEntryCollection.isEmpty()){
					throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceSupplementPCPlugin_1", "fi-er-formplugin", new Object[0]));
				}
				//获取所选择的行程分录
				for (int rowIndex : selectRows) {
					DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
					selectItems.add(dynamicObject);
				}
			}
		}
		
		return selectItems;
	}
	
	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) {
		// Each service shares the same invoiceContext. The six services are handed to
		// addProcessServices in the order dedup, pre-handle, copy, offset, before-import, create.
		IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
		IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
		IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext,this.getView().getEntityId());
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);// 不映射支出项目
		((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);// 标识当前为补录
		IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
		IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,this.getView());
		
		CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
		addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, beforeImportInvoiceService, createInvoiceEntryServiceImpl);// 处理方法链
	}
	@Override
	protected void loadAfterProcessUpdateData(InvoiceContext context) {
	}
	
	@Override
	protected  Set<String> getCurrentPageInvoiceSerialNos() {
		// The numbers are added to the set returned by the parent, and that same set is returned.
		// If the parent returns null, null is returned unchanged.
		Set<String> invoiceInfo =  super.getCurrentPageInvoiceSerialNos();
		DynamicObjectCollection invoiceexpentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceandexpense");
		if(null!=invoiceexpentry && invoiceexpentry.size()>0 && null!=invoiceInfo) {
			// A row counts only if it has both properties, its unbind flag is true, and its serial
			// number is not blank. For example, rows (true,"001"), (false,"002") and (true,"") add
			// only "001".
			Set<String> bindSerialNos =  invoiceexpentry.stream().filter(v -> v.containsProperty("invoiceexpserialno") && v.containsProperty("invoiceexpisunbind") && v.getBoolean("invoiceexpisunbind") && !StringUtils.isBlank(v.getString("invoiceexpserialno"))).map(v ->v.getString("invoiceexpserialno")).collect(Collectors.toSet());
			if(bindSerialNos!=null && !bindSerialNos.isEmpty()) {
				invoiceInfo.addAll(bindSerialNos);
			}
		}
		return invoiceInfo;
	}
}
