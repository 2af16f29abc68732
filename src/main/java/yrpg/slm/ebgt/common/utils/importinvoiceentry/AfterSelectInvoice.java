/*
 * Extension point run after invoices are selected. An implementation may receive the invoice-cloud
 * JSON first and fill the form in finish. Both methods default to doing nothing.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 选择发票后填写单据<br>
 * 该扩展点用于处理选择发票后的数据回填
 *
 */
@SdkPlugin(name="选择发票后填写单据")
@SdkPublic
public interface AfterSelectInvoice {

	String BIZCODE="FI_ER_INVOICE_AFTERSELECTINVOICE";

	/**
	 * 用于缓存发票云返回的结果，由实现类读取后赋值单据
	 */
	default void  cacheJsonFromInvoiceCloud(String jsonFromInvoiceCloud){
	}

	default void finish(IFormView view) {

	}

}
