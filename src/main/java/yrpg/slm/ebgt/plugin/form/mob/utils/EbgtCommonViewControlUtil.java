/*
 * Static helpers that set what the mobile daily-reimbursement form view shows. The payer helpers
 * switch between two states: the account label and bank image are visible, or the add-payer prompt
 * is visible instead. changeApplier opens a floating mobile form with custom parameters and a
 * close callback keyed by that form's id, so the calling plugin gets the result back.
 * expensePageRules reads the expense entry row count and sets which buttons and containers are
 * visible. Some of those changes go through an EbgtKeyVisibleControl that ends with its
 * refreshView call.
 */
package yrpg.slm.ebgt.plugin.form.mob.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销-公共页面控制
 *
 */
public class EbgtCommonViewControlUtil {


    /**
     * 报销人页面初始化（当前不做任何处理）
     *
     * @param model
     * @param formView
     */
    public static void initViewUserInfo(IDataModel model, IFormView formView) {
    }

    /**
     * ‘其他卡号’label文本字段赋值
     */
    public static void setPayerLabelForOther(DynamicObject accountEntry, IFormView view) {
        // Each control is null-checked so the method can run on views that lack it, but the
        // setVisible calls below still name both keys.
        Label lbPayAccount = (Label) (Object) view.getControl("lb_payaccount");
        if (lbPayAccount != null) {
            lbPayAccount.setText(accountEntry.getString("payeraccount"));
        }
        // The other-card case always uses this fixed icon path, not a bank logo from the entry.
        Image image = (Image) (Object) view.getControl("image_bankurl");
        if (image != null) {
            image.setUrl("/icons/pc/other/Yen_60_60.png");
        }
        view.setVisible(true, new String[]{"lb_payaccount", "image_bankurl"});
        view.setVisible(false, new String[]{"labelap_addpayer"});
    }

    /*
     * 单据卡片收款方显示
     */
    public static void setPayerLabel(DynamicObject payer, IFormView view) {
        // With no payer, the card hides the account and logo and shows the add-payer prompt, the
        // reverse of the else branch.
        if (payer == null) {
            view.setVisible(false, new String[]{"lb_payaccount", "image_bankurl"});
            view.setVisible(true, new String[]{"labelap_addpayer"});
        } else {

            Label lbPayAccount = (Label) (Object) view.getControl("lb_payaccount");
            if (lbPayAccount != null) {
                // This reads payeraccount02, while setPayerLabelForOther reads payeraccount.
                lbPayAccount.setText(payer.getString("payeraccount02"));
            }
            // When banklogo is empty the image URL is not changed, but the image is still made
            // visible below.
            if (!StringUtils.isEmpty(payer.getString("banklogo"))) {
                String bankUrl = payer.getString("banklogo");
                Image image = (Image) (Object) view.getControl("image_bankurl");
                if (image != null) {
                    image.setUrl(bankUrl);
                }
            }
            view.setVisible(true, new String[]{"lb_payaccount", "image_bankurl"});
            view.setVisible(false, new String[]{"labelap_addpayer"});
        }
    }

    /**
     * 变更申请人
     *
     * @param billtype
     * @param formPlugin
     * @param fromView
     */
    public static void changeApplier(String billtype, IFormPlugin formPlugin, IFormView fromView) {
        Map<String, Object> customParams = new HashMap<>();
        String operation = "changeapplier";
        customParams.put("operation", operation);
        customParams.put("billtype", billtype);
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        String formId = "er_daily_applier_mb";
        showParameter.setFormId(formId);
        showParameter.setCaption(ResManager.loadKDString("申请人信息", "CommonViewControlUtil_0", "fi-er-formplugin", new Object[0]));
        // The callback key is the form id, so the plugin's close handler can tell this form's
        // result apart by that id.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, formId));
        // Both arguments are Floating, so the show type is always Floating.
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams(customParams);
        showParameter.setHasRight(true);
        fromView.showForm(showParameter);

    }

    /**
     * 新建和编辑时费用页签的特殊控制
     */
    public static void expensePageRules(IDataModel model, IFormView view) {
        // The row count of entryentity decides the branch; zero means no expense rows yet.
        int expenseEntrySize = model.getEntryRowCount("entryentity");
        EbgtKeyVisibleControl control = new EbgtKeyVisibleControl(view);
        // 添加费用没有数据控件不可见 如果有数据可见
        view.setVisible(true, new String[]{"label_expense_delete"});
        view.setVisible(false, new String[]{"label_expense_done"});
        // With no rows, the expense container and card entry are hidden, while the add, save and
        // submit buttons stay visible.
        if (expenseEntrySize == 0) {
            view.setVisible(false, new String[]{"expenseflex"});
            view.setVisible(false, new String[]{"entryentity"});
            view.setVisible(true, new String[]{"btn_expense_add"});
            view.setVisible(true, new String[]{"btn_save"});
            view.setVisible(true, new String[]{"btn_submit"});
        } else {
            // This branch sets some controls through control and others directly on view;
            // label_expense_done is hidden both ways.
            control.setTrue("btn_addsection", "flex_count");
            control.setFalse("label_expense_done", "lab_done");
            control.setTrue("btn_save", "btn_submit");
            view.setVisible(true, new String[]{"expenseflex"});
            view.setVisible(true, new String[]{"entryentity"});
            view.setVisible(true, new String[]{"btn_expense_add"});
            CardEntry cardEntry = (CardEntry) (Object) view.getControl("entryentity");
            // Hides the delete icon on every card row, one call for each index from 0 to size
            // minus 1.
            for (int i = 0; i < expenseEntrySize; i++) {
                cardEntry.setChildVisible(false, i, new String[]{"image_expense_delete"});
            }
        }
        // This runs after both branches, though only the non-empty branch queues changes on
        // control.
        control.refreshView();
    }

}
