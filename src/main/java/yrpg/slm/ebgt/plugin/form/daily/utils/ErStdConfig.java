/*
 * Reads named string settings from the er_stdconfig entity and turns them into typed values, each
 * accessor applying its own default and parsing rule. get keeps a per-thread result in
 * ThreadCache, getFrom behind it checks a shared region cache through ErCacheUtils before querying
 * the entity, and misses are stored as markers so repeated lookups of absent keys skip the query.
 * Between them get only ever yields null or a value that is not blank, so accessors mostly branch
 * on null versus present. The only writer is set, which acts only under isUnitTest and refreshes
 * the region cache but leaves the thread cache as it was.
 */
package yrpg.slm.ebgt.plugin.form.daily.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.ErCacheUtils;
import yrpg.slm.ebgt.plugin.form.daily.common.ItemEnum;
import yrpg.slm.ebgt.plugin.form.daily.common.StdConfigConstant;
import yrpg.slm.ebgt.common.utils.invoice.AllInvoiceUrl;

public class ErStdConfig {
	/**
	 * Serves both as the entity queried in getFrom and as the region name for the shared cache.
	 */
	private static final String REGION = "er_stdconfig";
	/**
	 * Sentinel stored in the thread cache for a key with no value, so ThreadCache.exists can tell
	 * a cached absence from a key never looked up.
	 */
	private static final Object NULL_OBJECT = new Object();

	private static final Log log = LogFactory.getLog(ErStdConfig.class);

	/**
	 * 单据勾稽关系分录标识配置位置标识
	 */
	public static final String REPAYMENTBILL_RELATE_CASRECBILL = "repaymentbill_relate_casrecbill";

	
	public static String get(String key) {
		// Thread cache keys are namespaced by method, e.g. key httpProxy becomes
		// ErStdConfig.get(httpProxy).
		String threadCacheKey = String.format("ErStdConfig.get(%s)", key);

		String value = null;
		if (ThreadCache.exists(threadCacheKey)) {
			Object rawValue = ThreadCache.get(threadCacheKey);
			// Identity check against the sentinel turns a cached absence back into null without
			// calling getFrom again.
			if (rawValue == NULL_OBJECT) {
				value = null;
			} else {
				value = (String) rawValue;
			}
		} else {
			// Only on a thread-cache miss does the lookup reach the region cache or the database,
			// and the result, absent or not, is pinned for the rest of the thread.
			value = ErStdConfig.getFrom(key);
			if (value == null) {
				ThreadCache.put(threadCacheKey, NULL_OBJECT);
			} else {
				ThreadCache.put(threadCacheKey, value);
			}
			// 配置值可能包含鉴权码等敏感信息，日志中只记录是否有值
			log.info("ErStdConfig--key:" + key + ",hasValue:" + (value != null));
		}

		return value;
	}

	/**
	 * Three tiers: region cache, then the entity row whose key field equals the key, then caching
	 * of the outcome. A missing or blank row is cached as the marker NULL.
	 */
	private static String getFrom(String key) {
		String value = ErCacheUtils.get(REGION, key, String.class);
		// The marker is compared ignoring case, so any cached spelling of null yields null.
		if (StringUtils.equalsIgnoreCase(value, "NULL")) {
			return null;
		}

		// A blank cached value is not trusted and falls through to the database.
		if (StringUtils.isNotBlank(value)) {
			return value;
		}

		// Fetches only the value column of one row matching the key.
		DynamicObject queryOne = QueryServiceHelper.queryOne(REGION, "value", new QFilter[] { new QFilter("key", "=", key) });

		if (queryOne == null) {
			ErCacheUtils.put(REGION, key, "NULL");
			return null;
		}

		value = queryOne.getString("value");
		// A row holding only whitespace counts as absent, so callers never receive a blank value
		// from here.
		if (value == null || value.trim().equals("")) {
			ErCacheUtils.put(REGION, key, "NULL");
			return null;
		}

		ErCacheUtils.put(REGION, key, value);
		return value;
	}
	
	/**
	 * Has effect only when isUnitTest is true, and only updates an existing row; a missing key is
	 * not inserted.
	 */
	public static void set(String key, String value) {
		// 仅供单元测试使用。
		if (isUnitTest()) {
			// Loads savable entity objects for the matching key so SaveServiceHelper can persist
			// the change.
			DynamicObject[] configs = BusinessDataServiceHelper.load(REGION, "value", new QFilter("key", "=", key).toArray());
			if (configs.length > 0) {
				configs[0].set("value", value);
				SaveServiceHelper.save(configs);
				// Updates the region cache to match the saved row; a thread that already read this
				// key keeps its old value from ThreadCache.
				ErCacheUtils.put(REGION, key, value);
			}
		}
	}

