/*
 * Static helpers for expense-bill form plugins that import invoices from an invoice cloud and keep
 * the bill's attachments in step with them. The import paths (mobile selection, the cloud callback
 * message, quick reimbursement) each turn invoice JSON into a list of InvoiceVO and pass it to the
 * plugin's executeProcess. The attachment paths first collect attachment records from a cloud
 * response or API. They then find the attachment panel on the current view or an ancestor view,
 * write rows to an attachment entry and upload file data to the panel. Shared state lives in the
 * form model and page cache: the invokeinvoicecloud flag, the delete-callback keys and the cached
 * numbers of deleted attachments. getInvoiceAttachments prefixes serial numbers with
 * "rc-upload-ia-" to match panel uids and strips the prefix again before calling
 * updateAttachments.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.APIHelper;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.common.utils.invoice.ThrowableHelper;

public class InvoicePluginUtils {
    private static final Log log = LogFactory.getLog(InvoicePluginUtils.class);

    /**
     * Totals the invoice entry rows of the current bill and reads the label controls, currency and
     * cost company used for display. With no entry rows, the count sums to 0 and the amount reduce
     * yields an empty Optional, so the amount falls back to BigDecimal.ZERO.
     */
    public static void updateInvoiceLabel(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // Each row's "count" field is summed, so two rows holding 2 and 3 give a count of 5, not
        // the row count of 2 held in i.
        int count = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream()
                .map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        Label countLab = view.getControl("yrpg_lbl_invoicecount");
        Label amountLab = view.getControl("yrpg_labelapamountt");
        int i = invoiceEntryDOs.size();
        Integer scale = 4;
        String sign = "￥";
        DynamicObject currency = (DynamicObject) model.getValue("yrpg_ebgt_currency");
        DynamicObject company = (DynamicObject) model.getValue("yrpg_costcompany");


    }
    /**
     * 【发票云】移动端发票导入
     */
    public static void mobTest(AbstractImportInvoiceBillPlugin plugin , Object returnData) {
        // Only a list-selection result is handled; any other return value is ignored. Only the
        // first selected row is used, as the key of an er_invoicedata_pre record whose
        // invoicejson_tag holds the raw invoice JSON.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            if (lsrc == null || lsrc.isEmpty()) {
                return;
            }

            DynamicObject invoiceData = BusinessDataServiceHelper.loadSingle(lsrc.get(0).getPrimaryKeyValue(), "er_invoicedata_pre");
            String invoiceJson = invoiceData.getString("invoicejson_tag");
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(invoiceJson);
                // Falls back to the raw JSON's "invoiceData" array when the standard parser yields
                // nothing. If that array is also absent, executeProcess still receives whatever
                // the parser returned.
                if (CollectionUtils.isEmpty(invoiceVOs)) {
                    JSONObject jsonObject = JSONObject.parseObject(invoiceJson);
                    JSONArray invoiceDataJsonArray = jsonObject.getJSONArray("invoiceData");
                    if (invoiceDataJsonArray != null) {
                        invoiceVOs = invoiceDataJsonArray.toJavaList(InvoiceVO.class);
                    }
                }
                plugin.executeProcess(invoiceVOs);
            } catch (Exception ex) {
                log.error(ex);
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("【发票云】从外部导入发票异常：%1$s。", "AbstractImportInvoicePlugin_9", "fi-er-formplugin"), ex.getMessage()));
            }
        }
    }


    /**
     * 【发票云插件】二开缓存发票云返回的发票json，并导入发票
     */
    public static void executeDevInvoice(Map<String, String> m,AbstractImportInvoiceBillPlugin plugin) {
        // The cloud reply is expected under the "msg" key.
        String apiReturnJson = m.get("msg");
        IFormView view = plugin.getView();
        try {
            // The JSON is parsed before it is cached. A parse failure therefore skips both the
            // cache step and the import.
            List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
            log.info("二开缓存发票云返回的发票json");
            // The raw reply goes to each AfterSelectInvoice extension through the plugin's proxy
            // before the parsed invoices are processed, so extensions see the JSON first.
            plugin.getAfterSelectInvoicePluginProxy().callReplace(new Function<AfterSelectInvoice, Object>() {
                @Override
                public Object apply(AfterSelectInvoice afterSelect) {
                    afterSelect.cacheJsonFromInvoiceCloud(apiReturnJson);
                    return null;
                }
            });
            log.info("end 二开缓存发票云返回的发票json");
            plugin.executeProcess(invoiceVOs);

        } catch (InvoiceCloudException cloudException) {
            log.error(cloudException);
            view.showErrorNotification(cloudException.getMessage());
        }catch (Exception ex){
            throw new KDException(ThrowableHelper.toString(ex));
        }
    }


    /**
     * Extracts the selected invoices' serial numbers from one of two reply shapes. A reply with a
     * top-level "version" key yields its "serialNo". Otherwise the method reads data.extraData,
     * which is itself a JSON string, parses it, and reads serialNos from its "data" object. An
     * empty string means nothing was returned or selected.
     */
    public static String getOutSideInvoiceSerialNos(String msg) {
        JSONObject jsonObject = JSON.parseObject(msg);
        String serialNosStr = "";
        if (jsonObject.containsKey("version")) {
            serialNosStr = jsonObject.getString("serialNo");
        } else {
            JSONObject data = jsonObject.getJSONObject("data");
            String extraDataStr = null;
            if (data != null) {
                extraDataStr = data.getString("extraData");
            }

            if (StringUtils.isBlank(extraDataStr)) {
                log.info("【发票云】外部 " + "未返回发票数据:" + msg);
                return "";
            } else {
                Object invoiceDataObj = JSON.parseObject(extraDataStr).get("data");
                // When extraData's "data" is an array instead of an object, it is treated as "no
                // invoice selected". For example, {"data":{"extraData":"{\"data\":[]}"}} returns
                // an empty string.
                if (invoiceDataObj instanceof JSONArray) {
                    log.info("【发票云】外部 " + "未选中发票:" + msg);
                    return "";
                } else {
                    JSONObject invoiceDataJO = (JSONObject) invoiceDataObj;
                    serialNosStr = invoiceDataJO.getString("serialNos");
                }
            }
        }
        return serialNosStr;
    }

    /**
     * Builds the detail query for the given serial numbers under the plugin's cost company. It
     * attaches the bill key cached in the cloud for the ext view's entity and the current view, so
     * the query can report back to the form.
     */
    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(AbstractImportInvoiceBillPlugin plugin, String serialNosStr) {
        IFormView view = plugin.getView();
        DynamicObject costCompanyDO = plugin.getCostCompanyDO();
        QueryInvoiceDetailBO queryInvoiceDetailBO = QueryInvoiceDetailBO.buildQueryInvoiceDetailBO(costCompanyDO, serialNosStr);
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(plugin.getExtView().getModel().getDataEntity()));
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    /**
     * Delegates with an empty message. On the PC path msg is only logged, because attachments are
     * fetched through the API instead of parsed from a reply.
     */
    public static void getInvoiceAttachments(AbstractImportInvoiceBillPlugin plugin ) {
        getInvoiceAttachments(plugin, "");
    }

    /**
     * 更新附件信息
     */
    public static void getInvoiceAttachments( AbstractImportInvoiceBillPlugin plugin, String msg ) {
        log.info("发票集成,同步附件-->开始 : " + msg);
        IFormView view = plugin.getView();
        try {
            // 获取父页面所在的view
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            Map<String, Object> attachmentAndModel = getAttachmentPanel(plugin);
            IDataModel model = ( IDataModel ) attachmentAndModel.get( "model" );
            AttachmentPanel filePanel = ( AttachmentPanel ) attachmentAndModel.get( "panel" );
            // The panel and the model can come from an ancestor view, so the entry check runs
            // against that model.
            boolean hasEntry = model.getProperty( "invoiceattachinfo" ) != null;
            // 附件控件与附件分录都不存在，直接返回
            if ( filePanel == null && !hasEntry ) {
                return;
            }
            DynamicObject dataEntity = model.getDataEntity();
            if ( dataEntity == null ) {
                return;
            }
            // The plugin's cost company is preferred; the bill's "costcompany" field is the
            // fallback, and without either no attachments are fetched.
            DynamicObject costCompany = plugin.getCostCompanyDO();
            if ( costCompany == null ) {
                costCompany = ( DynamicObject ) model.getValue( "costcompany" );
            }
            if ( costCompany == null ) {
                // 费用承担公司为空，不从发票云拉取附件
                return;
            }
            List<InvoiceAttachmentVo> invoiceAttachments = null;
            // On PC, attachments come from the temporary invoice-attachment API keyed by the bill
            // entity and cost company pk. On mobile they are parsed from the msg reply.
            if (plugin.isPc()) {
                invoiceAttachments = APIHelper.getTempInvoiceAttachments(dataEntity, ErCommonUtils.getPk(costCompany));
            } else {
                // 移动端
                JSONObject jsonObject = JSON.parseObject(msg);
                // When imports go through the mini program, certificateList sits at
                // data.extraData.certificateList. Otherwise it must sit at option.certificateList
                // alongside a top-level "version". Any other shape leaves the list null.
                if (ErStdConfig.isInvokeMiniProgramInImportInvoice()) {
                    if (jsonObject.containsKey("data")) {
                        jsonObject = jsonObject.getJSONObject("data");
                        if (jsonObject.containsKey("extraData")) {
                            JSONObject option =  jsonObject.getJSONObject("extraData");
                            if (option != null && option.containsKey("certificateList")) {
                                invoiceAttachments = JSON.parseArray(option.getString("certificateList"), InvoiceAttachmentVo.class);
                            }
                        }
                    }
                } else if (jsonObject.containsKey("version") && jsonObject.containsKey("option")) {
                    JSONObject option = jsonObject.getJSONObject("option");
                    if (option != null && option.containsKey("certificateList")) {
                        invoiceAttachments = JSON.parseArray(option.getString("certificateList"), InvoiceAttachmentVo.class);
                    }
                }
            }

            if (invoiceAttachments == null || invoiceAttachments.isEmpty()) {
                log.info("发票集成,同步附件-->结束,没有附件数据");
                return;
            }
            // Null elements are dropped, and a list that becomes empty ends the sync early, as a
            // missing list does.
            invoiceAttachments = invoiceAttachments.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(invoiceAttachments)) {
                log.info("发票集成,同步附件-->结束,没有附件数据");
                return;
            }

            setNeedInvokeInvoiceCloud(model);
            // Prefixes serial numbers so they match the uid format of invoice attachments already
            // on the panel. For example, serial "123" becomes "rc-upload-ia-123". The VOs are
            // changed in place and the prefix is stripped again before updateAttachments.
            invoiceAttachments.forEach(e -> e.setSerialNo("rc-upload-ia-" + e.getSerialNo()));
            // Collectors.toMap throws IllegalStateException on a duplicate serial number. The
            // outer catch turns that into a tip notification and no attachment is synced.
            Map<String, InvoiceAttachmentVo> invoiceAttachmentsMap = invoiceAttachments.stream().collect(Collectors.toMap(InvoiceAttachmentVo::getSerialNo, e -> e));

            if (KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill() && filePanel != null) {
                if (plugin.isPc()) {
                    List<Map<String, Object>> billAttachmentData = filePanel.getAttachmentData();
                    log.info("发票集成,同步附件-->单据上原有的附件," + SerializationUtils.toJsonString(billAttachmentData));
                    // Only panel attachments whose uid carries the invoice prefix are considered,
                    // so attachments the user uploaded by hand are never removed here.
                    Map<String, Map<String, Object>> billAttachmentMap = billAttachmentData.stream()
                            .filter(e -> e != null && StringUtils.startsWith( ( String ) e.get( "uid" ), "rc-upload-ia-" ))
                            .collect(Collectors.toMap(e -> (String) e.get("uid"), e -> e));
                    // The panel uids are copied before the map is trimmed, because the full set is
                    // needed afterwards to skip re-uploading files already present.
                    Set<String> uids = new HashSet<>(billAttachmentMap.keySet());
                    Set<String> invoiceAttachmentSerialNos = new HashSet<>(invoiceAttachmentsMap.keySet());

                    // Panel invoice attachments absent from this import are removed, and only
                    // import entries not yet on the panel stay for upload. For example, panel
                    // {A,B} and import {A,C} remove B and upload only C.
                    invoiceAttachmentSerialNos.forEach(e -> billAttachmentMap.remove(e));
                    log.info("发票集成,同步附件-->单据上需删除掉的附件," + SerializationUtils.toJsonString(billAttachmentMap));
                    billAttachmentMap.values().forEach(e -> filePanel.remove(e));
                    uids.forEach(key -> invoiceAttachmentsMap.remove(key));
                }

                log.info("发票集成,同步附件-->本次追加的附件:" + SerializationUtils.toJsonString(invoiceAttachmentsMap));

                Iterator<Map.Entry<String, InvoiceAttachmentVo>> iterator = invoiceAttachmentsMap.entrySet().iterator();
                List<Map<String, Object>> newAttachments = new ArrayList<>(invoiceAttachmentsMap.size());
                while (iterator.hasNext()) {
                    Map.Entry<String, InvoiceAttachmentVo> invoiceAttachment = iterator.next();
                    InvoiceAttachmentVo attachment = invoiceAttachment.getValue();
                    // Entries for which the builder returns null or an empty map are skipped
                    // rather than uploaded.
                    Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                    if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                        newAttachments.add(invoiceAttachmentMap);
                    }
                }
                // The attachment panel is refreshed on this view and, when a parent exists, on the
                // parent too. sendFormAction pushes the parent's pending actions to the client.
                filePanel.upload(newAttachments);
                String attachmentPanelId = plugin.getAttachmentPanelId();
                view.updateView(attachmentPanelId);
                if (parentView != null) {
                    parentView.updateView(attachmentPanelId);
                    view.sendFormAction(parentView);
                }
            } else {
                log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: " + "未开启同步附件");
            }
            // replaceAll follows isPc, so on PC attachment entries missing from this import are
            // deleted, while mobile only appends. The prefix is removed with replace, which strips
            // every occurrence in the serial number.
            updateAttachments( plugin , view , plugin.isPc() , invoiceAttachments.stream().map( e -> {
                e.setSerialNo(e.getSerialNo().replace( "rc-upload-ia-", "" ) );
                return e.toAttachVO();
            } ).collect( Collectors.toList() ) );
        } catch (Exception ex) {
            view.showTipNotification(ex.getMessage());
            log.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: " + "从发票云拉取附件失败: ", ex);
        }
        log.info( "发票集成,同步附件-->结束" );
    }

    public static void handleDeleteAttachment( AbstractImportInvoiceBillPlugin plugin , InvoiceEvent event ){
        IFormView view = plugin.getView();
        IPageCache pageCache = view.getPageCache();
        String actionId ;
        // Mobile stores the action id in the page cache under "invoice.ClickKey", while PC takes
        // it from the event.
        if(!plugin.isPc()){
            actionId = pageCache.get("invoice.ClickKey");
        }else {
            actionId = event.getActionId();
        }
        log.info("删除附件返回 actionId: " + actionId + ", data:" +event.getReturnData());
        InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();
        // The delete callback runs when the action id matches or the "deleteerattachmentoperate"
        // cache flag is set. Both cache keys are cleared first so that a later event does not run
        // it again.
        if (StringUtils.equals(
                actionId,
                "delete_attach_callback_key") || "deleteerattachmentoperate".equals(pageCache.get("deleteerattachmentoperate"))) {
            pageCache.remove("invoice.ClickKey");
            pageCache.remove("deleteerattachmentoperate");
            invoiceFormPluginService.afterDeleteAttachmentPC(plugin,event);
        }


    }

    /**
     * 导入获取快速报销的发票和附件
     */
    public static void importInvoiceForQuickReim( AbstractImportInvoiceBillPlugin plugin ) {
        IFormView view = plugin.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        // Runs only when the package sign check passes. The finally block clears that sign on
        // every path past this point, including failures.
        if (!InvoicePackageUtil.checkPackageSign(plugin)) {
            return;
        }
        try {
            String selectInvoiceStr = (String) showParameter.getCustomParam("selectedInvoiceInfoBo");
            if (StringUtils.isNotBlank(selectInvoiceStr)) {
                SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSON.parseObject(selectInvoiceStr, SelectedInvoiceInfoBO.class);
                List<InvoiceVO> invoiceVOs = selectedInvoiceInfoBO.getInvoiceVOs();
                if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
                    // Package form data is initialised before the invoices are processed, and only
                    // when the selection actually contains invoices.
                    InvoicePackageUtil.initPackageFormData(plugin);
                    plugin.executeProcess(invoiceVOs);
                }
                List<InvoiceAttachmentVo> attachmentVOs = selectedInvoiceInfoBO.getAttachmentVOs();
                List<AttachData> attachData = selectedInvoiceInfoBO.getAttachData();
                // Prebuilt attachment VOs take precedence. attachData is used only when there are
                // none, and it goes through saveAttachment, which appends without deleting.
                if (!CollectionUtils.isEmpty(attachmentVOs)) {
                    List<Map<String, Object>> newAttachment = new ArrayList<>(attachmentVOs.size());
                    for (InvoiceAttachmentVo attachment : attachmentVOs) {
                        Map<String, Object> invoiceAttachmentMap = AttachmentUtils.buildInvoiceAttachmentMap(attachment);
                        if (invoiceAttachmentMap != null && !invoiceAttachmentMap.isEmpty()) {
                            newAttachment.add(invoiceAttachmentMap);
                        }
                    }
                    Map<String, Object> attachmentPanel = getAttachmentPanel(plugin);
                    // A missing panel makes upload throw a NullPointerException. That lands in the
                    // catch below and is shown as an error notification.
                    AttachmentPanel filePanel = ( AttachmentPanel ) attachmentPanel.get( "panel" );
                    // 【发票云】将发票的附件追加到单据上
                    filePanel.upload(newAttachment);
                    String attachmentPanelId = plugin.getAttachmentPanelId();
                    view.updateView(attachmentPanelId);
                    IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
                    if (parentView != null) {
                        parentView.updateView(attachmentPanelId);
                        view.sendFormAction(parentView);
                    }
                } else if ( !CollectionUtils.isEmpty(attachData) ) {
                    saveAttachment( plugin , view , attachData );
                }
            }
        } catch (Exception ex) {
            log.error("【一键报销】异常：", ex);
            view.showErrorNotification(String.format(ResManager.loadKDString("【一键报销】异常：%s", "QuickReimUtil_0", "fi-er-business"), ex));
        } finally {
            // The lb_change control is hidden and the package sign cleared whether or not the
            // import succeeded.
            view.setVisible(Boolean.FALSE, "lb_change");
            InvoicePackageUtil.clearPackageSign(plugin);
        }
    }
    /** 保存附件，增量往上追加
     */
    public static void saveAttachment( AbstractImportInvoiceBillPlugin plugin , IFormView view , List<AttachData>
            attachData ) {
        // Marks the model as needing the invoice cloud call, then appends attachments with
        // replaceAll false so that existing attachment entries are kept.
        if ( attachData != null && attachData.size() > 0 ) {
            setNeedInvokeInvoiceCloud( view.getModel() );
            List<AttachVo> attachVos = attachData.stream().map( e -> {
                return e.toAttachVO();
            } ).collect( Collectors.toList() );
            updateAttachments( plugin , view , false , attachVos );
        } else {
            log.info( "发票集成,同步附件-->结束,没有附件数据" );
        }
    }

    /**
     * 根据发票云返回的item同步附件
     */
    public static void updateAttachments( AbstractFormPlugin plugin , IFormView view , boolean replaceAll , List<AttachVo> attachVos ) {
        // Uses false for the last flag, which the five-argument overload does not read.
        updateAttachments(plugin, view, replaceAll, attachVos, false);
    }

    /**
     * 根据发票云返回的item同步附件
     */
    public static void updateAttachments( AbstractFormPlugin plugin , IFormView view , boolean replaceAll ,
                                List<AttachVo> attachVos , boolean tempDetelteAttachment ) {
        // Syncs attachment VOs into the attachment entry rows and the attachment panel. With
        // replaceAll, entry rows whose number is absent from attachVos are deleted first. In both
        // modes, only attachments missing from the entry or the panel are added, so calling it
        // twice with the same list adds nothing the second time.
        log.info("发票集成,同步附件-->开始" + SerializationUtils.toJsonString( attachVos ) );
        try {
            KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();
            // 先找到可以用于显示附件的附件控件
            String attachPanelId = "attachmentpanel";
            // Import plugins can name their own panel; other plugins use the default
            // "attachmentpanel".
            if ( plugin instanceof AbstractImportInvoiceBillPlugin ) {
                attachPanelId = ( ( AbstractImportInvoiceBillPlugin ) plugin ).getAttachmentPanelId();
            }
            IFormView viewWithPanel = view;
            int level = 1;
            AttachmentPanel filePanel = viewWithPanel.getControl( attachPanelId );
            // Climbs at most three ancestor views. level counts how far the panel was found: 1 for
            // the current view, 2 for the parent and up to 4 for the third ancestor. When nothing
            // is found, the loop ends at 4 or at the first missing parent.
            for ( ; filePanel == null && level <= 3 ; level++ ) {
                viewWithPanel = viewWithPanel.getViewNoPlugin( viewWithPanel.getFormShowParameter().getParentPageId() );
                if ( viewWithPanel == null ) {
                    break;
                }
                filePanel = ( AttachmentPanel ) viewWithPanel.getControl( attachPanelId );
            }
            log.info(String.format( "发票集成,同步附件-->当前为 %d 级明细界面导入发票", level ));
            if ( filePanel == null ) {
                // 找不到附件控件，直接返回
                return;
            }
            // Entry rows are written to the model of the view that owns the panel, which may be an
            // ancestor's model.
            IDataModel model = viewWithPanel.getModel();
            // 是否存在附件分录实体
            String attachEntryId = "yrpg_invoiceattachinfo";
            boolean hasAttachEntry = model.getProperty( attachEntryId ) != null;
            // 过滤出有附件编号的附件
            List<AttachVo> attachments = attachVos.stream().filter( e -> StringUtils.isNotBlank( e.getAttachNo() ) )
                    .collect( Collectors.toList() );
            // 获取本次导入附件序列号的列表
            Set<String> importAttachNos = attachments.stream().map( e -> e.getAttachNo() ).collect( Collectors
                    .toSet() );

            boolean replace = replaceAll;
            if ( replace ) {
                if ( hasAttachEntry ) {
                    // 删除本次导入中不存在的附件分录
                    DynamicObjectCollection attachEntries = model.getEntryEntity( attachEntryId );
                    Set<String> attachNosToRemove = attachEntries.stream().map( m -> m.getString( "attachno" ) )
                            .collect( Collectors.toSet() );
                    // What remains are entry numbers not in this import. For example, entries
                    // {A,B,C} and import {A,C} leave {B} to delete.
                    attachNosToRemove.removeAll( importAttachNos );
                    log.info("同步附件，对比后要删除的附件序列号 :"+attachNosToRemove);
                    Set<Integer> indexesToRemove = new HashSet<>( attachNosToRemove.size() );
                    // Row indexes are taken from the same collection before any deletion, so all
                    // indexes are deleted in one call and none shifts mid-way.
                    for ( int i = 0 ; i < attachEntries.size() ; i++ ) {
                        if ( attachNosToRemove.contains( attachEntries.get( i ).getString( "attachno" ) ) ) {
                            indexesToRemove.add( i );
                        }
                    }
                    log.info("同步附件，对比后要删除的附件分录行号 :"+indexesToRemove);
                    if(indexesToRemove.size()>0){
                        model.deleteEntryRows(attachEntryId, indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
                        // When the XH invoice cloud is enabled, the deleted numbers are merged
                        // with those already cached under "cache_attachno_bydelete_invoice" and
                        // stored back as JSON. The cache keeps a running set across calls.
                        if(KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()){
                            IPageCache pageCache = viewWithPanel.getPageCache();
                            String attachNo = pageCache.get("cache_attachno_bydelete_invoice");
                            Set oldAttachnos= new HashSet(0);
                            if(StringUtils.isNotBlank(attachNo)){
                                oldAttachnos = JSON.parseObject(attachNo, Set.class);
                            }
                            attachNosToRemove.addAll(oldAttachnos);
                            pageCache.put("cache_attachno_bydelete_invoice",SerializationUtils.toJsonString(attachNosToRemove));
                        }
                    }
                }
            }
            if ( hasAttachEntry ) {
                // 重新获取附件列表
                DynamicObjectCollection attachEntries = model.getEntryEntity( attachEntryId );
                // 从附件分录中拿到原有附件的附件编码
                Set<String> attachNoLeft = attachEntries.stream().map( e -> e.getString( "attachno" ) )
                        .collect( Collectors.toSet() );
                // 本次需要加入的附件
                List<AttachVo> attachmentsToAdd = attachments.stream().filter( e -> {
                    return !attachNoLeft.contains( e.getAttachNo() );
                } ).collect( Collectors.toList() );
                if ( !CollectionUtils.isEmpty( attachmentsToAdd ) ) {
                    // The returned row indexes line up with attachmentsToAdd by position, so
                    // element i is written into row addedIndexes[i].
                    int[] addedIndexes = model.batchCreateNewEntryRow( attachEntryId, attachmentsToAdd.size() );
                    DataEntityPropertyCollection properties = model.getDataEntity()
                            .getDynamicObjectCollection( "yrpg_invoiceattachinfo" ).getDynamicObjectType()
                            .getProperties();
                    // attachserialno is written only when the entry type declares that property,
                    // so entry types without it still work.
                    boolean existAttachSerialno = properties.containsKey( "attachserialno" );
                    for ( int i = 0 ; i < attachmentsToAdd.size() ; i++ ) {
                        AttachVo attachData = attachmentsToAdd.get( i );
                        int index = addedIndexes[i];
                        // 附件编号
                        model.setValue( "attachno", attachData.getAttachNo(), index);
                        // 附件名称
                        model.setValue( "attachname", attachData.getAttachName(), index);
                        // 原文件名
                        model.setValue( "originalname", attachData.getOriginalName(), index);
                        // 附件备注
                        model.setValue( "attachremark", attachData.getRemark(), index);
                        // 收录时间
                        model.setValue( "gathertime", attachData.getGatherTime(), index);
                        // 附件类型
                        model.setValue( "attachtype", attachData.getAttachType(), index);
                        // 文件路径
                        model.setValue( "attachurl", attachData.getAttachUrl(), index);
                        if ( existAttachSerialno ) {
                            model.setValue( "attachserialno", attachData.getSerialNo(), index);
                        }
                    }
                }
            }
            // 从附件控件中获取已有的发票附件编号
            Set<String> attachNoLeft = AttachmentCountUtils.getInvoiceAttachmentSerialNoSet(filePanel);
            List<AttachVo> attachmentsToAdd = attachments.stream().filter( e -> {
                return !attachNoLeft.contains( e.getAttachNo() );
            } ).collect( Collectors.toList() );
            log.info("发票集成,同步附件-->本次追加的附件:" + SerializationUtils.toJsonString( attachmentsToAdd ) );
            List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(attachmentsToAdd.size());
            // One timestamp is taken for the whole batch, so every file uploaded in this call
            // shares its last-modified and creation time.
            long currentTimeMillis = System.currentTimeMillis();
            for (AttachVo attachDataFromInvoiceCloud : attachmentsToAdd) {
                // 生成附件对象
                AttachmentData attachmentDataForUpload = new AttachmentData();
                attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));
                String attachmentName = attachDataFromInvoiceCloud.getAttachName();
                String type = "";
                String attachUrl = attachDataFromInvoiceCloud.getAttachUrl();
                if (StringUtils.isNotBlank(attachUrl)) {
                    // The file type is the text after the last dot of the URL, so ".../inv.pdf"
                    // gives "pdf". A URL without a dot is resolved to its real path through the
                    // file service and checked the same way.
                    int lastIndexOfDot = attachUrl.lastIndexOf('.');
                    if (lastIndexOfDot >= 0) {
                        type = attachUrl.substring(lastIndexOfDot + 1);
                    } else {
                        // 如果附件地址中无类型信息，则解码拿类型
                        String decodeUrl = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(attachUrl);
                        lastIndexOfDot = decodeUrl.lastIndexOf('.');
                        if (lastIndexOfDot >= 0) {
                            type = decodeUrl.substring(lastIndexOfDot + 1);
                        }
                    }
                }
                // When the URL yields no recognised type, the type is mapped from the cloud's
                // attachment type code instead.
                if (!AttachmentUtils.AttType.isValid(type)) {
                    // 附件地址中无法获取到类型信息，则依据发票云返回的类型判断
                    type = AttachmentUtils.AttType.getExtByType(attachDataFromInvoiceCloud.getAttachType());
                }
                attachmentDataForUpload.setType(type);
                // The extension is appended only when missing: name "inv" with type "pdf" becomes
                // "inv.pdf", while "inv.pdf" stays as it is.
                if (!attachmentName.endsWith("." + type)) {
                    attachmentName += ("." + type);
                }
                attachmentDataForUpload.setName(attachmentName);

                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                InputStream inputStream = attachmentFileService.getInputStream(attachDataFromInvoiceCloud.getAttachUrl());
                try {
                    // 缓存附件到缓存中，设置临时文件url
                    byte[] bytes = ByteStreams.toByteArray(inputStream);
                    // The file is read fully into memory and saved to the temporary file cache
                    // with a timeout argument of 30000. The resulting URL and the byte count
                    // become the panel entry's url and size.
                    String filePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
                    attachmentDataForUpload.setUrl(filePath);
                    attachmentDataForUpload.setSize(bytes.length);
                } catch (IOException ioException) {
                    log.error("发票集成,", ioException);
                    view.showErrorNotification(ResManager.loadKDString("从发票云拉取附件失败。", "AbstractImportInvoicePlugin_7",
                            "fi-er-formplugin"));
                    // A read failure shows an error and returns before upload, so none of this
                    // batch reaches the panel, even files read successfully before it.
                    return;
                }

                attachmentDataForUpload.setClient("web");
                // The uid is "invoice_" plus the attach number, for example "invoice_A1". Panel
                // attachments added here can be told apart from those using the "rc-upload-ia-"
                // prefix.
                attachmentDataForUpload.setUid("invoice_" + attachDataFromInvoiceCloud.getAttachNo());
                attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
                attachmentDataForUpload.setStatus("success");

                // 文件创建时间
                attachmentDataForUpload.setLastModified(currentTimeMillis);
                attachmentDataForUpload.setCreatedate(currentTimeMillis);

                // The attachment bean is converted to the map form that the panel's upload
                // expects.
                newAttachmentDatas.add((Map) JSON.toJSON(attachmentDataForUpload));
            }
            filePanel.upload(newAttachmentDatas);
            viewWithPanel.updateView(attachPanelId);
            // When the panel was found on an ancestor view, this view's pending actions are sent
            // to it so that the client shows the upload there.
            if (level != 1){
                view.sendFormAction(viewWithPanel);
            }
        } catch (Exception ex) {
            log.error("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: " + "从发票云拉取附件失败: ", ex);
        }
        log.info("发票集成,同步附件-->结束");
    }


    /**
     * 设置调用发票云标记
     *
     */
    public static void setNeedInvokeInvoiceCloud( IDataModel model ) {
        // The flag is set only when the model declares the invokeinvoicecloud property; on other
        // forms the call does nothing.
        if ( model.getProperty( "invokeinvoicecloud" ) != null ) {
            // 在此设置标记
            model.setValue( "invokeinvoicecloud", true );
        }
    }


    /**
     * 获取当前view中的附件控件
     *
     * @param plugin 当前插件
     * @return 接受附件控件所在view对应data model获取结果的Map
     */
    public static Map<String, Object> getAttachmentPanel(AbstractImportInvoiceBillPlugin plugin) {
        // Looks for the plugin's attachment panel on the current view, then the parent, then the
        // grandparent. It returns the panel under "panel", possibly null, and under "model" the
        // data model of the last view searched. If no panel is found anywhere, "model" is the
        // model of the outermost view checked.
        Map<String, Object> result = new HashMap<>();
        IFormView view = plugin.getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        IDataModel model = view.getModel();
        String attachmentPanelId = plugin.getAttachmentPanelId();
        AttachmentPanel filePanel = view.getControl(attachmentPanelId);
        // The parent is searched only when the current view lacks the panel and a parent page
        // exists. The grandparent is searched only when the parent also lacks it.
        if (filePanel == null && parentView != null) {
            // 若当前view中无附件控件，则尝试去父界面获取附件控件
            log.info("发票集成,同步附件-->当前为明细界面导入发票");
            model = parentView.getModel();
            filePanel = parentView.getControl(attachmentPanelId);
            IFormView grandParentView = parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId());
            if (filePanel == null && grandParentView != null) {
                // 父界面也不存在附件控件时，继续尝试去外层获取附件控件
                log.info("发票集成,同步附件-->当前为三级明细界面导入发票");
                model = grandParentView.getModel();
                filePanel = grandParentView.getControl(attachmentPanelId);
            }
        }
        result.put( "model", model );
        result.put( "panel", filePanel );
        return result;
    }
}
