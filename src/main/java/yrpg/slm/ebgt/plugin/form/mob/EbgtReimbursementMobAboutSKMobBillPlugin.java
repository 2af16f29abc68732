/*
 * Manages a mobile reimbursement bill's receipt-account card entry, yrpg_accountentry. On a new
 * bill it fills one row from the applier's default er_payeer record, and it keeps the
 * yrpg_amounten label equal to the sum of every row's orireceiveamount. Rows are added or edited
 * in a floating yrpg_reimbursement_app_sk form, opened from the add button or a row click, and
 * closedCallBack copies the returned rows back into the entry. When amounts change, the last row
 * is reduced so the entry total does not exceed the summed yrpg_ebgt_realexpamount of
 * yrpg_ebgt_authenticity. The yrpg_deleteen and yrpg_doneen buttons switch an edit mode that shows
 * or hides each row's yrpg_imageap child.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * The class registers itself as click and row-click listener in registerListener, so click and
 * entryRowClick below receive events from the controls it hooks.
 */
public class EbgtReimbursementMobAboutSKMobBillPlugin extends AbstractMobBillPlugIn implements Plugin, ClickListener, RowClickEventListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		//默认带出付款人信息
		DynamicObjectCollection accountentry = this.getModel()
				.getEntryEntity("yrpg_accountentry");
		// The entry is cleared so a new bill starts with either no rows or the single prefilled
		// row below.
		accountentry.clear();
		DynamicObject applier = (DynamicObject) getModel().getValue("yrpg_ebgt_applier");
		// Looks up the payer record whose payer is the applier and which is flagged isdefault;
		// when none matches, the entry stays empty.
		DynamicObject er_payeer = BusinessDataServiceHelper.loadSingle("er_payeer",
				new QFilter[] { new QFilter("payer", "=", applier.getPkValue()),
						new QFilter("isdefault", "=", true) });

		if (er_payeer != null) {
			DynamicObject newEntry = accountentry.addNew();
			//付款方式
			DynamicObject payMode = BusinessDataServiceHelper.loadSingle("bd_settlementtype",
					new QFilter[] { new QFilter("number", "=", "JSFS04") });

			newEntry.set("payertype", "er_payeer");
			newEntry.set("paymode", payMode);
			newEntry.set("payer", er_payeer);
			newEntry.set("payerbank", er_payeer.getDynamicObject("payerbank"));
			// payername and payeraccountname both take the payer's name, falling back to an empty
			// string when the record has no payer reference.
			newEntry.set("payername", er_payeer.getDynamicObject("payer") == null ? "" : er_payeer.getDynamicObject("payer").getString("name"));
			newEntry.set("payeraccount", er_payeer.getString("payeraccount"));
			// The exchange rate of the prefilled row is fixed at 1.
			newEntry.set("accexchangerate", 1);
			newEntry.set("payeraccountname", er_payeer.getDynamicObject("payer") == null ? "" : er_payeer.getDynamicObject("payer").getString("name"));
			newEntry.set("accountcurrency", er_payeer.getDynamicObject("currency"));
		}
	}


	@Override
	public void afterBindData(EventObject e) {
		// After data is bound, the total label is recomputed from the loaded rows and the view
		// opens outside edit mode, with row delete images and the done button hidden.
		super.afterBindData(e);
		//计算加总金额
		setSumEntryAmount();
		//绑定成功后隐藏删除按钮
		CardEntry metaEntry = this.getControl("yrpg_accountentry");
		DynamicObjectCollection entry = this.getModel()
				.getEntryEntity("yrpg_accountentry");

		for (int i = 0; i <= entry.size(); i++) {
			metaEntry.setChildVisible(false,i,"yrpg_imageap");
		}
		this.getView().setVisible(false,"yrpg_doneen");


	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		// Only edits to a row's orireceiveamount trigger the recalculation and cap below.
		if("orireceiveamount".equals(fieldKey)){
			DynamicObjectCollection accountentry = this.getModel()
					.getEntryEntity("yrpg_accountentry");
			//实收金额
			BigDecimal sumSk = BigDecimal.ZERO;
			//隐藏删除按钮
			CardEntry metaEntry = this.getControl("yrpg_accountentry");
			// One pass hides each row's delete image and sums every row's orireceiveamount into
			// sumSk.
			for (int i = 0; i < accountentry.size(); i++) {
				metaEntry.setChildVisible(false,i,"yrpg_imageap");
				sumSk = sumSk.add(accountentry.get(i).getBigDecimal("orireceiveamount"));
			}
			//业务申请单金额
			BigDecimal sumYw = BigDecimal.ZERO;
			DynamicObjectCollection entryYw = this.getModel()
					.getEntryEntity("yrpg_ebgt_authenticity");
			for (DynamicObject item : entryYw) {
				sumYw = sumYw.add(item.getBigDecimal("yrpg_ebgt_realexpamount"));
			}
			//大于时，改变最后一条的金额
			if (sumSk.compareTo(sumYw)>0){
				DynamicObject endEntry = accountentry.get(accountentry.size()-1);
				BigDecimal lastMoney = endEntry.getBigDecimal("orireceiveamount");
				BigDecimal money = sumYw.subtract(sumSk.subtract(lastMoney));
				money = money.max(BigDecimal.ZERO);
				// The capped value goes into all six amount fields, the same set closedCallBack
				// fills from a returned orireceiveamount.
				endEntry.set("orireceiveamount",money);
				endEntry.set("receiveamount",money);
				endEntry.set("oriaccbalamount",money);
				endEntry.set("accbalamount",money);
				endEntry.set("oriaccnotpayamount",money);
				endEntry.set("accnotpayamount",money);
				// Only the changed field of the last row is refreshed on screen.
				this.getView().updateView("orireceiveamount",accountentry.size()-1);
			}

			// The label is recomputed after the cap so it shows the reduced amount.
			this.setSumEntryAmount();
		}

	}

	@Override
	public void registerListener(EventObject e) {

		Button button1 = this.getControl("yrpg_expenseadd");
		// Null checks let registration run on a layout where these buttons are absent.
		if (button1 != null) {
			button1.addClickListener(this);
		}
		Button button2 = this.getControl("yrpg_buttonapadd");
		if (button2 != null) {
			button2.addClickListener(this);
		}

		this.addItemClickListeners("yrpg_cardentryflexpanela1");
		CardEntry metaEntry2 = this.getControl("yrpg_accountentry");
		// Both card entries send row clicks to entryRowClick, which acts only on yrpg_accountentry
		// rows.
		metaEntry2.addRowClickListener(this);

		CardEntry metaEntry1 = this.getControl("yrpg_ebgt_authenticity");
		metaEntry1.addRowClickListener(this);

		this.addClickListeners("yrpg_deleteen","yrpg_doneen","yrpg_imageap");
	}

	@Override
	public void click(EventObject evt) {

		Control source = (Control) evt.getSource();

		// Add button: row and entry are put as null in parentParam, and the child form receives no
		// existing row. costcompanyId is 0 when no cost company is chosen.
		if (StringUtils.equals("yrpg_buttonapadd", source.getKey())) {
			Map<String, Object> param = new HashMap<>();
			Map<String, Object> rowEntry = new HashMap<>();
			rowEntry.put("row", null);
			rowEntry.put("entry", null);
			param.put("parentParam", rowEntry);
			//费用承担公司
			DynamicObject costcompany = (DynamicObject) getModel().getValue("yrpg_costcompany");
			if(costcompany != null){
				rowEntry.put("costcompanyId",costcompany.getLong("id"));
			}else{
				rowEntry.put("costcompanyId",0L);
			}
			MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
			billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			billShowParameter.setFormId("yrpg_reimbursement_app_sk");
			billShowParameter.setCustomParams(param);
			// The callback action id equals the form id, which closedCallBack checks before
			// reading the returned data.
			billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_reimbursement_app_sk"));
			this.getView().showForm(billShowParameter);

		}
		// Delete button enters edit mode: done is shown, delete is hidden and each row's delete
		// image is shown. An empty entry shows only a tip.
		if (StringUtils.equals("yrpg_deleteen", source.getKey())) {
			DynamicObjectCollection entry = this.getModel()
					.getEntryEntity("yrpg_accountentry");
			//当分录为空时，提示
			if (entry.size() !=0){
				this.getView().setVisible(true,"yrpg_doneen");
				this.getView().setVisible(false,"yrpg_deleteen");
				CardEntry metaEntry = this.getControl("yrpg_accountentry");
				for (int i = 0; i <= entry.size(); i++) {
					metaEntry.setChildVisible(true,i,"yrpg_imageap");
				}
				//计算加总金额
				setSumEntryAmount();
			}else{
				//计算加总金额
				setSumEntryAmount();
				this.getView().showTipNotification("当前无分录信息");
			}

		}

		// Done button leaves edit mode, hiding the row delete images and swapping the two buttons
		// back.
		if (StringUtils.equals("yrpg_doneen", source.getKey())) {

			CardEntry metaEntry = this.getControl("yrpg_accountentry");
			DynamicObjectCollection entry = this.getModel()
					.getEntryEntity("yrpg_accountentry");

			for (int i = 0; i <= entry.size(); i++) {
				metaEntry.setChildVisible(false,i,"yrpg_imageap");
			}
			this.getView().setVisible(false,"yrpg_doneen");
			this.getView().setVisible(true,"yrpg_deleteen");

		}
		// A click on a row's delete image only refreshes the total label; both branches do the
		// same.
		if (StringUtils.equals("yrpg_imageap", source.getKey())) {
			DynamicObjectCollection entry = this.getModel()
					.getEntryEntity("yrpg_accountentry");
			if (entry.size() !=0){
				//计算加总金额
				setSumEntryAmount();
			}else{
				//计算加总金额
				setSumEntryAmount();
			}

		}

	}

	@Override
	public void entryRowClick(RowClickEvent evt) {

		RowClickEventListener.super.entryRowClick(evt);

		// The source is cast to EntryGrid to read which entry was clicked.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String entryKey = entryGrid.getEntryKey();

		// Only receipt rows open the editor; clicks on yrpg_ebgt_authenticity rows do nothing
		// further here.
		if ("yrpg_accountentry".equals(entryKey)){
			int row = evt.getRow();
			DynamicObject entry = this.getModel().getEntryRowEntity("yrpg_accountentry", row);
			Map<String, Object> param = new HashMap<>();
			Map<String, Object> rowEntry = new HashMap<>();
			// The row index and current row object go to the child form; closedCallBack later
			// reads the index back from returnData under "row".
			rowEntry.put("row", row);
			rowEntry.put("entry", entry);
			param.put("parentParam", rowEntry);
			//费用承担公司
			DynamicObject costcompany = (DynamicObject) getModel().getValue("yrpg_costcompany");
			if(costcompany != null){
				rowEntry.put("costcompanyId",costcompany.getLong("id"));
			}else{
				rowEntry.put("costcompanyId",0L);
			}
			//从收款信息进行监听
			MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
			billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			billShowParameter.setFormId("yrpg_reimbursement_app_sk");
			billShowParameter.setCustomParams(param);
			billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_reimbursement_app_sk"));
			this.getView().showForm(billShowParameter);

		}


	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		// Handles only the receipt form's callback, and only when it returned data.
		if (StringUtils.equals(closedCallBackEvent.getActionId(), "yrpg_reimbursement_app_sk")&&closedCallBackEvent.getReturnData()!=null) {
			DynamicObjectCollection entry = this.getModel()
					.getEntryEntity("yrpg_accountentry");
			//当前行数
			int row = entry.size();
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			Boolean isNewEntry = (Boolean) returnData.get("isNewEntry");
			// isNewEntry chooses between appending all returned rows and overwriting one existing
			// row.
			if (isNewEntry){
				DynamicObjectCollection entryReturn = (DynamicObjectCollection) returnData.get("entry");
				for (int i = 0; i < entryReturn.size(); i++) {
					// The newreceiveentry operation is invoked once per returned row to make blank
					// rows that the copy loop fills from index row onward.
					this.getView().invokeOperation("newreceiveentry");
				}
				// The entry is read again after the operations so the new rows are visible.
				DynamicObjectCollection nowEntry = this.getModel().getEntryEntity("yrpg_accountentry");
				for (DynamicObject item : entryReturn) {
					DynamicObject entryNew = nowEntry.get(row);
					entryNew.set("paymode",item.get("paymode"));
					entryNew.set("usage",item.get("usage"));
					entryNew.set("payertype",item.get("payertype"));
					entryNew.set("payername",item.get("payername"));
					entryNew.set("payer",item.get("payer"));
					entryNew.set("supplier",item.get("supplier"));
					entryNew.set("customer",item.get("customer"));
					entryNew.set("casorg",item.get("casorg"));
					entryNew.set("payeraccountname",item.get("payeraccountname"));
					entryNew.set("payeraccount",item.get("payeraccount"));
					entryNew.set("payerbank",item.get("payerbank"));
					entryNew.set("accountcurrency",item.get("accountcurrency"));
					entryNew.set("accexchangerate",item.get("accexchangerate"));
					entryNew.set("orireceiveamount",item.get("orireceiveamount"));
					// The returned orireceiveamount is written into all six amount fields of the
					// row.
					entryNew.set("receiveamount",item.get("orireceiveamount"));
					entryNew.set("oriaccbalamount",item.get("orireceiveamount"));
					entryNew.set("accbalamount",item.get("orireceiveamount"));
					entryNew.set("oriaccnotpayamount",item.get("orireceiveamount"));
					entryNew.set("accnotpayamount",item.get("orireceiveamount"));
					row++;
				}
				this.getView().updateView("yrpg_accountentry");
			}else{
				// Edit path: the first returned row overwrites the row at the index the child form
				// sent back.
				int returnRow = (int) returnData.get("row");
				DynamicObject currentEntry = this.getModel().getEntryRowEntity("yrpg_accountentry", returnRow);
				DynamicObjectCollection entryReturn = (DynamicObjectCollection) returnData.get("entry");
				currentEntry.set("paymode",entryReturn.get(0).get("paymode"));
				currentEntry.set("usage",entryReturn.get(0).get("usage"));
				currentEntry.set("payertype",entryReturn.get(0).get("payertype"));
				currentEntry.set("payername",entryReturn.get(0).get("payername"));
				currentEntry.set("payer",entryReturn.get(0).get("payer"));
				currentEntry.set("supplier",entryReturn.get(0).get("supplier"));
				currentEntry.set("customer",entryReturn.get(0).get("customer"));
				currentEntry.set("casorg",entryReturn.get(0).get("casorg"));
				currentEntry.set("payeraccountname",entryReturn.get(0).get("payeraccountname"));
				currentEntry.set("payeraccount",entryReturn.get(0).get("payeraccount"));
				currentEntry.set("payerbank",entryReturn.get(0).get("payerbank"));
				currentEntry.set("accountcurrency",entryReturn.get(0).get("accountcurrency"));
				currentEntry.set("accexchangerate",entryReturn.get(0).get("accexchangerate"));
				currentEntry.set("orireceiveamount",entryReturn.get(0).get("orireceiveamount"));
				currentEntry.set("receiveamount",entryReturn.get(0).get("orireceiveamount"));
				currentEntry.set("oriaccbalamount",entryReturn.get(0).get("orireceiveamount"));
				currentEntry.set("accbalamount",entryReturn.get(0).get("orireceiveamount"));
				currentEntry.set("oriaccnotpayamount",entryReturn.get(0).get("orireceiveamount"));
				currentEntry.set("accnotpayamount",entryReturn.get(0).get("orireceiveamount"));
				this.getView().updateView("yrpg_accountentry");

			}
			//计算加总金额
			setSumEntryAmount();
			//大于时，改变最后一条的金额
			DynamicObjectCollection accountentry = this.getModel()
					.getEntryEntity("yrpg_accountentry");
			//实收金额
			BigDecimal sumSk = BigDecimal.ZERO;
			//隐藏删除按钮
			CardEntry metaEntry = this.getControl("yrpg_accountentry");
			// Sums the receipt amounts and hides each row's delete image, as in propertyChanged.
			for (int i = 0; i < accountentry.size(); i++) {
				metaEntry.setChildVisible(false,i,"yrpg_imageap");
				sumSk = sumSk.add(accountentry.get(i).getBigDecimal("orireceiveamount"));
			}
			//业务申请单金额
			BigDecimal sumYw = BigDecimal.ZERO;
			DynamicObjectCollection entryYw = this.getModel()
					.getEntryEntity("yrpg_ebgt_authenticity");
			for (DynamicObject item : entryYw) {
				sumYw = sumYw.add(item.getBigDecimal("yrpg_ebgt_realexpamount"));
			}
			//收款金额有两个或两个以上，则进行改变最后一条数据的金额
			if (accountentry.size()>1){
				if (sumSk.compareTo(sumYw)>0){
					DynamicObject endEntry = accountentry.get(accountentry.size()-1);
					BigDecimal lastMoney = endEntry.getBigDecimal("orireceiveamount");
					// Same formula as propertyChanged: sumYw minus the other rows' total, not
					// below 0.
					BigDecimal money = sumYw.subtract(sumSk.subtract(lastMoney));
					money = money.max(BigDecimal.ZERO);
					endEntry.set("orireceiveamount",money);
					endEntry.set("receiveamount",money);
					endEntry.set("oriaccbalamount",money);
					endEntry.set("accbalamount",money);
					endEntry.set("oriaccnotpayamount",money);
					endEntry.set("accnotpayamount",money);
					// The whole view is refreshed to show the capped last row.
					this.getView().updateView();
				}
			}
		}
	}
	//总计收款金额
	private void setSumEntryAmount() {
		// Sums orireceiveamount over every receipt row; an empty entry gives 0.
		BigDecimal sum = BigDecimal.ZERO;
		DynamicObjectCollection entry = this.getModel()
				.getEntryEntity("yrpg_accountentry");
		for (DynamicObject item : entry) {
			sum = sum.add(item.getBigDecimal("orireceiveamount"));
		}
		Label lable = this.getControl("yrpg_amounten");
		// The total is rounded to two places with HALF_UP, so 12.345 is shown as ￥12.35.
		lable.setText("￥" +sum.setScale(2,RoundingMode.HALF_UP));
	}

}
