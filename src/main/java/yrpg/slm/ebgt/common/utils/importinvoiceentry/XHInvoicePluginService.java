/*
 * Handles invoice-cloud dialog callbacks for a bill form on PC. After an import, it parses the
 * returned JSON into invoice records, caches the raw JSON, hands the records to the plugin's
 * process and then saves any attachments. After an edit, it uses a page-cache entry holding the
 * previous serial number to find the bill's invoice entry, then replaces it with details queried
 * afresh through XhInvoiceServiceHelper. After an attachment deletion, it writes back the
 * attachment list minus those tied to temporarily deleted invoices.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.InvoiceService;

public class XHInvoicePluginService implements InvoiceFormPluginService {

    private static final Log log = LogFactory.getLog(XHInvoicePluginService.class);

    /**
     * PC端导入发票后
     */
    @Override
    public void afterImportInvoicePC(final AbstractImportInvoiceBillPlugin plugin, final InvoiceEvent event) {

        // The cast assumes the event wrapped by InvoiceEvent is a ClosedCallBackEvent; any other
        // type throws ClassCastException here.
        final ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        final Object returnData = closedCallBackEvent.getReturnData();
        // Return data that is not a JSONObject, null included, ends the handler with nothing
        // imported and nothing saved.
        if (!(returnData instanceof JSONObject)) {
            return;
        }
        final JSONObject importInvoiceReturnData = (JSONObject) returnData;
        final String jsonString = importInvoiceReturnData.toJSONString();
        // Parsing the re-serialized string maps the callback fields onto SimpleXhInvoiceVO;
        // jsonString is kept because handleInvoice later caches this same raw text.
        final SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
        if (simpleXhInvoiceVO == null) {
            return;
        }
        List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
        // 未返回发票数据时，从 data 节点解析
        if (invoiceData == null) {
            // Fallback for replies whose records sit under a top-level data array; when neither
            // field is present, nothing is imported and no attachment is saved.
            final JSONArray data = importInvoiceReturnData.getJSONArray("data");
            if (data == null) {
                return;
            }

            final List<InvoiceVO> invoiceVOS = data.toJavaList(InvoiceVO.class);
            simpleXhInvoiceVO.setInvoiceData(invoiceVOS);
        }

        // An empty record list skips invoice handling but still reaches the attachment save below;
        // only a false result from handleInvoice stops that save.
        if(!simpleXhInvoiceVO.getInvoiceData().isEmpty()){
            if(!handleInvoice(plugin, simpleXhInvoiceVO, jsonString)){
                return;
            }
        }

        // save attachment
        InvoicePluginUtils.saveAttachment(plugin, plugin.getView(), simpleXhInvoiceVO.getAttachData());
    }

    @Override
    public void afterEditInvoicePC(final AbstractImportInvoiceBillPlugin plugin, final InvoiceEvent event) {
        final ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        final IFormView view = plugin.getView();
        // 发票云返回
        final Object returnData = closedCallBackEvent.getReturnData();
        // Unlike the import path, this cast has no type check, so this handler requires a
        // JSONObject; null return data fails at toJSONString.
        final JSONObject returnJson = (JSONObject) returnData;
        log.info("修改发票后，发票云返回的数据-：{}", returnJson.toJSONString());
        final JSONObject outerData = returnJson.getJSONObject("data");
        // The new serial number sits two levels deep at data.data.serialNo; a missing level at
        // either depth yields null, which the blank check below reports.
        final JSONObject innerData = outerData == null ? null : outerData.getJSONObject("data");
        final String serialNo = innerData == null ? null : innerData.getString("serialNo");

        // 更新修改的发票
        final IPageCache cache = view.getPageCache();
        final String oldSerialNo = cache.get("oldSerialNo");
        // The cached old serial number is removed before any validation, so each edit callback
        // consumes it once even when a check below returns early.
        cache.remove("oldSerialNo");

        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(oldSerialNo)) {
            view.showErrorNotification(ResManager.loadKDString("修改的发票流水号为空, 请联系管理员。", "AbstractImportInvoicePlugin_3", "fi-er-formplugin", new Object[0]));
            return;
        }

        log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);

        // Only the first entry whose serialno equals the old number is replaced; oldSerialNo is
        // already known to be non-blank here.
        final DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
        // 先根据原流水号，检查分录是否存在
        final Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(
                invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo)).findFirst();

        if (!invoiceEntryOp.isPresent()) {
            view.showErrorNotification(ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录。", "AbstractImportInvoicePlugin_4", "fi-er-formplugin", new Object[0]));
            return;
        }

        try {
            // 查询修改后的发票详情并替换原分录
            QueryInvoiceDetailParam param = InvoiceUtils.buildQueryInvoiceDetailParam(plugin, plugin.getCostCompanyDO(), Collections.singletonList(serialNo));
            // A null parameter skips both the query and the replacement without any message. A
            // failed query returns an empty list, so get(0) throws IndexOutOfBoundsException and
            // lands in the catch below, which shows the same structure error as a blank serial
            // number.
            if (param != null) {
                List<InvoiceVO> invoiceVOs = XhInvoiceServiceHelper.queryInvoiceDetail(param, (Map<String, Object>) null);
                plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
            }
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {
        // Starts from the attachments InvoiceService reports, drops each one whose serial number
        // is in the temporarily deleted set read from the extension view, and writes the remainder
        // back.
        List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
        final Set<String> tempDelete = DeleteAttachmentByDeleteInvoiceUtil.getTempDeleteSerialno(plugin.getExtView());
        log.info("临时删除的发票流水号： {}", tempDelete);
        // 删除临时删除过的附件
        attachVos.removeIf(m -> tempDelete.contains(m.getSerialNo()));
        // update
        InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
    }

    @Override
    public void afterImportInvoiceMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

    }

    @Override
    public void afterEditInvoiceMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

    }

    /**
     * Returns true after caching and processing a non-empty list, and false for a null or empty
     * one, which lets the caller skip the attachment save. The raw callback JSON is cached through
     * the proxy before executeProcess runs, and the lambda returns null only to fit the function
     * shape callReplace expects.
     */
    private boolean handleInvoice(AbstractImportInvoiceBillPlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO, String jsonString) {
        List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();
        if (CollectionUtils.isNotEmpty(queryInvoiceDetail)) {
            log.info("二开缓存发票云返回的发票json");
            plugin.getAfterSelectInvoicePluginProxy().callReplace(target -> {
                target.cacheJsonFromInvoiceCloud(jsonString);
                return null;
            });
            log.info("end 二开缓存发票云返回的发票json");
            // 执行后续流程
            plugin.executeProcess(queryInvoiceDetail);
            return true;
        }
        return false;
    }

}
