package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Set;

/**
 * 发票云页面返回数据的反序列化服务
 */
public interface IWebJsonParseService {

    /**
     * 从发票云页面返回的数据中取出选中发票的流水号
     */
    Set<String> getSerialNosFromWeb(String rawString) throws InvoiceCloudException;
}
