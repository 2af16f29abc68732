/*
 * Limits the F7 pick lists of the fee element fields yrpg_ebgt_feeele2_num and
 * yrpg_ebgt_element2_num to records whose yrpg_ebgt_saleteam number equals the form's chosen sale
 * team. If no sale team is chosen, the dialog is cancelled and an error is shown.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 按销售队伍过滤费用要素的F7选择
 */
public class BudgetlocationSaleTeamBeforeF7SelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    private static final Log logger = LogFactory.getLog(BudgetlocationSaleTeamBeforeF7SelectFormPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // 费用要素字段注册F7选择监听
        BasedataEdit lotCheck = this.getControl("yrpg_ebgt_feeele2_num");
        // The null checks let this plugin sit on forms that have only one of the two fields, or
        // neither.
        if (lotCheck != null) {
            lotCheck.addBeforeF7SelectListener(this);
        }
        BasedataEdit entry2Check = this.getControl("yrpg_ebgt_element2_num");
        if (entry2Check != null) {
            entry2Check.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        // 获取销售队伍
        DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
        if (saleTeam == null) {
            this.getView().showErrorNotification("请先选择销售队伍！");
            // Cancelling stops the selection dialog from opening at all.
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        String number = saleTeam.getString("number");
        // 按销售队伍编码过滤
        QFilter qFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", number);
        // 默认的基础资料列表数据过滤条件，通过该参数对象，可以用于设置默认的数据过滤条件
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The same sale team filter is used for both fields, so the dialog lists only records for
        // that team.
        showParameter.getListFilterParameter().setFilter(qFilter);

    }
}
