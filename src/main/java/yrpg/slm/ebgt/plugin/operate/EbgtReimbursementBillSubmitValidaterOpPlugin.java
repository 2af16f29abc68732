/*
 * Validates reimbursement bills on the submit and hj operations by checking that invoices are tied
 * to business rows and that amounts agree. Each bill is checked on its own, and several error
 * messages can be raised for one bill. First, each merged entry row is compared with the total of
 * the invoices linked to it through the second relation entry. Next, every invoice row must appear
 * in the first relation entry. Finally, bills whose sales team number is "01" must have the sum of
 * their invoiced business rows equal the sum of all invoices.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

/**
 * 费用报销提交时校验是否关联发票，以及合计是否相等
 */
public class EbgtReimbursementBillSubmitValidaterOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 加载单据全部字段属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field of the bill to the load list, so all entry fields read below are
        // present on the entities that the validator receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs once for the whole batch and works through the data entities from
        // getDataEntities().
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String opKey = getOperateKey();
                switch (opKey) {
                // Both operation keys run exactly the same checks; any other key falls to default
                // and passes without a check.
                case "submit":
                case "hj":
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                        DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                        // Read from the sales team reference and used only by the final
                        // total-equality check.
                        String saleteamNum = dynamicObject.getString("yrpg_ebgt_saleteam.number");

                        //校验发票号码健全性
                        DynamicObjectCollection auths = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                        DynamicObjectCollection invoices = dynamicObject.getDynamicObjectCollection("invoiceentry");
                        //实际关联分录
                        DynamicObjectCollection relations = dynamicObject.getDynamicObjectCollection("yrpg_realaffiliations");

                        DynamicObjectCollection relations1 = dynamicObject.getDynamicObjectCollection("yrpg_realaffiliations1");
                        DynamicObjectCollection auths1 = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity1");

                        // Collects the invoice ids from the actual relation entry; the per-invoice
                        // check below uses this list to find unlinked invoices.
                        ArrayList<Long> invoiceIDs = new ArrayList<Long>();
                        for (DynamicObject relation : relations) {
                            invoiceIDs.add(relation.getLong("yrpg_invoid"));
                        }

                        BigDecimal authSum = BigDecimal.ZERO;
                        BigDecimal invoiceSum = BigDecimal.ZERO;

                        // Only business rows that carry an invoice number count toward authSum, so
                        // rows without an invoice do not enter the final comparison.
                        for (DynamicObject auth : auths) {
                            if (StringUtils.isNotEmpty(auth.getString("yrpg_ebgt_invoiceno"))) {
                                authSum = authSum.add(auth.getBigDecimal("yrpg_ebgt_realexpamount"));
                            }
                        }

                        //合并分录
                        for (int i = 0; i < auths1.size(); i++) {
                            DynamicObject auth1 = auths1.get(i);
                            ArrayList<Long> invoiceIDsSingle = new ArrayList<Long>();
                            // A merged row's own id is the join key; relation rows whose
                            // yrpg_exryid1 equals it name the invoices that belong to this row.
                            long authid = auth1.getLong("id");
                            for (DynamicObject relation1 : relations1) {
                                long yrpgExryid = relation1.getLong("yrpg_exryid1");
                                long yrpgInvoid = relation1.getLong("yrpg_invoid1");
                                if (yrpgExryid == authid) {
                                    invoiceIDsSingle.add(yrpgInvoid);
                                }
                            }

                            // Example: a row amount of 120 with linked invoices of 50 and 60 gives
                            // 110, and 120 compareTo 110 is 1, so an error is raised if
                            // yrpg_ebgt_invoiceno2 is filled. With an amount of 110 the values are
                            // equal and the row passes.
                            BigDecimal authAmount = auth1.getBigDecimal("yrpg_ebgt_realexpamount2");
                            BigDecimal invoiceAmountSum = BigDecimal.ZERO;

                            for (DynamicObject invoice : invoices) {
                                long id = invoice.getLong("id");
                                if (invoiceIDsSingle.contains(id)) {
                                    BigDecimal yrpgTotalamount1 = invoice.getBigDecimal("yrpg_totalamount1");
                                    invoiceAmountSum = invoiceAmountSum.add(yrpgTotalamount1);
                                }
                            }

                            //合并分录行的核定后金额大于关联发票核定金额合计时不允许提交
                            if (authAmount.compareTo(invoiceAmountSum) == 1 && StringUtils.isNotEmpty(auth1.getString("yrpg_ebgt_invoiceno2"))) {
                                this.addErrorMessage(extendedDataEntity, "第" + (i + 1) + "行合并分录的核定后金额大于关联发票的核定金额,不允许提交");
                            }

                        }

                        // One pass adds every invoice to invoiceSum, whether linked or not, and
                        // raises an error for each invoice id that is missing from invoiceIDs.
                        for (int i = 0; i < invoices.size(); i++) {
                            DynamicObject inovice = invoices.get(i);
                            invoiceSum = invoiceSum.add(inovice.getBigDecimal("yrpg_totalamount1"));
                            if (!invoiceIDs.contains(inovice.getLong("id"))) {
                                this.addErrorMessage(extendedDataEntity, "发票号为:" + inovice.getString("invoiceno") + "的发票未关联业务分录,不允许提交");
                            }
                        }
                        // compareTo ignores scale, so 100.0 and 100.00 are treated as equal. For
                        // example, authSum 100 against invoices of 60 and 30 gives 90, which is
                        // not equal, so both totals are reported.
                        if ("01".equals(saleteamNum)) {
                            if (authSum.compareTo(invoiceSum) != 0) {
                                this.addErrorMessage(extendedDataEntity, "已关联发票的业务明细核定后金额合计为：" + authSum + ",发票信息核定后金额合计为：" + invoiceSum + ",两者不相等,不允许提交！");
                            }
                        }
                    }
                    break;

                default:
                    break;
                }

            }

        });
    }
}
