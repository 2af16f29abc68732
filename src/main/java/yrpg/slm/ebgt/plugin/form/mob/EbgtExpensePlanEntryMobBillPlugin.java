/*
 * Backs a mobile card-entry form where expense-plan rows are entered or edited and then handed
 * back to the form that opened it. Custom parameters from the opener carry the sales team, the
 * cost-bearing company and, when editing, the row index and its JSON data. afterCreateNewData
 * copies these into the model, and the save click checks each row against the team number before
 * returning the entry with returnDataToParent. beforeF7Select narrows the cost element and
 * business subject pickers using the team's cost elements and mapping records. Changing the budget
 * start period recomputes the expiry period from a month gap configured per team and per cost
 * company.
 */
package yrpg.slm.ebgt.plugin.form.mob;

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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 费用计划分录录入
 */
public class EbgtExpensePlanEntryMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    //期间月份数量定义为12
    private static final Integer MONTH_NUM = 12;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Save, close, copy-row and delete-row buttons all go to click, which branches on the
        // control key.
        this.addClickListeners("btn_save", "btn_close", "yrpg_btn_fzh", "yrpg_btn_del");

        // 费用要素控件监听F7事件
        BasedataEdit expenseFieldEdit = (BasedataEdit) getView().getControl("yrpg_ebgt_expense");
        // This plugin is itself the F7 listener for both fields, so beforeF7Select tells them
        // apart by property name.
        expenseFieldEdit.addBeforeF7SelectListener(this);

        // 业务科目控件监听F7事件
        BasedataEdit courseFieldEdit = (BasedataEdit) getView().getControl("yrpg_commerce_course");
        courseFieldEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");

            // row stays the string "false" for a new entry. It is replaced only when the opener
            // passed a non-null row, and isNewEntry below is derived from it.
            Map<String, Object> returnData = new HashMap<>();
            // 新增
            Object row = "false";

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            boolean mustRemark = false;
            boolean mustCommerceCourse = false;

            // Team number 01 makes the remark mandatory on every row, and 03 or 04 makes the
            // business subject mandatory. Any other number, or no saleTeam parameter, leaves both
            // optional.
            if (customParams.containsKey("saleTeam")) {
                JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");
                if ("01".equals(saleTeam.get("number"))) {
                    mustRemark = true;
                }
                if ("03".equals(saleTeam.get("number")) || "04".equals(saleTeam.get("number"))) {
                    mustCommerceCourse = true;
                }
            }

            for (DynamicObject dynamicObject : entry) {
                // 备注
                Object yrpg_ebgt_remark = dynamicObject.get("yrpg_ebgt_remark");
                // 业务科目
                Object yrpg_commerce_course = dynamicObject.get("yrpg_commerce_course");

                // A value counts as missing when it is null or an empty string. The first
                // offending row throws, which aborts the save before anything is returned to the
                // parent.
                boolean remark = "".equals(yrpg_ebgt_remark) || yrpg_ebgt_remark == null;
                boolean commerceCourse = "".equals(yrpg_commerce_course) || yrpg_commerce_course == null;

                if (mustRemark && remark) {
                    throw new KDBizException("销售队伍为医院，请填写备注行！");
                } else if (mustCommerceCourse && commerceCourse) {
                    throw new KDBizException("销售队伍为基层，请填写业务科目行！");
                }
            }

            if (customParams.containsKey("parentParam")) {
                Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
                if (parentParam.get("row") != null) {
                    row = parentParam.get("row");
                }
            }

            // The test compares against the string "false", so any other row value from the opener
            // marks the result as an edit of that row. Both branches hand back the whole entry
            // collection.
            if (row.equals("false")) {
                returnData.put("isNewEntry", true);
                returnData.put("row", row);
                returnData.put("entry", entry);
            } else {
                returnData.put("isNewEntry", false);
                returnData.put("row", row);
                returnData.put("entry", entry);
            }

            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("yrpg_btn_fzh".equals(key)) {

            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            // Copying needs a source row, so an empty entry is rejected before any row is created.
            if (entry.size() == 0) {
                throw new KDBizException("请先添加分录行！");
            }

            // The new row's index minus one is the row just before it. For example, with three
            // rows the new row gets index 3 and copies every field from row 2.
            int entryEntityRow = this.getModel().createNewEntryRow("entryentity");
            DynamicObject currentEntry = this.getModel().getEntryRowEntity("entryentity", entryEntityRow);

            // 费用人员
            currentEntry.set("yrpg_ebgt_person", entry.get(entryEntityRow - 1).get("yrpg_ebgt_person"));
            // 费用要素
            currentEntry.set("yrpg_ebgt_expense", entry.get(entryEntityRow - 1).get("yrpg_ebgt_expense"));
            // 业务科目
            currentEntry.set("yrpg_commerce_course", entry.get(entryEntityRow - 1).get("yrpg_commerce_course"));
            // 预算组织
            currentEntry.set("yrpg_flbgtorg", entry.get(entryEntityRow - 1).get("yrpg_flbgtorg"));
            // 全年预算
            currentEntry.set("yrpg_ebgt_jhplanamount", entry.get(entryEntityRow - 1).get("yrpg_ebgt_jhplanamount"));
            // 当月预算
            currentEntry.set("yrpg_ebgt_planamount", entry.get(entryEntityRow - 1).get("yrpg_ebgt_planamount"));
            // 预算开始期间
            currentEntry.set("yrpg_ebgt_hperiod", entry.get(entryEntityRow - 1).get("yrpg_ebgt_hperiod"));
            // 失效日期
            currentEntry.set("yrpg_ebgt_sxeriod", entry.get(entryEntityRow - 1).get("yrpg_ebgt_sxeriod"));
            // 备注
            currentEntry.set("yrpg_ebgt_remark", entry.get(entryEntityRow - 1).get("yrpg_ebgt_remark"));

            // Values were set on the row object directly rather than through setValue, so the
            // entry is refreshed to display them.
            this.getView().updateView("entryentity");

        } else if ("yrpg_btn_del".equals(key)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            // Removes only the last row, matching the copy button, which appends at the end.
            this.getModel().deleteEntryRow("entryentity", entry.size() - 1);
            this.getView().updateView("entryentity");
        } else if ("btn_close".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Seeds the new form data from the opener's custom parameters: the team, the cost company and,
     * in edit mode, the single row being edited.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 销售队伍
        JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");

        if (saleTeam != null) {
            // 销售队伍为01医院队伍时，隐藏分录的业务科目
            if ("01".equals(saleTeam.get("number"))) {
                // Hides the business subject on the rows present now. propertyChanged repeats this
                // hiding on every later field change.
                CardEntry accountCard = (CardEntry) this.getView().getControl("entryentity");
                int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
                for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                    accountCard.setChildVisible(false, rowIndex, new String[]{"yrpg_commerce_course"});
                }
            }
            // 销售队伍
            IDataModel model = this.getView().getModel();
            // The team is stored by its id. beforeF7Select and propertyChanged later read it back
            // as a base-data object.
            model.setValue("yrpg_ebgt_saleteam", saleTeam.get("id"));
        }

        if (customParams.containsKey("costCompany")) {
            // 费用承担公司
            JSONObject costCompany = (JSONObject) customParams.get("costCompany");
            // 费用承担公司
            IDataModel model = this.getView().getModel();
            // If the key is present but its value is null, 0 is stored instead.
            model.setValue("yrpg_costcompany", costCompany == null ? 0 : costCompany.get("id"));
        }

        // 判断当手机端填写传过来的行不为空时，赋值并隐藏按钮
        if (customParams.containsKey("parentParam")) {
            Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
            // A non-null row means the opener is editing an existing row, the same test the save
            // click uses to set isNewEntry.
            if (parentParam.get("row") != null) {
                JSONObject paramEntry = (JSONObject) parentParam.get("entry");

                IFormView view = this.getView();
                IDataModel model = view.getModel();

                // All values below are written to row 0, so this relies on the newly created row
                // being the first. Base-data fields arrive as nested JSON objects and are set by
                // their id, or 0 when the object is absent. The amounts are read as BigDecimal.
                model.createNewEntryRow("entryentity");
                // 费用人员
                this.getView().getModel().setValue("yrpg_ebgt_person", paramEntry.getJSONObject("yrpg_ebgt_person") == null ? 0 : paramEntry.getJSONObject("yrpg_ebgt_person").get("id"), 0);
                // 费用要素
                this.getView().getModel().setValue("yrpg_ebgt_expense", paramEntry.getJSONObject("yrpg_ebgt_expense") == null ? 0 : paramEntry.getJSONObject("yrpg_ebgt_expense").get("id"), 0);
                // 业务科目
                this.getView().getModel().setValue("yrpg_commerce_course", paramEntry.getJSONObject("yrpg_commerce_course") == null ? 0 : paramEntry.getJSONObject("yrpg_commerce_course").get("id"), 0);
                // 预算组织
                this.getView().getModel().setValue("yrpg_flbgtorg", paramEntry.getJSONObject("yrpg_flbgtorg") == null ? 0 : paramEntry.getJSONObject("yrpg_flbgtorg").get("id"), 0);
                // 全年预算
                this.getView().getModel().setValue("yrpg_ebgt_jhplanamount", paramEntry.getBigDecimal("yrpg_ebgt_jhplanamount"), 0);
                // 当月预算
                this.getView().getModel().setValue("yrpg_ebgt_planamount", paramEntry.getBigDecimal("yrpg_ebgt_planamount"), 0);
                // 预算开始期间
                this.getView().getModel().setValue("yrpg_ebgt_hperiod", paramEntry.getJSONObject("yrpg_ebgt_hperiod") == null ? 0 : paramEntry.getJSONObject("yrpg_ebgt_hperiod").get("id"), 0);
                // 失效日期
                this.getView().getModel().setValue("yrpg_ebgt_sxeriod", paramEntry.getJSONObject("yrpg_ebgt_sxeriod") == null ? 0 : paramEntry.getJSONObject("yrpg_ebgt_sxeriod").get("id"), 0);
                // 备注
                this.getView().getModel().setValue("yrpg_ebgt_remark", paramEntry.get("yrpg_ebgt_remark"), 0);

                // Add, copy and delete are hidden so an edit session works on this one row only.
                this.getView().setVisible(false, "yrpg_btn_addnew");
                this.getView().setVisible(false, "yrpg_btn_fzh");
                this.getView().setVisible(false, "yrpg_btn_del");
            }
        }
    }

    /**
     * With the data-change check turned off, the form closes through either the close button or
     * save without asking about unsaved changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * @Description: 费用要素和业务科目控件F7事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // 字段编号名用来区分是哪个控件
        String name = beforeF7SelectEvent.getProperty().getName();

        // Both pickers depend on the team already on the model. Without a team, the picker is
        // cancelled before any query runs.
        DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");

        // 判断销售队伍是否为空
        if (saleTeam == null) {
            this.getView().showErrorNotification("请先选择销售队伍！");
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        String number = saleTeam.getString("number");

        // 销售队伍过滤条件
        QFilter costElementSaleTeamQFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", number);
        // 是否启用
        QFilter costElementEnableQFilter = new QFilter("enable", "=", "1");

        // Loads enabled cost elements whose team number equals the current team. Their ids are
        // collected below and become the whole list for the cost element picker.
        DynamicObject[] costElements = BusinessDataServiceHelper.load("yrpg_ebgt_costelement",
                "id", new QFilter[]{costElementSaleTeamQFilter, costElementEnableQFilter});

        if (costElements.length == 0) {
            this.getView().showTipNotification("请先维护预算费用要素基础资料中当前销售队伍！");
            beforeF7SelectEvent.setCancel(true);
        }

        List<Long> costElementIds = new ArrayList<>();
        MobileListShowParameter showParameter = (MobileListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        for (DynamicObject costElement : costElements) {
            Object id = costElement.get("id");
            costElementIds.add(Long.parseLong(id.toString()));
        }

        if ("yrpg_ebgt_expense".equals(name)) {
            QFilter filter = new QFilter("id", "in", costElementIds);
            showParameter.getListFilterParameter().setFilter(filter);
        } else if ("yrpg_commerce_course".equals(name)) {

            // 费用要素
            DynamicObject expense = (DynamicObject) this.getModel().getValue("yrpg_ebgt_expense");
            // A business subject can only be picked after a cost element, because the mapping
            // lookup filters on that element's number.
            if (expense == null) {
                this.getView().showErrorNotification("请先选择费用要素！");
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 费用要素编码过滤
            QFilter costElementNumberQFilter = new QFilter("yrpg_costelement.number", "=", expense.get("number"));
            // 状态
            QFilter statusQFilter = new QFilter("status", "=", "C");

            // Mapping records are matched on team number, the chosen cost element's number, status
            // C and enabled, reusing the team and enable filters built above. Only the business
            // subject field is loaded.
            DynamicObject[] commerceCourses = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping",
                    "yrpg_commerce_course", new QFilter[]{costElementSaleTeamQFilter, costElementNumberQFilter, statusQFilter, costElementEnableQFilter});

            List<String> commerceCourseIds = new ArrayList<>();
            List<String> parentNumberList = null;

            if (commerceCourses.length == 0) {
                // With no mapping for this cost element, team 01 gets no fallback and the picker
                // is cancelled.
                if ("01".equals(number)) {
                    this.getView().showTipNotification("请先维护费控费用项目映射表");
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // 没有对应费用要素的映射时，放宽费用要素条件，取当前销售队伍下所有映射的业务科目及其父级科目
                    DynamicObject[] commerceCourseFull = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping",
                            "yrpg_commerce_course", new QFilter[]{costElementSaleTeamQFilter, statusQFilter, costElementEnableQFilter});

                    // Even the relaxed query can come back empty, and then the picker is cancelled
                    // as well.
                    if (commerceCourseFull.length == 0) {
                        this.getView().showTipNotification("请先维护费控费用项目映射表");
                        beforeF7SelectEvent.setCancel(true);
                    } else {
                        for (DynamicObject costElement : commerceCourseFull) {
                            DynamicObject commerce_course = costElement.getDynamicObject("yrpg_commerce_course");
                            Object number1 = commerce_course.get("number");
                            commerceCourseIds.add(number1.toString());
                        }
                        // 去找父级科目
                        DynamicObject[] cost = this.getCostElement(commerceCourseIds);
                        if (cost != null) {
                            // The parent numbers are appended to the allowed list below, so in
                            // this fallback path the picker also offers those parent subjects.
                            parentNumberList = Arrays.stream(cost).distinct().map(x -> x.getString("parent.number")).collect(Collectors.toList());
                        }
                    }
                }
            } else {
                // Direct matches use only the mapped subject numbers, without their parents.
                for (DynamicObject costElement : commerceCourses) {
                    DynamicObject commerce_course = costElement.getDynamicObject("yrpg_commerce_course");
                    Object number1 = commerce_course.get("number");
                    commerceCourseIds.add(number1.toString());
                }
            }

            if (parentNumberList != null) {
                commerceCourseIds.addAll(parentNumberList);
            }

            // 业务科目
            QFilter filter = new QFilter("number", "in", commerceCourseIds);
            // The subject picker filters on number rather than id, so the list from both paths
            // holds subject numbers.
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * Loads subject records by number along with their parent. It returns null instead of an empty
     * array, so callers only need to test for null.
     */
    private DynamicObject[] getCostElement(List<String> commerceCourseIds) {
        QFilter qFilter = new QFilter("number", "in", commerceCourseIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_accounton", "number,parent", new QFilter[]{qFilter});

        if (bills != null && bills.length > 0) {
            return bills;
        }
        return null;
    }

    /**
     * Follows the same null-for-empty rule as getCostElement, loading only the number of the cost
     * elements that match the given filters.
     */
    private DynamicObject[] getExpense(QFilter[] filters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_costelement", "number", filters);

        if (bills != null && bills.length > 0) {
            return bills;
        }
        return null;
    }


    /**
     * 根据费用计划期间配置表的间隔月，计算失效期间
     */
    private DynamicObject getSxPeriod(DynamicObject period, DynamicObject saleTeam, DynamicObject costCompany) {
        // 销售队伍
        QFilter qFilter2 = new QFilter("yrpg_ebgt_saleteam.id", "=", saleTeam.getPkValue());
        // 费用承担公司
        QFilter qFilter3 = new QFilter("yrpg_ebgt_org.id", "=", costCompany.getPkValue());
        // 获取期间单据维护的间隔月
        DynamicObject queryPeriod = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_expplanconfig", "yrpg_periodgap", new QFilter[]{qFilter2, qFilter3});

        // A missing configuration for this team and company throws below instead of returning. So
        // a null result from this method means only that the target period was not found.
        if (queryPeriod != null) {
            Object name = queryPeriod.get("yrpg_periodgap");
            // 间隔月度
            int i = Integer.parseInt(name.toString()) + 1;
            // 年份
            int periodYear = period.getInt("periodyear");
            // 期间号
            int periodMonth = period.getInt("periodnumber");

            // 当期间号+间隔月度大于12，跨到下一年
            if ((periodMonth + i) > MONTH_NUM) {
                // Worked example: a gap of 2 gives i = 3. From period 11, 11 + 3 = 14 exceeds 12,
                // so the result is period 2 of the next year. From period 9 the result is period
                // 12 of the same year.
                periodMonth = periodMonth + i - MONTH_NUM;
                periodYear = periodYear + 1;
            } else {
                periodMonth = periodMonth + i;
            }

            QFilter periodYearQFilter = new QFilter("periodyear", "=", periodYear);
            QFilter periodMonthQFilter = new QFilter("periodnumber", "=", periodMonth);
            QFilter periodTypeQFilter = new QFilter("periodtype.number", "=", "YXQJ");

            // The target is looked up by year and period number among periods of type YXQJ.
            // loadSingle yields null when none exists, and propertyChanged turns that into an
            // error.
            DynamicObject targetPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id", new QFilter[]{periodMonthQFilter, periodYearQFilter, periodTypeQFilter});
            return targetPeriod;
        }
        throw new KDBizException("请先维护费用计划期间配置表！");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Runs on every property change. For team 01, the business subject is hidden on all
        // current rows, which covers rows added after the form opened.
        DynamicObject saleTeam = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_saleteam");
        if (saleTeam != null && "01".equals(saleTeam.get("number"))) {
            CardEntry accountCard = (CardEntry) this.getView().getControl("entryentity");
            int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(false, rowIndex, new String[]{"yrpg_commerce_course"});
            }
        }

        // 当预算开始期间改变时改变失效日期

        // 值改变字段名
        String name = e.getProperty().getName();
        // Only a change to the budget start period recomputes the expiry. If the start period is
        // cleared, the expiry stays as it was.
        if (name.equals("yrpg_ebgt_hperiod")) {
            // 预算开始期间
            DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_ebgt_hperiod");
            if (period == null) {
                return;
            }
            // 费用承担公司
            DynamicObject costCompany = (DynamicObject) this.getModel().getValue("yrpg_costcompany");

            // Both the team and the cost company are needed to find the gap configuration. Without
            // either, only a notification is shown and nothing is set.
            if (saleTeam != null && costCompany != null) {
                DynamicObject sxPeriod = this.getSxPeriod(period, saleTeam, costCompany);
                if (sxPeriod == null) {
                    throw new KDBizException("请先维护会计期间基础资料！！");
                }
                // The expiry is set by primary key, like the other base-data fields in
                // afterCreateNewData.
                this.getModel().setValue("yrpg_ebgt_sxeriod", sxPeriod.getPkValue());
            } else {
                this.getView().showErrorNotification("请先选择销售队伍和预算承担组织！");
            }
        }
    }
}
