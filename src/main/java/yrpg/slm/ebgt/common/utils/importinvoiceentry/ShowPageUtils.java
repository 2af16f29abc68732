/*
 * Builds platform show parameters and opens pages from a form plugin or view. The map-driven
 * showPage reads a form id and a string form-type code from a parameter map and passes the map to
 * a builder for that code. Each builder creates the matching PC or mobile show parameter, fills in
 * its template, show type and target key, and hands it to openPage. openPage then applies the
 * caption, app id, close callback and custom params, and calls showForm on the plugin's view. The
 * FormModel overloads show a parameter the model already holds, and the other helpers build list,
 * linked-record or dynamic-page parameters, or pass a bill status between a view and custom
 * params.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.script.annotations.KSMethod;

import org.apache.commons.lang.ObjectUtils;

/**
 * 前端页面跳转管理
 */
public class ShowPageUtils {
    /**
     * Custom-param key under which setFormStatusToCustomParam stores a bill status and
     * setMobilePageFormStatus reads it back.
     */
    public static final String FORMSTATUS = "billstatus";    /*单据状态*/
    /**
     * This key and the ones below it through LIST_FILTER_PARAMETER name the entries that the
     * map-driven showPage and its builders read from paramMap.
     */
    public static final String FORM_ID = "formId";    /*表单ID*/
    public static final String TEMPLATE_ID = "templateId";    /*列表模板标识*/
    public static final String FORM_NAME = "formName";    /*标签名*/
    public static final String APPID = "appId";    /*appid*/
    public static final String NEED_CALLBACK = "needCallBack";    /*是否回调*/
    /**
     * The value must be a ShowType, because every builder casts it. When it is absent, each
     * builder uses its own default.
     */
    public static final String SHOW_TYPE = "showType";    /*显示类型*/

    /**
     * The value must be a String code that the switch in showPage understands. When it is absent,
     * "1" is used, which opens a plain PC form.
     */
    public static final String FORM_TYPE = "formType";    /*生成的页面类型*/

    /**
     * Optional close-callback action id. openPage uses the form id instead when this key is absent
     * from the map.
     */
    public static final String CALLBACK_ACTION_KEY = "callback";
    public static final String CUSTOM_PARAM = "customParam";    /*自定义参数*/
    /**
     * Boolean value; an absent value counts as false.
     */
    public static final String LOOKUP = "lookup";    /*是否选择*/
    /**
     * The value must be a ListFilterParameter. Of the builders, only showWebList applies it.
     */
    public static final String LIST_FILTER_PARAMETER = "listFilterParameter";    /*默认过滤条件*/

    /**
     * Default template for showMobileBillList when the map has no templateId.
     */
    public static final String MOBILE_ER_LIST_BILL_TEMPLATE = "er_billtemplate";    /*单据列表模板标识*/
    public static final String MOBILE_ER_DAPPLYBILL_MOBTEMPLATE = "er_dapplybill_mobtemplate";    /*日常申请行列表模板标识*/
    public static final String MOBILE_ER_DAILY_LOAN_LIST_BILL_TEMPLATE = "er_dlbill_mobtemplate";    /*日常借款单列表模板标识*/
    public static final String MOBILE_ER_REPAY_MENT_LIST_BILL_TEMPLATE = "er_repaybill__mobtemplate";   /*员工还款单列表模板标识*/
    public static final String MOBILE_ER_REIMBURSE_LIST_BILL_TEMPLATE = "er_reimbursebill_moblist";   /*报销单列表模板标识*/
    /**
     * Default template for showMobileBaseList when the map has no templateId.
     */
    public static final String MOBILE_ER_LIST_BASE_TEMPLATE = "er_basetemplate";    /*基础列表模板标识*/
    public static final String MOBILE_TEMPLATE = "bos_moblist";    /*列表模板标识*/
    /**
     * Default template for showWebList. showWebTreeList replaces it with WEB_TREE_LIST_TEMPLATE.
     */
    public static final String WEB_LIST_TEMPLATE = "bos_list";    /*列表模板标识*/
    public static final String WEB_TREE_LIST_TEMPLATE = "bos_treelist";    /*树形列表模板标识*/
    /**
     * Target key set on the open style by showWebForm, showWebBill, showWebList, showWebReport and
     * showWebBase. The mobile builders and the share dialog do not set it.
     */
    public static final String TARGET_KEY = "_submaintab_";
    public static final String ISNEED_BAESlIST = "isneedbaselist";

