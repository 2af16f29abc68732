/*
 * Turns each selected repayment bill into a budget adjustment bill and then gives every adjustment
 * detail row a reversing counterpart. The "repaypushad" operation pushes the selected bills from
 * yrpg_ebgt_repaybill to bgm_adjpstbill with pushAndSave. It then reloads the saved targets and
 * appends one negated copy per detail row, with seq and ordersign shifted past the originals. Each
 * copy's entity can be replaced from account-push settings found through the source repayment
 * entry's return org. A second "save" then persists the bills. If either the push or the save
 * fails, this operation's result is marked unsuccessful and given the failure message.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.BOTPUtils;
import yrpg.slm.ebgt.common.utils.CommonUtils;

public class RepayPushAdjpstBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(RepayPushAdjpstBillOpPlugin.class);

    /**
     * Adds every field of the bill's entity type to the load list, so the operated entities arrive
     * with all their fields populated.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        super.afterExecuteOperationTransaction(e);

        final String operationKey = e.getOperationKey();

        // Only this operation key triggers the push; for any other key the method does nothing
        // beyond the base call.
        if (operationKey.equals("repaypushad"))
        {


            final List<ExtendedDataEntity> selectedRows = e.getSelectedRows();

            // Wraps each operated bill's primary key in a ListSelectedRow, the form PushArgs takes
            // for selecting whole source bills.
            List<ListSelectedRow> selectedRowsList = new ArrayList<>(selectedRows.size());

            for (ExtendedDataEntity selectedRow : selectedRows) {
                //单据主数据
                Object pkValue = selectedRow.getDataEntity().getPkValue();
                ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                selectedRowsList.add(selectedRowListSingle);
            }

            final PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("yrpg_ebgt_repaybill");  //源单标识
            final String targetCode = "bgm_adjpstbill";
            pushArgs.setTargetEntityNumber(targetCode);     // 目标单标识

            // Asks for a conversion report along with the push.
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRowsList);


            // pushAndSave converts and saves the target bills in one call; the reversing rows are
            // added afterwards, so those bills need the second save below.
            final ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);

            // On failure the message is logged and put on this operation's result, and the method
            // returns before any reversing rows are built.
            if (!pushResult.isSuccess())
            {
                final String failMessage = BOTPUtils.getFailMessage(pushResult);

                logger.info("RepayPushAdjpstBillOpPlugin:{}", failMessage);
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(failMessage);

                return;
            }

            final MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);

            pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);

            // IDs of the saved target bills; they are reloaded from storage into the objects that
            // are changed and saved again below.
            Object[] targetids = pushResult.getTargetBillIds().toArray();

            final DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);


            for (int i = 0; i < targetBillObjs.length; i++)
            {
                DynamicObject dynamicObject = targetBillObjs[i];
                // yrpg_srcrepayid links the adjustment bill back to its repayment bill; when that
                // lookup gives null, the entity override further down is skipped.
                Long yrpg_srcrepayid = dynamicObject.getLong("yrpg_srcrepayid");
                DynamicObject repaybill = CommonUtils.getDynamicObjectByPK("yrpg_ebgt_repaybill", yrpg_srcrepayid);

                //获取分录
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("adjdetailentity");


                // New rows are collected here and appended only after the loop, so the loop never
                // meets its own additions and entryentity.size() stays the original row count N
                // throughout.
                List<DynamicObject> addList=new ArrayList<>();

                for (DynamicObject tzmxentry : entryentity)
                {

                    long yrpg_srcentryid = tzmxentry.getLong("yrpg_srcentryid");

                    // The reversing copy starts as a full copy of the original row; the dimensions
                    // are set again explicitly, and both adjustdata and finaldata take the negated
                    // original adjustdata, e.g. 100 becomes -100 in both.
                    DynamicObject jiechuEntry = new DynamicObject(entryentity.getDynamicObjectType());

                    DynamicObjectUtils.copy(tzmxentry, jiechuEntry);
                    jiechuEntry.set("customdim1",tzmxentry.get("customdim1"));
                    jiechuEntry.set("customdim2",tzmxentry.get("customdim2"));
                    jiechuEntry.set("customdim3",tzmxentry.get("customdim3"));
                    jiechuEntry.set("adjustdata", tzmxentry.getBigDecimal("adjustdata").negate());
                    jiechuEntry.set("finaldata", tzmxentry.getBigDecimal("adjustdata").negate());
                    // Places copies after all originals in the same order: with N = 3, a row with
                    // seq 2 gets a copy with seq 5.
                    jiechuEntry.set("seq", tzmxentry.getInt("seq") + entryentity.size());

                    String ordersign = tzmxentry.getString("ordersign");

                    if (StringUtils.isNotEmpty(ordersign)) {

                        // ordersign has the form "key:value", and only the key is shifted by N, in
                        // the same way as seq: "2:7" with N = 3 becomes "5:7". Both parts must
                        // parse as integers and a colon must be present, or the parse throws.
                        String[] split = ordersign.split(":");
                        int key = Integer.valueOf(split[0]);
                        int value = Integer.valueOf(split[1]);
                        key+=entryentity.size();
                        String jiechuOrdersign = "" + key+":"+value;

                        jiechuEntry.set("ordersign", jiechuOrdersign);

                    }

                    //客户信息当前做法未还款原有成本实体的财务组织带出对应的成本实体。
                    if (repaybill != null) {

                        DynamicObjectCollection yrpgEntryRepay = repaybill.getDynamicObjectCollection("yrpg_repaymententry");

                        for (DynamicObject repayEntry : yrpgEntryRepay) {

                            long id = repayEntry.getLong("id");

                            // Finds the repayment entry this detail row came from; its return-org
                            // number selects a yrpg_exp_accountpushset record of type "D", whose
                            // member tree replaces the copy's entity. If no record is found, the
                            // entity copied from the original row stays.
                            if (id == yrpg_srcentryid) {

                                String orgNum = repayEntry.getString("yrpg_entry_orgback.number");

                                QFilter qFilter = new QFilter("org.number", "=", orgNum);
                                QFilter qFilter1 = new QFilter("yrpg_type", "=", "D");

                                DynamicObject yrpgExpAccountpushset = CommonUtils.getDynamicObjectByMultiCondition("yrpg_exp_accountpushset", qFilter, qFilter1);

                                if (yrpgExpAccountpushset != null) {
                                    DynamicObject entitymembertree = yrpgExpAccountpushset.getDynamicObject("yrpg_entitymembertree");
                                    jiechuEntry.set("entity", entitymembertree);
                                }
                            }
                        }
                    }

                    addList.add(jiechuEntry);
                }

                // After this loop each bill holds 2N rows: the N originals followed by their N
                // reversing copies.
                for (DynamicObject object : addList) {
                    entryentity.add(object);
                }

            }

            // All adjusted bills are saved in one "save" call on bgm_adjpstbill; on failure its
            // message is set on this operation's result.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "bgm_adjpstbill", targetBillObjs, OperateOption.create());
            if (!saveResult.isSuccess()) {
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(saveResult.getMessage());
            }

        }
    }

}
