/*
 * Fills and returns one detail row of a reimbursement entry on a mobile child form opened from a
 * parent page. The parent passes a sales team, an organization and a parentParam map through the
 * show parameters. When parentParam carries a row, the passed entry JSON is copied into row 0 for
 * editing; otherwise the cost center is derived from the sales team, organization and cost
 * department. afterAddRow does the same derivation for each row added on the
 * yrpg_reimbursement_app_yw form, and beforeF7Select narrows lookups using the header sales team.
 * The save click links invoice items to invoices, writes the parent page id onto attachments,
 * returns everything to the parent and closes the form.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Adds itself in registerListener as the click listener for the save and close buttons and as the
 * F7 listener for three basedata fields, so click and beforeF7Select below receive those events.
 */
public class EbgtReimbursementAuthentryMobBillPlugin extends AbstractMobBillPlugIn implements Plugin, BeforeF7SelectListener, RowClickEventListener {

	private final static Log log = LogFactory.getLog(EbgtReimbursementAuthentryMobBillPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// The custom params are read under the keys saleTeam, org, parentParam and parentPageId,
		// and each key is optional.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.containsKey("saleTeam")) {
			JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");
			// 赋值 销售小组
			this.getView().getModel().setValue("yrpg_ebgt_saleteam", saleTeam == null ? 0 : saleTeam.get("id"));
		}
		if (customParams.containsKey("org")) {
			JSONObject org = (JSONObject) customParams.get("org");
			// 赋值 销售大区归
			this.getView().getModel().setValue("yrpg_provorg", org == null ? 0 : org.get("id"));
		}
		if (customParams.containsKey("parentParam")) {
			Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
			if (parentParam.get("row") != null) {//如果外层有传递字段，说明是编辑
				JSONObject paramEntry = (JSONObject) parentParam.get("entry");
				// The bill status is copied from the parent view so this child form shows the same
				// status as the bill that opened it.
				String status = this.getView().getParentView().getModel().getValue("billstatus").toString();
				this.getView().getModel().setValue("billstatus", status);
				// 费用部门
				this.getView().getModel().setValue("yrpg_ebgt_reentrycostdep", paramEntry.getJSONObject("yrpg_ebgt_reentrycostdep") == null ? 0 :paramEntry.getJSONObject("yrpg_ebgt_reentrycostdep").get("id"), 0);
				this.getView().getModel().setValue("yrpg_ebgt_person", paramEntry.getJSONObject("yrpg_ebgt_person") == null ? 0 :paramEntry.getJSONObject("yrpg_ebgt_person").get("id"), 0);
				// 费用预算归属
				this.getView().getModel().setValue("yrpg_ebgt_realcostelem1", paramEntry.getJSONObject("yrpg_ebgt_realcostelem1") == null ? 0 :paramEntry.getJSONObject("yrpg_ebgt_realcostelem1").get("id"), 0);
				this.getView().getModel().setValue("yrpg_costcenter", paramEntry.getJSONObject("yrpg_costcenter") == null ? 0 :paramEntry.getJSONObject("yrpg_costcenter").get("id"), 0);
				this.getView().getModel().setValue("yrpg_commerce_course", paramEntry.getJSONObject("yrpg_commerce_course") == null ? 0 :paramEntry.getJSONObject("yrpg_commerce_course").get("id"), 0);
				// 承担期间
				this.getView().getModel().setValue("yrpg_ebgt_busiperiod", paramEntry.getJSONObject("yrpg_ebgt_busiperiod") == null ? 0 :paramEntry.getJSONObject("yrpg_ebgt_busiperiod").get("id"), 0);
				this.getView().getModel().setValue("yrpg_ebgt_realexattot", paramEntry.getBigDecimal("yrpg_ebgt_realexattot"), 0);
				this.getView().getModel().setValue("yrpg_ebgt_realexpamount", paramEntry.getBigDecimal("yrpg_ebgt_realexpamount"), 0);
				this.getView().getModel().setValue("yrpg_ebgt_realfinamount", paramEntry.getBigDecimal("yrpg_ebgt_realfinamount"), 0);
				this.getView().getModel().setValue("yrpg_lineremark", paramEntry.getString("yrpg_lineremark"), 0);
				// 未抵扣发票餘額
				this.getView().getModel().setValue("yrpg_ebgt_nowrittenof", paramEntry.getBigDecimal("yrpg_ebgt_nowrittenof"), 0);
				// 联票号
				this.getView().getModel().setValue("yrpg_ebgt_invoiceno", paramEntry.getString("yrpg_ebgt_invoiceno"), 0);
				this.getView().getModel().setValue("yrpg_mxsfgljh", paramEntry.getBoolean("yrpg_mxsfgljh"), 0);
				this.getView().getModel().setValue("yrpg_sfglwb", paramEntry.getBoolean("yrpg_sfglwb"), 0);
				//附件赋值
				JSONArray attachment = paramEntry.getJSONArray("yrpg_attachmentfield");
				List<Long> ids = new ArrayList<>();
				// Each element of the attachment array is expected to hold fbasedataid.id. The
				// collected ids are set together as the value of the multi-select attachment
				// field.
				for (int i = 0; i < attachment.size(); i++) {
					ids.add(attachment.getJSONObject(i).getJSONObject("fbasedataid").getLong("id"));
				}
				this.getView().getModel().setValue("yrpg_attachmentfield", ids.toArray(), 0);
				// 费用计划项目
				this.getView().getModel().setValue("yrpg_ebgt_expprj", paramEntry.getJSONObject("yrpg_ebgt_expprj") == null ? 0 :paramEntry.getJSONObject("yrpg_ebgt_expprj").get("id"), 0);
				this.getView().getModel().setValue("taxrate1", paramEntry.getBigDecimal("taxrate1"), 0);
				this.getView().getModel().setValue("yrpg_clientdzw", paramEntry.get("yrpg_clientdzw"), 0);//终端编号
				this.getView().getModel().setValue("yrpg_clientdw", paramEntry.get("yrpg_clientdw"), 0);//端位
				this.getView().getModel().setValue("yrpg_ebgt_realclient", paramEntry.getJSONObject("yrpg_ebgt_realclient") == null ? 0 : paramEntry.getJSONObject("yrpg_ebgt_realclient").get("id"), 0);//客户
				// 来源分录及计划、申请单关联信息
				this.getView().getModel().setValue("yrpg_sourceentryid", paramEntry.getString("yrpg_sourceentryid"), 0);
				this.getView().getModel().setValue("yrpg_ebgt_planid", paramEntry.getString("yrpg_ebgt_planid"), 0);
				this.getView().getModel().setValue("yrpg_ebgt_planline", paramEntry.getString("yrpg_ebgt_planline"), 0);
				this.getView().getModel().setValue("yrpg_applicationid2", paramEntry.getString("yrpg_applicationid2"), 0);
				this.getView().getModel().setValue("yrpg_applicationentryid2", paramEntry.getString("yrpg_applicationentryid2"), 0);
				// The plan association flag picks which child control row 0 loses: an associated
				// row hides the add-new button, and an unassociated row hides the detail panel.
				Boolean isAssociate = (Boolean) parentParam.get("isassociate_plan");
				if (isAssociate) {
					final CardEntry cardEntry = this.getView().getControl("entryentity");
					cardEntry.setChildVisible(false, 0, "yrpg_btn_addnew");// 按钮隐藏
				} else {
					final CardEntry cardEntry = this.getView().getControl("entryentity");
					cardEntry.setChildVisible(false, 0, "cardentryflexpanelap4");//明细进行内容项隐藏
				}
			} else if (customParams.containsKey("saleTeam")) {
				JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");
				DynamicObject  costDep = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_reentrycostdep",0);
				//需要销售小组和成本中心同时存在才进行取值否则成本中心为空
				if (saleTeam != null && costDep != null) {
					// Sales team 01 maps the cost department number straight to a cost center
					// through the cost center source map.
					if (saleTeam.get("number").equals("01")) {
						String costDepNumber = costDep.getString("number");
						DynamicObject costCenterSource = getCostCenter(costDepNumber);
						if (costCenterSource != null) {
							this.getView().getModel().setValue("yrpg_costcenter", costCenterSource.get("costcenter"), 0);
						}
					}
					if ((saleTeam.get("number").equals("03") || saleTeam.get("number").equals("04")) && customParams.containsKey("org")) {
						JSONObject org = (JSONObject) customParams.get("org");
						String orgNumber = org.getString("number");
						String costDepNumber = costDep.getString("number");
						// Teams 03 and 04 build a match key by plain concatenation. For example,
						// cost department D100, team 03 and org R01 give D10003R01, which is then
						// looked up in the account push settings.
						String centerMatch = costDepNumber + saleTeam.get("number") + orgNumber;
						DynamicObject AccountPush = getAccountPush(centerMatch);
						if (AccountPush != null) {
							this.getView().getModel().setValue("yrpg_costcenter", AccountPush.get("yrpg_costcenter"), 0);
						}
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * 功能描述：新增行时，直接获取表体数据，而不是主单据数据
	 * </p>
	 *
	 * @param e
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		RowDataEntity[] entry = e.getRowDataEntities();
		// Only the first added row is handled, and its index is used for every write below.
		int row = entry[0].getRowIndex();
		String billKry = this.getView().getFormShowParameter().getFormId();
		// 当前单据为实际核销单据
		if ("yrpg_reimbursement_app_yw".equals(billKry)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams.containsKey("parentParam")) {
				Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
				// Rows added while editing get the same plan and application ids as the edited
				// entry, so every row keeps the same source linkage.
				if (parentParam.get("row") != null && parentParam.containsKey("entry")) {//如果外层有传递字段，说明是编辑
					JSONObject paramEntry = (JSONObject) parentParam.get("entry");
					this.getView().getModel().setValue("yrpg_ebgt_planid", paramEntry.getString("yrpg_ebgt_planid"), row);
					this.getView().getModel().setValue("yrpg_ebgt_planline", paramEntry.getString("yrpg_ebgt_planline"), row);
					this.getView().getModel().setValue("yrpg_applicationid2", paramEntry.getString("yrpg_applicationid2"), row);
					this.getView().getModel().setValue("yrpg_applicationentryid2", paramEntry.getString("yrpg_applicationentryid2"), row);
				}
				//明细表体是否关联计划
				if (parentParam.containsKey("isassociate_plan")) {
					Boolean isAssociate = (Boolean) parentParam.get("isassociate_plan");
					if (isAssociate) {
						final CardEntry cardEntry = this.getView().getControl("entryentity");
						cardEntry.setChildVisible(false, row, "yrpg_btn_addnew");// 按钮隐藏
					}
				}
			}
			//获取主表的销售小组和销售大区归
			DynamicObject saleTeam = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_saleteam");
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue("yrpg_provorg");
			DynamicObject  costDep = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_reentrycostdep", row);
			if (saleTeam != null) {
				//销售小组为终端小组时只需要费用归属部门作为条件进行取值
				if (saleTeam.get("number").equals("01") && costDep != null) {
					String costDepNumber = costDep.getString("number");
					DynamicObject costCenterSource = getCostCenter(costDepNumber);
					if (costCenterSource != null) {
						this.getView().getModel().setValue("yrpg_costcenter", costCenterSource.get("costcenter"), row);
					}
				}
				//销售小组为商超\商祥时需要费用归属部门和销售大区归同时存在才进行取值
				if ((saleTeam.get("number").equals("03") || saleTeam.get("number").equals("04")) && costDep != null && org != null) {
					String orgNumber = org.getString("number");
					String costDepNumber = costDep.getString("number");
					// The key is built the same way as in afterCreateNewData, so both paths
					// resolve to the same cost center for the same inputs.
					String centerMatch = costDepNumber + saleTeam.get("number") + orgNumber;
					DynamicObject AccountPush = getAccountPush(centerMatch);
					if (AccountPush != null) {
						this.getView().getModel().setValue("yrpg_costcenter", AccountPush.get("yrpg_costcenter"), row);
					}
				}
			}
		}
	}

	//成本中心表中进行取数
	private DynamicObject getAccountPush(String centerMatch) {
		// Only settings of type D with an exactly equal match key qualify. Only yrpg_costcenter is
		// loaded, and the result is null when nothing matches.
		QFilter filter = new QFilter("yrpg_centermatch", "=", centerMatch);
		QFilter typeFilter = new QFilter("yrpg_type", "=", "D");
		DynamicObject pushSet = BusinessDataServiceHelper.loadSingleFromCache("yrpg_exp_accountpushset", "yrpg_costcenter", new QFilter[]{filter, typeFilter});
		return pushSet;
	}

	//成本中心来源与编号映射表取数
	private DynamicObject getCostCenter(String costDepNumber) {
		// A map qualifies when any of its entry rows has source data with this department number.
		// Only the costcenter field is loaded, and null comes back when none qualifies.
		QFilter filter = new QFilter("entryentity.sourcedata.number", "=", costDepNumber);
		DynamicObject costCenterSourceMap = BusinessDataServiceHelper.loadSingleFromCache("bos_costcentersourcemap", "costcenter", new QFilter[]{filter});
		return costCenterSourceMap;
	}

	/**
	 * <p>
	 * 功能描述：注册监听
	 * </p>
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons route to this plugin's click, which branches on the control key.
		final Button button = this.getView().getControl("save");
		button.addClickListener(this);
		final Button close = this.getView().getControl("close");
		close.addClickListener(this);
		// 商务课目
		final BasedataEdit courseEdit = this.getView().getControl("yrpg_commerce_course");
		courseEdit.addBeforeF7SelectListener(this);
		// 费用归属
		final BasedataEdit expenseEdit = this.getView().getControl("yrpg_ebgt_realcostelem1");
		expenseEdit.addBeforeF7SelectListener(this);
		// 费用部门
		final BasedataEdit costDep = this.getView().getControl("yrpg_ebgt_reentrycostdep");
		costDep.addBeforeF7SelectListener(this);
		// click below branches only on the save and close keys, so these two buttons take no
		// action of their own there.
		this.addClickListeners("yrpg_btn_addnew1", "yrpg_btn_addnew3");
	}

	/**
	 * <p>
	 * 功能描述：设置操作之前的行为 不能删除最后一条分录
	 * </p>
	 *
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Only the deleteentry operation is checked. Every other operation passes through.
		if (StringUtils.equals("deleteentry", operateKey)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			int thisEntrySize = this.getModel().getEntryEntity("yrpg_ebgt_authenticity").size();
			// 当前单据为关联单据
			if (customParams.containsKey("parentParam")) {
				Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
				JSONArray rawEntry = (JSONArray) parentParam.get("totalEntry");
				int rawEntrySize = rawEntry.size();
				// Deletion is cancelled only when the parent's totalEntry and this form's entry
				// both hold exactly one row. For example, a parent with 1 row and a child with 2
				// rows may still delete here.
				if(rawEntrySize == 1 && thisEntrySize == 1) {
					this.getView().showTipNotification("请至少保留一条分类");
					args.setCancel(true);
				}
			}
		}
	}

	/**
	 * <p>
	 * 功能描述：单击事件
	 * </p>
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final String key = ((Control) evt.getSource()).getKey();
		// 保存方法
		if (StringUtils.equals("save", key)) {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
			DynamicObjectCollection yrpgRealaffiliations = this.getModel().getEntryEntity("yrpg_realaffiliations");
			Boolean isHasNewEntry = false;
			Map<String, Object> returnData = new HashMap<>();
			// 发票信息
			DynamicObjectCollection invoiceentry = this.getModel().getEntryEntity("invoiceentry");
			// 发票项目信息
			DynamicObjectCollection invoiceitementry = this.getModel().getEntryEntity("invoiceitementry");
			// 按流水号将发票项目关联到发票
			for(DynamicObject invoice : invoiceentry) {
				String invoiceSerialNo = invoice.getString("yrpg_entry_serialno");
				// 找到发票项目信息
				for(DynamicObject item : invoiceitementry) {
					String itemSerialNo = item.getString("yrpg_invoiceitemserialno");
					if(invoiceSerialNo.equals(itemSerialNo)) {
						item.set("invoiceheadentryid", invoice.getLong("id"));
					}
				}
			}
			returnData.put("invoiceentry", invoiceentry);
			returnData.put("yrpgRealaffiliations", yrpgRealaffiliations);
			returnData.put("invoiceitementry", invoiceitementry);
			// The string "false" stands in for the row when no parent row was passed, so the
			// parent receives it for a newly added entry.
			Object row = "false";
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Boolean isRaw = true;//判断是新增还是编辑按钮
			if (customParams.containsKey("parentParam")) {
				Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
				// 实际核销 分类 明细 发票 已发生 未记账明细
				if (entry.size() > 1) {
					isHasNewEntry = true;
				}
				if (parentParam.get("row") != null) {
					row = parentParam.get("row");
				}
				if(parentParam.containsKey("entry")) {
					JSONObject paramEntry = (JSONObject) parentParam.get("entry");
					if(paramEntry != null) {
						String sourceEntryId = paramEntry.getString("yrpg_sourceentryid");
						// isRaw stays true unless the passed entry has a source entry id. In that
						// case it is true only if some current row still carries that id; for
						// example, a passed id A against rows B and C gives false.
						if(sourceEntryId != null && !sourceEntryId.isEmpty()) {//判断是否有数据注 如果没有算新增
							isRaw = entry.stream().filter(x -> StringUtils.equals(x.getString("yrpg_sourceentryid"), sourceEntryId)).findFirst().isPresent();
						}
					}
				}
			}
			// 附件
			List<DynamicObject> bills = new ArrayList<>();
			// Attachments are only rewritten when the parent's page id was passed. Each attachment
			// of each row is loaded, gets that page id, and all of them are saved in one batch.
			if (customParams.containsKey("parentPageId")) {
				for(DynamicObject da : entry) {
					DynamicObjectCollection attachmentfield = da.getDynamicObjectCollection("yrpg_attachmentfield");
					for(DynamicObject att : attachmentfield) {
						//父界面的pageid
						String parentPageId = customParams.get("parentPageId").toString();
						if(this.getAttachment(att, parentPageId) != null) {
							bills.add(this.getAttachment(att, parentPageId));
						}
					}
				}
			}
			if (bills.size() > 0) {
				// 保存附件属性
				SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
			}
			returnData.put("isNewEntry", isHasNewEntry);
			returnData.put("row", row);
			returnData.put("entry", entry);
			returnData.put("isRaw", isRaw);
			// The data is handed to the parent before the view closes, since the parent reads it
			// when this form returns.
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
		if (StringUtils.equals("close", key)) {
			this.getView().close();
		}
	}

	/**
	 * <p>
	 * 功能描述：页面关闭事件
	 * </p>
	 *
	 * @param e
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turning off the data-change check lets the close button and the save path close the form
		// without an unsaved-changes prompt.
		e.setCheckDataChange(false);
	}

	/**
	 * <p>
	 * 功能描述：附件回写
	 * </p>
	 *
	 * @param att
	 * @param parentPageId
	 */
	private DynamicObject getAttachment(DynamicObject att, String parentPageId) {
		// 加载附件并回写页面ID
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(att.get("fbasedataid_id"), "bd_attachment");
		if (bill != null) {
			bill.set("pageid", parentPageId);
		}
		return bill;
	}

	/**
	 * <p>
	 * 功能描述：F7选择事件处理器
	 * </p>
	 *
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		final String name = beforeF7SelectEvent.getProperty().getName();
		if (name.equals("yrpg_commerce_course")) {
			// 销售小组
			DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
			// The course lookup is narrowed only for sales team 01, and only when the current row
			// already has a cost element. Otherwise the full list is shown.
			if (saleTeam != null && saleTeam.getString("number").equals("01")) {
				int index = this.getModel().getEntryCurrentRowIndex("yrpg_ebgt_authenticity");
				DynamicObject selectedData = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity", index);
				DynamicObject expense = selectedData.getDynamicObject("yrpg_ebgt_realcostelem1");
				if(expense != null) {
					// 取费用要素
					DynamicObject[] cost = this.getCostElement(expense);
					if (cost != null && cost.length > 0) {
						// Mapping rows without a course are skipped. Parent numbers feed the tree
						// filter, and the courses' own numbers feed the list filter.
						List<String> parentNumberList = Arrays.stream(cost).filter(x -> x.getDynamicObject("yrpg_commerce_course") != null).map(x -> x.getDynamicObject("yrpg_commerce_course").getString("parent.number")).collect(Collectors.toList());
						QFilter treeFilter = new QFilter("number","in", parentNumberList);
						final MobileListShowParameter showParameter = (MobileListShowParameter)beforeF7SelectEvent.getFormShowParameter();
						// 只显示映射内的数据
						List<String> numberList = Arrays.stream(cost).filter(x -> x.getDynamicObject("yrpg_commerce_course") != null).map(x -> x.getDynamicObject("yrpg_commerce_course").getString("number")).collect(Collectors.toList());
						QFilter filter = new QFilter("number", "in", numberList);
						// setFilter replaces the list filter, while the tree filter is added to
						// any filters already present.
						showParameter.getListFilterParameter().setFilter(filter);
						showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
					}
				}
			}
		}
		// Cost elements flagged yrpg_bxleftnolook whose excluded-team list contains the header
		// sales team number are hidden from this lookup.
		if(name.equals("yrpg_ebgt_realcostelem1")) {
			DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
			if (saleTeam != null) {
				final MobileListShowParameter showParameter = (MobileListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				// 销售小组为做账不显示的内容键不显示
				QFilter noLookFilter = new QFilter("yrpg_bxleftnolook", "=", true);
				// 取销售小组的登录销售小组
				List<Object> ids = new ArrayList<>();
				ids.add(saleTeam.getString("number"));
				QFilter saleTeamFilter = new QFilter("yrpg_bxnosaleteam.fbasedataid.number", "in", ids);
				DynamicObject[] treeBill = getExpense(new QFilter[]{noLookFilter, saleTeamFilter});
				if(treeBill != null && treeBill.length > 0) {
					List<String> numberList = Arrays.stream(treeBill).map(x -> x.getString("number")).collect(Collectors.toList());
					// The list excludes those numbers with not in. When no cost element qualifies,
					// no filter is set and everything is listed.
					QFilter filter = new QFilter("number", "not in", numberList);
					showParameter.getListFilterParameter().setFilter(filter);
				}
			}
		}

	}

	/**
	 * <p>
	 * 功能描述：获取费用要素
	 * </p>
	 *
	 * @param expense
	 */
	private DynamicObject[] getCostElement(DynamicObject expense) {
		// 费用项目关联费用要素
		QFilter qFilter = new QFilter("yrpg_costelement.id", "=", expense.getPkValue());
		// Loads every mapping row whose cost element is the given one, with only the course field.
		// An empty result becomes null, so callers must test for null.
		DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping", "yrpg_commerce_course", new QFilter[] { qFilter });
		if (bills != null && bills.length > 0) {
			return bills;
		}
		return null;
	}

	/**
	 * <p>
	 * 功能描述：获取费用归属
	 * </p>
	 *
	 * @param filters
	 */
	private DynamicObject[] getExpense(QFilter[] filters) {
		// 费用要素
		final DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_costelement", "number", filters);
		if (bills != null && bills.length > 0) {
			return bills;
		}
		return null;
	}
}
