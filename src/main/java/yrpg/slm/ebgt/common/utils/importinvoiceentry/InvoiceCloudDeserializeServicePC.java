/*
 * Turns the raw JSON string returned by the invoice web page into the set of selected invoice
 * serial numbers. getSerialNosFromWeb first deserializes the string with fastjson into a
 * PCReturnVO and then walks data.invoiceData. A parse failure, a null result or an empty selection
 * each surface as an InvoiceCloudException carrying a localized message.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudDeserializeServicePC implements IWebJsonParseService {
    private final static Log log = LogFactory.getLog(InvoiceCloudDeserializeServicePC.class);

    /**
     * Wraps any fastjson failure, and a null parse result, into one localized exception. The raw
     * input is logged, and blank input is logged as an empty string.
     */
    private PCReturnVO getPCReturnVOFromStr(String rowString) throws InvoiceCloudException {
        String errorMessage = ResManager.loadKDString("选择的发票返回数据反序列化异常，请联系管理员。", "InvoiceCloudDeserializeServicePC_0",
            "fi-er-business",new Object[0]);
        PCReturnVO pcReturnVO;
        try {
            pcReturnVO = JSON.parseObject(rowString, PCReturnVO.class);
            if (pcReturnVO == null) {
                log.info("反序列化前的数据:" + StringUtils.defaultIfBlank(rowString, ""));
                throw new InvoiceCloudException(errorMessage);
            }
        } catch (Exception e) {
            log.info("反序列化前的数据:" + StringUtils.defaultIfBlank(rowString, ""), e);
            throw new InvoiceCloudException(errorMessage);
        }
        return pcReturnVO;
    }

    @Override
    public Set<String> getSerialNosFromWeb(String rawString) throws InvoiceCloudException {
        PCReturnVO pcReturnVO = getPCReturnVOFromStr(rawString);

        DataVO dataVO = pcReturnVO.getData();
        // A null data object, a null invoice list and an empty list all count as nothing selected.
        if (dataVO == null || dataVO.getInvoiceData() == null || dataVO.getInvoiceData().size() < 1) {
            throw new InvoiceCloudException(ResManager.loadKDString("未选中任何发票。", "InvoiceCloudDeserializeServicePC_1",
                "fi-er-business",new Object[0]));
        }

        List<InvoiceDataVO> invoiceDatas = pcReturnVO.getData().getInvoiceData();
        // Collecting into a set drops duplicates: serials A, A and B yield {A, B}.
        Set<String> serialNos = invoiceDatas.stream().map(invoice -> invoice.getSerialNo())
            .collect(Collectors.toSet());
        return serialNos;
    }
}
