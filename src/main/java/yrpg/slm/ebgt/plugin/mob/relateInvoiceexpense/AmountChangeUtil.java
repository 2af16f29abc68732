/*
 * Computes tax-related amounts on expense rows using formula types read from ErStdConfig.
 * updateInOutAmount writes the transferred-out amount into iteminoutamount for one row, clamped at
 * zero. getNoTaxAmount derives a tax-exclusive amount from an approved amount. For both, formula
 * type "1" selects one subtraction and any other type selects the alternative.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;

public class AmountChangeUtil {

    private static final Log logger = LogFactory.getLog(AmountChangeUtil.class);
    
    public void entryChange() {

    }

    public void tripEntryChange() {

    }

    /**
     * 按配置的公式计算转出金额并写入 iteminoutamount，结果不大于零时写零
     */
    public static void updateInOutAmount(IDataModel model, int rowIndex, int parentIndex, ChangeField changeFieldType) {
        String formulaType = ErStdConfig.get("transferouttax.formula");
        // Runs only when the model has iteminoutamount and the change is All or DEDUCTIBLE_TAX, or
        // its value matches the transferouttax.formula setting, ignoring case.
        if (model.getProperty("iteminoutamount") != null && (changeFieldType == ChangeField.All || formulaType.equalsIgnoreCase(changeFieldType.getValue()) || ChangeField.DEDUCTIBLE_TAX == changeFieldType)) {
            BigDecimal outAmount = null;
            if (model.getDataEntity(true).getDynamicObjectType().getProperty( "yrpg_ebgt_authenticity") != null) {
                BigDecimal taxAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);//抵减税额
                BigDecimal taxamount0 = (BigDecimal) model.getValue("yrpg_taxamount", rowIndex, parentIndex);//含税总价
                BigDecimal taxamount1 = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);//税额

                // Formula type "1" takes yrpg_taxamount minus deductibletax; any other type takes
                // approvetax minus deductibletax. For example, 106 and 6 under type "1" give 100.
                if(StringUtils.equalsIgnoreCase(formulaType, "1")){
                    outAmount = taxamount0.subtract(taxAmount);
                }else{
                    outAmount = taxamount1.subtract(taxAmount);
                }
            }else {
                BigDecimal taxAmount = (BigDecimal) model.getValue("deductibletax", rowIndex, parentIndex);//抵减税额
                BigDecimal taxamount0 = (BigDecimal) model.getValue("yrpg_taxamount", rowIndex, parentIndex);//含税总价
                BigDecimal taxamount1 = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);//税额

                if(StringUtils.equalsIgnoreCase(formulaType, "1")){
                    outAmount = taxamount0.subtract(taxAmount);
                }else{
                    outAmount = taxamount1.subtract(taxAmount);
                }
            }

            // Zero or negative results are written as zero: 5 minus 8 gives -3, which is stored as
            // 0.
            if (BigDecimal.ZERO.compareTo(outAmount) >= 0) {
                outAmount = BigDecimal.ZERO;
            }

            logger.info("updateInOutAmount changeFieldType: " + changeFieldType.getField() +"   ,outAmount: "+ outAmount);
            model.setValue("iteminoutamount", outAmount, rowIndex, parentIndex);
        }
    }
    public static BigDecimal getNoTaxAmount(BigDecimal approveAmount,BigDecimal deTaxAmount,BigDecimal approveTax) {
        BigDecimal price;
        String approveTaxFormulaType = ErStdConfig.getApproveTaxFormulaType();
        // Type "1" subtracts deTaxAmount and any other type subtracts approveTax. With
        // approveAmount 106, deTaxAmount 5 and approveTax 6, type "1" gives 101 and any other type
        // gives 100.
        if (StringUtils.equals(approveTaxFormulaType, "1")) {
            price = approveAmount.subtract(deTaxAmount);
        } else {
            price = approveAmount.subtract(approveTax);
        }
        return price;
    }



}
