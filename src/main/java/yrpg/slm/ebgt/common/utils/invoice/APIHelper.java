/*
 * Static helpers that link expense bills to the invoice cloud. getBillNoCachedInCloud builds a
 * bill's cloud key from its entity name and id. getTempInvoiceFiles uses that key and the org's
 * cloud config to fetch draft attachment data, and getTempInvoiceAttachments turns that data into
 * InvoiceAttachmentVo objects. putSerialNosToInvoiceCloudCache and the updateInvoiceStatus
 * overloads build a status request from a comma-separated serial list and hand it to
 * CommonInvoiceServiceImpl. getCacheToken and getToken supply access tokens, looked up per org in
 * the "er" app cache under "invoicetoken" plus the org id.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AfterSelectInvoice;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceAttachmentVo;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceVO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.QueryInvoiceDetailBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.QueryTemplateInvoiceFileAction;

public class APIHelper {

	/**
	 * 根据单据缓存在发票云的key 同步草稿单据发票附件
	 * @param dataEntity
	 * @return
	 */
	public static List<InvoiceAttachmentVo> getTempInvoiceAttachments(DynamicObject dataEntity, long orgId){
		// Starts empty so callers get an empty list, not null, when there is no entity or the
		// response has no data array.
		List<InvoiceAttachmentVo> attachments=new ArrayList<InvoiceAttachmentVo>(2);
		JSONObject returnData=getTempInvoiceFiles(dataEntity, orgId);
		if(returnData!=null&&StringUtils.equals("0000", returnData.getString("errcode"))){
			JSONArray attachmentJSonArray= returnData.getJSONArray("data");
			if(attachmentJSonArray==null){
				return attachments;
			}
			// Re-serializes the array and parses it into typed objects, matching JSON names to
			// InvoiceAttachmentVo fields.
			attachments=JSON.parseArray(attachmentJSonArray.toJSONString(), InvoiceAttachmentVo.class);
		}
		return attachments;
	}

	/**
	 * 发票信息log
	 */
	private static Log logger = LogFactory.getLog(APIHelper.class);

	/**
	 * 批量查发票信息
	 * @param queryBO 查询入参封装对象
	 * @return
	 * @throws Exception
	 */
	public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryBO) throws Exception {
		// Same as the two-argument form, with no AfterSelectInvoice plugin proxy.
		return queryInvoiceDetailBySerialNo(queryBO, (PluginProxy<AfterSelectInvoice>)null);

	}

	/**
	 * 批量查发票信息
	 * @param queryBO 查询入参封装对象
	 * @return
	 * @throws Exception
	 */
	public static List<InvoiceVO> queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws Exception {
		CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
		// With no CommonInvoiceService registered, an empty list is returned instead of an error,
		// so callers cannot tell this apart from no matches.
		if(commonInvoiceService == null){
			logger.info("【发票云】未找到CommonInvoiceService服务。");
			return new ArrayList<>();
		}

		List<InvoiceVO> result = commonInvoiceService.batchQueryInvoiceVosBySerialNos(queryBO, afterSelectInvoicePluginProxy);

		logger.info("【发票云】合并后查询到的发票信息为: " + JSONArray.toJSONString(result));
		return result;
	}


	/**
	 * 查询草稿单据的发票附件信息（发票下载链接等）
	 * 
	 * @param dataEntity
	 * @return
	 */
	public static JSONObject getTempInvoiceFiles(DynamicObject dataEntity, long orgId) {
		// 检查参数
		if (dataEntity == null) {
			logger.info("APIHelper_getInoviceFiles>>> [dataEntity is null]");
			return null;
		}
		// Gives a key such as er_dailyreimbursebill_123; this call may also assign an id to an
		// entity that has none yet.
		String expenseId = getBillNoCachedInCloud(dataEntity);
		if (StringUtils.isEmpty(expenseId)) {
			logger.info("APIHelper>>> expenseId 获取失败");
			return null;
		}
		DynamicObject applier = dataEntity.getDynamicObject("applier");
		// The applier id stays 0 when the bill has no applier.
		Long applierId = 0L;
		if (applier != null) {
			applierId = ErCommonUtils.getPk(applier);
		}
		// 同步附件前检查er_stdconfig配置。
		String attachmentUrl = KingdeeInvoiceCloudConfig.getInvoiceAttachmentAPIURL();
		// A missing URL is a hard error, unlike a null entity, which only returns null.
		if (StringUtils.isEmpty(attachmentUrl)) {
			logger.info("APIHelper>>> 同步发票附件：er_stdconfig 未配置发票云附件api地址");
			throw new KDBizException(ResManager.loadKDString("同步发票附件：er_stdconfig 未配置发票云附件api地址。",
					"APIHelper_23", "fi-er-business", new Object[0]));
		}

		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgId));
		// Either a missing config or a blank tax registration number stops the sync, and the
		// message includes the org id.
		if (config == null || StringUtils.isEmpty(config.getTaxRegnum())) {
			logger.info("APIHelper>>> 同步发票附件：组织: " + orgId + "未取到企业税号");
			String format = ResManager.loadKDString("同步发票附件：组织“%s”未取到企业税号。", "APIHelper_24", "fi-er-business",
					new Object[0]);
			throw new KDBizException(String.format(format, orgId));
		} else {
			try {

				QueryTemplateInvoiceFileAction queryInvoiceFileAction = new QueryTemplateInvoiceFileAction(orgId, attachmentUrl, expenseId, applierId);

				JSONObject result = JSON.parseObject(queryInvoiceFileAction.execute());
				logger.info("APIHelper>>> " + result);

				String errorCode = result.getString("errcode");
				// Only errcode 0000 returns the parsed response; any other code throws.
				if (StringUtils.equals("0000", errorCode)) {
					return result;
				} else {
					logger.info("APIHelper>>> 返回结果异常" + result);
					String format = ResManager.loadKDString("【发票云】发票云附件同步苍穹单据异常：调用查询附件接口返回结果异常：%s。",
							"APIHelper_26", "fi-er-business", new Object[0]);
					throw new KDBizException(String.format(format, result));
				}
			} catch (Exception e) {
				logger.error("APIHelper>>> : " + e);
				throw new KDBizException(ResManager.loadKDString(
						"发票云附件同步苍穹单据异常，请检查获取发票附件信息环境地址是否准确。", "APIHelper_27", "fi-er-business", new Object[0]));
			}
		}

	}

	/**
	 * Builds the cloud key entityName_id. SSC variants are first mapped to their normal bill
	 * names, so er_tripreimbursebill_ssc with id 42 gives er_tripreimbursebill_42, the same key as
	 * the normal bill.
	 */
	public static String getBillNoCachedInCloud(DynamicObject dataEntity) {
		String entityName = dataEntity.getDynamicObjectType().getName();
		entityName = sscBillToNormalBill.getOrDefault(entityName, entityName);
		// Without an id property, the key gets a fresh random suffix, so each call returns a
		// different key for the same entity.
		if (dataEntity.getDataEntityType().getProperties().get("id") == null) {
			String uid = UUID.randomUUID().toString().replace("-", "");
			logger.warn("entityName: " + entityName + ", 不存在id属性, 以uuid代替: " + uid);
			return entityName + "_" + uid;
		}
		Long id = dataEntity.getLong("id");
		// A null or zero id is replaced by a newly generated one that is written into the entity
		// object, so later calls on the same object give the same key.
		if (id == null || Objects.equal(id, 0L)) {
			id = ORM.create().genLongId(dataEntity.getDataEntityType());
			dataEntity.set("id", id);
		}
		return entityName + "_" + id;
	}

	/**
	 * 向发票云缓存中存储key和流水号信息，记录单据和发票的关系
	 *
	 * @param diskCacheKey
	 * @param serialNos
	 * @throws Exception
	 */
	public static void putSerialNosToInvoiceCloudCache(InvoiceCloudCfgBO config, String diskCacheKey,
													   Collection<String> serialNos) throws Exception {
		logger.info("将如下数据存储到发票云的缓存中>>>key:" + diskCacheKey + ", serialNos:" + serialNos);
		// The cache key is passed as both the bill id and the bill number, with status save. The
		// serial numbers are joined into one comma string, which updateInvoiceStatus splits again.
		updateInvoiceStatus(config, InvoiceStatusEnum.save, diskCacheKey, StringUtils.join(serialNos, ","), diskCacheKey);
	}

	/**
	 * Maps shared-service entity names to the normal bill names used in cloud keys; names not
	 * listed pass through unchanged.
	 */
	private static final Map<String, String> sscBillToNormalBill = new HashMap<>();

	static {
		sscBillToNormalBill.put("er_dailyreimbursebil_ssc", "er_dailyreimbursebill");
		sscBillToNormalBill.put("er_publicreimburse_ssc", "er_publicreimbursebill");
		sscBillToNormalBill.put("er_tripreimbursebill_ssc", "er_tripreimbursebill");
	}

	public static UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceCloudCfgBO invoiceCloudCfgBO,
																   InvoiceStatusEnum invoiceStatus, String billTypeAndId, String serialNo, String billNumber)
			throws Exception {
		UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = new UpdateInvoiceStatusRespParam();
		updateInvoiceStatusRespParam.setErrcode("0000");

		// Blank input becomes an empty string, so the split below yields no serial numbers instead
		// of failing on null.
		if (StringUtils.isBlank(serialNo)) {
			serialNo = "";
		}
		if (invoiceCloudCfgBO == null) {
			throw new KDBizException(
					ResManager.loadKDString("当前组织未启用发票云，请先配置发票云。", "APIHelper_22", "fi-er-business", new Object[0]));
		}
		// Splits on commas and drops blank pieces, so "A,,B, " gives [A, B]; order is kept and
		// duplicates are not removed.
		List<String> serialNoSet = Arrays.stream(serialNo.split(",")).filter(s -> StringUtils.isNotBlank(s))
				.collect(Collectors.toList());
		UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
		request.setBillId(billTypeAndId);
		request.setBillNumber(billNumber);
		request.setInvoiceStatus(invoiceStatus);
		request.setSerialNos(serialNoSet);
		final List<AWSInvoiceData> awsInvoiceDatas = Lists.newArrayListWithExpectedSize(request.getSerialNos().size());

		for (String sNo : serialNoSet) {
			// Each serial number gets its own AWSInvoiceData with only serialNo set.
			final AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
			awsInvoiceData.setSerialNo(sNo);
			awsInvoiceDatas.add(awsInvoiceData);
		}
		request.setInvoiceData(awsInvoiceDatas);
		// The tax number, ticket parameters and invoice org all come from the org's cloud config,
		// which was checked for null above.
		request.setTaxRegNum(invoiceCloudCfgBO.getTaxRegnum());
		request.setTicketParam(invoiceCloudCfgBO.genTicketParam());
		request.setOrgId(invoiceCloudCfgBO.getInvoiceOrgId());
		return updateInvoiceStatus(request);

	}

	/**
	 * 向发票云发送发票状态更新
	 *
	 * @param request
	 * @return
	 */
	public static UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request)
			throws Exception {

		UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = new UpdateInvoiceStatusRespParam();
		updateInvoiceStatusRespParam.setErrcode("0000");

		CommonInvoiceServiceImpl commonInvoiceServiceImpl = InvoiceServiceFactory
				.getSingletonService(CommonInvoiceServiceImpl.class);
		// Without the service, nothing is sent and a response with errcode 0000 is returned, which
		// callers read as the success code.
		if (commonInvoiceServiceImpl == null) {
			logger.info("【发票云】未找到CommonInvoiceService服务。");
			return updateInvoiceStatusRespParam;
		}

		updateInvoiceStatusRespParam = commonInvoiceServiceImpl.updateInvoiceStatus(request);
		return updateInvoiceStatusRespParam;
	}

	/**
	 * 从缓存中获取token
	 *
	 * @param orgId        报账主体id
	 * @param needRefresh  是否需要强制刷新
	 * @return token
	 */
	public static String getCacheToken(Long orgId, boolean needRefresh) throws KDBizException {

		// Removing the entry first forces the lookup below to miss, so a new token is requested.
		if (needRefresh) {
			AppCache.get("er").remove("invoicetoken" + orgId);
		}

		//从缓存获取
		String token = AppCache.get("er").get("invoicetoken" + orgId, String.class);
		if (StringUtils.isNotEmpty(token)) {
			logger.info("【发票云】从缓存中获取token");
			return token;
		}
		//从发票云获取
		try {
			token = getToken(orgId);
			return token;
		} catch (Exception e) {
			logger.error(e);
			//只针对缓存token
			if (StringUtils.isNotEmpty(token)) {
				logger.info("【发票云】缓存token ");
				AppCache.get("er").put("invoicetoken" + orgId, token);
				return token;
			} else {
				//此时是token为空，获取新token失败，转化为报账异常，直接阻断流程进行
				if (e != null) {
					// When the fetch fails, the error is rethrown as KDBizException carrying the
					// original exception's text.
					throw new KDBizException(e.toString());
				}
			}
		}
		return token;
	}

	/**
	 * 【发票云】获取token
	 * @param orgId
	 * @return
	 */
	public static String getToken(Long orgId) {
		//获取内网模式参数
		if (ErStdConfig.getBoolean("intranet")) {
			//内网场景下不需要调用发票云的token接口
			return "whatever";
		}
		// Outside intranet mode, the token comes from TokenAction. Only errcode 0000 counts as
		// success, and the token is then read from access_token.
		TokenAction tokenAction = new TokenAction(orgId);
		String rawResponse = tokenAction.execute();
		Map response = Er.jsonToObj(rawResponse, Map.class);
		if (null != response && response.get("errcode") != null &&
				response.get("errcode").toString().equals("0000")) {
			logger.info("【调用发票云】获取token成功");
			String token = (String) response.get("access_token");
			return token;
		}
		// The failure message includes the org id and the response's description, or null when the
		// response could not be parsed into a map.
		String description = null;
		if (null != response) {
			description = String.valueOf(response.get("description"));
		}
		throw new KDBizException(String.format(
				ResManager.loadKDString("获取token失败。公司ID：%1$s，失败原因：%2$s", "APIHelper_29", "fi-er-business", new Object[0]),
				orgId.toString(), description));
	}
}
