/*
 * Mobile form plugin for editing rows of the "yrpg_ebgt_authenticity" entry and handing them back
 * to the form that opened it. On open it creates one row and fills it with defaults from the
 * custom parameters: sale team, the applier's cost center and the current period. When
 * "parentParam" carries a row, it instead preloads row 0 from the JSON entry it was given. Save
 * checks line remarks, returns the whole entry collection to the parent and closes. The copy and
 * delete buttons add or drop rows at the end, and both lookup fields get their choices narrowed by
 * the selected sale team before they open.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Implements BeforeF7SelectListener so the same instance can be registered on the cost element and
 * commerce course lookups and filter their lists in beforeF7Select.
 */
public class EbgtApplicationtEntryMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {


	//期间最大月
	private static final Integer MONTH_NUM=12;

	/**
	 * The casts to BasedataEdit assume both lookup controls exist on this form; the listeners must
	 * be added here so beforeF7Select fires before either lookup opens.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 点击按钮绑定事件
		this.addClickListeners("btn_save", "btn_close", "yrpg_btn_fzh", "yrpg_btn_del");
		// 费用要素注册
		BasedataEdit expenseFieldEdit = (BasedataEdit) this.getView().getControl("yrpg_ebgt_realcostelem1");
		expenseFieldEdit.addBeforeF7SelectListener(this);
		// 费用项目注册
		BasedataEdit courseFieldEdit = (BasedataEdit) this.getView().getControl("yrpg_commerce_course");
		courseFieldEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btn_save".equals(key)) {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
			Map<String, Object> returnData = new HashMap<>();
			Object row = "false";
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			boolean mustRemark=false;
			// Remarks become mandatory only when the sale team passed by the caller has number
			// "03" or "04"; with no "saleTeam" parameter, rows are accepted without remarks.
			if (customParams.containsKey("saleTeam")) {
				JSONObject saleTeam = (JSONObject)customParams.get("saleTeam");
				if("03".equals(saleTeam.get("number"))||"04".equals(saleTeam.get("number"))){
					mustRemark =true;
				}
			}
			// The check throws on the first row without a remark, so nothing is returned to the
			// parent and the form stays open.
			for (DynamicObject dynamicObject : entry) {
				Object yrpg_ebgt_remark = dynamicObject.get("yrpg_lineremark");
				// A remark counts as missing only when it is null or exactly empty; a value of
				// spaces passes.
				boolean remark = ("".equals(yrpg_ebgt_remark) || yrpg_ebgt_remark==null);
				if(mustRemark && remark){
					throw new KDBizException("销售队伍为基层，请填写行备注！");
				}
			}
			// row starts as the string "false" and is replaced only when parentParam holds a
			// non-null "row", which afterCreateNewData also uses to decide whether to preload an
			// existing row.
			if (customParams.containsKey("parentParam")) {
				Map<String, Object> parentParam = (Map) customParams.get("parentParam");
				if (parentParam.get("row") != null) {
					row = parentParam.get("row");
				}
			}
			// Both branches send the same row and entry data; only isNewEntry differs, true when
			// no row index came from the parent.
			if (row.equals("false")) {
				returnData.put("isNewEntry",true);
				returnData.put("row", row);
				returnData.put("entry", entry);

			} else {
				returnData.put("isNewEntry",false);
				returnData.put("row", row);
				returnData.put("entry", entry);
			}

			// The data is handed to the parent before close, so the parent gets the whole entry
			// collection, not only the edited row.
			getView().returnDataToParent(returnData);
			this.getView().close();
		} else if ("yrpg_btn_fzh".equals(key)) {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
			// Copying needs a source row, so an empty entry is rejected before a new row is
			// created.
			if(entry.size()==0){
				throw new KDBizException("请先添加分录行！");
			}
			// The new row's index minus one is the row just above it; for example with rows 0 and
			// 1, the new row gets index 2 and copies every listed field from row 1.
			int entryEntityRow = this.getModel().createNewEntryRow("yrpg_ebgt_authenticity");
			DynamicObject currentEntry = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity",entryEntityRow);
			currentEntry.set("yrpg_ebgt_person",entry.get(entryEntityRow-1).get("yrpg_ebgt_person"));
			currentEntry.set("yrpg_ebgt_realcostelem1",entry.get(entryEntityRow-1).get("yrpg_ebgt_realcostelem1"));
			currentEntry.set("yrpg_commerce_course",entry.get(entryEntityRow-1).get("yrpg_commerce_course"));
			currentEntry.set("yrpg_ebgt_realhappendate",entry.get(entryEntityRow-1).get("yrpg_ebgt_realhappendate"));
			currentEntry.set("yrpg_ebgt_busiperiod",entry.get(entryEntityRow-1).get("yrpg_ebgt_busiperiod"));
			currentEntry.set("yrpg_ebgt_bxonway",entry.get(entryEntityRow-1).get("yrpg_ebgt_bxonway"));
			currentEntry.set("yrpg_ebgt_realfinamount",entry.get(entryEntityRow-1).get("yrpg_ebgt_realfinamount"));
			currentEntry.set("yrpg_ebgt_realexpamount",entry.get(entryEntityRow-1).get("yrpg_ebgt_realexpamount"));
			currentEntry.set("yrpg_ebgt_srealexpamount",entry.get(entryEntityRow-1).get("yrpg_ebgt_srealexpamount"));
			currentEntry.set("yrpg_ebgt_remainamount",entry.get(entryEntityRow-1).get("yrpg_ebgt_remainamount"));
			currentEntry.set("yrpg_flbgtorg",entry.get(entryEntityRow-1).get("yrpg_flbgtorg"));
			currentEntry.set("yrpg_lineremark",entry.get(entryEntityRow-1).get("yrpg_lineremark"));
			currentEntry.set("yrpg_billstatusfield",entry.get(entryEntityRow-1).get("yrpg_billstatusfield"));
			currentEntry.set("yrpg_ebgt_invoiceno",entry.get(entryEntityRow-1).get("yrpg_ebgt_invoiceno"));
			currentEntry.set("yrpg_attachmentfield",entry.get(entryEntityRow-1).get("yrpg_attachmentfield"));
			currentEntry.set("yrpg_ebgt_invoiceno",entry.get(entryEntityRow-1).get("yrpg_ebgt_invoiceno"));
			currentEntry.set("yrpg_attachmentfield",entry.get(entryEntityRow-1).get("yrpg_attachmentfield"));
			currentEntry.set("yrpg_ebgt_planline",entry.get(entryEntityRow-1).get("yrpg_ebgt_planline"));
			currentEntry.set("yrpg_ebgt_planid",entry.get(entryEntityRow-1).get("yrpg_ebgt_planid"));
			// Refreshes the entry grid so the copied values appear on the mobile view.
			getView().updateView("yrpg_ebgt_authenticity");
		}else if ("yrpg_btn_del".equals(key)) {
			DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
			// Always removes the last row (index size-1), regardless of which row is selected.
			this.getModel().deleteEntryRow("yrpg_ebgt_authenticity",entry.size()-1);
			getView().updateView("yrpg_ebgt_authenticity");
		}else if("btn_close".equals(key)){
			getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Creates the row that the later setValue calls with row index 0 write into.
		this.getModel().createNewEntryRow("yrpg_ebgt_authenticity");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams.containsKey("saleTeam")) {
			JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");
			// A null sale team object is written as 0.
			getView().getModel().setValue("yrpg_ebgt_saleteam", saleTeam == null ? 0 : saleTeam.get("id"));
		}
		if (customParams.containsKey("applier")) {
			// The cast requires the caller to pass "applier" as a Long; getCostCenter yields 0
			// when the department has no cost center mapping.
			long applier = (long) customParams.get("applier");

			getView().getModel().setValue("yrpg_flbgtorg", this.getCostCenter(applier));

		}
		// The current period is the default; when an existing row is preloaded below, its own
		// period replaces it.
		getView().getModel().setValue("yrpg_ebgt_busiperiod", this.getNowPeriod());

		if (customParams.containsKey("parentParam")) {
			Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");

			// Preloads row 0 from the parent's JSON entry. Basedata fields take the "id" of their
			// JSON object, or 0 when that object is absent, while dates, amounts and plain fields
			// are copied directly. The add-new button is then hidden and copy and delete are
			// shown.
			if (parentParam.get("row") != null) {
				JSONObject paramEntry = (JSONObject) parentParam.get("entry");
				getView().getModel().setValue("yrpg_ebgt_person", paramEntry.getJSONObject("yrpg_ebgt_person")==null? 0:paramEntry.getJSONObject("yrpg_ebgt_person").get("id"), 0);
				getView().getModel().setValue("yrpg_ebgt_realcostelem1", paramEntry.getJSONObject("yrpg_ebgt_realcostelem1")==null? 0:paramEntry.getJSONObject("yrpg_ebgt_realcostelem1").get("id"), 0);
				getView().getModel().setValue("yrpg_ebgt_realhappendate", paramEntry.getDate("yrpg_ebgt_realhappendate"), 0);
				getView().getModel().setValue("yrpg_ebgt_busiperiod", paramEntry.getJSONObject("yrpg_ebgt_busiperiod")==null? 0:paramEntry.getJSONObject("yrpg_ebgt_busiperiod").get("id"),0);
				getView().getModel().setValue("yrpg_ebgt_bxonway", paramEntry.getBigDecimal("yrpg_ebgt_bxonway"), 0);
				getView().getModel().setValue("yrpg_ebgt_realfinamount", paramEntry.getBigDecimal("yrpg_ebgt_realfinamount"), 0);
				getView().getModel().setValue("yrpg_ebgt_realexpamount", paramEntry.getBigDecimal("yrpg_ebgt_realexpamount"), 0);
				getView().getModel().setValue("yrpg_ebgt_srealexpamount", paramEntry.getBigDecimal("yrpg_ebgt_srealexpamount"), 0);
				getView().getModel().setValue("yrpg_commerce_course", paramEntry.getJSONObject("yrpg_commerce_course")==null? 0:paramEntry.getJSONObject("yrpg_commerce_course").get("id"), 0);
				getView().getModel().setValue("yrpg_ebgt_remainamount", paramEntry.getBigDecimal("yrpg_ebgt_remainamount"), 0);
				getView().getModel().setValue("yrpg_flbgtorg", paramEntry.getJSONObject("yrpg_flbgtorg")==null? 0:paramEntry.getJSONObject("yrpg_flbgtorg").get("id"), 0);
				getView().getModel().setValue("yrpg_lineremark", paramEntry.get("yrpg_lineremark"), 0);
				getView().getModel().setValue("yrpg_attachmentfield", paramEntry.get("yrpg_attachmentfield"),0);
				getView().getModel().setValue("yrpg_billstatusfield", paramEntry.get("yrpg_billstatusfield"), 0);
				getView().getModel().setValue("yrpg_ebgt_invoiceno", paramEntry.get("yrpg_ebgt_invoiceno"),0);
				getView().getModel().setValue("yrpg_attachmentfield", paramEntry.get("yrpg_attachmentfield"),0);
				getView().getModel().setValue("yrpg_clientdzw", paramEntry.get("yrpg_clientdzw"),0);
				getView().getModel().setValue("yrpg_clientdw", paramEntry.get("yrpg_clientdw"),0);
				getView().getModel().setValue("yrpg_ebgt_planid", paramEntry.get("yrpg_ebgt_planid"),0);
				getView().getModel().setValue("yrpg_ebgt_planline", paramEntry.get("yrpg_ebgt_planline"),0);
				getView().getModel().setValue("yrpg_ebgt_realclient", paramEntry.getJSONObject("yrpg_ebgt_realclient")==null? 0:paramEntry.getJSONObject("yrpg_ebgt_realclient").get("id"),0);
				this.getView().setVisible(false, "yrpg_btn_addnew");
				this.getView().setVisible(true, "yrpg_btn_fzh");
				this.getView().setVisible(true, "yrpg_btn_del");
			}

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {

		super.beforeClosed(e);
		// Closing skips the data-change check, so the user is not asked to confirm discarding
		// edits.
		e.setCheckDataChange(false);
	}


	/**
	 * Both lookups need a sale team. Enabled cost elements belonging to the team are loaded first.
	 * The cost element lookup is limited to their ids, and the commerce course lookup to course
	 * numbers taken from mappings for the team and the chosen cost element.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// 获取控件标识
		String name = beforeF7SelectEvent.getProperty().getName();
		// 获取销售队伍
		DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
		if (saleTeam == null) {
			this.getView().showErrorNotification("请先选择销售队伍！");
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		// 获取队伍编号
		String number = saleTeam.getString("number");

		// 查询费用要素队伍
		QFilter costElementSaleTeamQFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", number);
		// 查询是否启用
		QFilter costElementEnableQFilter = new QFilter("enable", "=", "1");
		// 查询费用要素对应队伍
		DynamicObject[] costElements = BusinessDataServiceHelper.load("yrpg_ebgt_costelement", "id", new QFilter[]{costElementSaleTeamQFilter, costElementEnableQFilter});
		// setCancel does not return here, so the method goes on and still builds a filter from the
		// empty id list.
		if (costElements.length == 0) {
			this.getView().showTipNotification("请先维护预算费用要素基础资料中当前销售队伍！");
			beforeF7SelectEvent.setCancel(true);
		}
		List<Long> costElementIds = new ArrayList<>();
		MobileListShowParameter showParameter = (MobileListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// 拼接费用要素id
		for (DynamicObject costElement : costElements) {
			Object id = costElement.get("id");
			// Ids are converted through their string form so any numeric type becomes a Long for
			// the "in" filter.
			costElementIds.add(Long.parseLong(id.toString()));
		}
		if ("yrpg_ebgt_realcostelem1".equals(name)) {
			QFilter filter = new QFilter("id", "in", costElementIds);
			showParameter.getListFilterParameter().setFilter(filter);
		} else if ("yrpg_commerce_course".equals(name)) {
			// 获取费用要素
			DynamicObject expense = (DynamicObject) this.getModel().getValue("yrpg_ebgt_realcostelem1");
			if (expense == null) {
				this.getView().showErrorNotification("请先选择费用要素！");
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 按费用要素编号过滤
			QFilter costElementNumberQFilter = new QFilter("yrpg_costelement.number", "=", expense.get("number"));
			// 查询状态
			QFilter statusQFilter = new QFilter("status", "=", "C");
			// A mapping must match the sale team, the cost element number, status "C" and enable
			// "1"; the sale team and enable filters are reused from the cost element query.
			DynamicObject[] commerceCourses = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping", "yrpg_commerce_course", new QFilter[]{costElementSaleTeamQFilter, costElementNumberQFilter, statusQFilter, costElementEnableQFilter});
			List<String> commerceCourseIds = new ArrayList<>();
			List<String> parentNumberList = null;
			if (commerceCourses.length == 0) {
				// When no mapping matches the cost element, sale team "01" cancels the lookup.
				// Other teams fall back to every valid mapping of the team, whatever its cost
				// element, plus the parents of those courses.
				if ("01".equals(number)) {
					this.getView().showTipNotification("请先维护费控费用项目映射表");
					beforeF7SelectEvent.setCancel(true);
				} else {
					DynamicObject[] commerceCourseFull = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping", "yrpg_commerce_course", new QFilter[]{costElementSaleTeamQFilter, statusQFilter, costElementEnableQFilter});
					if (commerceCourseFull.length == 0) {
						this.getView().showTipNotification("请先维护费控费用项目映射表");
						beforeF7SelectEvent.setCancel(true);
					} else {
						for (DynamicObject costElement : commerceCourseFull) {
							DynamicObject commerce_course = costElement.getDynamicObject("yrpg_commerce_course");
							Object number1 = commerce_course.get("number");
							commerceCourseIds.add(number1.toString());
						}
						DynamicObject[] cost = getCostElement(commerceCourseIds);
						if (cost != null) {
							// distinct works on the loaded objects, so parent numbers can repeat;
							// for example courses A1 and A2 under parent A give the number list
							// A1, A2, A, A, which the "in" filter accepts.
							parentNumberList = Arrays.stream(cost).distinct().map(x -> x.getString("parent.number")).collect(Collectors.toList());
						}
					}
				}
			} else {
				for (DynamicObject costElement : commerceCourses) {
					DynamicObject commerce_course = costElement.getDynamicObject("yrpg_commerce_course");
					Object number1 = commerce_course.get("number");
					commerceCourseIds.add(number1.toString());
				}
			}
			if (parentNumberList != null) {
				commerceCourseIds.addAll(parentNumberList);
			}
			// Courses are filtered by number, not id, because the list mixes mapped course numbers
			// with parent numbers.
			QFilter filter = new QFilter("number", "in", commerceCourseIds);
			showParameter.getListFilterParameter().setFilter(filter);
		}


	}


	/**
	 * 根据叶子节点查父节点
	 */
	private DynamicObject[] getCostElement(List<String> commerceCourseIds) {
		QFilter qFilter = new QFilter("number", "in", commerceCourseIds);
		// 查询数据
		DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_accounton", "number,parent", new QFilter[]{qFilter});
		// An empty result becomes null, and beforeF7Select then adds no parent numbers.
		if (bills == null || bills.length <= 0) {
			return null;
		}
		return bills;
	}