	/**
	 * Boolean.parseBoolean accepts only true in any case, so 1 or yes give false, as does an
	 * absent key.
	 */
	public static boolean getBoolean(String key) {
		String value = ErStdConfig.get(key);
		return value == null ? false : Boolean.parseBoolean(value);
	}

	/**
	 * 如果当前是开发环境，返回true，否则返回false。 在开发环境，可能需要打开【消息中心】，以便看到错误信息。
	 * 在生产环境，一般不能把整个错误堆栈显示给用户。
	 * 
	 * @return
	 */
	public static boolean isDev() {
		return ErStdConfig.getBoolean("intranet");
	}

	/**
	 * 如果是引入重复票导致重复报销的问题，是否导出大量日志供技术工程师进行判断。
	 */
	public static boolean isExportLog() {
		return ErStdConfig.getBoolean("isexportlog");
	}

	public static boolean isUnitTest() {
		// Requires a unit-test call stack and that disableUnitTest is not set to true.
		return ErStdConfig.isUnitTestTo() && !ErStdConfig.getBoolean("disableUnitTest");
	}

	private static boolean isUnitTestTo() {
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
		// The last stack element is the thread's bottom frame; its text starts with that frame's
		// class name, so a thread started from kd.bos.unittest code is detected.
		String rootTrace = stackTraces[stackTraces.length - 1].toString();

		return rootTrace.indexOf("kd.bos.unittest") == 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * 是否生产环境，true 生产环境，false 开发环境
	 */
	public static boolean isProduct() {

		// Inverted flag: absent means production, true means not production, and any other text,
		// e.g. yes, also counts as production.
		String notProduct = ErStdConfig.get("invoicecloud.not_prod");
		if (StringUtils.isBlank(notProduct)) {
			return true;
		}
		return !(Boolean.parseBoolean(notProduct));
	}

	public static String gridParam() {
		String defaultGridParam = "1100";
		String result = ErStdConfig.get("invoicecloud.gridParam");
		// Trimming is safe without a blank check because get returns either null or a non-blank
		// value; e.g. a stored value with surrounding spaces comes back without them.
		return result != null ? result.trim() : defaultGridParam;
	};

	/**
	 * 专票报销时，是否合并
	 * 
	 * @return
	 */
	public static boolean isMergedWhenSpecialInvoice() {
		String isMerged = ErStdConfig.get("invoicecloud.specialinvoicemerge");
		// Absent defaults to merging; a present value other than true, such as no, disables it.
		return StringUtils.isBlank(isMerged) ? true : Boolean.parseBoolean(isMerged);
	};

	/**
	 * 负数发票引入是否包含负数行，true 包含，false 不包含。
	 * 
	 * @return
	 */
	public static boolean isMergeNegtiveInvoiceItem() {
		String isMergeNegtiveItem = ErStdConfig.get("invoicecloud.mergenegtiveinvoiceitem");
		// Same defaulting as the special-invoice merge flag: absent means true.
		return StringUtils.isBlank(isMergeNegtiveItem) ? true : Boolean.parseBoolean(isMergeNegtiveItem);
	}

	/**
	 * 机票报销时，是否合并
	 * 
	 * @return
	 */
	public static boolean isMergedWhenAirplaneInvoice() {
		String isMerged = ErStdConfig.get("invoicecloud.airplaneinvoicemerge");
		return StringUtils.isBlank(isMerged) ? true : Boolean.parseBoolean(isMerged);
	};

	/**
	 * 报销员是否多公司
	 * 
	 * @return
	 */
	public static boolean isCompanyMultiReimburser() {
		// Reads the multi-company setting through the 0/1 parser with a default of false.
		return ErStdConfig.isValueTrue("scope_of_multi_reimburser", false);
	};

	/**
	 * 查询标准配置表中的为boolean类型的值，如为空或格式不对返回 默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static boolean isValueTrue(String key, boolean defaultValue) {
		// Only 0 and 1 are recognised; text such as true or false falls back to defaultValue.
		String value = ErStdConfig.get(key);
		if (StringUtils.isBlank(value))
			return defaultValue;

		if ("0".equalsIgnoreCase(value)) {
			return false;
		}

		if ("1".equalsIgnoreCase(value)) {
			return true;
		}

		return defaultValue;
	}

	/**
	 * 获取标准配置值，如果为空则返回默认值
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getIntValue(String key, int defaultValue) {
		String intValue = ErStdConfig.get(key);
		// The value is not trimmed, so e.g. a stored value with a trailing space throws
		// NumberFormatException rather than returning the default.
		return StringUtils.isBlank(intValue) ? defaultValue : Integer.parseInt(intValue);
	}

	/**
	 * 影像上传通知是否使用消息通道
	 * 
	 * @return
	 */
	public static boolean isImageNotify() {
		String imageNotify = ErStdConfig.get("invoicecloud.imageNotify");
		// Matches only the exact lowercase text true.
		return StringUtils.equals("true", imageNotify);
	}

	/**
	 * 获取PC访问发票的协议
	 * 
	 * @return
	 */
	public static String isHttpOfPC() {

		String httpOfPC = ErStdConfig.get("invoicecloud.httpOfPC");
		return (StringUtils.isBlank(httpOfPC) || !StringUtils.equals(httpOfPC, "http://")) ? "https://" : httpOfPC;
	}

	/**
	 * 获取发票查重
	 * 
	 * @return
	 */
	public static String queryInvoic() {
		return ErStdConfig.get("invoicecloud.queryInvoice");
	}

	/**
	 * 在手机买票页面显示发票是否可用，可以作为界面开发是否需要使用的限制
	 * 
	 * @return
	 */
	public static boolean isShowInvoiceInH5() {
		String isShowInvoiceInH5Str = ErStdConfig.get("invoicecloud.isShowInvoiceInH5");
		return StringUtils.isBlank(isShowInvoiceInH5Str) ? false : Boolean.parseBoolean(isShowInvoiceInH5Str);
	}

	/**
	 * <pre>
	 * 获取发票云API的域名。
	 *   生产环境返回生产API的域名，否则返回测试API的域名。
	 * </pre>
	 */

	public static String getInvoiceCloudApiDomain() {
		// The environment switch from isProduct picks which of the two domain keys is read.
		return (ErStdConfig.isProduct() ? ErStdConfig.get("invoicecloud.domain_prod") : ErStdConfig.get("invoicecloud.domain_test"));
	}

	/**
	 * 选择具体的场景码
	 * @return
	 */
	public static String getEventCodeUrl() {
		// Takes its value from AllInvoiceUrl rather than from the configuration table.
		return AllInvoiceUrl.eventCodeUrl();
	}

	/**
	 * 取移动端H5发票的域名。
	 * 
	 * @return
	 */
	public static String getInvoiceMobH5Domain() {
		// Same production versus test switch as the API domain, on the mobile H5 keys.
		return ErStdConfig.isProduct() ? ErStdConfig.get("invoicecloud.prod.mobh5.domain")
				: ErStdConfig.get("invoicecloud.test.mobh5.domain");
	}

	/**
	 * 
	 * 用来显示手机端发票列表的URL地址。
	 * 
	 * @return
	 */
	public static String getShowInvoiceListInMobH5Url() {
		String domain = ErStdConfig.getInvoiceMobH5Domain();
		String relativeUrl = ErStdConfig.get("invoicecloud.mobh5.invoicelisturl");

		// Plain string concatenation of protocol, domain and relative path; an absent domain or
		// path is appended as the text null rather than raising an error.
		return ErStdConfig.getInvoiceIframeUrlProtocal() + domain + relativeUrl;
	}

	/**
	 * 
	 * 用来显示手机端所有发票列表的URL地址。
	 * 
	 * @return
	 */
	public static String getShowAllInvoiceListInMobH4Url() {
		String domain = ErStdConfig.getInvoiceMobH5Domain();
		String relativeUrl = ErStdConfig.get("invoicecloud.mobh5.allinvoicelisturl");

		// Built the same way as the invoice list URL, only from the all-invoice relative path key.
		return ErStdConfig.getInvoiceIframeUrlProtocal() + domain + relativeUrl;
	}

	/**
	 *
	 * 用于预算找到发票列表传递单据体属性字段自定义
	 * 
	 * @return
	 */
	public static String getBudgetPropExt() {
		String budgetPropExt = ErStdConfig.get("budget_prop_ext");
		// Maps an absent value to an empty string so callers need no null check.
		return StringUtils.isBlank(budgetPropExt) ? "" : budgetPropExt;
	}

	/**
	 *
	 * 获取发票云-》取消绑定的鉴权码
	 * 
	 * @return
	 */
	public static String getInvoiceUnbindAuthCode() {
		// Picks the production or test auth code key by isProduct.
		return ErStdConfig.isProduct() ? ErStdConfig.get("invoicecloud_auth_code")
				: ErStdConfig.get("invoicecloud_auth_code_test");
	}

	/**
	 *
	 * 发票云-》取消绑定
	 * 
	 * @return
	 */
	public static String getInvoiceUnbind() {
		// Picks the production or test unbind key by isProduct.
		return ErStdConfig.isProduct() ? ErStdConfig.get("invoicecloud_unbind_src")
				: ErStdConfig.get("invoicecloud_unbind_src_test");
	}

	/**
	 *
	 * 取发票云-》抵扣值使用配置
	 * 
	 * @return
	 */
	public static boolean getInvoiceCloudDeductible() {
		String invoiceCloudDeductible = ErStdConfig.get("invoicecloud.Deductible");
		// Exact match on true; absent or any other text gives false.
		return StringUtils.equals(invoiceCloudDeductible, "true");
	}

	/**
	 *
	 * 获取发票云-》发票自动填写其他收费
	 * 
	 * @return
	 */
	public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum) {
		String otherChargesNumber = ErStdConfig.get("invoicecloud.othercharges");
		// Absent or the literal false disables the lookup; any other value is treated as the
		// number of the record to look up.
		if (!StringUtils.isNotBlank(otherChargesNumber) || StringUtils.equals(otherChargesNumber, "false"))
			return null;
		// The item enum supplies both the number field name and the entity to search, so one
		// config value can be resolved against different entities.
		QFilter qf1 = new QFilter(itemEnum.getNumberName(), "=", otherChargesNumber);
		QFilter qf2 = new QFilter("enable", "=", "1");

		QFilter[] qfs = new QFilter[] { qf1, qf2 };

		DynamicObjectCollection dc = QueryServiceHelper.query(itemEnum.getEntityName(), "id", qfs);
		// Among enabled records with that number, the first returned is used; null if none match.
		if (dc.size() > 0) {
			DynamicObject dobj = dc.get(0);
			return dobj.getLong("id");
		}
		return null;
	}

