/*
 * Requests an access token from the invoice cloud. It resolves the company's client credentials,
 * signs them together with the creation timestamp, posts client_id, sign and timestamp to the
 * token URL, and returns the raw response text.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TokenAction implements Action {

    /**
     * Captured once at construction, in epoch milliseconds, so the signed value and the posted
     * timestamp always match.
     */
    private long timestamp = (new Date()).getTime();
    private String taxRegNum;
    private Long orgId;

    @Deprecated
    public TokenAction(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public TokenAction(Long orgId) {
        this.orgId=orgId;
    }

    @Override
    public String execute() {
        // The org id takes precedence when set; otherwise the deprecated tax-number lookup runs,
        // which throws if no enabled config exists.
        InvoiceCloudCfgBO config = orgId != null ?KingdeeInvoiceCloudConfig.getConfig(orgId) :KingdeeInvoiceCloudConfig.getConfig(taxRegNum);
        String client_id = config.getClientId();

        String client_secret = config.getClientSecret();
        String url = AllInvoiceUrl.tokenAction();
        //拼接 密钥
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);
        //请求参数
        Map m = new HashMap();
        m.put("client_id", client_id);
        m.put("sign", sign);
        m.put("timestamp", timestamp);
        String raw_response = doPost(url, m);
        return raw_response;
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】获取token","TokenAction_0","fi-er-business");
    }

}