	/**
	 * 查询费用要素
	 */
	private DynamicObject[] getExpense(QFilter[] filters) {
		// 查询数据
		DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_costelement", "number", filters);
		// Returns null instead of an empty array when nothing matches.
		if (bills == null || bills.length <= 0) {
			return null;
		}
		return bills;
	}

	/**
	 * 根据期间间隔配置推算目标期间
	 */
	private DynamicObject getSxPeriod(DynamicObject period, DynamicObject saleTeam, DynamicObject costCompany) {

		// The period gap is read from the plan configuration matching both the sale team and the
		// cost company.
		QFilter qFilter2 = new QFilter("yrpg_ebgt_saleteam.id", "=", saleTeam.getPkValue());
		QFilter qFilter3 = new QFilter("yrpg_ebgt_org.id", "=", costCompany.getPkValue());
		DynamicObject queryPeriod = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_expplanconfig", "yrpg_periodgap", new QFilter[]{qFilter2, qFilter3});
		if (queryPeriod != null) {
			Object name = queryPeriod.get("yrpg_periodgap");
			int i = Integer.parseInt(name.toString());
			int periodYear = period.getInt("periodyear");
			int periodMonth = period.getInt("periodnumber");
			// Only one year is added. For example, month 11 with a gap of 3 gives 14, which
			// becomes month 2 of the next year, while a gap that keeps the month within 12 leaves
			// the year unchanged.
			if (periodMonth + i > MONTH_NUM) {
				periodMonth = periodMonth + i - MONTH_NUM;
				periodYear = periodYear + 1;
			} else {
				periodMonth = periodMonth + i;
			}
			// 按年度和期间号查询目标期间
			QFilter periodYearQFilter = new QFilter("periodyear", "=", periodYear);
			QFilter periodMonthQFilter = new QFilter("periodnumber", "=", periodMonth);
			DynamicObject targetPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[]{periodMonthQFilter, periodYearQFilter});
			return targetPeriod;
		} else {
			// Without a configuration row no target period can be derived, so the call fails with
			// a business error.
			throw new KDBizException("请先维护费用计划期间配置表！");
		}


	}


	/**
	 * 获取当前期间
	 */
	private Long getNowPeriod() {
		// The current period is the one whose begin and end dates enclose the present moment; if
		// none matches, getLong is called on a null result.
		QFilter qFilter1 = new QFilter("begindate", "<=", new Date());
		QFilter qFilter2 = new QFilter("enddate", ">=", new Date());
		DynamicObject queryPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[]{qFilter1, qFilter2});
		return queryPeriod.getLong("id");
	}


	private Long getCostCenter(Long applicantId) {
		// The user is loaded only through a non-part-time entry. The loop keeps the department
		// number of the last entry whose ispartjob reads "false", so dptNumber stays null when no
		// entry qualifies.
		DynamicObject bosUser = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{new QFilter("id", "=", applicantId), new QFilter("entryentity.ispartjob", "=", "0")});
		String dptNumber = null;
		try {
			DynamicObjectCollection entryentity = bosUser.getDynamicObjectCollection("entryentity");
			for (DynamicObject dynamicObject : entryentity) {
				if ("false".equals(dynamicObject.getString("ispartjob"))) {
					dptNumber = dynamicObject.get("dpt.number").toString();
				}
			}
		} catch (Exception e) {
			// Any failure reading the user, including a missing user record, is reported as the
			// applicant not being maintained.
			throw new KDBizException("请在人员列表维护申请人信息");
		}
		DynamicObject pushSet = BusinessDataServiceHelper.loadSingle("bos_costcentersourcemap", "costcenter", new QFilter[]{new QFilter("entryentity.sourcedata.number", "=", dptNumber)});
		// A department without a cost center mapping yields 0, which afterCreateNewData writes
		// into the field.
		if (pushSet == null) {
			return 0L;
		}
		return pushSet.getLong("costcenter.id");
	}

}
