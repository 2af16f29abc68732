/*
 * Handles what happens after invoice-cloud dialogs close on PC and mobile expense forms: invoice
 * import, invoice edit and attachment deletion. Import callbacks get serial numbers from the
 * returned data, query invoice details through APIHelper and pass them to the plugin's
 * executeProcess, then refresh the invoice attachments. The PC edit callback finds the existing
 * invoice entry by its old serial number and replaces it through plugin.editInvoice. The mobile
 * edit and mobile attachment-delete callbacks do nothing. All working state lives in the plugin
 * and its view; the class holds only a logger.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.APIHelper;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceService;
import yrpg.slm.ebgt.common.utils.invoice.ThrowableHelper;

public  class OutSideInvoicePluginService implements InvoiceFormPluginService {

    private static final Log log = LogFactory.getLog(OutSideInvoicePluginService.class);
    // PC端从发票云导入发票后的回调
    @Override
    public void afterImportInvoicePC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

        // The dialog's return data is cast to a string map. When it is null, both the import and
        // the attachment refresh are skipped.
        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map) returnData;

        importInvoice(returnMap, plugin);

        if (returnMap != null) {
            InvoicePluginUtils.getInvoiceAttachments(plugin);
        }

    }

    @Override
    public void afterEditInvoicePC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

        ClosedCallBackEvent closedCallBackEvent = (ClosedCallBackEvent) event.getEvent();
        IFormView view = plugin.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, String> returnMap = (Map) returnData;

        String serialNo = returnMap.get("serialNo");
        String oldSerialNo = returnMap.get("oldSerialNo");
        // Both the new and old serial numbers must be non-blank; otherwise an error notification
        // is shown and the form is left unchanged.
        if (StringUtils.isBlank(serialNo)) {
            view.showErrorNotification(
                    ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(oldSerialNo)) {
            view.showErrorNotification(
                    ResManager.loadKDString("修改的发票流水号为空, 请联系管理员。", "AbstractImportInvoicePlugin_3", "fi-er-formplugin", new Object[0]));
            return;
        }
        log.info("serialNo:" + serialNo + "; oldSerialNo:" + oldSerialNo);
        DynamicObjectCollection invoiceEntryDOs = view.getModel().getEntryEntity("invoiceentry");
        // Takes the first invoice entry row whose serialno equals the old serial number.
        Optional<DynamicObject> invoiceEntryOp = invoiceEntryDOs.stream().filter(invoice -> StringUtils.equals(invoice.getString("serialno"), oldSerialNo)).findFirst();
        if (!invoiceEntryOp.isPresent()){
            view.showErrorNotification(
                    ResManager.loadKDString("根据修改前的流水号未查询到对应的发票分录。", "AbstractImportInvoicePlugin_4", "fi-er-formplugin", new Object[0]));
            return;
        }
        try {
            // Only the first returned invoice replaces the old entry. Any exception, including one
            // from an empty result list, is logged and shown as the generic error.
            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNo);
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
            plugin.editInvoice(oldSerialNo, invoiceVOs.get(0));
        }
        catch (Exception ex) {
            log.error(ex);
            view.showErrorNotification(
                    ResManager.loadKDString("发票云返回数据结构有异常, 请联系管理员。", "AbstractImportInvoicePlugin_2", "fi-er-formplugin", new Object[0]));
        }
        // Sits outside the try, so attachments are refreshed even when the edit failed.
        InvoicePluginUtils.getInvoiceAttachments(plugin);
    }

    @Override
    public void afterDeleteAttachmentPC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {
        // Reloads the full attachment list and hands it to updateAttachments with the flag set to
        // true.
        List<AttachVo> attachVos = InvoiceService.getInstanceService().queryAttachments(plugin);
        InvoicePluginUtils.updateAttachments(plugin, plugin.getView(), true, attachVos);
    }


    @Override
    public void afterImportInvoiceMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) throws Exception {

        IFormView view = plugin.getView();
        // 获取移动端友好提示弹窗回调
        String msg = (String) event.getReturnData();
        // 这个billno是没有用的
        String billNo = "";
        if (view.getModel().getProperty("billno") != null) {
            billNo = (String) view.getModel().getValue("billno");
        }
        String serialNosStr = InvoicePluginUtils.getOutSideInvoiceSerialNos(msg);


        // A blank result skips the detail query, but attachments are still processed from the same
        // message.
        if (!StringUtils.isBlank(serialNosStr)) {
            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNosStr);
            // Unlike the PC paths, no after-select plugin proxy is passed. Any query exception
            // leaves this method through its throws clause.
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);

            plugin.executeProcess(invoiceVOs);
        }
        // 对于发票附件的处理
        InvoicePluginUtils.getInvoiceAttachments(plugin, msg);


    }

    @Override
    public void afterEditInvoiceMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

    }

    @Override
    public void afterDeleteAttachmentMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) {

    }

    private void importInvoice(Map<String, String> returnMap, AbstractImportInvoiceBillPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        if (returnMap != null) {
            // 返回状态 0为成功，其他为失败
            String errorCode = returnMap.get("state");
            // State "0" means success; any other state shows the returned msg as an error.
            if ("0".equals(errorCode)) {
                //判断是否为开发环境，开发环境使用模拟数据
                if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                    InvoicePluginUtils.executeDevInvoice(returnMap, plugin);
                } else {
                    // 返回的发票的流水号
                    String serialNosStr = returnMap.get("msg");
                    serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
                    String[] serialNoArr = serialNosStr.split(",");
                    // The query below is built from the original comma-separated string, not from
                    // this set.
                    Set<String> serialNos = Arrays.stream(serialNoArr).collect(Collectors.toSet());
                    try {
                        if (serialNos != null && !serialNos.isEmpty()) {
                            // 单据编号，此处未使用
                            String billNo = "";
                            IDataEntityProperty billNoProp = model.getProperty("billno");
                            if (billNoProp != null)
                                billNo = (String) model.getValue("billno");

                            // 按流水号查询发票明细并执行导入
                            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(plugin, serialNosStr);
                            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, plugin.getAfterSelectInvoicePluginProxy());
                            // executeProcess is skipped when the query returns no invoice details.
                            if (!CollectionUtils.isEmpty(invoiceVOs)) {
                                plugin.executeProcess(invoiceVOs);
                            }
                        } else {
                            view.showErrorNotification(ResManager.loadKDString("未选中发票", "AbstractImportInvoicePlugin_5", "fi-er-formplugin", new Object[0]));
                            log.info("未选中发票");
                        }
                    } catch (InvoiceCloudException cloudEx) {
                        view.showErrorNotification(cloudEx.getMessage());
                        log.error(cloudEx);
                    } catch (Exception ex) {
                        throw new KDException(ThrowableHelper.toString(ex));
                    }
                    // Reached only when no exception escaped the try block.
                    log.info("【发票导入】AWS接收到pc端选择导入的发票数据:" + StringUtils.defaultIfBlank(serialNosStr, ""));
                }
            } else {
                view.showErrorNotification(returnMap.get("msg"));
            }
        }
    }
}
