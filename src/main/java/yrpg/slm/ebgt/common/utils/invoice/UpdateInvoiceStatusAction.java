/*
 * Posts a prebuilt invoice-status request string to the update endpoint, whose URL carries a token
 * for the company, and wraps the reply in an ActionResult. The refreshToken flag is passed
 * straight through to getToken.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import kd.bos.dataentity.resource.ResManager;

public class UpdateInvoiceStatusAction extends AbstractAction {
    private long companyId;
    private String stdReqParamStr;

    public UpdateInvoiceStatusAction(long companyId, String stdReqParamStr) {
        this.companyId = companyId;
        this.stdReqParamStr = stdReqParamStr;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String url = AllInvoiceUrl.updateInvoiceStatus(getToken(companyId, refreshToken));
        return buildResult(doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        // The description embeds the whole request string inside braces.
        String fmt=ResManager.loadKDString("【发票云】更新发票状态：{%1$s}","UpdateInvoiceStatusAction_0","fi-er-business");
        return String.format(fmt, stdReqParamStr);
    }

}
