/*
 * Queries invoice details by serial number through the queryVerify operation of FpzsService in the
 * imc application's rim module, then converts the reply into InvoiceVO records and logs both the
 * request and the response.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class XhInvoiceServiceHelper {

    private static final Log log = LogFactory.getLog(XhInvoiceServiceHelper.class);

    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, Map<String, Object> option) {
        // A null or empty serial-number list returns an empty list without making the remote call.
        if (param.getSerialNos() == null || param.getSerialNos().isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryVerify", new Object[]{JSON.toJSON(param)});
        String respJson = JSON.toJSONString(result);
        log.info("查询发票，请求参数：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);
        // The result map is serialized and parsed again so it binds into InvoiceDetailRetrunVO.
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        // Only errcode 0000 returns the data. Any other code, null included, logs the description
        // and returns an empty list, so callers cannot tell a failed query from an empty result by
        // the return value alone.
        if (StringUtils.equals(errcode, "0000")) {
            return invoiceDetailReturnVO.getData();
        } else {
            log.error("查询发票详情返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
            return Collections.emptyList();
        }
    }

}
