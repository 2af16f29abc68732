/*
 * Invoice cloud action that fetches the attachment files held for a draft bill: doTokenAction
 * appends a token for orgId to attachmentUrl, posts expenseId and the applier id as JSON, and
 * hands the response to buildResult. The refreshToken flag is passed straight to getToken.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

import yrpg.slm.ebgt.common.utils.invoice.AbstractAction;
import yrpg.slm.ebgt.common.utils.invoice.ActionResult;
import yrpg.slm.ebgt.common.utils.invoice.AllInvoiceUrl;

/**
 * 查询草稿单据在发票云的发票附件（临时附件）
 */
public class QueryTemplateInvoiceFileAction extends AbstractAction {

    private final long orgId;

    private final String attachmentUrl;

    private final String expenseId;

    private final Long applierId;

    public QueryTemplateInvoiceFileAction(long orgId, String attachmentUrl, String expenseId, Long applierId) {
        this.orgId = orgId;
        this.attachmentUrl = attachmentUrl;
        this.expenseId = expenseId;
        this.applierId = applierId;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String url = AllInvoiceUrl.buildUrl(attachmentUrl, getToken(orgId, refreshToken));
        JSONObject param = new JSONObject();
        param.put("expenseId", expenseId);
        // Sent as a string; a null applierId becomes the text "null" through String.valueOf.
        param.put("userId", String.valueOf(applierId));
        return buildResult(doPost(url, param.toJSONString()));
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】查询草稿单据的发票附件", "QueryTemplateInvoiceFileAction_0", "fi-er-business");
    }
}
