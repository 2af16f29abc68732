/*
 * Declares the invoice cloud operations used by bills: querying invoice details by serial number
 * and changing invoice status.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.List;

import kd.bos.extplugin.PluginProxy;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AfterSelectInvoice;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceCloudException;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceVO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.QueryInvoiceDetailBO;

/**
 * @desc: 单据公共服务
 **/
public interface CommonInvoiceService {

	/**
	 * 查询发票明细
	 * @param queryBO
	 * @param afterSelectInvoicePluginProxy 发票选中后事件插件代理
	 * @return
	 */
	default List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException {
		// The default ignores the plugin proxy and calls the deprecated one-argument query, so an
		// implementation that provides only that method still answers this one; an implementation
		// that needs the after-select plugin must override this method.
		return batchQueryInvoiceVosBySerialNos(queryBO);
	}

	/**
	 * 查询发票明细--------过期方法，请改为
	 * {@link #batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO, PluginProxy)}
	 * @param queryBO
	 * @return
	 */
	@Deprecated
	List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException;

	/**
	 * 修改发票状态
	 * @param request
	 * @return
	 */
	UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws Exception;
}