    /**
     * The value must be a Long. showWebList skips it when it is null or zero.
     */
    public static final String USEORG = "useorg";
    public static final String NEED_REFRESH = "need_refresh";

    /**
     * 跳转页面
     *
     * @param formModel FormModel
     * @param formPlugin AbstractFormPlugin
     * @return String
     */
    @KSMethod
    public static String showPage(FormModel formModel, AbstractFormPlugin formPlugin) {
        // A close callback is attached only when the model asks for one. Its action id is the
        // model's form id, so the plugin's close handler receives that id when the page closes.
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        if (formModel.getCallBack()) {
            formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, formModel.getFormId()));
        }
        formPlugin.getView().showForm(formShowParameter);
        // Returns the page id held by the show parameter once showForm has been called with it.
        return formShowParameter.getPageId();
    }

    /**
     * 跳转页面
     *
     * @param formModel  FormModel
     * @param formPlugin AbstractFormPlugin
     * @param callBack   CloseCallBack
     * @return String
     */
    @KSMethod
    public static String showPage(FormModel formModel, AbstractFormPlugin formPlugin, CloseCallBack callBack) {
        // Works like the two-argument overload but takes a callback built by the caller. That
        // callback is still dropped when the model reports that no callback is wanted.
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        if (formModel.getCallBack()) {
            formShowParameter.setCloseCallBack(callBack);
        }
        formPlugin.getView().showForm(formShowParameter);
        return formShowParameter.getPageId();
    }


    /**
     * 跳转页面
     *
     * @param formModel FormModel
     * @param view      IFormView
     * @param callBack  CloseCallBack
     * @return String
     */
    @KSMethod
    public static String showPage(FormModel formModel, IFormView view, CloseCallBack callBack) {
        // Shows the page through the given view instead of a plugin's view, so it can be used
        // where only an IFormView is at hand.
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        if (formModel.getCallBack()) {
            formShowParameter.setCloseCallBack(callBack);
        }
        view.showForm(formShowParameter);
        return formShowParameter.getPageId();
    }


    /**
     * 跳转页面
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // Nothing opens when the map has no form id. A code that matches no case also falls
        // through the switch without opening anything.
        if (paramMap.get(FORM_ID) != null) {
            String formType = "1";
            if (paramMap.get(FORM_TYPE) != null) {
                formType = (String) paramMap.get(FORM_TYPE);
            }
            // Example: {formId: x, formType: "4"} goes to showMobileBillList, and codes "5" and
            // "13" both reach showMobileForm. Code "14" takes the FormModel path through
            // showWebModel instead of openPage. A non-String formType value fails the cast above.
            switch (formType) {
                case "0":
                    showWebList(paramMap,formPlugin);
                    break;
                case "9":
                    showWebTreeList(paramMap,formPlugin);
                    break;
                case "1":
                    showWebForm(paramMap, formPlugin);
                    break;
                case "2":
                    //PC单据
                    showWebBill(paramMap, formPlugin);
                    break;
                case "3":
                    showWebReport(paramMap, formPlugin);
                    break;
                case "7":
                    showWebBase(paramMap, formPlugin);
                    break;
                case "4":
                    showMobileBillList(paramMap, formPlugin);
                    break;
                case "5":
                    showMobileForm(paramMap, formPlugin);
                    break;
                case "6":
                    showMobileBill(paramMap, formPlugin);
                    break;
                case "8":
                    showMobileBase(paramMap, formPlugin);
                    break;
                case "10":
                    showMobileBaseList(paramMap, formPlugin);
                    break;
                case "13":
                    //移动端表单
                    showMobileForm(paramMap, formPlugin);
                    break;
                case "15":
                    showShareDialog(paramMap, formPlugin);
                    break;
                case "14":
                    showWebModel(paramMap, formPlugin);
                    break;
            }
        }
    }

    /**
     * 展示移动端基础资料页
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    private static void showMobileBase(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // Mobile builders default to a floating show type and set no target key.
        String formId = (String) paramMap.get(FORM_ID);
        MobileBaseShowParameter showParameter = new MobileBaseShowParameter();
        showParameter.setFormId(formId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * 展示移动端列表页
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        MobileListShowParameter showParameter = new MobileListShowParameter();
        // The requested form becomes the list's bill form id, while the list itself is opened with
        // a template form id.
        showParameter.setBillFormId(formId);
        // Example: with no templateId the list opens on er_billtemplate. A templateId supplied in
        // the map replaces it.
        String templateId = MOBILE_ER_LIST_BILL_TEMPLATE;
        if (paramMap.get(TEMPLATE_ID) != null) {
            templateId = (String) paramMap.get(TEMPLATE_ID);
        }
        showParameter.setFormId(templateId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);

        // Lookup is only ever switched on here. When lookup is false or absent, the parameter
        // keeps whatever lookup value it already has.
        Boolean lookup = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(LOOKUP), Boolean.FALSE);
        if (lookup) {
            showParameter.setLookUp(true);
        }
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    public static void showMobileBaseList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(formId);
        String templateId = MOBILE_ER_LIST_BASE_TEMPLATE;
        if (paramMap.get(TEMPLATE_ID) != null) {
            templateId = (String) paramMap.get(TEMPLATE_ID);
        }
        showParameter.setFormId(templateId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);

        Boolean ifLookUp = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(LOOKUP), Boolean.FALSE);
        // Unlike showMobileBillList, lookup is always set explicitly here, and it is false when
        // the key is absent.
        showParameter.setLookUp(ifLookUp);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * 直接展示移动端表单页
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showMobileForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * 直接展示移动端单据页
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showMobileBill(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        MobileBillShowParameter showParameter = new MobileBillShowParameter();
        showParameter.setFormId(formId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
        showParameter.getOpenStyle().setShowType(showType);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * 展示PC端主页面
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // PC builders default to a new tab page and open into the TARGET_KEY tab target.
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * Web端单据页
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showWebBill(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    public static void showWebTreeList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // Writes the tree template into the caller's own map. The map still holds this templateId
        // afterwards, so reusing it for another call opens the tree template again.
        paramMap.put(TEMPLATE_ID,WEB_TREE_LIST_TEMPLATE);
        showWebList(paramMap, formPlugin);
    }


    /**
     * 展示PC端列表页
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        // The cast requires a Long; an Integer stored under useorg throws ClassCastException.
        Long useOrg = (Long) paramMap.get(USEORG);
        // A use org of 0 is handled like a missing one and leaves the use org unset.
        if (useOrg != null && (useOrg != 0)) {
            showParameter.setUseOrgId(useOrg);
        }
        String templateId = WEB_LIST_TEMPLATE;
        if (paramMap.get(TEMPLATE_ID) != null) {
            templateId = (String) paramMap.get(TEMPLATE_ID);
        }
        showParameter.setFormId(templateId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);

        Boolean ifLookUp = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(LOOKUP), Boolean.FALSE);
        // Lookup is set on every call and defaults to false.
        showParameter.setLookUp(ifLookUp);
        if (paramMap.get(LIST_FILTER_PARAMETER) != null) {
            showParameter.setListFilterParameter((ListFilterParameter) paramMap.get(LIST_FILTER_PARAMETER));
        }
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * Web端报表页面
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showWebReport(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(formId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * Web端基础资料页面
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    public static void showWebBase(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(TARGET_KEY);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    /**
     * 分享对话框
     *
     * @param paramMap   Map
     * @param formPlugin AbstractFormPlugin
     */
    @KSMethod
    public static void showShareDialog(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        String formId = (String) paramMap.get(FORM_ID);
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        // Uses a mobile form parameter like showMobileForm, but defaults to a modal show type
        // instead of floating.
        ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Modal);
        showParameter.getOpenStyle().setShowType(showType);
        //设置页面打开参数到页面
        openPage(showParameter, paramMap, formPlugin);
    }

    public static void showWebModel(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // Both formId and needCallBack must be present, otherwise nothing opens. The builders that
        // use openPage, by contrast, treat a missing needCallBack as false.
        if (paramMap == null || paramMap.size() < 1 || paramMap.get(FORM_ID) == null || paramMap.get(NEED_CALLBACK) == null) {
            return;
        }
        String formId = (String) paramMap.get(FORM_ID);
        Boolean needCallBack = (Boolean) paramMap.get(NEED_CALLBACK);
        // formName falls back to an empty string and customParam to a new empty map, so FormModel
        // receives a non-null value for both.
        String formName = "";
        if (paramMap.get(FORM_NAME) != null) {
            formName = (String) paramMap.get(FORM_NAME);
        }
        Map<String, Object> customParam = new HashMap<>();
        if (paramMap.get(CUSTOM_PARAM) != null) {
            customParam = (Map<String, Object>) paramMap.get(CUSTOM_PARAM);
        }
        // "14" is the same code that routes to this method in the switch of the map-driven
        // showPage.
        FormModel formModel = new FormModel(formId, formName, "14", needCallBack, customParam);
        // Goes through the FormModel overload, so the close callback takes its action id from
        // formModel.getFormId(), and CALLBACK_ACTION_KEY is not read on this path.
        showPage(formModel, formPlugin);
    }

    /**
     * 设置页面打开标题、CloseCallBack、自定义参数
     *
     * @param showParameter 显示属性
     * @param paramMap      参数
     * @param formPlugin    服务插件
     */
    private static void openPage(FormShowParameter showParameter, Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
        // Final step for every builder that calls it. Caption and app id are set only when they
        // are present in the map.
        if (paramMap.get(FORM_NAME) != null) {
            showParameter.setCaption((String) paramMap.get(FORM_NAME));
        }
        if (paramMap.get(APPID) != null) {
            showParameter.setAppId((String) paramMap.get(APPID));
        }

        // A missing needCallBack counts as false, and then no close callback is attached.
        Boolean needCallBack = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(NEED_CALLBACK), Boolean.FALSE);
        final String formId = (String) paramMap.get(FORM_ID);
        if (needCallBack) {
            // Example: {formId: "a", needCallBack: true} gives a callback whose action id is "a".
            // Adding callback: "b" to the map makes the action id "b".
            String callback = (String) paramMap.getOrDefault(CALLBACK_ACTION_KEY, formId);

            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, callback));
        }
        if (paramMap.get(CUSTOM_PARAM) != null) {
            Map<String, Object> customParam = (Map<String, Object>) paramMap.get(CUSTOM_PARAM);
            // Entries are added into the parameter's existing custom params, so keys already there
            // are kept unless the map holds the same key.
            showParameter.getCustomParams().putAll(customParam);
        }
        showParameter.setHasRight(true);
        // Always shows the page through the plugin's own view.
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * 打开移动端页面是新增或者修改页面，设置BillStatus,让操作可以在移动端上执行
     *
     * @param view IFormView
     */
    public static void setMobilePageFormStatus(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The stored status is compared with the toString() of each BillOperationStatus. For a
        // MobileBillView, an absent or unmatched value leaves the bill status unchanged.
        Object formStatus = formShowParameter.getCustomParam(FORMSTATUS);
        if (view instanceof MobileBillView) {
            // Example: a stored "EDIT" matches only the EDIT branch, so the view gets
            // BillOperationStatus.EDIT.
            if (BillOperationStatus.VIEW.toString().equals(formStatus)) {
                ((MobileBillView) view).setBillStatus(BillOperationStatus.VIEW);
            }
            if (BillOperationStatus.SUBMIT.toString().equals(formStatus)) {
                ((MobileBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
            }
            if (BillOperationStatus.AUDIT.toString().equals(formStatus)) {
                ((MobileBillView) view).setBillStatus(BillOperationStatus.AUDIT);
            }
            if (BillOperationStatus.ADDNEW.toString().equals(formStatus)) {
                ((MobileBillView) view).setBillStatus(BillOperationStatus.ADDNEW);
            }
            if (BillOperationStatus.EDIT.toString().equals(formStatus)) {
                ((MobileBillView) view).setBillStatus(BillOperationStatus.EDIT);
            }
        } else if (view instanceof MobileFormView) {
            // A plain mobile form is put into view mode unless the param is ADDNEW or EDIT. This
            // includes the case where no status was passed at all.
            if (!BillOperationStatus.ADDNEW.toString().equals(formStatus) && !BillOperationStatus.EDIT.toString().equals(formStatus)) {
                ((MobileFormView) view).setStatus(OperationStatus.VIEW);
            }
        }

    }

    /**
     * 设置单据状态到自定义参数中，使其在移动端中也能够执行修改或者新增操作
     *
     * @param param 自定义参数
     * @param view  view
     */
    public static void setFormStatusToCustomParam(Map<String, Object> param, IFormView view) {
        // The view's show parameter must be a BillShowParameter, or the cast throws
        // ClassCastException. The status object is stored as is, and setMobilePageFormStatus later
        // matches it by string comparison.
        param.put(FORMSTATUS, ((BillShowParameter) view.getFormShowParameter()).getBillStatus());
    }

    /**
     * 生成列表参数
     *
     * @param formId     formId
     * @param target     target
     * @param billFormId billFormId
     * @param showType   showType
     * @param params     params
     * @return ListShowParameter
     */
    public static ListShowParameter createListFormShowParameter(String formId, String target, String billFormId, ShowType showType, Map<String, Object> params) {
        ListShowParameter showParameter = new ListShowParameter();
        // billFormId names the bill whose data is listed and formId names the list template, which
        // is the same split that showWebList uses.
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.getOpenStyle().setTargetKey(target);
        // A blank target reaches this check only after setTargetKey above has already been called
        // with it.
        if (StringUtils.isNotBlank(target)) {
            showParameter.getOpenStyle().setTargetKey(target);
        }
        if (params != null && params.size() > 0) {
            // Each entry of params becomes one custom param. Null or empty params add nothing.
            params.forEach(showParameter::setCustomParam);
        }
        return showParameter;
    }

    /**
     * 关联打开其他页面方法
     *
     * @param pkValue       主键
     * @param formId        formId
     * @param view          view
     * @param showType      showType
     * @param hiddenTbmain  hiddenTbmain
     */
    public static void openLinkedForm(Object pkValue, String formId, IFormView view,
                                      ShowType showType, boolean hiddenTbmain){
        BaseShowParameter parameter = new BaseShowParameter();
        // Opens the record with this primary key in view status. The new page takes its parent
        // form id and app id from the current page.
        parameter.setPkId(pkValue);
        parameter.setFormId(formId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setHasRight(true);
        Map<String,Object> customMap = new HashMap<>(4);
        // The flag is stored as the string "true" or "false", not as a Boolean, so the opened page
        // has to read it as a string.
        customMap.put("hiddenTbmain",String.valueOf(hiddenTbmain));
        parameter.setCustomParams(customMap);
        view.showForm(parameter);
    }

    public static void openLinkedForm(Object pkValue, String formId, IFormView view){
        // Short form of the overload above: it opens in a main new tab with hiddenTbmain set to
        // false.
        openLinkedForm(pkValue, formId, view,ShowType.MainNewTabPage,false);
    }

    /**
     * 打开动态页面方法
     * @param pageKey
     * @param paramMap
     * @param closeCallBack
     */
    public static void openDynamicPage(IFormView currView, String title, String pageKey, ShowType showType, Map<String,Object> paramMap, CloseCallBack closeCallBack){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(pageKey);
        // Title, paramMap and closeCallBack are all optional; a blank title or a null map or
        // callback is simply not set.
        if(!StringUtils.isBlank(title)){
            fsp.setCaption(title);
        }
        if(paramMap != null){
            fsp.setCustomParams(paramMap);
        }
        if(closeCallBack != null){
            fsp.setCloseCallBack(closeCallBack);
        }
        // Unlike the map-driven builders, there is no default show type here: the given showType
        // is applied as passed, even when it is null.
        fsp.getOpenStyle().setShowType(showType);
        currView.showForm(fsp);
    }
}
