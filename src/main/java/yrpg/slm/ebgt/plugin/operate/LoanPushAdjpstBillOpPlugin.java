/*
 * When the loanpushad operation finishes, the selected loan bills are pushed to budget adjustment
 * bills through the conversion service, which also saves them. The saved bills are then reloaded
 * and edited: each pushed detail row gets a mirror row with the adjustment negated, and its seq
 * and the first part of its ordersign are shifted by the original row count. Where a setting row
 * exists for the loan entry's company, the mirror row's entity is replaced. The edited bills are
 * saved again. A failure at the push or at the save stops the work and puts the message on this
 * operation's result; otherwise a fixed success message is shown.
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
import kd.bos.entity.operate.result.IOperateInfo;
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

/**
 * 功能描述 借款推送账务调整单
 */
public class LoanPushAdjpstBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private final static Log logger = LogFactory.getLog(LoanPushAdjpstBillOpPlugin.class);

    /**
     * 界面要加载的字段
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field key of the bill type being operated on, so all its fields are loaded
        // into the entities handed to the later events, not only the fields the operation
        // declares.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 获取当前操作的标识
        String operationKey = e.getOperationKey();
        // Only the loanpushad key is handled; any other operation key leaves the result untouched.
        if (operationKey.equals("loanpushad")) {
            // These are the entities that went through the operation; their primary keys become
            // the rows the push starts from.
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();

            // 创建一个集合的大小
            List<ListSelectedRow> selectedRowsList = new ArrayList<>(selectedRows.size());
            // 获取所有选中的ID
            for (ExtendedDataEntity selectedRow : selectedRows) {
                Object pkValue = selectedRow.getDataEntity().getPkValue();
                ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                selectedRowsList.add(selectedRowListSingle);
            }

            PushArgs pushArgs = new PushArgs();
            // 来源对象
            pushArgs.setSourceEntityNumber("yrpg_ebgt_loanbill");
            // 目标对象
            String targetCode = "bgm_adjpstbill";
            pushArgs.setTargetEntityNumber(targetCode);
            // 是否生成下推报告
            pushArgs.setBuildConvReport(true);
            // 指定行
            pushArgs.setSelectedRows(selectedRowsList);

            // 写入目标单据
            ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
            // On failure the message built by BOTPUtils is logged, and this operation is marked
            // failed with that message shown. Nothing further runs, and the source bills stay as
            // committed, since this event runs after the transaction.
            if (!pushResult.isSuccess()) {
                String failMessage = BOTPUtils.getFailMessage(pushResult);
                logger.info("LoanPushAdjpstBillOpPlugin:{}", failMessage);
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(failMessage);
                getOperationResult().setShowMessage(true);
                return;
            }

            // 加载目标单据
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
            // Fills reference data on the converted objects via BusinessDataReader; the bills
            // edited below are a separate copy loaded by id.
            pushResult.loadTargetDataObjects(new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);

            // 获取所有加载的目标单据
            Object[] targetids = pushResult.getTargetBillIds().toArray();
            // Reloads the saved target bills by their ids; these copies are modified and saved
            // again below.
            DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);

            for (int i = 0; i < targetBillObjs.length; i++) {
                DynamicObject dynamicObject = targetBillObjs[i];

                // yrpg_srcloanid holds the id of the source loan bill. When the lookup returns
                // null, the entity replacement is skipped but the mirror rows are still added.
                Long yrpgSrcloanid = dynamicObject.getLong("yrpg_srcloanid");
                // 借款单
                DynamicObject loanbill = CommonUtils.getDynamicObjectByPK("yrpg_ebgt_loanbill", yrpgSrcloanid);

                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("adjdetailentity");

                // New rows are collected here and appended only after the loop. Adding them to
                // entryentity while walking it would change the collection being iterated and the
                // entryentity.size() used for renumbering.
                List<DynamicObject> addList = new ArrayList<>();
                // 分录遍历 应该只有一条
                for (DynamicObject tzmxentry : entryentity) {
                    // 借款单分录ID
                    long yrpgSrcentryid = tzmxentry.getLong("yrpg_srcentryid");

                    // The mirror row starts as a copy of the pushed row; customdim1 to customdim3
                    // are then set explicitly from the source row.
                    DynamicObject jiechuEntry = new DynamicObject(entryentity.getDynamicObjectType());
                    DynamicObjectUtils.copy(tzmxentry, jiechuEntry);

                    jiechuEntry.set("customdim1", tzmxentry.get("customdim1"));
                    jiechuEntry.set("customdim2", tzmxentry.get("customdim2"));
                    jiechuEntry.set("customdim3", tzmxentry.get("customdim3"));
                    // 对冲借款
                    jiechuEntry.set("adjustdata", tzmxentry.getBigDecimal("adjustdata").negate());
                    jiechuEntry.set("finaldata", tzmxentry.getBigDecimal("adjustdata").negate());
                    // 行号相加
                    jiechuEntry.set("seq", tzmxentry.getInt("seq") + entryentity.size());

                    // 相加
                    String ordersign = tzmxentry.getString("ordersign");
                    // ordersign is split on a colon into two integers, and only the first is
                    // shifted: "1:5" with 2 original rows becomes "3:5". An empty value leaves the
                    // copied ordersign in place.
                    if (StringUtils.isNotEmpty(ordersign)) {
                        String[] split = ordersign.split(":");
                        int key = Integer.valueOf(split[0]);
                        int value = Integer.valueOf(split[1]);
                        key = key + entryentity.size();
                        String jiechuOrdersign = "" + key + ":" + value;

                        jiechuEntry.set("ordersign", jiechuOrdersign);
                    }

                    if (loanbill != null) {
                        DynamicObjectCollection yrpgEntryloan = loanbill.getDynamicObjectCollection("yrpg_entryloan");

                        // Matches the loan entry whose id equals the pushed row's yrpg_srcentryid;
                        // only that entry's company drives the lookup.
                        for (DynamicObject loanEntry : yrpgEntryloan) {
                            long id = loanEntry.getLong("id");
                            if (id == yrpgSrcentryid) {
                                // 公司
                                String orgNum = loanEntry.getString("yrpg_entryorg2.number");

                                // The setting row must match the entry company's number and have
                                // yrpg_type D. When none is found, the mirror row keeps its copied
                                // entity.
                                QFilter qFilter = new QFilter("org.number", "=", orgNum);
                                QFilter qFilter1 = new QFilter("yrpg_type", "=", "D");
                                // 查询 预算公司与外部往来挂接可见 类型为往来的数据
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

                // Each bill ends with its original rows followed by their mirrors.
                for (DynamicObject object : addList) {
                    entryentity.add(object);
                }
            }

            // All edited bills are saved in one call. On failure, the top-level message is joined
            // with every error or validation message and shown as this operation's failure.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "bgm_adjpstbill", targetBillObjs, OperateOption.create());
            if (!saveResult.isSuccess()) {
                StringBuilder saveMessage = new StringBuilder(StringUtils.isNotEmpty(saveResult.getMessage()) ? saveResult.getMessage() : "");
                for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
                    saveMessage.append(info.getMessage());
                }
                logger.info("LoanPushAdjpstBillOpPlugin:{}", saveMessage.toString());
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(saveMessage.toString());
                getOperationResult().setShowMessage(true);
                return;
            }

            getOperationResult().setSuccess(true);
            getOperationResult().setMessage("已成功推送");
            getOperationResult().setShowMessage(true);

        }
    }

}