	/**
	 * 获取app
	 * 
	 * @return
	 */
	public static String getApp() {
		// Falls back to yunzhijia when the value is absent.
		return StringUtils.defaultIfBlank(ErStdConfig.get("invoicecloud.app"), "yunzhijia");
	}

	/**
	 * 手机端引入发票链接
	 * 
	 * @return java.lang.String
	 **/
	public static String getImportInvoiceUrlInMobH5() {
		String domain = ErStdConfig.getInvoiceMobH5Domain();
		// Built like the other mobile URLs: protocol, mobile H5 domain, then the import-invoice
		// path.
		return ErStdConfig.getInvoiceIframeUrlProtocal() + domain
				+ ErStdConfig.get("invoicecloud.mobh5.importinvoice");
	}

	/**
	 * 在发票包引入发票链接
	 * 
	 * @return java.lang.String
	 **/
	public static String getImportInvoiceFromInvoicePackage() {
		String domain = ErStdConfig.getInvoiceMobH5Domain();
		// Same construction as the mobile import URL, with the invoice-package path.
		return ErStdConfig.getInvoiceIframeUrlProtocal() + domain
				+ ErStdConfig.get("invoicecloud.mobh5.invoicePackage");
	}

	/**
	 * 报销金额是否统计下级组织报销金额
	 */
	public static boolean getIncludeSubCompanyForReimburseAmount() {
		String includeSubCompany = ErStdConfig.get("er_reimburseamount.includeSubCompany");
		// Absent defaults to false; otherwise parsed with Boolean.parseBoolean.
		return StringUtils.isBlank(includeSubCompany) ? false : Boolean.parseBoolean(includeSubCompany);
	}

