/*
 * Gates the printpreview operation on the open reimbursement bill. It requires a sales team, then
 * gathers users from the entry rows of yrpg_ebgt_printusers bills with billstatus C, and cost
 * element numbers from the bill's yrpg_ebgt_authenticity rows. Printing is cancelled when the team
 * and process flag bring the bill under control and yrpg_xystate is neither audited nor paid.
 * Users on the print lists escape that check only when the bill carries cost element FY020120 or
 * FY020107.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class EbgtReiPrintpreviewBillPlugin extends AbstractBillPlugIn {

    final static String PRINT_OPKEY = "printpreview";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //打印
        if (StringUtils.equals(PRINT_OPKEY, formOperate.getOperateKey())) {
            // Keys of any list rows carried by the event; they only feed the id filter below.
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            List<Object> idList = new ArrayList<>();
            for (ListSelectedRow listSelectedDatum : listSelectedData) {
                Object primaryKeyValue = listSelectedDatum.getPrimaryKeyValue();
                idList.add(primaryKeyValue);
            }
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObject salteam = dataEntity.getDynamicObject("yrpg_ebgt_saleteam");
            // Without a sales team the rule below cannot be evaluated, so the operation is
            // cancelled with both a cancel message and an error notification.
            if (salteam == null) {
                args.setCancelMessage("请先选择销售队伍！");
                this.getView().showErrorNotification("请先选择销售队伍！");
                args.setCancel(true);
                return;
            }
            String salTeamNumber = salteam.getString("number");

            // Nulls are dropped, each key is narrowed to long, and duplicates are removed through
            // a set, so order is not kept; for example, keys 5, null, 5, 7 give 5 and 7.
            List<Long> ids = idList.stream().filter(Objects::nonNull).map(item -> ((Number) item).longValue()).collect(Collectors.toSet()).stream().collect(Collectors.toList());

            QFilter qFilterReim = new QFilter("id", "in", ids);
            CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_reimbursement", qFilterReim);

            // Users from every matching print-user bill are merged into one list, and duplicates
            // are kept, which does not affect contains.
            QFilter qFilter = new QFilter("billstatus", "=", "C");
            DynamicObject[] yrpgEbgtPrintusers = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_printusers", qFilter);

            List<Long> userids = new ArrayList<>();
            for (DynamicObject yrpgEbgtPrintuser : yrpgEbgtPrintusers) {
                DynamicObjectCollection entity = yrpgEbgtPrintuser.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entity) {
                    DynamicObject yrpgUser = dynamicObject.getDynamicObject("yrpg_user");
                    if (yrpgUser != null) {
                        Long id = yrpgUser.getLong("id");
                        userids.add(id);
                    }
                }
            }
            Long currentUserId = UserServiceHelper.getCurrentUserId();

            //费用要素编码
            List<String> costelementNumberList = new ArrayList<>();
            DynamicObjectCollection yrpgEbgtAuthenticity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            for (DynamicObject auth : yrpgEbgtAuthenticity) {
                DynamicObject ebgtRealcostelem1 = auth.getDynamicObject("yrpg_ebgt_realcostelem1");
                if (ebgtRealcostelem1!=null){
                    costelementNumberList.add(ebgtRealcostelem1.getString("number"));
                }
            }
            // The boxed flag is unboxed only when the team number is 03.
            Boolean choiceprocess = dataEntity.getBoolean("yrpg_choiceprocess");


            // Control applies to team 01 or 04 always and to team 03 only with choiceprocess true;
            // such a bill prints only in state 已审核 or 已付款. Example: team 03 with the flag false
            // prints in any state.
            if (!userids.contains(currentUserId)) {
                String yrpgXystate = dataEntity.getString("yrpg_xystate");
                if ((salTeamNumber.equals("01") || salTeamNumber.equals("04") || (salTeamNumber.equals("03") && choiceprocess)) && !yrpgXystate.equals("已审核") && !yrpgXystate.equals("已付款")) {
                    args.setCancelMessage("下游报销单状态不为已审核或者已付款，不允许打印。");
                    this.getView().showErrorNotification("下游报销单状态不为已审核或者已付款，不允许打印。");
                    args.setCancel(true);
                }
            } else {
                // Listed users whose bill holds either cost element number pass; the empty branch
                // leaves the operation untouched.
                if (costelementNumberList.contains("FY020120") || costelementNumberList.contains("FY020107")){

                }else {
                    // Listed users without those cost elements face the same team and state rule,
                    // under a different message.
                    String yrpgXystate = dataEntity.getString("yrpg_xystate");
                    if ((salTeamNumber.equals("01") || salTeamNumber.equals("04") || (salTeamNumber.equals("03") && choiceprocess)) && !yrpgXystate.equals("已审核") && !yrpgXystate.equals("已付款")) {
                        args.setCancelMessage("业务分录的费用要素不包含运营费1/本部预留，不允许打印未审核和未付款的单据。");
                        this.getView().showErrorNotification("业务分录的费用要素不包含运营费1/本部预留，不允许打印未审核和未付款的单据。");
                        args.setCancel(true);
                    }
                }
            }








        }
    }
}
