/*
 * Converts an invoice cloud JSON reply into InvoiceVO objects using fastjson's generic parse and
 * list binding; callers get an empty list instead of null for any shape it does not recognise.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云返回的发票json解析为InvoiceVO
 */
public class InvoiceJsonParseUtils {

    /**
     * 解析发票json：{"data": [发票...]} 或 {"data": {"invoiceData": [发票...]}}，或直接是发票数组
     */
    public static List<InvoiceVO> parseInvoiceVO(String json) throws InvoiceCloudException {
        // Blank input returns before parsing, so whitespace alone yields an empty list.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>();
        }
        Object parsed = JSON.parse(json);
        if (parsed instanceof JSONObject) {
            Object data = ((JSONObject) parsed).get("data");
            if (data instanceof JSONObject) {
                data = ((JSONObject) data).get("invoiceData");
            }
            parsed = data;
        }
        // Reached when data is missing or scalar, or invoiceData is not an array, e.g.
        // {"data":{"invoiceData":null}}; each case returns an empty list.
        if (!(parsed instanceof JSONArray)) {
            return new ArrayList<>();
        }
        return ((JSONArray) parsed).toJavaList(InvoiceVO.class);
    }
}
