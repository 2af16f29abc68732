/*
 * Opens invoice-cloud pages (invoice list, attachment view or delete, invoice import) from a bill
 * form, as two enum constants that share helper methods. getInstanceService picks XhInvoiceService
 * or OutsideInviceService from KingdeeInvoiceCloudConfig. Each constant fills the abstract show
 * methods by building a FormShowParameter of custom params from the bill's data entity and an
 * InvoiceCloudCfgBO, then passing it to the plugin's view. OutsideInviceService first stores the
 * selected serial numbers in the cloud cache through APIHelper before its page opens. For the
 * import page, showImportInvoice checks the intranet simulator switches first and returns early
 * when a simulator page was shown.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AttachVo;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.FormModel;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ImportInvoiceIframeUrlReqParam;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ShowPageUtils;
import yrpg.slm.ebgt.plugin.form.ErExpandServiceFacade;

/**
 * @Description 添加或查看发票云服务接口
 */
public enum InvoiceService {

    /**
     * 星瀚发票云
     */
    XhInvoiceService {

        @Override
        public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
                                        Collection<String> attachmentIds, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
            // The plugin's view opens the page. The model is passed both for the bill-type lookup
            // and as the source of the data entity, and the page opens as rim_view_invoice in a
            // new window.
            baseShowInvoiceListInPc(formPlugin.getView(), model, serialNos, attachmentIds, config,otherParam);
        }

        @Override
        public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model,
                                         Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {

        }