	/**
	 * 
	 * @deprecated
	 * 
	 *             <pre>
	 * 
	 *               获取验证发票是否重复的URL
	 * </pre>
	 */
	@Deprecated
	public static String getInvoiceValidateUrl() {
		String domain = ErStdConfig.getInvoiceCloudApiDomain();
		String url = "https://" + domain + ErStdConfig.get("invoicecloud.validate.url");
		return url;
	}

	/**
	 * 
	 * <pre>
	 * 取引入发票界面要显示的页面的尺寸。
	 * </pre>
	 */
	public static PageSize getImportInvoicePageSize() {
		// Expects width,height, e.g. a value of 1000, 700 yields width 1000 and height 700 after
		// trimming each part; extra parts are ignored and a single part throws
		// ArrayIndexOutOfBoundsException.
		String pageSize = ErStdConfig.get("invoicecloud.importinvoice.pagesize");
		if (StringUtils.isBlank(pageSize)) {
			return ErStdConfig.DEFAULT_IMPORT_INVOICE_PAGESIZE;
		}

		if (pageSize == null) {
			return new PageSize(0, 0);
		}

		String[] pageSizeParam = pageSize.split(",");
		return new PageSize(Integer.parseInt(pageSizeParam[0].trim()), Integer.parseInt(pageSizeParam[1].trim()));
	}

