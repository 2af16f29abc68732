/*
 * Helpers for mobile form plugins that show invoice-cloud invoice lists and register a hidden
 * callback page. Both list methods delegate to `InvoiceService.showInvoiceListInMob` with no extra
 * parameters. They differ only in which data model they pass: the view's own model, or a
 * caller-supplied header model. The mini-program variants simply forward to these.
 * `registCheckback` fills an `htmlap` HTML control with a hidden iframe pointing at the callback
 * page for the current page id.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.util.Collection;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceService;

/**
 * 票云页面展示
 *
 */
public class ShowInvoiceCloudPageUtil {

	/**
	 * 全部发票展示
	 *
	 * @param formPlugin 单据插件对象上下文
	 * @param config     票云配置信息
	 */
	public static void showAllInvoiceList(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
		// Uses the plugin view's own model as the header model.
		InvoiceService.getInstanceService().showInvoiceListInMob(formPlugin, formPlugin.getView().getModel(), serialNos, config, (Map) null);
	}

	/**
	 * 小程序端全部发票展示
	 *
	 * @param formPlugin 移动端页面插件
	 * @param config     票云配置信息
	 */
	public static void showAllInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
		showAllInvoiceList(formPlugin, config, serialNos);
	}

	/**
	 * 注册回调
	 *
	 * @param formPlugin 表单插件
	 */
	public static void registCheckback(AbstractFormPlugin formPlugin) {
		// Forms without an `htmlap` control are left untouched.
		Html htmlap = (Html) formPlugin.getControl("htmlap");
		if (htmlap != null) {
			// 优先使用配置的回调页面地址
			String url = ErStdConfig.get("invoicecloud.checkback.html.url");
			// With no configured URL, the page is resolved under the client's context path.
			if (StringUtils.isBlank(url)) {
				url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
			}
			String pageId = formPlugin.getView().getPageId();
			// The page id lets the callback page address this form's page.
			url = url + "?pageId=" + pageId;
			String htmlContent = "<iframe id='checkback' name='checkback' style='display:none' src='" + url + "' ></iframe>";
			htmlap.setConent(htmlContent);
		}
	}

	/**
	 * 小程序端发票展示
	 *
	 * @param formPlugin 移动端页面插件
	 * @param config     票云配置信息
	 * @param serialNos  序列号
	 * @param headModel   表头数据模型
	 */
	public static void showInvoiceListInMiniProgram(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config, Collection<String> serialNos, IDataModel headModel) {
		showInvoiceList(formPlugin, config, serialNos, headModel);
	}

	/**
	 * 移动端发票展示
	 *
	 * @param formPlugin 表单插件
	 * @param config     票云配置信息
	 * @param serialNos  序列号
	 * @param headModel   表头数据模型
	 */
	public static void showInvoiceList(AbstractFormPlugin formPlugin, InvoiceCloudCfgBO config,  Collection<String> serialNos, IDataModel headModel) {
		InvoiceService.getInstanceService().showInvoiceListInMob(formPlugin, headModel, serialNos, config, (Map) null);
	}

}