        @Override
        public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                             ImportInvoiceIframeUrlReqParam importRequestParam) {
            //云附件pc端暂时不做
        }

        @Override
        public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                              ImportInvoiceIframeUrlReqParam importRequestParam) {
            IFormView view = formPlugin.getView();
            // The bill is read from the view's own model, so the page reflects the data of the
            // form the plugin is attached to.
            baseShowDeleteAttachmentInMob(callBack, importRequestParam, view);
        }

        @Override
        public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                               ImportInvoiceIframeUrlReqParam importRequestParam) {
            // The formId rim_mobile_index also makes showImportInvoice run the mobile simulator
            // check instead of the PC one.
            showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_mobile_index", ShowType.Floating);
        }

        /**
         * baseShowDeleteAttachmentInMob
         */
        public  void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view) {
            IDataModel model = view.getModel();
            DynamicObject dataEntity = view.getModel().getDataEntity();
            // The primary key's string form is both the id sent to the page and the value tested
            // below.
            String billId = dataEntity.getPkValue().toString();
            String entityId = dataEntity.getDataEntityType().getName();
            // Only an empty id string stops here: an error notification is shown and no form
            // opens.
            if (StringUtils.isEmpty(billId)) {
                view.showErrorNotification(ResManager.loadKDString("单据Id不存在，请确认。", "ExpenseEntryHyperlinkEdit_2", "fi-er-formplugin", new Object[0]));
                return;
            }else {
                String formId;
                String billstatus = (String) model.getValue("billstatus");
                // The comparison ignores case and accepts a null status. A status of A or D opens
                // the delete page; any other value, null included, opens the read-only view page.
                if (StringUtils.equalsIgnoreCase(billstatus,"A") || StringUtils.equalsIgnoreCase(billstatus,"D")){
                    formId = "yrpg_h5_attach_delete";
                }else {
                    formId  = "rim_h5_attach_view";
                }
                ShowType showType = ShowType.Floating;
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(formId);
                // The new form takes the parent form id of the current view's show parameter, not
                // the current form's own id.
                parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
                // 设置打开方式
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(showType);
                // 传递厂内单据Id,用于查看厂内单据已挂接发票云票据预览附件
                parameter.setCustomParam("billId", billId);
                // 传递厂内单据实体，用于查看厂内单据已挂接发票云票据预览附件
                parameter.setCustomParam("entityId", entityId);
                // 弹框回调
                parameter.setCloseCallBack(callBack);
                parameter.setCaption(ResManager.loadKDString("查看发票云附件", "InvoiceService_3", "fi-er-business", new Object[0]));
                view.showForm(parameter);
            }
        }

        /**
         * 在PC端显示查看发票列表
         */
        public  void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialNos, Collection<String> attachmentIds,
                                                                InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
            // Any collections and otherParam are passed on unchanged; the Xh builder uses the
            // model for the bill-type extension call.
            FormShowParameter param = buildXhShowInvoiceParamter(model, model.getDataEntity(), serialNos, attachmentIds, config,otherParam,"rim_view_invoice", ShowType.NewWindow);
            view.showForm(param);
        }
    },

    /**
     * 金蝶发票云
     */
    OutsideInviceService {
        @Override
        public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model,
                                        Collection<String> serialNos, Collection<String> attachmentIds,
                                        InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
            baseShowInvoiceListInPc(formPlugin.getView(), model, serialNos, attachmentIds, config, otherParam);
        }

        @Override
        public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model,
                                         Collection<String> serialNos, InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
        }

        @Override
        public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                             ImportInvoiceIframeUrlReqParam importRequestParam) {
        }

        @Override
        public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                              ImportInvoiceIframeUrlReqParam importRequestParam) {
        }

        @Override
        public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                               ImportInvoiceIframeUrlReqParam importRequestParam) {
        }


        /**
         * 在PC端显示查看发票列表
         */
        public  void baseShowInvoiceListInPc(IFormView view, IDataModel model, Collection<String> serialNos, Collection<String> attachmentIds,
                                            InvoiceCloudCfgBO config, Map<String, Object> otherParam) {
            FormShowParameter formShowParameter = null;
            // The builder throws KDBizException when storing serial numbers in the cloud cache
            // fails.
            try {
                formShowParameter = buildOutShowInvoiceParamter(model.getDataEntity(), serialNos, attachmentIds, config, otherParam);
            } catch (KDBizException e) {
                // On that failure the user sees the exception message and no page opens.
                view.showErrorNotification(e.getMessage());
                return;
            }
            view.showForm(formShowParameter);
        }
    };

    /**
     * A single logger shared by both enum constants and the shared builders.
     */
    private static Log logger = LogFactory.getLog(InvoiceService.class);

    /**
     * get service instance
     * @return
     */
    static public InvoiceService getInstanceService(){
        // The configuration flag is read on every call, so each caller gets the constant for the
        // current setting.
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? XhInvoiceService: OutsideInviceService;
    }

    /**
     * 显示发票列表
     * @param formPlugin 当前单据表单插件
     * @param model 当前模型
     * @param serialNos 发票编码集合
     * @param attachmentIds 附件id集合
     * @param config 云配置项
     */
    public abstract void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model,
                                             Collection<String> serialNos, Collection<String> attachmentIds,
                                             InvoiceCloudCfgBO config, Map<String, Object> otherParam);

    /**
     * 构建发票云查看发票参数
     * @param dyn
     * @param serialNos
     * @param attachmentIds
     * @param config
     * @return
     */
    public FormShowParameter buildOutShowInvoiceParamter(DynamicObject dyn, Collection<String> serialNos,
                                                                   Collection<String> attachmentIds , InvoiceCloudCfgBO config,Map<String, Object> otherParam){
        // The cache key defaults to the bill number APIHelper derives from the entity. A non-null
        // billId in otherParam replaces it through toString().
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dyn);
        if(otherParam != null && null!= otherParam.get("billId")){
            billNoCachedInCloud =otherParam.get("billId").toString();
        }
        try {
            // The serial numbers must be in the cloud cache under this key before the page opens.
            // Any failure is logged and rethrown as KDBizException carrying only the message.
            APIHelper.putSerialNosToInvoiceCloudCache(config, billNoCachedInCloud, serialNos);
        } catch (Exception e) {
            logger.error("发票云InvoiceService_4fi-er-business", e);
            throw new KDBizException(e.getMessage());
        }
        logger.info(String.format("【发票云】调用前端查看发票列表界面>>> serialNosKey:%s, serialNos:%s", billNoCachedInCloud, serialNos));

        // 构造传递到前端的数据
        Map<String, Object> customParam = new HashMap<String, Object>();
        // The page receives these values as custom params.
        customParam.put("actionType", "viewInvoiceList");
        customParam.put("invoiceOrgId", config.getInvoiceOrgId());
        customParam.put("onPC", true);
        customParam.put("billNumber", billNoCachedInCloud);
        // serialNo is a JSON array string built from a copy of the collection. serialNos must not
        // be null here.
        customParam.put("serialNo", JSON.toJSONString(Lists.newArrayList(serialNos)));
        // attachList is added only for a non-null, non-empty collection.
        if (attachmentIds != null && attachmentIds.size() > 0) {
            customParam.put("attachList", JSON.toJSONString(attachmentIds));
        }

        // A second copy of the request is nested as one JSON string, using the same cache key as
        // billId and the entity's billno as billNumber.
        ShowInvoiceUrlReqParam showInvoiceParam = new ShowInvoiceUrlReqParam();
        showInvoiceParam.setBillId(billNoCachedInCloud);
        showInvoiceParam.setBillNumber(dyn.getString("billno"));
        showInvoiceParam.setOrgId(config.getInvoiceOrgId());
        showInvoiceParam.setSerialNos(serialNos.stream().collect(Collectors.toList()));
        showInvoiceParam.setTaxRegNum(config.getTaxRegnum());
        // With otherParam present, optMode and relevanceExpenseId come from it and are null when
        // those keys are absent. Without otherParam, optMode is "0".
        if (otherParam != null) {
            showInvoiceParam.setOptMode((String)otherParam.get("optMode"));
            showInvoiceParam.setRelevanceExpenseId((String)otherParam.get("relevanceExpenseId"));
        } else {
            showInvoiceParam.setOptMode("0");
        }
        customParam.put("showInvoiceUrlReqParam", JSON.toJSONString(showInvoiceParam));

        FormShowParameter formShowParameter = new FormShowParameter();
        // The page opens as er_invoicecloudpage_pc in a new window with its title hidden.
        formShowParameter.setFormId("er_invoicecloudpage_pc");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        formShowParameter.setCaption("");
        formShowParameter.setShowTitle(false);
        // putAll merges the map into the parameter's own custom params.
        formShowParameter.getCustomParams().putAll(customParam);

        return formShowParameter;
    }

    /**
     * 构建星瀚发票云查看发票参数
     * @param dyn
     * @param serialNos
     * @param attachmentIds
     * @param config
     * @param formId
     * @param showType
     * @return
     */
    public FormShowParameter buildXhShowInvoiceParamter(IDataModel model, DynamicObject dyn, Collection<String> serialNos,
                                                                  Collection<String> attachmentIds, InvoiceCloudCfgBO config,Map<String, Object> otherParam, String formId, ShowType showType){
        // Unlike the outside builder, the values go in as collections rather than JSON strings.
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<String, Object>(16);

        // 业务实体ID
        String entityId = dyn.getDataEntityType().getName();
        String billType = "";
        // The bill-type code comes from the extension service only when a model is given. A result
        // that is null or "-1" leaves billType empty.
        if (model != null){
            Object pkId = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});
            if (pkId != null && !"-1".equals(pkId)) {
                billType = (String) pkId;
            }
        }
        // Empty or "-1" falls back to the entity type name. For example, a null extension result
        // gives billType equal to entityId.
        if ("".equals(billType) || "-1".equals(billType)) {
            billType = entityId;
        }
        customParams.put("billType", billType);
        // 单据ID
        Object pkId = dyn.getPkValue();
        // billId is included only when the data entity has a primary key.
        if (pkId != null)
            customParams.put("billId", pkId.toString());
        customParams.put("entityId", entityId);
        customParams.put("orgId", config.getInvoiceOrgId());
        // 已选发票号
        if (!serialNos.isEmpty()) {
            ArrayList serialNoList = new ArrayList(serialNos.size());
            serialNoList.addAll(serialNos);
            customParams.put("serialNos", serialNoList);
        }
        // attachmentIds may be null, and attachList is added only for a non-empty collection.
        if (attachmentIds != null && attachmentIds.size() > 0) {
            customParams.put("attachList", attachmentIds);
        }
        //构建数组参数 企业信息配置信息
        List<Map<String, String>> companyInfos = new ArrayList<>();
        // Exactly one company entry is built from the firm name and tax number as stored. The
        // import path below splits these same fields on "=".
        Map<String, String> stringStringMap = new HashMap<>();
        stringStringMap.put("name", config.getFirmname());
        stringStringMap.put("taxNo", config.getTaxRegnum());
        companyInfos.add(stringStringMap);

        customParams.put("companyInfo", companyInfos);
        param.setCustomParams(customParams);
        // The caller chooses the form id and show type; for the Xh PC list these are
        // rim_view_invoice and NewWindow.
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        logger.info("【发票云】查看发票，参数customParams为：{}", customParams);
        return param;
    }

    /**
     * 显示发票列表
     * @param formPlugin 当前单据表单插件
     * @param model 当前模型
     * @param serialNos 发票编码集合
     * @param config 云配置项
     */
    public abstract   void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model,
                                                Collection<String> serialNos,InvoiceCloudCfgBO config, Map<String, Object> otherParam);
    /**
     * 显示应对代理商删除云附件pc端
     */
    public abstract void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                  ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * 显示应对代理商删除云附件移动端
     */

    public abstract void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                   ImportInvoiceIframeUrlReqParam importRequestParam);

    /**
     * 显示导入发票页面pc端
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     */
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                          ImportInvoiceIframeUrlReqParam importRequestParam) {
        // On PC the import page is rim_fpzs_main shown modally, and showImportInvoice therefore
        // takes its PC simulator branch.
        showImportInvoice(formPlugin, model, callBack, importRequestParam, "rim_fpzs_main", ShowType.Modal);
    }

    /**
     * 同时适用于pc端和移动端
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     * @param formId
     * @param showType
     */
    public void showImportInvoice(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                  ImportInvoiceIframeUrlReqParam importRequestParam, String formId, ShowType showType){
        // Only the exact id rim_mobile_index picks the mobile check; every other form id goes
        // through the PC check. A true result means a simulator page already opened, so the real
        // import page is skipped.
        if (formId.equals("rim_mobile_index")) {
            if(showImportInvoicePageInMobTest(formPlugin, model, callBack, importRequestParam)){
                return;
            }
        }else {
            if(showImportInvoicePageInPCTest(formPlugin,model,callBack,importRequestParam)){
                return;
            }
        }

        logger.info(String.format("【发票云】星瀚发票云导入发票，importRequestParam: %s", JSON.toJSONString(importRequestParam)));

        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        // The entity name in the request wins; a blank name falls back to the view's entity id.
        String entityId = importRequestParam.getEntityName();
        if (StringUtils.isBlank(entityId)) {
            entityId = formPlugin.getView().getEntityId();
        }
        // 单据类型ID
        String billType = "";
        // The same bill-type rule as the Xh builder, but the model is not null-checked here.
        Object pkId = ErExpandServiceFacade.get().invokeExtService("ext.service.er.getBillTypeCode", "extendHandle", new Object[]{model}, new Class[]{IDataModel.class});
        if (pkId != null && !"-1".equals(pkId)) {
            billType = (String) pkId;
        }
        if ("".equals(billType) || "-1".equals(billType)) {
            billType = entityId;
        }
        customParam.put("billType", billType);
        // 单据编号
        customParam.put("billNo", model.getValue("billno"));
        // 单据ID
        customParam.put("billId", model.getDataEntity().getPkValue().toString());
        // 单据实体
        customParam.put("entityId", entityId);
        // viewPage carries the same value as entityId.
        customParam.put("viewPage", entityId);
        // 发票组织ID
        customParam.put("orgId", importRequestParam.getInvoiceCompanyId());
        // 【前端需要】
        customParam.put("resource", "4");
        Long invoiceCompanyId = importRequestParam.getInvoiceCompanyId();
        // The cloud configuration is looked up by the request's invoice company id, the same id
        // sent as orgId.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceCompanyId);
        // Without a configuration a tip is shown and the params built so far are discarded; no
        // page opens.
        if (config == null) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "InvoiceService_0", "fi-er-business", new Object[0]));
            return;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();
        // Both fields hold "="-separated lists, and entries are paired by position up to the
        // shorter list. Example: tax numbers "T1=T2=T3" and names "N1=N2" give two entries,
        // {T1,N1} and {T2,N2}, and T3 is dropped.
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

        // This is the smaller of the two list sizes.
        int companyInfoCount = taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();
        List<Map<String, String>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);

        for (int i = 0; i < companyInfoCount; i++) {
            Map<String, String> companyInfo = Maps.newHashMapWithExpectedSize(2);
            companyInfo.put("taxNo", taxNoList.get(i));
            companyInfo.put("name", companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        customParam.put("companyInfo", companyInfos);

        FormShowParameter param = new FormShowParameter();
        // 展示customParam内容
        logger.info(String.format("【发票云】星瀚发票云导入发票，customParam: %s", JSON.toJSONString(customParam)));
        param.setCustomParams(customParam);
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // The caller's callback receives the import page's close event.
        param.setCloseCallBack(callBack);
        formPlugin.getView().showForm(param);
    }

    /**
     * 用于在模拟器中显示导入发票页面mobile端
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     */
    public boolean showImportInvoicePageInMobTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                  ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Both the intranet flag and the mobile simulator switch must be true; otherwise this
        // returns false and the real import page is used.
        if(ErStdConfig.getBoolean("intranet")){
            //测试环境用 数据模拟器
            if(ErStdConfig.getShowImportInvoiceDataSimulatorMOB()){
                MobileListShowParameter mobileListShowParameter = new MobileListShowParameter();
                // The simulator is a lookup list of er_invoicedata_pre shown in the
                // bos_moblisttabf7 list form.
                mobileListShowParameter.setBillFormId("er_invoicedata_pre");
                mobileListShowParameter.setFormId("bos_moblisttabf7");

                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formType", "6");
                paramMap.put("needCallBack", Boolean.TRUE);
                paramMap.put("formName", ResManager.loadKDString("费用明细", "InvoiceService_2", "fi-er-business", new Object[0]));

                mobileListShowParameter.setCustomParams(paramMap);
                mobileListShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                mobileListShowParameter.setLookUp(true);
                // Closing reports to the plugin under the action IMPORT_INVOICE_IN_MOB; the
                // callBack argument is not used on this path.
                mobileListShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "IMPORT_INVOICE_IN_MOB"));
                mobileListShowParameter.setAppId("18XD+/5EDN8X");
                mobileListShowParameter.setHasRight(true);

                formPlugin.getView().showForm(mobileListShowParameter);
                return true;
            }
        }
        return false;
    }

    /**
     * 用于在模拟器中显示导入发票页面pc端
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     */
    public boolean showImportInvoicePageInPCTest(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                 ImportInvoiceIframeUrlReqParam importRequestParam) {
        // This mirrors the mobile check: it returns true only after the PC simulator page
        // er_invoicecloudtest_pc was shown.
        if(ErStdConfig.getBoolean("intranet")){
            //测试环境用 数据模拟器
            if(ErStdConfig.getShowImportInvoiceDataSimulatorPC()){
                FormModel formModel = new FormModel("er_invoicecloudtest_pc", "", "14", true, new HashMap<String, Object>());
                formModel.setShowTitle(false);
                // The caller's callback is kept when present; otherwise a new one targets the
                // plugin, with the simulator form id as its action.
                callBack = ObjectUtils.defaultIfNull(callBack, new CloseCallBack(formPlugin, formModel.getFormId()));
                ShowPageUtils.showPage(formModel, formPlugin, callBack);
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前单据挂接的有效附件（未被删除的）
     * @param formPlugin
     */
    public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin){
        // Every constant returns an immutable empty list, so callers cannot add to the result.
        return Collections.emptyList();
    }

    /**
     * 显示导入发票页面,moblie端
     * @param formPlugin
     * @param model
     * @param callBack
     * @param importRequestParam
     */
    public abstract void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
                                                    ImportInvoiceIframeUrlReqParam importRequestParam);
}