	/**
	 * Immutable width and height pair for the import page; the default is 900 by 640.
	 */
	public static class PageSize {
		private final int width;
		private final int height;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public PageSize(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * 默认引入发票时的界面大小
	 */
	public static final PageSize DEFAULT_IMPORT_INVOICE_PAGESIZE = new PageSize(900, 640);

	/**
	 * <pre>
	 * 发票是否必须关联费用项目。
	 * 默认：true.必须关联，
	 *     false, 不必关联费用项目。
	 * </pre>
	 */
	public static boolean getInvoiceMustWithExpense() {
		String value = ErStdConfig.get("invoiceinfo.without.expenseitem.must");
		return !StringUtils.equals(value, "false");// 不为false的为true。(null值也为true)
	}

	/**
	 * <pre>
	 * 取发票明细行与费用明细行匹配的配置因子。
	 * </pre>
	 */
	public static String getInvoiceRelationItemFactor() {
		return ErStdConfig.get("invoice.relation.item.factor");
	}

	public static ProxyAddr getHttpProxy() {
		// Expected format is hostname:port, e.g. a host name with port 8080 splits into two parts.
		String httpProxy = ErStdConfig.get("httpProxy");
		if (httpProxy == null || httpProxy.trim().equals(""))
			return null;

		String[] values = httpProxy.trim().split(":");
		// Exactly one colon is required; a value with none or several colons raises a localised
		// KDException.
		if (values.length != 2)
			throw new KDException(ResManager.loadKDString("er_stdconfig后台表中，httpProxy参数格式不对，应当为：hostname:port。",
					"ErStdConfig_0", "fi-er-business", new Object[0]));

		// A non-numeric port throws NumberFormatException from parseInt.
		ProxyAddr proxyAddr = new ProxyAddr(values[0], Integer.parseInt(values[1]));
		return proxyAddr;
	}

	/**
	 * <pre>
	 * 关联发票时是否必须为相同发票类型。
	 * 默认值为false。
	 * </pre>
	 */
	public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
		String isMustSameTypeStr = ErStdConfig.get("invoicecloud.isMustSameInvoiceTypeInRelatingInvoice");
		// Absent defaults to false; otherwise parsed with Boolean.parseBoolean.
		return StringUtils.isBlank(isMustSameTypeStr) ? false : Boolean.parseBoolean(isMustSameTypeStr);
	}

	public static List<String> getBillLockAppId() {
		// Returns a new mutable list each call, empty when the setting is absent.
		List<String> appIds = new ArrayList<>(2);
		String billlockappid = ErStdConfig.get("billlockappid");

		if (!StringUtils.isNotBlank(billlockappid)) {
			return appIds;
		}

		// 支持半角与全角逗号分隔
		String[] appIdStrs = billlockappid.split(",|，");
		// Each id is trimmed but empty entries are kept, e.g. a,,b gives a, an empty string and b;
		// trailing empties are dropped by split.
		for (String appIdStr : appIdStrs) {
			appIds.add(appIdStr.trim());
		}

		return appIds;
	}

	/**
	 * <pre>
	 * 是否行程报销采用表格风格。
	 * </pre>
	 */
	public static boolean isEnableGridStyleInTripReimMob() {
		// Not read from this table; the style comes from the current user's system parameter and
		// must equal grid.
		return StringUtils.equals(SystemParamterUtil.getTripReimburseTypeByCurrentUser(), "grid");
	}

