/*
 * Talks to the invoice cloud for two tasks. batchQueryInvoiceVosBySerialNos posts comma-joined
 * serial numbers with a cached token to the query URL, turns a "0000" reply into InvoiceVO objects
 * and throws InvoiceCloudException otherwise. updateInvoiceStatus copies the request into the
 * standard parameter object and serializes it once. Depending on the invoice.switch config value,
 * it then sends it through the old token path with one token-refresh retry or through
 * UpdateInvoiceStatusAction. In async operations it reports failures as success.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceJsonParseUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.AfterSelectInvoice;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceCloudException;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceVO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.QueryInvoiceDetailBO;

/**
 * @desc: 发票云公共服务
 **/
public class CommonInvoiceServiceImpl implements CommonInvoiceService {


    @Override
    public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
        // Runs the interface default, which drops the plugin proxy and calls the one-argument
        // query below.
        return CommonInvoiceService.super.batchQueryInvoiceVosBySerialNos(queryBO, afterSelectInvoicePluginProxy);
    }

    /**
     * 批量获取查验的发票详情VO
     * @param queryBO
     * @return
     */
    @Override
    public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
        // 按流水号向发票云查询发票详情
        JSONObject param = new JSONObject();
        // Serial numbers ["A","B"] become "A,B"; bxdKey is sent alongside unchanged.
        param.put("serialNos", String.join(",", queryBO.getSerialNos()));
        param.put("bxdKey", queryBO.getBxdKey());
        // The flag is false here, while the 403 retry in updateInvoiceStatus passes true, where
        // the code marks a forced token refresh.
        String url = AllInvoiceUrl.queryInvoice(APIHelper.getCacheToken(queryBO.getOrgId(), false));
        String respStr = HttpServiceHelper.doPost_noVerify(ResManager.loadKDString("查询发票详情", "CommonInvoiceServiceImpl_1", "fi-er-business"), url, null, param.toJSONString());
        // Only errcode "0000" counts as success; any other code, or none, throws with the reply's
        // description as the message.
        if (!"0000".equals(JSON.parseObject(respStr).getString("errcode"))) {
            throw new InvoiceCloudException(JSON.parseObject(respStr).getString("description"));
        }
        return InvoiceJsonParseUtils.parseInvoiceVO(respStr);
    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws Exception {
        //标准接口param
        UpdateInvoiceStatusStdReqParam stdReqParam = new UpdateInvoiceStatusStdReqParam();
        //单据编号
        stdReqParam.setBillNumber(request.getBillNumber());
        //单据id
        stdReqParam.setBxd_key(request.getBillId());
        //发票状态
        stdReqParam.setInvoiceStatus(String.valueOf(request.getInvoiceStatus().getValue()));
        stdReqParam.setTicketParam(request.getTicketParam());
        //关联单据号码
        stdReqParam.setInvoiceData(request.getInvoiceData());
        //封面单号
        stdReqParam.setCoverNumber(request.getCoverNumber());
        //影像类型 pdf/image
        stdReqParam.setCoverFileType(request.getCoverFileType());
        //影像base64
        stdReqParam.setCoverBase64(request.getCoverBase64());
        //创建人信息
        stdReqParam.setCreatorId(request.getCreatorId());
        stdReqParam.setCreatorName(request.getCreatorName());
        stdReqParam.setCreatorEmail(request.getCreatorEmail());
        stdReqParam.setCreatorPhone(request.getCreatorPhone());
        //凭证号码
        stdReqParam.setReimbursingId(request.getReimbursingId());
        //来源标识
        stdReqParam.setResource("4");
        stdReqParam.setAttachmentFids(request.getAttachmentFids());

        // Serialized once, so the first attempt, the retry and the new action all send the same
        // body.
        String stdReqParamStr = JSON.toJSONString(stdReqParam);
        // 修改发票状态操作信息
        BillOperationInfo billOperationInfo = request.getBillOperationInfo();
        UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();

        // A missing BillOperationInfo means synchronous mode, where failures propagate to the
        // caller.
        boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
        boolean isTokenFail = false;
        try {
            // Only the exact value "old" selects the token path; a blank, missing or other value
            // uses UpdateInvoiceStatusAction.
            String invoiceSwitch = ErStdConfig.get("invoice.switch");

            UpdateInvoiceStatusStdResqParam stdResp;
            // 1.老版：获取发票云access_token，用token调用发票云修改发票状态
            if (org.apache.commons.lang3.StringUtils.equals("old", invoiceSwitch)) {
                // 获取发票云Token
                String token = APIHelper.getCacheToken(request.getOrgId(), false);
                // isTokenFail is set before throwing so the catch block can tell a token failure
                // from other exceptions.
                if (StringUtils.isEmpty(token)) {
                    isTokenFail = true;
                    throw new KDBizException(ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
                }
                String url = AllInvoiceUrl.updateInvoiceStatus(token);
                // 调发票云修改发票状态
                String respStr = HttpServiceHelper.doPost_noVerify(ResManager.loadKDString("修改发票状态", "CommonInvoiceServiceImpl_2", "fi-er-business", new Object[0]), url, (Map) null, stdReqParamStr);
                stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
                // 返回1300错误码且403时，强制刷新token后重试
                if (stdResp.getErrcode().equals("1300") && stdResp.getResponseCode() == 403) {
                    // 获取发票云Token
                    token = APIHelper.getCacheToken(request.getOrgId(), true);
                    if (StringUtils.isEmpty(token)) {
                        isTokenFail = true;
                        throw new KDBizException(ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "CommonInvoiceServiceImpl_7", "fi-er-business", new Object[0]));
                    }
                    url = AllInvoiceUrl.updateInvoiceStatus(token);
                    // 调发票云修改发票状态
                    respStr = HttpServiceHelper.doPost_noVerify(ResManager.loadKDString("修改发票状态", "CommonInvoiceServiceImpl_2", "fi-er-business", new Object[0]), url, (Map) null, stdReqParamStr);
                    stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
                }
            }
            // 2.新版：通过UpdateInvoiceStatusAction调用发票云
            else {
                UpdateInvoiceStatusAction updateAction = new UpdateInvoiceStatusAction(request.getOrgId(), stdReqParamStr);
                String respStr = updateAction.execute();
                stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
            }
            // Only the errcode is copied into the result; success is then judged by
            // result.isSuccess().
            final String errCode = stdResp.getErrcode();
            result.setErrcode(errCode);

            boolean success = result.isSuccess();
            // In async mode a failed errcode is overwritten with "0000", so the caller sees
            // success.
            if (isAsync && !success) {
                result.setErrcode("0000");
            }
            return result;
        } catch (Exception e) {
            String errMsg;
            // Token failures get a fixed message, and other exceptions get their ThrowableHelper
            // text.
            if (isTokenFail) {
                errMsg = String.format(ResManager.loadKDString("获取token失败：%1$s。", "CommonInvoiceServiceImpl_12", "fi-er-business", new Object[0]), "");
            } else {
                errMsg = ThrowableHelper.toString(e);
            }

            // Async mode swallows every exception, token failures included, and returns "0000";
            // synchronous mode rethrows the original exception.
            if (isAsync) {
                result.setErrcode("0000");
                return result;
            }

            throw e;
        }
    }
}
