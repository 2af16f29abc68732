/*
 * Backs a mobile card-entry page for choosing the payer and account of a reimbursement row. For
 * the form yrpg_reimbursement_app_sk, afterCreateNewData fills row 0 from the parent's entry JSON
 * when the parent passes a row to edit. propertyChanged clears and shows fields by payer type,
 * loads the default bank account when a payer is chosen, and copies the entered amount into the
 * other amount fields. Save returns the entry collection with row and isNewEntry to the parent and
 * closes. Close only closes. registerListener also installs the supplier lookup filter built from
 * the parent's costcompanyId.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.plugin.form.daily.common.PayerTypeEnum;
import yrpg.slm.ebgt.plugin.form.daily.servicehelper.CoreBaseBillServiceHelper;
import yrpg.slm.ebgt.plugin.form.daily.servicehelper.PayeeServiceHelper;
import yrpg.slm.ebgt.plugin.form.daily.utils.AccountInfo;
import yrpg.slm.ebgt.plugin.form.daily.utils.PublicReimbursePayerAcctUtils;

/**
 * 支付对象选择页签
 */
public class EbgtReimbursementAccountMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取表单标识
        String formId = this.getView().getFormShowParameter().getFormId();
        // Prefilling applies only to this form id; other forms open with the default new data.
        if ("yrpg_reimbursement_app_sk".equals(formId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String payername ="";
            if (customParams.containsKey("parentParam")) {
                Map<String, Object> parentParam = (Map) customParams.get("parentParam");
                // A non-null row means the parent is editing an existing row, so that row's values
                // arrive as a JSONObject under "entry".
                if(parentParam.get("row")!=null) {
                    JSONObject paramEntry =(JSONObject) parentParam.get("entry");
                    String payerType =paramEntry.getString("payertype");
                    // Maps the payer type to the JSON key that holds its base data. For example,
                    // "bd_supplier" reads "supplier". An unmatched type leaves the key empty.
                    String key="";
                    if("er_payeer".equals(payerType)){
                        key="payer";
                    }
                    if("bos_org".equals(payerType)){
                        key="casorg";
                    }
                    if("bd_customer".equals(payerType)){
                        key="customer";
                    }
                    if("bd_supplier".equals(payerType)){
                        key="supplier";
                    }
                    // The payer name is taken from the zh_CN entry of the name object and becomes
                    // "" when no object is under the key.
                    payername =paramEntry.getJSONObject(key)==null?"":paramEntry.getJSONObject(key).getJSONObject("name").get("zh_CN").toString();
                    // Base data fields are set by id on row 0, with 0 used when the parent entry
                    // has no such object.
                    this.getView().getModel().setValue("paymode",paramEntry.getJSONObject("paymode")==null?0:paramEntry.getJSONObject("paymode").get("id"),0);
                    this.getView().getModel().setValue("usage",paramEntry.getString("usage"),0);
                    this.getView().getModel().setValue("payertype",paramEntry.getString("payertype"),0);
                    this.getView().getModel().setValue("payer",paramEntry.getJSONObject("payer")==null?0:paramEntry.getJSONObject("payer").get("id"),0);
                    this.getView().getModel().setValue("supplier",paramEntry.getJSONObject("supplier")==null?0:paramEntry.getJSONObject("supplier").get("id"),0);
                    this.getView().getModel().setValue("customer",paramEntry.getJSONObject("customer")==null?0:paramEntry.getJSONObject("customer").get("id"),0);
                    this.getView().getModel().setValue("casorg",paramEntry.getJSONObject("casorg")==null?0:paramEntry.getJSONObject("casorg").get("id"),0);

                    this.getView().getModel().setValue("payername",payername,0);
                    this.getView().getModel().setValue("payeraccountname",payername,0);
                    this.getView().getModel().setValue("payeraccount",paramEntry.getString("payeraccount"),0);
                    this.getView().getModel().setValue("payerbank",paramEntry.getJSONObject("payerbank")==null?0:paramEntry.getJSONObject("payerbank").get("id"),0);
                    this.getView().getModel().setValue("accountcurrency",paramEntry.getJSONObject("accountcurrency")==null?0:paramEntry.getJSONObject("accountcurrency").get("id"),0);
                    this.getView().getModel().setValue("accexchangerate",paramEntry.getBigDecimal("accexchangerate"),0);
                    // All six amount fields get the original receive amount, the same sync
                    // propertyChanged performs when that amount is edited.
                    this.getView().getModel().setValue("orireceiveamount",paramEntry.getBigDecimal("orireceiveamount"),0);
                    this.getView().getModel().setValue("receiveamount",paramEntry.getBigDecimal("orireceiveamount"),0);
                    this.getView().getModel().setValue("oriaccbalamount",paramEntry.getBigDecimal("orireceiveamount"),0);
                    this.getView().getModel().setValue("accbalamount",paramEntry.getBigDecimal("orireceiveamount"),0);
                    this.getView().getModel().setValue("oriaccnotpayamount",paramEntry.getBigDecimal("orireceiveamount"),0);
                    this.getView().getModel().setValue("accnotpayamount",paramEntry.getBigDecimal("orireceiveamount"),0);
                    CardEntry cardEntry = (CardEntry) this.getView().getControl("yrpg_accountentry");
                    // The panel is hidden on row 0 here because propertyChanged, which hides it
                    // for changed rows, has not fired yet.
                    cardEntry.setChildVisible(false, 0,new String[] { "cardentryflexpanelap4" });
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //保存
        Button button = (Button) this.getView().getControl("save");
        button.addClickListener(this);
        //关闭
        Button close = (Button) this.getView().getControl("close");
        close.addClickListener(this);
        // The supplier filter is attached here because it works through a listener on the lookup
        // control.
        payeeF7Filter();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        //获取表单标识
        String formId = this.getView().getFormShowParameter().getFormId();

        Map<String, Object> returnData = new HashMap<String, Object>();
        if (StringUtils.equals("save", key)) {
            if ("yrpg_reimbursement_app_sk".equals(formId)){
                DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_accountentry");
                // The string "false" marks that the parent gave no row. If the parent passed row
                // 2, row becomes 2, isNewEntry is false and the parent knows which row to replace.
                Object row = "false" ;
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if (customParams.containsKey("parentParam")) {
                    Map<String, Object> parentParam = (Map) customParams.get("parentParam");
                    if(parentParam.get("row")!=null) {
                        row=parentParam.get("row");
                    }
                }
                if(row.equals("false")) {
                    returnData.put("isNewEntry",true);
                    returnData.put("row",row);
                    returnData.put("entry",entry);
                }else{
                    returnData.put("isNewEntry",false);
                    returnData.put("row",row);
                    returnData.put("entry",entry);
                }
            }
            // For other form ids, returnData stays empty but is still sent before closing.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
        if (StringUtils.equals("close", key)) {
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets save and close shut the page without a prompt
        // about unsaved edits.
        e.setCheckDataChange(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();
        // The row comes from the first change set, so only that row's panel and fields are
        // touched.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        //获取卡片分录控件
        CardEntry cardEntry = (CardEntry) this.getView().getControl("yrpg_accountentry");
        //隐藏分录中的子面板
        cardEntry.setChildVisible(false, rowIndex, new String[] { "cardentryflexpanelap4" });

        if (StringUtils.equals("payertype", fieldKey)) {
            String[] textFields = {"payername", "payeraccountname", "payeraccount"};
            String[] baseFields = {"payer", "supplier", "casorg", "customer", "payerbank"};
            // Switching payer type blanks all payer names, account text and base data fields on
            // the row before new values are picked.
            setDefaultValue(textFields, "", rowIndex);
            setDefaultValue(baseFields, "", rowIndex);
            // Each of the four types shows its own lookup field and hides the others. The
            // payer-number field is shown only for the er_payeer type.
            String value = this.getModel().getValue("payertype").toString();
            if ("bd_supplier".equals(value)) {
                this.getView().setVisible(false, new String[] { "payer", "casorg", "customer", "yrpg_payername_number" });
                this.getView().setVisible(true, new String[] { "yrpg_supplier" });
            }
            if ("er_payeer".equals(value)) {
                this.getView().setVisible(false, new String[] { "yrpg_supplier", "casorg", "customer" });
                this.getView().setVisible(true, new String[] { "payer", "yrpg_payername_number" });
            }
            if ("bos_org".equals(value)) {
                this.getView().setVisible(false, new String[] { "payer", "yrpg_supplier", "customer", "yrpg_payername_number" });
                this.getView().setVisible(true, new String[] { "casorg" });
            }
            if ("bd_customer".equals(value)) {
                this.getView().setVisible(false, new String[] { "payer", "casorg", "yrpg_supplier", "yrpg_payername_number" });
                this.getView().setVisible(true, new String[] { "customer" });
            }
            this.getView().updateView();
        }
        // The four payer-kind branches all copy the chosen name into payername and load default
        // account data only when a value is selected.
        if (StringUtils.equals("payer", fieldKey)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("payer");
            this.getModel().setValue("payername", value == null ? "" : value.getString("name"));
            if(value !=null){
                setAccountInfoByPayer(fieldKey,rowIndex);
            }
            this.getView().updateView();
        }
        if (StringUtils.equals("supplier", fieldKey)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("supplier");
            this.getModel().setValue("payername", value == null ? "" : value.getString("name"));
            if(value !=null){
                setAccountInfoByPayer(fieldKey,rowIndex);
            }
            this.getView().updateView();
        }
        if (StringUtils.equals("customer", fieldKey)) {
            DynamicObject value = (DynamicObject)this.getModel().getValue("customer");
            this.getModel().setValue("payername", value == null ? "" : value.getString("name"));
            if(value !=null){
                setAccountInfoByPayer(fieldKey,rowIndex);
            }
            this.getView().updateView();
        }
        if (StringUtils.equals("casorg", fieldKey)) {
            DynamicObject value =(DynamicObject) this.getModel().getValue("casorg");
            this.getModel().setValue("payername", value == null ? "" : value.getString("name"));
            if(value !=null){
                setAccountInfoByPayer(fieldKey,rowIndex);
            }
            this.getView().updateView();
        }
        // The amount is written straight onto the row entity, so updateView is needed to show the
        // copied amounts.
        if (StringUtils.equals("orireceiveamount", fieldKey)) {
            //同步各金额字段
            DynamicObject currentEntry = this.getModel().getEntryRowEntity("yrpg_accountentry",rowIndex);
            BigDecimal value = (BigDecimal) this.getModel().getValue("orireceiveamount");
            currentEntry.set("receiveamount",value);
            currentEntry.set("oriaccbalamount",value);
            currentEntry.set("accbalamount",value);
            currentEntry.set("oriaccnotpayamount",value);
            currentEntry.set("accnotpayamount",value);
            this.getView().updateView();
        }
    }



    /**
     * Sets the same value on each listed field of the given row.
     */
    private void setDefaultValue(String[] fields, Object defaultValue,int rowIndex) {
        Arrays.stream(fields).forEach(x -> {
            this.getModel().setValue(x, defaultValue,rowIndex);
        });
    }

    /**
     * Resolves the payer type from the field key; only the supplier, customer and org branch uses
     * it. That branch reads the selected base data, writes its localized name to payername, and
     * fills bank info from that type's default account. The payer branch reads the nested payer id
     * and fills the account entry from PayeeServiceHelper's default account. The casts assume Long
     * primary keys.
     */
    private void setAccountInfoByPayer(String payerKindName,int rowIndex) {
        IDataModel thismodel = this.getModel();
        String payerType =null;
        switch (payerKindName) {
            case "supplier":
                payerType =PayerTypeEnum.SUPPLIER.getType();
                break;
            case "customer":
                payerType =PayerTypeEnum.CUSTOMER.getType();
                break;
            case "casorg":
                payerType =PayerTypeEnum.CASORG.getType();
                break;
            case "payer":
                payerType =PayerTypeEnum.PAYER.getType();
                break;
        }
        if (!payerKindName.equalsIgnoreCase("payer")) {
            DynamicObject payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName,
                    rowIndex);
            Object payerId = payer.getPkValue();
            String payerName = payer.getLocaleString("name").getLocaleValue();
            PublicReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", payerName,rowIndex);

            AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payerType, (Long) payerId);
            PublicReimbursePayerAcctUtils.fillBankInfo(thismodel, accountInfo,rowIndex);

        } else {
            DynamicObject payer = (DynamicObject) PublicReimbursePayerAcctUtils.getValueDIY(thismodel, payerKindName,
                    rowIndex);
            // The value read for the payer field carries the payer under a nested "payer"
            // property, whose id is used.
            Object payerId = payer.getDynamicObject("payer").get("id");

            DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount((Long) payerId);
            CoreBaseBillServiceHelper.fillAccountEntry(thismodel,rowIndex, defaultAccount);
        }
    }

    /**
     * Applies only when the parent passes costcompanyId. The supplier list is limited to enabled
     * records within that org's base data scope. When the service returns no org filter, the list
     * is restricted to id 0.
     */
    private void payeeF7Filter() {
        BasedataEdit supplierF7 = (BasedataEdit) this.getView().getControl("yrpg_supplier");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("parentParam")) {
            Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
            if (parentParam.containsKey("costcompanyId")) {
                QFilter finalFilter = new QFilter("enable", "=", Boolean.TRUE);
                // The id arrives as any object and is parsed from its string form, so "123"
                // becomes 123L.
                Long costcompanyId = Long.parseLong(parentParam.get("costcompanyId").toString());
                QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", costcompanyId);
                if (orgfilter == null) {
                    finalFilter.and(new QFilter("id", "=", 0));
                } else {
                    finalFilter.and(orgfilter);
                }

                supplierF7.addBeforeF7SelectListener((event) -> {
                    ListShowParameter supplierF7Param = (ListShowParameter) event.getFormShowParameter();
                    // Existing filters on the lookup list are cleared, so only this combined
                    // filter applies when the supplier list opens.
                    supplierF7Param.getListFilterParameter().getQFilters().clear();
                    supplierF7Param.getListFilterParameter().getQFilters().add(finalFilter);
                });
            }
        }
    }
}