	/**
	 * 定额为 0非控，false，默认控
	 * 
	 * @return
	 */
	public static boolean quotaZeroIsCtrl() {
		String style = ErStdConfig.get("reimctl.quotaIsZero.noCtrl");
		// True only when the value is exactly false; absent or any other value gives false.
		boolean result = StringUtils.equals(style, "false");
		return result;
	}

	/**
	 * 撤销提交时，是否要设置发票状态为“未使用”
	 * 默认为true。
	 */
	public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
		String isSetStr = ErStdConfig.get("invoicecloud.isSetInvoiceStatusUnusedWhenUnsubmit");
		// Absent defaults to true; otherwise parsed with Boolean.parseBoolean.
		return StringUtils.isNotBlank(isSetStr) ? Boolean.parseBoolean(isSetStr) : true;
	}

	/**
	 * <pre>
	 *	 税差是否参与校验。
	 * </pre>
	 */
	public static boolean isTaxDifferenceValidate() {
		String isTaxDifferenceValidate = ErStdConfig.get("invoice.tax.difference");
		// Exact match on true; absent gives false.
		return StringUtils.equals("true", isTaxDifferenceValidate);
	}

	/**
	 * <pre>
	 * 	税差自动核销的容差值。
	 * </pre>
	 * 
	 * @return 配置的数值
	 */
	public static BigDecimal taxDifferenceClear() {
		String isTaxDifferenceValidate = ErStdConfig.get("invoice.tax.difference.clear");
		// Absent gives zero; a present value is trimmed and must be a valid decimal or BigDecimal
		// throws NumberFormatException.
		return StringUtils.isBlank(isTaxDifferenceValidate) ? BigDecimal.ZERO : new BigDecimal(isTaxDifferenceValidate.trim());
	}

	public static String taxShareType() {
		String taxShareType = ErStdConfig.get("invoicecloud.tax.distribution");
		// Defaults to 1 when absent; otherwise returned unparsed.
		return StringUtils.isBlank(taxShareType) ? "1" : taxShareType;
	}

	/**
	 * 定额查询配置，默认true
	 * 
	 * @return
	 */
	public static boolean standardQuotaQuery() {
		String standardQuotaQuery = ErStdConfig.get("Standardquotaquery");
		// Only the exact text false turns the query off; absent means true.
		return !StringUtils.equals("false", standardQuotaQuery);
	}

	/**
	 * 获取对接方式，默认"false"
	 * 
	 * @return
	 */
	public static String getDockingMode() {
		String dockingMode = ErStdConfig.get("invoicecloud.mobh5.dockingMode");
		// Absent gives the string false; a present value is returned trimmed but not validated.
		dockingMode = (dockingMode == null || StringUtils.isBlank(dockingMode)) ? "false" : dockingMode.trim();
		return dockingMode;
	}

	/**
	 * 获取发票包中微信卡包相关选项是否显示，默认"false"
	 * 
	 * @return
	 */
	public static String includeWechatCardInInvoicePackage() {
		String includeWechatCard = ErStdConfig.get("invoicecloud.mobh5.wechatCard");
		// Same handling as the docking mode: default false, otherwise trimmed text.
		includeWechatCard = (includeWechatCard == null || StringUtils.isBlank(includeWechatCard)) ? "false"
				: includeWechatCard.trim();
		return includeWechatCard;
	}

	/**
	 * <pre>
	 * 获取记录池抽检filter。
	 *   取值为 1 或 2，其他值按 0 处理。
	 * </pre>
	 */
	public static String getRecordPoolDrawFilter() {
		String value = ErStdConfig.get("record.pool.draw.filter");
		// Only 1 or 2 pass through; any other value, including absent, becomes 0.
		return (StringUtils.equals(value, "1") || StringUtils.equals(value, "2")) ? value : "0";
	}

	/**
	 * 获取协议
	 * 
	 * @return
	 */
	public static String getInvoiceIframeUrlProtocal() {
		String protocol = ErStdConfig.get("invoicecloud.httpOfIframUrl");
		protocol = StringUtils.defaultIfBlank(protocol, "https://").trim();

		// 但支持 http://
		return protocol;
	}

