/*
 * Validates reimbursement bills on "savesubmit" by matching each invoice row's buyer against the
 * cost-bearing company. The company must have an invoice-cloud configuration; without one the bill
 * gets a single error and no invoice rows are checked. Otherwise each row's buyer tax number must
 * equal the configured tax registration number, and each row's buyer name must equal the company
 * name. An empty buyer field skips that comparison.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

/**
 * 事务费用报销单-保存并提交
 */
public class YwfyEbgtReimbursementBillPrintreviewValidaterOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
        /**
         * Loads all fields so the company reference paths and the invoiceentry rows can be read
         * during validation.
         */
        @Override
        public void onPreparePropertys(PreparePropertysEventArgs e) {
            List<String> fieldKeys = e.getFieldKeys();
            fieldKeys.addAll(billEntityType.getAllFields().keySet());
        }

        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    String opKey = this.getOperateKey();

                    // Only "savesubmit" is validated; every other operation key passes.
                    switch (opKey) {
                        case "savesubmit": {

                            ExtendedDataEntity[] dataEntities = this.getDataEntities();

                            for (ExtendedDataEntity dataEntity : dataEntities) {

                                validateEachDataEntity(dataEntity);
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }

                private void validateEachDataEntity(ExtendedDataEntity dataEntity) {

                    DynamicObject bill = dataEntity.getDataEntity();
                    String costcompanyName = bill.getString("yrpg_costcompany.name");
                    // The configuration is looked up by the cost company's id; null means no
                    // invoice-cloud setup, so one error is recorded and the row checks are
                    // skipped.
                    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(bill.getLong("yrpg_costcompany.id"));

                    if (config == null) {
                        addErrorMessage(dataEntity, "当前费用承担公司：" + costcompanyName + "未启用发票云配置，无法提交。");
                        return;
                    }

                    String taxRegnum = config.getTaxRegnum();

                    //判断抬头公司是否一致
                    final DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");

                    for (int i = 0; i < invoiceentrys.size(); i++) {

                        DynamicObject invoiceentry = invoiceentrys.get(i);

                        //收票方名称
                        String buyerorgname = invoiceentry.getString("buyerorgname");
                        String buyertaxno = invoiceentry.getString("buyertaxno");

                        // An empty buyer tax number is not checked; otherwise it must match the
                        // configured number exactly. The message counts rows from 1, so index 0 is
                        // reported as row 1.
                        if (!taxRegnum.equals(buyertaxno) && StringUtils.isNotEmpty(buyertaxno)) {
                            addErrorMessage(dataEntity, "第" + (i + 1) + "行发票，收票方税号:" + buyertaxno + "，与费用承担公司税号：" +
                                    taxRegnum + ",不一致,无法提交！");
                        }

                        // Names are compared as exact strings. This check is independent of the
                        // tax check, so a single row can produce two errors.
                        if (!costcompanyName.equals(buyerorgname) && StringUtils.isNotEmpty(buyerorgname)) {
                            addErrorMessage(dataEntity, "第" + (i + 1) + "行发票，发票抬头公司:" + buyerorgname + "，与费用承担公司：" +
                                    costcompanyName + ",的名称不一致,无法提交！");
                        }
                    }
                }
            });
        }

    /**
     * Returns the key of the cost-bearing company field, the same key whose name and id paths the
     * validator reads.
     */
    public String getCostCompanyField() {
            return "yrpg_costcompany";
    }
}
