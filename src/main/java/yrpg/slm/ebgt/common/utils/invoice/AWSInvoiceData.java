/*
 * Data holder for one invoice entry sent to the invoice cloud, with plain getters and setters for
 * the serial number, deduction flag, amounts, reason and resource. The deduction flag is written
 * to JSON by the nested serializer as a string code instead of a JSON boolean.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * @Title:AWSInvoiceData
 * @Description:AWS发票数据
 **/

public class AWSInvoiceData{


    private String serialNo;

    /**
     * 代表发票是不是可以抵扣的
     * <p>
     *  是否可抵扣
     */
    @JSONField(serializeUsing = BooleanObjectSerializer.class)
    private boolean canBeDeduction;

    /**
     * 错账处理时的红字发票锁定金额
     */
    private BigDecimal entryAmount;

    /**
     * 输出转进原因（发票认证账务处理信息）
     */
    private  String outputReason;

    /**
     * 输出转进金额，即进项税额转出金额
     */
    private  BigDecimal outputAmount;


    private String invoiceResource;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public boolean getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    public String getOutputReason() {
        return outputReason;
    }

    public void setOutputReason(String outputReason) {
        this.outputReason = outputReason;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    /**
     * fastjson serializer for canBeDeduction. A Boolean is written as the string "1" for true and
     * "0" for false, so the field appears as "canBeDeduction":"1". A value that is not a Boolean
     * writes nothing here.
     */
    public static class BooleanObjectSerializer implements ObjectSerializer {
        @Override
        public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
            System.out.println("a");
            if (object instanceof Boolean) {
                Boolean bool = (Boolean) object;
                serializer.write(bool ? "1":"0");
            }
        }
    }
}