	/**
	 * <pre>
	 * 获取是否是 调用小程序进行引入发票进行二次验证。
	 * true or false
	 * 默认走小程序。
	 * </pre>
	 */
	public static Boolean isInvokeMiniProgramInImportInvoice() {
		String invokeMiniStr = ErStdConfig.get("invokeMiniProgram");

		// Absent defaults to TRUE; a present value is TRUE only if it is true in any case, so e.g.
		// yes gives FALSE.
		return (invokeMiniStr == null || StringUtils.isBlank(invokeMiniStr)) ? Boolean.TRUE : Boolean.valueOf(invokeMiniStr.trim());
	}

	/**
	 * <pre>
	 * 	查询 formId 对应的扩展 formId，未配置时返回原 formId。
	 * </pre>
	 */
	public static String getExtTripReimFormId(String formId) {
		// The form id itself is used as the config key, so the table maps form ids directly to
		// extended form ids.
		String extFormId = ErStdConfig.get(formId);
		return StringUtils.isBlank(extFormId) ? formId : extFormId;
	}

	/**
	 * 可抵扣的纳税人类型配置，默认 "all"
	 * 
	 * @return
	 */
	public static String getDeductibleOfTaxPayerType() {
		String deductibleOfTaxPayerType = ErStdConfig.get("deductible.of.tax.payer.type");
		// Defaults to all when absent; otherwise returned unparsed.
		return StringUtils.isBlank(deductibleOfTaxPayerType) ? "all" : deductibleOfTaxPayerType;
	}

	/**
	 * 科目合计金额差异容忍浮动值
	 * 
	 * @return
	 */
	public static BigDecimal getAccentryDiffRange() {
		String getAccentryDiffRange = ErStdConfig.get("accentryDiffRange");
		// Absent gives zero; a present value is trimmed and parsed as a BigDecimal.
		return StringUtils.isBlank(getAccentryDiffRange) ? BigDecimal.ZERO : new BigDecimal(getAccentryDiffRange.trim());
	}

	/**
	 * 票据回写冲销金额方式，取值 1 或 3，其他值默认为 2
	 * 
	 * @return
	 */
	public static Integer getPostBackTeype() {
		String postBackTeype = ErStdConfig.get("invoice.postback.offsetamount");
		// Only 1 or 3 are parsed; e.g. 3 gives 3, while 4 or an absent value gives 2.
		return (StringUtils.equals(postBackTeype, "3") || StringUtils.equals(postBackTeype, "1")) ? Integer.parseInt(postBackTeype) : 2;
	}

	/**
	 * 托管凭证实体公式类型
	 * 
	 * @return
	 */
	public static String getApproveTaxFormulaType() {
		return ErStdConfig.get("approvetax.formula");
	}

	/**
	 * <pre>
	 * 零金额发票是否生成行的配置参数。
	 * 
	 * 配置为 “1” 时返回 “1”，其他情况返回 “0”。
	 * </pre>
	 */
	public static String getInvoiceZeroAmountCreateItem() {
		String invoiceZeroAmountCreateItem = ErStdConfig.get("invoice.zeroamount.createitem");

		// Only the exact text 1 passes through; everything else yields 0.
		return StringUtils.equals(invoiceZeroAmountCreateItem, "1") ? invoiceZeroAmountCreateItem : "0";
	}

	/**
	 * PC是否显示发票模拟器，默认隐藏
	 * 
	 * @return
	 */
	public static boolean getShowImportInvoiceDataSimulatorPC() {
		String invoiceShowSimulator = ErStdConfig.get("invoice.show.simulator.pc");
		// Exact match on true, so the PC simulator is hidden unless enabled.
		return StringUtils.equals("true", invoiceShowSimulator);
	}

	/**
	 * 移动端是否显示发票模拟器，默认隐藏
	 * 
	 * @return
	 */
	public static boolean getShowImportInvoiceDataSimulatorMOB() {
		String invoiceShowSimulator = ErStdConfig.get("invoice.show.simulator.mob");
		// Exact match on true, so the mobile simulator is hidden unless enabled.
		return StringUtils.equals("true", invoiceShowSimulator);
	}
	
	/**
	 * 报销金额是否覆盖审核，默认false。
	 * @return
	 */
	public static boolean getIsCoverAuditForReimburseAmount() {
		String iscover = ErStdConfig.get("er_reimburseamount.iscover");
		// Absent defaults to false; otherwise parsed with Boolean.parseBoolean.
		return StringUtils.isBlank(iscover) ? false : Boolean.parseBoolean(iscover);
	}
	
	/**
	 * <pre>
	 *	复制分录数量，默认为 1。
	 * </pre>
	 */
	public static int getNumCopyAccountEntry() {
		String copyNum = ErStdConfig.get("iscopyaccountentry");
		// Absent gives 1; the value is not trimmed, so surrounding spaces cause
		// NumberFormatException.
		return StringUtils.isBlank(copyNum) ? 1 : Integer.parseInt(copyNum);
	}

	/**
	 * <pre>
	 * 取发票引入是否合计负数行。
	 * 
	 * true（默认合计）,
	 * false（不合计）。
	 * 
	 * </pre>
	 */
	public final static boolean getInvoicesCredits() {
		final String invoicesCredits = ErStdConfig.get("Invoices.credits");
		// Absent defaults to true; otherwise parsed with Boolean.parseBoolean.
		return StringUtils.isBlank(invoicesCredits) ? true : Boolean.parseBoolean(invoicesCredits);
	}
	
	/**
	 * <pre>
	 * 取费用发生时间值，未配置时取发票对应的默认值
	 * </pre>
	 */
	public final static Integer getExpenseDateValue() {
		final String expenseDate = ErStdConfig.get("ExpenseDateValue");
		
		// Absent falls back to the invoice constant; a present value must parse as an integer.
		return StringUtils.isBlank(expenseDate) ? StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE : Integer.parseInt(expenseDate);
	}

	/**
	 * <pre>
	 * 费用项目带出立项时的带出规则。
	 * 
	 * 默认值1.
	 * </pre>
	 */
	public static String getApplyprojectbillRelated() {
		String value = ErStdConfig.get("ApplyprojectbillRelated");
		// A present value is trimmed but not checked, so any text is returned as is.
		return value != null ? value.trim() : "1";
	}

	/**
	 * <pre>
	 * 取定额选择时，取哪个日期字段？？
	 * 1-发生时间
	 * 2-业务日期
	 * 
	 * 默认值：1
	 * </pre>
	 */
	public static String getQuotaDateField() {
		String quotaDateField = "expenseentryentity.happendate";

		// Only the exact text 2 switches to bizdate; any other value keeps the expense entry
		// happen date.
		if ("2".equals(ErStdConfig.get("quotaDateField"))) {
			quotaDateField = "bizdate";
		}
		return quotaDateField;
	}
	
	/**
	 * <pre>
	 * 框架合同下推公有合同 true 下推，false不推，默认不推。
	 * </pre>
	 * @return
	 */
	public static boolean getFrameworkcontractpushtopub() {
		String value = ErStdConfig.get("frameworkcontractpushtopub");
		// Exact match on true; absent means no push.
		return StringUtils.equals(value, "true");
	}
	
	/**
	 * <pre>
	 * 合同有效期的控制 true 控制，false不控，默认不控。
	 * </pre>
	 * @return
	 */
	public static boolean getContractDeadlineControl() {
		String value = ErStdConfig.get("contractdeadlinecontrol");
		// Exact match on true; absent means no control.
		return StringUtils.equals(value, "true");
	}
	
	/**
	 * <pre>
	 *    采购合同配置 true 使用，false不使用，默认不使用。
	 * </pre>
	 * @return
	 */
	public static boolean getPurcontractIscErcontract() {
		String value = ErStdConfig.get("isreserveiscclounm_contract");
		// Exact match on true; absent means not used.
		return StringUtils.equals(value, "true");
	}
	
	/**
	 * 影像上传发票时，是否上传到影像系统，默认是 到 影像系统。
	 * 
	 * @return
	 */
	public static boolean isSaveInvokeImage() {
		String value = ErStdConfig.get("saveInvokeImage");
		// Only the exact text false disables saving to the image system; absent means save.
		return StringUtils.equals(value, "false") ? false : true;
	}
	
	/**
	 * <pre>
	 * 报销单-【发票包所有发票】页签-是否显示绑定发票，默认true。
	 * </pre>
	 * @return
	 */
	public static boolean isShowBindingInvoice() {
		final String value = ErStdConfig.get("showBindingInvoice");
		// Only the exact text false hides bound invoices; absent means show.
		return !StringUtils.equals(value, "false");
	}

	/***
	 * <pre>
	 * 代表主机名/端口形式的代理设置。
	 * </pre>
	 */
	public static class ProxyAddr {
		/**
		 * Public final fields, set once by getHttpProxy from the parsed setting.
		 */
		public final String hostname;
		public final int port;

		public ProxyAddr(String hostname, int port) {
			super();
			this.hostname = hostname;
			this.port = port;
		}
	}
}
