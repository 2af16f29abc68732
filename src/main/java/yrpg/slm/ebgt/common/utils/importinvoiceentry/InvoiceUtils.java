/*
 * Validates reimbursement bills against their attached invoices and looks up which invoice rows
 * are linked to which expense detail rows. Links are rebuilt on each call from two entry
 * collections: the automatic table invoiceitementry and the manual table yrpg_realaffiliations.
 * getInvoiceItemColl turns each table into a map from an id to a set of ids, and split detail rows
 * inherit their parent row's set. The amount checks sum the linked detail rows and the linked
 * invoice rows, then report any excess. checkBuyerNameAndTaxNo compares the buyer title and tax
 * number of VAT invoices with the organization's invoice-cloud configuration, and
 * refreshTaxAmountShare runs the amount check before it writes tax rate and tax amount onto detail
 * rows. Most operations exist once for a live IDataModel and once for a DynamicObject, both at top
 * level and inside the BillEntityType enum.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Objects;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.InvoiceTitleTax;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.ItemInvoiceRelationEnum;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.InvoiceFrom;

/**
 * Holds no instance state: every member is static, and the only shared data are the constant sets,
 * the control-level codes and the logger.
 */
public class InvoiceUtils {

    /**
     * 校验发票抬头和税号
     *
     * @param bill
     * @param orgId
     * @param invoiceOrg
     * @param isTipsBeforeSubmit
     *            提交前提示=true
     * @return
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, DynamicObject invoiceOrg, boolean isTipsBeforeSubmit) {
        // Collects user-facing messages instead of throwing, so an empty list means nothing to
        // report. isTipsBeforeSubmit decides which control level counts. When true, only items set
        // to ONLY_SUGGEST are shown; when false, only items set to STRICT_CONTROL are shown. The
        // same configuration therefore gives advisory tips before submit and blocking messages at
        // submit.
        List<String> resultList = Lists.newArrayList();
        DynamicObjectCollection invoiceEntries = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntries == null || invoiceEntries.isEmpty()) {
            // 发票分录为空
            return resultList;
        }

        // True when the entry type has no invoicefrom property at all. The filter below treats
        // such rows as invoice-cloud rows, so bills without that field still take part in the
        // serial-number checks.
        Function<DynamicObject, Boolean> notProperty = e -> e.getDataEntityType().getProperties().get("invoicefrom") == null;

        // Keeps the serial numbers of cloud-imported rows and drops blanks. Repeats are kept on
        // purpose, because the loop below relies on them to detect duplicate invoices.
        List<String> serialNos = invoiceEntries.stream().filter(
                invoiceEntry -> (notProperty.apply(invoiceEntry) || (!notProperty.apply(invoiceEntry)
                        && StringUtils.equals(invoiceEntry.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue())))
        )
                .map(invoiceEntry -> invoiceEntry.getString("serialno")).filter(StringUtils::isNotBlank).collect(Collectors.toList());

        // The configuration is looked up per organization; null means the organization has no
        // invoice-cloud setup.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        log.info("校验发票抬头和税号 发票云配置:" + config);
        if (config == null) {
            // 该组织无发票云配置
            if (!isTipsBeforeSubmit && !serialNos.isEmpty()) {
                // 含有发票云导入的发票，未启用则不允许提交
                String fmt = ResManager.loadKDString("该单据含有发票云导入的发票，但当前组织（%1$s）未启用发票云配置，无法提交。",
                        "BillSavePlugin_9", "fi-er-opplugin");
                // The display name falls back to orgId as text when invoiceOrg is null, has no
                // name property, or has a blank name, because defaultIfBlank replaces the empty
                // string used here.
                String name = invoiceOrg != null && invoiceOrg.getDataEntityType().getProperties().get("name") != null ?
                        invoiceOrg.getString("name") : "";
                resultList.add(String.format(fmt, StringUtils.defaultIfBlank(name, orgId.toString())));
            }

            // Without a configuration, no title, tax or check-status comparison can run. Only the
            // submit-blocking message above is returned, and only if one was added.
            return resultList;
        }

        log.info("【发票云】提交校验 发票序列号：" + serialNos);
        // Finds duplicates in one pass: the first occurrence goes into set and every later
        // occurrence goes into dup. For example, [S1, S2, S1, S1] gives set {S1, S2} and dup {S1}.
        Set<String> set = new HashSet<>(serialNos.size());
        Set<String> dup = new HashSet<>(1);
        for (String temp : serialNos) {
            if (set.contains(temp)) {
                dup.add(temp);
            } else {
                set.add(temp);
            }
        }

        // Duplicates are reported only at submit time; in tips-before-submit mode they produce no
        // message.
        if (!isTipsBeforeSubmit && dup.size() > 0) {
            // Invoice numbers of the cloud rows are split into first and repeated occurrences the
            // same way as the serial numbers, because the message should show numbers the user can
            // recognize.
            List<String> invoiceNos = invoiceEntries.stream().filter(i -> StringUtils.equals(i.getString("invoicefrom"),
                    InvoiceFrom.InvoiceCloud.getValue())).map(i -> i.getString("invoiceno")).filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());
            Set<String> invoiceNoSet = new HashSet<>(invoiceNos.size());
            Set<String> dupInvoiceNos = new HashSet<>(1);
            for (String temp : invoiceNos) {
                if (invoiceNoSet.contains(temp)) {
                    dupInvoiceNos.add(temp);
                } else {
                    invoiceNoSet.add(temp);
                }
            }
            // 重复发票提示
            String sameNameCtrl = ResManager.loadKDString("该单据发票分录存在重复发票（%1$s），请删除重复发票。", "BillSavePlugin_10", "fi-er-opplugin");
            // When the invoice numbers show no repeat, for example because rows with equal serial
            // numbers carry blank numbers, the duplicate serial numbers are listed instead. The
            // values come from hash sets, so the joined list has no fixed order.
            resultList.add(String.format(sameNameCtrl, String.join(",", dupInvoiceNos.size() > 0 ? dupInvoiceNos : dup)));
        }

        // Each configuration item holds a control-level code. The code is compared
        // case-insensitively with STRICT_CONTROL, ONLY_SUGGEST and NO_CONTROL.
        String reimedCtrl = config.getReimedCi();
        String sameTaxNoCtrl = config.getTaxNumNotMatchCi();
        String sameTitleCtrl = config.getNameNotMatchCi();
        String sameNameCtrl = config.getBuyerNameLessEqual5Ci();
        String checkPassCtrl = config.getCheckNotPassCi();
        // Returns early only when all five items are NO_CONTROL. One controlled item is enough to
        // make the code scan the invoice entries.
        boolean allNoControl = NO_CONTROL.equalsIgnoreCase(reimedCtrl) && NO_CONTROL.equalsIgnoreCase(sameTaxNoCtrl) &&
                NO_CONTROL.equalsIgnoreCase(sameTitleCtrl) && NO_CONTROL.equalsIgnoreCase(sameNameCtrl) && NO_CONTROL.equalsIgnoreCase(checkPassCtrl);
        if (allNoControl) {
            // 所有控制项均不控制，不做校验
            return resultList;
        }

        boolean isShowReimed = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(reimedCtrl) : STRICT_CONTROL.equalsIgnoreCase(reimedCtrl);
        // 重复报销控制  暂不做校验
        boolean isShowTaxNo = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTaxNoCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTaxNoCtrl);
        boolean isShowName  = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameTitleCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameTitleCtrl);
        boolean isShowPerson = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(sameNameCtrl) : STRICT_CONTROL.equalsIgnoreCase(sameNameCtrl);
        boolean checkNotPassCi = isTipsBeforeSubmit ? ONLY_SUGGEST.equalsIgnoreCase(checkPassCtrl) : STRICT_CONTROL.equalsIgnoreCase(checkPassCtrl);

        // Keeps one set per message kind, filled with invoice numbers, so an invoice number
        // repeated across rows appears once in its message.
        Set<String> invoiceCodePersonList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeNameList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeTaxList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> invoiceCodeNameTaxList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        Set<String> checkNotPassList = Sets.newHashSetWithExpectedSize(invoiceEntries.size());
        // Checks once on the entry type whether ie_validatest exists, so the check-status field is
        // read only on bills whose entries define it.
        boolean hasValidatestProp = invoiceEntries.getDynamicObjectType().getProperty("ie_validatest") != null;
        for (DynamicObject invoice : invoiceEntries) {
            String invoiceType = invoice.getString("invoicetype");
            // Only rows whose invoicetype is in VATINVOICE are examined. Other invoice types get
            // no title, tax-number or check-status message.
            if (VATINVOICE.contains(invoiceType)) {
                String invoiceCode = invoice.getString("invoiceno");
                String personalInvoice = invoice.getString("personalinvoice");
                // A personalinvoice value of "1" marks a personal invoice. Such an invoice is
                // judged only by the person control and skips the company title and tax-number
                // comparison.
                if (StringUtils.equals(personalInvoice, "1")) {
                    // 个人
                    if (isShowPerson && !NO_CONTROL.equalsIgnoreCase(sameNameCtrl)) {
                        invoiceCodePersonList.add(invoiceCode);
                    }
                } else {
                    // 非个人
                    List<InvoiceTitleTax> titleTaxList = config.getTitleTaxList();
                    // Defaults to true so that a disabled name check never counts as a mismatch;
                    // sameTaxNo below follows the same rule.
                    boolean sameName = true;
                    if (isShowName) {
                        String buyerName = invoice.getString("buyerorgname");
                        // Half-width brackets become full-width and spaces are removed before the
                        // comparison. For example, "ACME (Beijing) Ltd" becomes
                        // "ACME（Beijing）Ltd". Configured firm names are compared exactly, so they
                        // only match when written in that normalized form.
                        buyerName = buyerName.replaceAll("\\(", "（").replaceAll("\\)", "）");
                        buyerName = buyerName.replaceAll(" ", "");
                        // buyerName is reassigned above, so an effectively final copy is needed
                        // for use inside the lambda.
                        String finalBuyerName = buyerName;
                        // A match with any configured title counts. Title and tax number are
                        // matched independently against the whole list, not as a pair from the
                        // same configured company.
                        sameName = titleTaxList.stream().anyMatch(t -> StringUtils.equals(finalBuyerName, t.getFirmName()));
                    }
                    boolean sameTaxNo = true;
                    if (isShowTaxNo) {
                        String buyerTaxNo = invoice.getString("buyertaxno");
                        sameTaxNo = titleTaxList.stream().anyMatch(t -> StringUtils.equals(buyerTaxNo, t.getTaxRegNum()));
                    }
                    // Each company invoice lands in at most one list. When both values mismatch it
                    // goes to the combined list; otherwise a tax-only mismatch goes to the tax
                    // list and a name-only mismatch goes to the name list.
                    if (!sameTaxNo && !sameName){
                        invoiceCodeNameTaxList.add(invoiceCode);
                    } else if (!sameTaxNo) {
                        invoiceCodeTaxList.add(invoiceCode);
                    } else if (!sameName) {
                        invoiceCodeNameList.add(invoiceCode);
                    }
                }
                // 查验不通过且需要控制时，加入结果集合
                if (hasValidatestProp && checkNotPassCi && StringUtils.equals(invoice.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue())) {
                    checkNotPassList.add(invoiceCode);
                }
            }
        }

        // Builds the suffix for every message: a comma plus the "not allowed to submit" text at
        // submit time. Before submit the suffix is emptied so the wording stays advisory.
        String submitTips = ResManager.loadKDString("不允许提交。", "InvoiceUtils_10", "fi-er-business");
        submitTips = String.format(",%s", submitTips);
        if (isTipsBeforeSubmit) {
            // 提交前提示
            submitTips = "";
        }
        // Messages are added in a fixed order: title and tax number together, title only, tax
        // number only, personal invoices, failed checks. Invoice numbers are joined with a
        // full-width comma.
        if (!invoiceCodeNameTaxList.isEmpty()) {
            String checkNotPassTips = ResManager.loadKDString("发票：%1$s的抬头税号与企业的名称税号不一致%2$s", "InvoiceUtils_16", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", invoiceCodeNameTaxList), submitTips));
        }
        if (!invoiceCodeNameList.isEmpty()) {
            String checkNotPassTips = ResManager.loadKDString("发票：%1$s抬头与企业名称不一致%2$s", "InvoiceUtils_19", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", invoiceCodeNameList), submitTips));
        }
        if (!invoiceCodeTaxList.isEmpty()) {
            String checkNotPassTips = ResManager.loadKDString("发票：%1$s税号与企业税号不一致%2$s", "InvoiceUtils_21", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", invoiceCodeTaxList), submitTips));
        }
        if (!invoiceCodePersonList.isEmpty()) {
            String checkNotPassTips = ResManager.loadKDString("个人发票：%1$s抬头与企业名称不一致%2$s", "InvoiceUtils_20", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", invoiceCodePersonList), submitTips));
        }
        if (!checkNotPassList.isEmpty()) {
            // 发票分录存在查验不通过的发票
            String checkNotPassTips = ResManager.loadKDString("发票：%1$s查验不通过%2$s", "InvoiceUtils_17", "fi-er-business");
            resultList.add(String.format(checkNotPassTips, String.join("，", checkNotPassList), submitTips));
        }

        return resultList;
    }

    /**
     * 校验单据发票金额
     *
     * @param bill
     * @param type
     * @return
     */
    public static <T> List<String> checkAmount(T bill, InvoiceUtils.BillEntityType type) {
        // Chooses the overload by runtime type; both branches check the amountKey of type. Any
        // other object returns an empty list, meaning no check is made.
        if (bill instanceof IDataModel) {
            return checkKeyAmount((IDataModel) bill, type, type.getAmountKey(),
                    ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
        } else if (bill instanceof DynamicObject) {
            return checkKeyAmount((DynamicObject) bill, type, type.getAmountKey(),
                    ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * 报销单据分录中所有票据控制的值都不能超过发票的金额
     *
     * @param bill
     * @param key
     * @return
     */
    public static List<String> checkKeyAmount(DynamicObject bill, InvoiceUtils.BillEntityType type, String key, String keyName) {
        List<String> resultList = Lists.newArrayList();
        DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
        // A bill with no invoice rows is not checked at all, so an expense without invoices never
        // reports an excess here.
        if (invoiceEntry.isEmpty()) {
            return resultList;
        }

        // Sums the key field over detail rows linked to any invoice, whether the link is automatic
        // or manual.
        Map<String, BigDecimal> itemMap = BillEntityType.itemOfInvoice(bill, type, Sets.newHashSet(key));
        // Sums totalamount over the invoice rows that appear in any link to a detail row.
        Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("totalamount"));
        BigDecimal itemAmount = itemMap.get(key);
        BigDecimal invoiceAmount = invoiceMap.get("totalamount");
        log.info("单据编号：" + bill.getString("billno") + "， 费用" + key + "总和： " + itemAmount + "， 发票报销金额总和：" + invoiceAmount);
        // A positive difference means the linked expenses exceed the linked invoices. For example,
        // items 1200.125 and invoices 1000 give 200.125. With amtprecision 2 and HALF_EVEN
        // rounding this is shown as the sign followed by 200.12.
        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);
        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,sign,amtprecision";
        // The cached bd_currency record with id 1 supplies only the symbol and the number of
        // decimal places for the message. No currency field of the bill is read here.
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[] { queryFilter });
        // 获取币别符号
        String sign = currency.getString("sign");
        // 取小数位数
        int amtprecision = currency.getInt("amtprecision");
        // keyName is placed in front of the localized "exceeds invoice amount %s" text, so the %s
        // receives the sign and the rounded difference.
        StringBuilder sb = new StringBuilder(keyName).append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business"));
        if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultList.add(String.format(sb.toString(), sign + differAmount.setScale(amtprecision, RoundingMode.HALF_EVEN)));
        }
        return resultList;
    }

    /**
     * 获取公共业务单据所选发票的值
     *
     * @param bill
     * @param type
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> invoiceInfo(DynamicObject bill, InvoiceUtils.BillEntityType type, Set<String> keys) {
        // Only the value sets of both maps, the invoice row ids, are used. They are merged into
        // one set so that an invoice linked both automatically and manually is counted once.
        Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        invoiceAndItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        Map<String, BigDecimal> invoiceMap = BillEntityType.getInvoiceValue(bill, invoiceItemEntryIds, keys);
        return invoiceMap;
    }

    /**
     * 报销单据分录中所有票据控制的值都不能超过发票的金额
     *
     * @param model
     * @param key
     * @return
     */
    public static List<String> checkKeyAmount(IDataModel model, InvoiceUtils.BillEntityType type, String key, String keyName) {
        // Unlike the DynamicObject overload, this one has no shortcut for a bill without invoices.
        // With no links both sums are zero, the difference is zero, and no message is added.
        List<String> resultList = Lists.newArrayList();
        Map<String, BigDecimal> itemMap = BillEntityType.itemOfInvoice(model, type, Sets.newHashSet(key));
        Map<String, BigDecimal> invoiceMap = invoiceInfo(model, type, Sets.newHashSet("totalamount"));
        BigDecimal itemAmount = itemMap.get(key);
        BigDecimal invoiceAmount = invoiceMap.get("totalamount");
        log.info("单据编号：" + model.getValue("billno") + "， 费用" + key + "总和： " + itemAmount + "， 发票报销金额总和：" + invoiceAmount);
        BigDecimal differAmount = itemAmount.subtract(invoiceAmount);
        QFilter queryFilter = new QFilter("id", "=", 1);
        String selectPropties = "id,sign,amtprecision";
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[] { queryFilter });
        // 获取币别符号
        String sign = currency.getString("sign");
        // 取小数位数
        int amtprecision = currency.getInt("amtprecision");
        StringBuilder sb = new StringBuilder(keyName).append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business"));
        if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultList.add(String.format(sb.toString(), sign + differAmount.setScale(amtprecision, RoundingMode.HALF_EVEN)));
        }
        return resultList;
    }

    /**
     * 获取公共业务单据所选发票的值
     *
     * @param model
     * @param type
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> invoiceInfo(IDataModel model, InvoiceUtils.BillEntityType type, Set<String> keys) {
        // Same union of invoice ids as the DynamicObject overload, read from the live model.
        Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(model);
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
        Set<Long> invoiceItemEntryIds = Sets.newHashSet();
        invoiceItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        invoiceAndItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
        Map<String, BigDecimal> invoiceMap = BillEntityType.getInvoiceValue(model, invoiceItemEntryIds, keys);
        return invoiceMap;
    }

    /**
     * 获取非自动匹配的发票和明细的对应关系
     *
     * @param model
     * @return
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(IDataModel model) {
        // Reads the manual relation rows, keyed by yrpg_exryid with yrpg_invoid values. Callers
        // use the keys as detail row ids and the values as invoiceentry row ids.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(model, "yrpg_realaffiliations", "yrpg_exryid", "yrpg_invoid");
        return invoiceAndItemMap;
    }

    /**
     * 获取自动匹配 发票和费用单据行关联关系
     *
     * @param model
     * @return
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(IDataModel model) {
        // Reads the automatic link rows, keyed by yrpg_itementryid with invoiceheadentryid values.
        // An empty map is returned before any split-row work is done.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(model, "invoiceitementry", "yrpg_itementryid", "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        // 拆分行沿用父行关联的发票
        // 获取出差报销单 分录信息
        IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        final DynamicObjectCollection entryEntity;
        if (tripEntryProp != null) {
            if ("1".equals(model.getValue("billkind"))) {
                entryEntity = model.getEntryEntity("entryentity");
            } else {
                entryEntity = null;
            }
        } else if (expenseEntryProp != null) {
            // 获取日常报销单 分录信息
            entryEntity = model.getEntryEntity("yrpg_ebgt_authenticity");
        } else {
            entryEntity = null;
        }
        // A split row flagged invoicefromparent, whose splitline equals a mapped parent id,
        // receives the parent's set. The same Set instance is stored, so parent and split row
        // share it. For example, {100:{9}} plus split row 200 with splitline "100" gives {100:{9},
        // 200:{9}}.
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            invoiceItemMap.forEach((key, value) -> {
                // Every row flagged invoicefromparent must have a numeric splitline, because
                // Long.parseLong throws NumberFormatException on any other text.
                entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent")
                                && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long)obj.getPkValue())
                        .forEach(pkValue -> splitLine.put(pkValue, value));
            });
            // Split entries are collected in a separate map and added only after forEach has
            // finished, so invoiceItemMap is not changed while it is being iterated.
            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }

        return invoiceItemMap;
    }

    /**
     * 删除发票中的符号
     *
     * @param name
     * @return
     */
    public static String removeSign(String name) {
        // Deletes every string in SIGNS from name in turn. StringUtils.replace returns null when
        // name is null, so a null name stays null.
        for (String sign : SIGNS) {
            name = StringUtils.replace(name, sign, "");
        }
        return name;
    }

    /**
     * 获取费用行关联的发票
     *
     * @param dataModel
     * @param expenseId
     * @return
     */
    public static Set<Long> mapInvoiceSetCache(IDataModel dataModel, Long expenseId) {
        // The result is always a new set, so callers can change it without touching the cached map
        // it was filled from.
        Set<Long> invoiceSet = Sets.newHashSet();
        // 自动匹配开关固定为关闭
        Boolean autoInvoice = false;
        if (autoInvoice) {
            Map<Long, Set<Long>> autoInvoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo");
            Set<Long> autoInvoiceSet = autoInvoiceItemMap.get(expenseId);
            if (autoInvoiceSet != null) {
                invoiceSet.addAll(autoInvoiceSet);
            }
        } else {
            // With autoInvoice fixed to false, the lookup reads only the manual map. InvoiceUtils2
            // supplies that map under the cache key "nonAutoMapInvoiceMappingInfo".
            Map<Long, Set<Long>> autoInvoiceItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo");
            // An expenseId that has no relations yields an empty set, not null.
            Set<Long> autoInvoiceSet = autoInvoiceItemMap.get(expenseId);
            if (autoInvoiceSet != null) {
                invoiceSet.addAll(autoInvoiceSet);
            }
        }
        return invoiceSet;
    }

    /**
     * 获取发票和明细的关系
     *  @param bill
     * @param entryKey
     * @param key
     * @param value
     */
    public static Map<Long, Set<Long>> getInvoiceItemColl(IDataModel bill, String entryKey, String key, String value) {
        // Groups the rows of entryKey by the id in field key, collecting the ids in field value
        // into sets. Rows with key 0 are skipped, while a value of 0 is kept. For example, rows
        // (5,9), (5,10), (0,11), (6,9) give {5:{9,10}, 6:{9}}.
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
        DynamicObjectCollection invoiceItemColl = bill.getEntryEntity(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if (keyId != 0L) {
                Long valueId = entry.getLong(value);
                Set<Long> valueIds = invoiceItemMap.get(keyId);
                if (valueIds == null) {
                    valueIds = Sets.newHashSet();
                    invoiceItemMap.put(keyId, valueIds);
                }
                valueIds.add(valueId);
            }
        }
        return invoiceItemMap;
    }

    /**
     * 报销单据类型实体枚举
     */
    public static enum BillEntityType {
        /** 差旅报销 **/
        TripReimburse("er_tripreimbursebill", "yrpg_ebgt_authenticity", "yrpg_ebgt_realexattot"),
        /** 日常报销单 **/
        DailyReimburse("er_dailyreimbursebill", "yrpg_ebgt_authenticity", "yrpg_ebgt_realexattot"),
        /** 公共费用报销 **/
        PublicReimburse("er_publicreimbursebill", "yrpg_ebgt_authenticity", "yrpg_ebgt_realexattot"),
        /** 对公结算 **/
        CheckingPayBill("er_checkingpaybill", "yrpg_ebgt_authenticity", "yrpg_ebgt_realexattot");

        // 单据编码
        private String entityId;
        // 报销单据分录的key
        private String itemKey;
        // 报销单据金额的key
        private String amountKey;

        /**
         * 获取自动匹配的发票和明细的对应关系
         *
         * @param bill
         * @return
         */
        public static Map<Long, Set<Long>> autoMapInvoiceItemMappingInfo(DynamicObject bill) {
            // Differs from autoMapInvoiceMappingInfo only in the value field. It collects the id
            // of each invoiceitementry row instead of invoiceheadentryid, so its values are
            // link-row ids.
            Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "yrpg_itementryid", "id");
            if (invoiceItemMap.isEmpty()) {
                return invoiceItemMap;
            }
            // 获取出差报销单 分录信息
            IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            Map<Long, Set<Long>> splitLine = new HashMap<>();
            final DynamicObjectCollection entryEntity;
            if (tripEntryProp != null) {
                if ("1".equals(bill.getString("billkind"))) {
                    // Reads entryentity of the first tripentry row only. A bill with billkind "1"
                    // therefore needs at least one trip row, and split rows under later trip rows
                    // are not scanned.
                    entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                // 获取日常报销单 分录信息
                entryEntity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }
            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                invoiceItemMap.forEach((key, value) -> {
                    entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent")
                                    && key.longValue() == Long.parseLong(obj.getString("splitline")))
                            .map(obj -> (Long)obj.getPkValue())
                            .forEach(pkValue -> splitLine.put(pkValue, value));
                });
                if (!splitLine.isEmpty()) {
                    invoiceItemMap.putAll(splitLine);
                }
            }
            return invoiceItemMap;
        }

        /**
         * 校验单据发票金额
         *
         * @param bill
         * @param type
         * @return
         */
        public static <T> List<String> checkAmount(T bill, InvoiceUtils.BillEntityType type) {
            // Same dispatch as InvoiceUtils.checkAmount, but it calls the enum's own
            // checkKeyAmount overloads.
            if (bill instanceof IDataModel) {
                return checkKeyAmount((IDataModel) bill, type, type.getAmountKey(),
                        ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
            } else if (bill instanceof DynamicObject) {
                return checkKeyAmount((DynamicObject) bill, type, type.getAmountKey(),
                        ResManager.loadKDString("报销金额", "InvoiceUtils_2", "fi-er-business"));
            } else {
                return new ArrayList<String>();
            }
        }

        /**
         * 获取关联了发票的明细的值
         *
         * @param model
         * @param type
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> itemOfInvoice(IDataModel model, BillEntityType type, Set<String> keys) {
            // 获取自动匹配的发票和明细的对应关系
            Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(model);
            // 获取手工关联的发票和明细的对应关系
            Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
            // The keys of both maps are detail row ids. Taking their union means a row linked both
            // ways is summed only once.
            Set<Long> itemIds = Sets.newHashSet();
            itemIds.addAll(invoiceItemMap.keySet());
            itemIds.addAll(invoiceAndItemMap.keySet());
            Map<String, BigDecimal> itemMap = getItemValue(model, itemIds, type, keys);
            return itemMap;
        }

        /**
         * 获取公共业务单据的明细值
         *
         * @param model
         * @param idSet
         * @param type
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> getItemValue(IDataModel model, Set<Long> idSet, InvoiceUtils.BillEntityType type, Set<String> keys) {
            // Trip bills nest detail rows under every tripentry row, and those rows are gathered
            // from all parents. Other bill types read the top-level entry named by itemKey.
            Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
            List<DynamicObject> itemColl = Lists.newArrayList();
            if (type == InvoiceUtils.BillEntityType.TripReimburse) {
                DynamicObjectCollection tripColl = model.getEntryEntity("tripentry");
                for (DynamicObject tripItem : tripColl) {
                    DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                    if (!items.isEmpty()) {
                        itemColl.addAll(items.stream().collect(Collectors.toList()));
                    }
                }
            } else {
                itemColl = model.getEntryEntity(type.getItemKey()).stream().collect(Collectors.toList());
            }
            // Every requested key gets an entry, zero when no row matches, so callers can use the
            // result of get(key) without a null check.
            for (String key : keys) {
                BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                itemMap.put(key, value);
            }
            return itemMap;
        }

        /**
         * 报销单据分录中所有票据控制的值都不能超过发票的金额
         *
         * @param model
         * @param key
         * @return
         */
        public static List<String> checkKeyAmount(IDataModel model, InvoiceUtils.BillEntityType type, String key, String keyName) {
            // Same computation as the top-level IDataModel overload, built on the enum's own
            // helpers; it has no shortcut for a bill without invoices.
            List<String> resultList = Lists.newArrayList();
            Map<String, BigDecimal> itemMap = BillEntityType.itemOfInvoice(model, type, Sets.newHashSet(key));
            Map<String, BigDecimal> invoiceMap = invoiceInfo(model, type, Sets.newHashSet("totalamount"));
            BigDecimal itemAmount = itemMap.get(key);
            BigDecimal invoiceAmount = invoiceMap.get("totalamount");
            log.info("单据编号：" + model.getValue("billno") + "， 费用" + key + "总和： " + itemAmount + "， 发票报销金额总和：" + invoiceAmount);
            BigDecimal differAmount = itemAmount.subtract(invoiceAmount);
            QFilter queryFilter = new QFilter("id", "=", 1);
            String selectPropties = "id,sign,amtprecision";
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[] { queryFilter });
            // 获取币别符号
            String sign = currency.getString("sign");
            // 取小数位数
            int amtprecision = currency.getInt("amtprecision");
            StringBuilder sb = new StringBuilder(keyName).append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business"));
            if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
                resultList.add(String.format(sb.toString(), sign + differAmount.setScale(amtprecision, RoundingMode.HALF_EVEN)));
            }
            return resultList;
        }

        /**
         * 获取公共业务单据所选发票的值
         *
         * @param model
         * @param type
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> invoiceInfo(IDataModel model, InvoiceUtils.BillEntityType type, Set<String> keys) {
            // Merges the invoice ids from both maps and sums the requested keys over those
            // invoiceentry rows.
            Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(model);
            Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
            Set<Long> invoiceItemEntryIds = Sets.newHashSet();
            invoiceItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
            invoiceAndItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
            Map<String, BigDecimal> invoiceMap = getInvoiceValue(model, invoiceItemEntryIds, keys);
            return invoiceMap;
        }

        /**
         * 获取公共业务单据和发票的值
         *
         * @param model
         * @param idSet
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> getInvoiceValue(IDataModel model, Set<Long> idSet, Set<String> keys) {
            // Sums each key over invoiceentry rows whose primary key is in idSet. An empty idSet
            // gives zero; a null idSet would sum every row, as getAddBigDecimalValue shows.
            Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
            DynamicObjectCollection invoiceItemColl = model.getEntryEntity("invoiceentry");
            for (String key : keys) {
                BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                invoiceValueMap.put(key, value);
            }
            return invoiceValueMap;
        }

        /**
         * 获取非自动匹配的发票和明细的对应关系
         *
         * @param model
         * @return
         */
        public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(IDataModel model) {
            // Manual relation map read from the live model: yrpg_exryid keys with sets of
            // yrpg_invoid values.
            Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(model, "yrpg_realaffiliations", "yrpg_exryid", "yrpg_invoid");
            return invoiceAndItemMap;
        }

        /**
         * 获取非自动匹配的发票和明细的对应关系
         *
         * @param bill
         * @return
         */
        public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
            // Same manual relation map, read from a DynamicObject.
            Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(bill, "yrpg_realaffiliations", "yrpg_exryid", "yrpg_invoid");
            return invoiceAndItemMap;
        }

        /**
         * 获取自动匹配 发票和费用单据行关联关系
         *
         * @param model
         * @return
         */
        public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(IDataModel model) {
            // Automatic link map for the live model, including the split-row inheritance described
            // for the top-level overload.
            Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(model, "invoiceitementry", "yrpg_itementryid", "invoiceheadentryid");
            if (invoiceItemMap.isEmpty()) {
                return invoiceItemMap;
            }
            // 拆分行沿用父行关联的发票
            // 获取出差报销单 分录信息
            IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            Map<Long, Set<Long>> splitLine = new HashMap<>();
            final DynamicObjectCollection entryEntity;
            if (tripEntryProp != null) {
                if ("1".equals(model.getValue("billkind"))) {
                    entryEntity = model.getEntryEntity("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                // 获取日常报销单 分录信息
                entryEntity = model.getEntryEntity("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }
            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                invoiceItemMap.forEach((key, value) -> {
                    entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent")
                                    && key.longValue() == Long.parseLong(obj.getString("splitline")))
                            .map(obj -> (Long)obj.getPkValue())
                            .forEach(pkValue -> splitLine.put(pkValue, value));
                });
                if (!splitLine.isEmpty()) {
                    invoiceItemMap.putAll(splitLine);
                }
            }

            return invoiceItemMap;
        }

        /**
         * 获取发票和明细的关系
         *
         * @param bill
         * @param entryKey
         * @param key
         * @param value
         */
        public static Map<Long, Set<Long>> getInvoiceItemColl(IDataModel bill, String entryKey, String key, String value) {
            // Same grouping as the top-level IDataModel getInvoiceItemColl: rows with key 0 are
            // skipped and values are collected into sets.
            Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
            DynamicObjectCollection invoiceItemColl = bill.getEntryEntity(entryKey);
            for (DynamicObject entry : invoiceItemColl) {
                Long keyId = entry.getLong(key);
                if (keyId != 0L) {
                    Long valueId = entry.getLong(value);
                    Set<Long> valueIds = invoiceItemMap.get(keyId);
                    if (valueIds == null) {
                        valueIds = Sets.newHashSet();
                        invoiceItemMap.put(keyId, valueIds);
                    }
                    valueIds.add(valueId);
                }
            }
            return invoiceItemMap;
        }

        /**
         * 获取公共业务单据和发票的值
         *
         * @param bill
         * @param idSet
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> getInvoiceValue(DynamicObject bill, Set<Long> idSet, Set<String> keys) {
            // DynamicObject counterpart of getInvoiceValue; every requested key is present in the
            // result.
            Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
            DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
            for (String key : keys) {
                BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                invoiceValueMap.put(key, value);
            }
            return invoiceValueMap;
        }

        /**
         * 刷新税额分摊
         *
         * @param model
         * @param costCompanyId
         * @param invoiceEntryIds
         * @param selectedItemIds
         * @param type
         * @return
         */
        public static String refreshTaxAmountShare(IDataModel model, long costCompanyId, List<Long> invoiceEntryIds,
                                                   List<Long> selectedItemIds, BillEntityType type) {
            // Returns an empty string on success, and also when the rate is invalid but the
            // company does not import non-deductible tax. Otherwise it returns a localized reason.
            // The steps run in order: whole-bill amount check, share-rule check, rate validation,
            // optional zero-rate override, then writing the rows.
            log.info("选中的发票信息分录ids:" + invoiceEntryIds + ", 选中的费用明细分录ids:" + selectedItemIds);
            DynamicObject bill = model.getDataEntity();
            // 是否报销金额超额
            List<String> result = checkAmount(model, type);
            if (!result.isEmpty()) {
                // 超额报销
                log.info("超额报销检查:" + result);
                return ResManager.loadKDString("整单报销合计金额超出发票总额。", "InvoiceUtils_5", "fi-er-business");
            }
            String shareType = ErStdConfig.taxShareType();
            // Share types "2" and "3" allow the selected items' total to differ from the selected
            // invoices' total; any other value requires them to be equal. For example, with type
            // "1", items 100.0 against invoices 100.00 pass because compareTo ignores scale, while
            // 99.00 against 100.00 fails.
            boolean shareTax4ItemTatalAmountLessThaninvoice =
                    StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2");
            // The total is taken from the caller's invoice selection, not from the relation maps.
            BigDecimal selectedInvoiceTotalAmount =
                    getInvoiceValue(bill, invoiceEntryIds.stream().collect(Collectors.toSet()),
                            Sets.newHashSet("totalamount")).get("totalamount");
            if (selectedInvoiceTotalAmount == null) {
                selectedInvoiceTotalAmount = BigDecimal.ZERO;
            }
            BigDecimal selectedItemTotalAmount =
                    getItemValue(bill, selectedItemIds.stream().collect(Collectors.toSet()), type,
                            Sets.newHashSet(type.getAmountKey())).get(type.getAmountKey());
            if (selectedItemTotalAmount == null) {
                selectedItemTotalAmount = BigDecimal.ZERO;
            }
            // An empty then-branch means the rule passed; only the else-branch logs and returns
            // the failure message.
            if (shareTax4ItemTatalAmountLessThaninvoice || (!shareTax4ItemTatalAmountLessThaninvoice
                    && selectedItemTotalAmount.compareTo(selectedInvoiceTotalAmount) == 0)) {
            } else {
                log.info("税额分摊规则检查 selectedItemTotalAmount:" + selectedItemTotalAmount
                        + ", selectedInvoiceTotalAmount:" + selectedInvoiceTotalAmount + ", shareType:" + shareType);
                return ResManager.loadKDString("税额分摊规则检查不通过。", "InvoiceUtils_12", "fi-er-business");
            }

            DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");

            // Collects the distinct alltaxrate strings of the selected invoice rows. A value
            // containing commas, such as "6,13", is treated as several rates by the checks below.
            Set<String> rateSet = invoiceItemColl.stream()
                    .filter(item -> invoiceEntryIds.contains(item.getPkValue()))
                    .map(item -> item.getString("alltaxrate")).collect(Collectors.toSet());
            log.info("发票信息税率rateSet: " + rateSet);
            boolean taxError = false;
            // OffsetUtils supplies the relation shape. Multiple rates are allowed only for
            // IsOneForOne or IsOneForN, and only while the invoicecloud.multitax.distribution
            // switch is on.
            ItemInvoiceRelationEnum itemInvoiceRelationEnum =
                    OffsetUtils.getItemInvoiceRelation(null, model, new HashSet<>(invoiceEntryIds));
            boolean isOneFor = itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForOne
                    || itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForN;
            isOneFor = isOneFor && ErStdConfig.getBoolean("invoicecloud.multitax.distribution");
            if (rateSet.size() > 1 && !isOneFor) {
                log.info("发票信息存在多税率，不计算税额税额。");
                taxError = true;
            }
            // Takes any element of the set as the working rate; with exactly one distinct rate,
            // that element is the rate. The selection must reach at least one invoice row, because
            // next() on an empty set throws NoSuchElementException.
            String tax = rateSet.iterator().next();
            boolean existBlacnk = rateSet.stream().anyMatch(m -> StringUtils.isBlank(m));
            // The pattern must match the whole of tax and accepts only digits, commas and the '|'
            // character. For example, "13" and "6,13" match, while "13%" does not. Blank rates
            // anywhere in the set are rejected separately.
            if (existBlacnk || (StringUtils.contains(tax, ",") && !isOneFor) || !matches("[\\d|,]+", tax)) {
                log.info("税率格式错误。");
                taxError = true;
            }
            boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(costCompanyId);
            // On a rate error, the message is returned only to companies that import
            // non-deductible tax. Other companies get "" and no detail row is changed.
            if (taxError) {
                return isImportNonDeductionTaxAmount
                        ? ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。",
                        "InvoiceUtils_14", "fi-er-business") : "";
            }

            // Marks the multi-rate case allowed by a one-for relation. In that case the detail
            // rows keep their own rate unless it is forced to zero below.
            boolean isOneForScene = (rateSet.size() > 1 || StringUtils.contains(tax, ",")) && isOneFor;
            log.info("costCompanyId:" + costCompanyId + "   是否导入不可抵扣发票的税额 " + "isImportNonDeductionTaxAmount: "
                    + isImportNonDeductionTaxAmount);

            boolean updateTaxrate = false;
            // Applies when non-deductible tax is not imported and the relation is not one-to-one.
            // If the selected invoices are not all offsettable, the rate becomes "0" and is
            // rewritten even in the multi-rate case.
            if (!isImportNonDeductionTaxAmount && itemInvoiceRelationEnum != ItemInvoiceRelationEnum.IsOneForOne) {
                // 未导入不可抵扣税额且非一对一时，发票未全部可抵扣则税率置0
                boolean isAllOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(
                        bill.getDynamicObjectCollection("invoiceitementry"), invoiceEntryIds);
                log.info("isAllOffset:" + isAllOffset);
                if (!isAllOffset) {
                    tax = "0";
                    updateTaxrate = true;
                }
            }

            // 获取发票和费用单据行关联关系
            Map<Long, Set<Long>> allInvoiceItemMap = nonAutoMapItemMapingInfo(bill);
            Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMapWithExpectedSize(allInvoiceItemMap.size());
            for (Iterator<Map.Entry<Long, Set<Long>>> entryIter = allInvoiceItemMap.entrySet().iterator(); entryIter.hasNext();) {
                Map.Entry<Long, Set<Long>> entry = entryIter.next();
                Set<Long> value = entry.getValue();
                // Removes the 0 detail id produced by relation rows that have no detail link. This
                // changes the set inside allInvoiceItemMap, which is local to this method.
                value.remove(0L);
                Long key = entry.getKey();
                // Keeps only the invoices the caller selected.
                if (invoiceEntryIds.contains(key)) {
                    invoiceItemMap.put(key, value);
                }
            }

            // Holds tax amounts by detail row id. setTax skips every row that has no entry in this
            // map.
            Map<Long, BigDecimal> itemIdAndTaxAmount = Maps.newHashMap();
            for (Iterator<Map.Entry<Long, Set<Long>>> resultEntryIter = invoiceItemMap.entrySet().iterator(); resultEntryIter.hasNext();) {
                Map.Entry<Long, Set<Long>> entry = resultEntryIter.next();
            }
            log.info("关联税率 tax:" + tax);

            // 设置明细的税率&税额
            if (type == TripReimburse) {
                DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
                // Saves the current trip row and restores it afterwards so the user's focus
                // survives. Each parent row is made current before its child rows are written.
                int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
                for (int parentIndex = 0, count = tripColl.size(); parentIndex < count; parentIndex++) {
                    model.setEntryCurrentRowIndex("tripentry", parentIndex);
                    // The rate is written in the single-rate case, or whenever it was forced to
                    // "0".
                    setTax(tripColl.get(parentIndex), type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, parentIndex);
                }
                model.setEntryCurrentRowIndex("tripentry", currParentIndex);
            } else {
                // Non-trip bills have only one level of rows, so parent index 0 is passed.
                setTax(bill, type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, 0);
            }
            return "";
        }

        /**
         * Compiles the pattern on each call and requires a full-string match through
         * Matcher.matches. The matched text is logged on success.
         */
        private static boolean matches(String regex, String str) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);
            boolean result = matcher.matches();
            if (result) {
                log.info("regex {} 匹配 : {} ", regex, matcher.group());
            }
            return result;
        }

        private static void setTax(DynamicObject bill, BillEntityType type, IDataModel model, boolean updateTaxRate, String tax,
                Map<Long, BigDecimal> itemIdAndTaxAmount, int parentIndex) {
            // Walks the itemKey rows under bill, which is either one trip row or the whole bill,
            // by position. model.setValue addresses a row by its itemIndex within parentIndex.
            DynamicObjectCollection items = bill.getDynamicObjectCollection(type.getItemKey());
            for (int itemIndex = 0, itemCount = items.size(); itemIndex < itemCount; itemIndex++) {
                DynamicObject item = items.get(itemIndex);
                Long id = (Long) item.getPkValue();
                BigDecimal taxAmount = itemIdAndTaxAmount.get(id);
                BigDecimal amount = item.getBigDecimal(type.getAmountKey());
                log.info(id + "  金额amount:" + amount + "  税额taxAmount:" + taxAmount);
                // Rows without a computed tax amount, or with a zero amount, keep their current
                // rate and tax.
                if (taxAmount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
                    continue;
                }
                if (updateTaxRate) {
                    // tax is parsed with new BigDecimal, so here it must be a single numeric rate
                    // such as "13" or "0".
                    model.setValue("taxrate", new BigDecimal(tax), itemIndex, parentIndex);
                }
                model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
                log.info("parentIndex: " + parentIndex + ", itemIndex : " + itemIndex + ", taxrate" + tax + ", taxamount" + taxAmount);
            }
        }

        /**
         * 报销单据分录中所有票据控制的值都不能超过发票的金额
         *
         * @param bill
         * @param key
         * @return
         */
        public static List<String> checkKeyAmount(DynamicObject bill, InvoiceUtils.BillEntityType type, String key, String keyName) {
            // DynamicObject counterpart of the enum's amount check. A bill without invoice rows
            // returns an empty list before any sums or currency lookups.
            List<String> resultList = Lists.newArrayList();
            DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
            if (invoiceEntry.isEmpty()) {
                return resultList;
            }

            // Uses the enum's DynamicObject helpers for both sums, so the split-row handling is
            // the enum version.
            Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet(key));
            Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("totalamount"));
            BigDecimal itemAmount = itemMap.get(key);
            BigDecimal invoiceAmount = invoiceMap.get("totalamount");
            log.info("单据编号：" + bill.getString("billno") + "， 费用" + key + "总和： " + itemAmount + "， 发票报销金额总和：" + invoiceAmount);
            BigDecimal differAmount = itemAmount.subtract(invoiceAmount);
            QFilter queryFilter = new QFilter("id", "=", 1);
            String selectPropties = "id,sign,amtprecision";
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", selectPropties, new QFilter[] { queryFilter });
            // 获取币别符号
            String sign = currency.getString("sign");
            // 取小数位数
            int amtprecision = currency.getInt("amtprecision");
            StringBuilder sb = new StringBuilder(keyName).append(ResManager.loadKDString("超出发票金额%s", "InvoiceUtils_1", "fi-er-business"));
            if (differAmount.compareTo(BigDecimal.ZERO) > 0) {
                resultList.add(String.format(sb.toString(), sign + differAmount.setScale(amtprecision, RoundingMode.HALF_EVEN)));
            }
            return resultList;
        }

        /**
         * 获取关联了发票的明细的值
         *
         * @param bill
         * @param type
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> itemOfInvoice(DynamicObject bill, InvoiceUtils.BillEntityType type, Set<String> keys) {
            // Sums the requested keys over detail rows that appear as keys in either the automatic
            // or the manual map.
            Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
            Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
            Set<Long> itemIds = Sets.newHashSet();
            itemIds.addAll(invoiceItemMap.keySet());
            itemIds.addAll(invoiceAndItemMap.keySet());
            Map<String, BigDecimal> itemMap = getItemValue(bill, itemIds, type, keys);
            return itemMap;
        }

        /**
         * 获取自动匹配的发票和明细的对应关系
         *
         * @param bill
         * @return
         */
        public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
            // Same automatic map as the top-level DynamicObject overload: invoiceheadentryid
            // values, plus split rows that inherit their parent's set.
            Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "yrpg_itementryid", "invoiceheadentryid");
            if (invoiceItemMap.isEmpty()) {
                return invoiceItemMap;
            }
            // 拆分行沿用父行关联的发票
            // 获取出差报销单 分录信息
            IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            Map<Long, Set<Long>> splitLine = new HashMap<>();
            final DynamicObjectCollection entryEntity;
            if (tripEntryProp != null) {
                if ("1".equals(bill.getString("billkind"))) {
                    // As in the other DynamicObject variants, only the first tripentry row's
                    // entryentity is searched for split rows.
                    entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                // 获取日常报销单 分录信息
                entryEntity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }
            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                invoiceItemMap.forEach((key, value) -> {
                    entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent")
                                    && key.longValue() == Long.parseLong(obj.getString("splitline")))
                            .map(obj -> (Long)obj.getPkValue())
                            .forEach(pkValue -> splitLine.put(pkValue, value));
                });
                if (!splitLine.isEmpty()) {
                    invoiceItemMap.putAll(splitLine);
                }
            }

            return invoiceItemMap;
        }

        /**
         * 获取发票和明细的关系
         *
         * @param bill
         * @param entryKey
         * @param key
         * @param value
         */
        public static Map<Long, Set<Long>> getInvoiceItemColl(DynamicObject bill, String entryKey, String key, String value) {
            // Groups the rows of entryKey by the key field, skipping key 0; equal value ids
            // collapse within a set.
            Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
            DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : invoiceItemColl) {
                Long keyId = entry.getLong(key);
                if (keyId != 0L) {
                    Long valueId = entry.getLong(value);
                    Set<Long> valueIds = invoiceItemMap.get(keyId);
                    if (valueIds == null) {
                        valueIds = Sets.newHashSet();
                        invoiceItemMap.put(keyId, valueIds);
                    }
                    valueIds.add(valueId);
                }
            }
            return invoiceItemMap;
        }

        /**
         * 获取公共业务单据的明细值
         *
         * @param bill
         * @param idSet
         * @param type
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, InvoiceUtils.BillEntityType type, Set<String> keys) {
            // DynamicObject counterpart of getItemValue: trip bills gather detail rows from every
            // tripentry row.
            Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
            List<DynamicObject> itemColl = Lists.newArrayList();
            if (type == InvoiceUtils.BillEntityType.TripReimburse) {
                DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripItem : tripColl) {
                    DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                    if (!items.isEmpty()) {
                        itemColl.addAll(items.stream().collect(Collectors.toList()));
                    }
                }
            } else {
                itemColl = bill.getDynamicObjectCollection(type.getItemKey()).stream().collect(Collectors.toList());
            }
            for (String key : keys) {
                BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
                if (value == null) {
                    value = BigDecimal.ZERO;
                }
                itemMap.put(key, value);
            }
            return itemMap;
        }

        /**
         * Sums key over rows whose primary key is in idSet. A null idSet means all rows, and no
         * matching rows gives ZERO through orElse. contains uses equals, so a primary key only
         * matches if it is a Long like the ids in the set.
         */
        public static BigDecimal getAddBigDecimalValue(List<DynamicObject> itemColl, Set<Long> idSet, String key) {
            return itemColl.stream().filter(itemEnty -> idSet == null ? true : idSet.contains(itemEnty.getPkValue()))
                    .map(itemEnty -> itemEnty.getBigDecimal(key)).reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
        }

        /**
         * 获取公共业务单据所选发票的值
         *
         * @param bill
         * @param type
         * @param keys
         * @return
         */
        public static Map<String, BigDecimal> invoiceInfo(DynamicObject bill, InvoiceUtils.BillEntityType type, Set<String> keys) {
            // Merges the invoice ids from both DynamicObject maps and sums the requested keys over
            // those invoiceentry rows.
            Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
            Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
            Set<Long> invoiceItemEntryIds = Sets.newHashSet();
            invoiceItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
            invoiceAndItemMap.values().forEach(invoice -> invoiceItemEntryIds.addAll(invoice));
            Map<String, BigDecimal> invoiceMap = getInvoiceValue(bill, invoiceItemEntryIds, keys);
            return invoiceMap;
        }

        /**
         * All four constants pass the same itemKey and amountKey, so only entityId tells them
         * apart.
         */
        private BillEntityType(String entityId, String itemKey, String amountKey) {
            this.entityId = entityId;
            this.itemKey = itemKey;
            this.amountKey = amountKey;
        }

        public String getEntityId() {
            return entityId;
        }

        public String getItemKey() {
            return itemKey;
        }

        public String getAmountKey() {
            return amountKey;
        }

    }

    /**
     * Membership of a row's invoicetype in this set decides which rows checkBuyerNameAndTaxNo
     * examines. The set is created empty here and can be changed.
     */
    public static final Set<String> VATINVOICE = new HashSet<>(); // 增值税发票

    /**
     * 是否用相同的发票类型关联
     *
     * @param dataEntity
     * @param itemIds
     * @param invoiceVOs
     * @return
     */
    public static boolean isSameInvoiceType(DynamicObject dataEntity, Set<Long> itemIds, List<InvoiceVO> invoiceVOs) {
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        // When the configuration does not require a single invoice type, any mix of types passes.
        if (!isMustSameType) {
            return true;
        }
        // Puts the types of the incoming invoices and of the invoices already linked to itemIds
        // into one set, and passes only if it holds exactly one distinct value. For example, new A
        // with linked A passes, A with B fails, and no invoices at all gives size 0 and fails.
        Set<Object> types = Sets.newHashSet();
        if (invoiceVOs != null && !invoiceVOs.isEmpty()) {
            types.addAll(invoiceVOs.stream().map(v -> v.getInvoiceType()).collect(Collectors.toSet()));
        }
        Map<String, Map<Long, Object>> invocieInfoMap = getInvoiceInfoOfItems(dataEntity, Sets.newHashSet("invoicetype"), itemIds);
        Map<Long, Object> invoiceTypeKey = invocieInfoMap.get("invoicetype");
        if (invoiceTypeKey != null) {
            types.addAll(invoiceTypeKey.values().stream().collect(Collectors.toSet()));
        }
        return types.size() == 1;
    }

    /**
     * 获取指定发票分录的发票信息
     *
     * @param dataEntity
     * @param keys
     * @param invoiceIds
     * @return
     */
    public static Map<String, Map<Long, Object>> getInvoiceInfo(DynamicObject dataEntity, Set<String> keys,
                                                                Set<Long> invoiceIds) {
        // Builds a map from each key to a map from invoice row id to field value. A key has no
        // inner map when no row matched, so callers must check for null, as isSameInvoiceType
        // does.
        Map<String, Map<Long, Object>> invocieInfoMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceColl = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (Iterator<DynamicObject> invoiceIter = invoiceColl.iterator(); invoiceIter.hasNext();) {
            DynamicObject invoice = invoiceIter.next();
            Long invoiceId = ErCommonUtils.getPk(invoice);
            if (invoiceIds.contains(invoiceId)) {
                for (Iterator<String> keyIter = keys.iterator(); keyIter.hasNext();) {
                    String key = keyIter.next();
                    Map<Long, Object> valueMap = invocieInfoMap.get(key);
                    if (valueMap == null) {
                        valueMap = Maps.newHashMapWithExpectedSize(invoiceIds.size());
                        invocieInfoMap.put(key, valueMap);
                    }
                    Object value = invoice.get(key);
                    valueMap.put(invoiceId, value);
                }
            }
        }
        return invocieInfoMap;
    }

    public static Map<String, Map<Long, Object>> getInvoiceInfoOfItems(DynamicObject dataEntity, Set<String> keys,
                                                                       Set<Long> itemIds) {
        // Resolves the detail rows to invoice ids first, then reads the fields of those invoice
        // rows.
        Set<Long> invoiceIds = getInvoiceIdsOfItems(dataEntity, itemIds);
        return getInvoiceInfo(dataEntity, keys, invoiceIds);
    }

    /**
     * 检查如果超过发票号码长度 则缩短
     *
     * @param rawInvoiceNo
     * @return
     */
    public static String getLimitedInvoiceNo(String rawInvoiceNo) {
        // Invoice numbers are limited to 255 characters, ending in "..." when cut.
        return getLimitedLenStr(rawInvoiceNo, 255);
    }

    /**
     * 检查如果超过发票代码长度 则缩短
     *
     * @param rawInvoiceCode
     * @return
     */
    public static String getLimitedInvoiceCode(String rawInvoiceCode) {
        // Invoice codes are limited to 129 characters, using the same cutting rule.
        return getLimitedLenStr(rawInvoiceCode, 129);
    }

    public static final Set<String> SIGNS = null;
    public static final Set<String> LEFTSIGNS = null;
    public static final Set<String> RIGHTSIGNS = null;
    /**
     * Half-width bracket targets used by repeatSign.
     */
    public static final String LEFTSIGN = "(";
    public static final String RIGHTSIGN = ")";

    /**
     * 括号转为半角
     *
     * @param name
     * @return
     */
    public static String repeatSign(String name) {
        // Replaces the strings in RIGHTSIGNS with ")" first, then the strings in LEFTSIGNS with
        // "(".
        for (String sign : RIGHTSIGNS) {
            name = StringUtils.replace(name, sign, RIGHTSIGN);
        }
        for (String sign : LEFTSIGNS) {
            name = StringUtils.replace(name, sign, LEFTSIGN);
        }
        return name;
    }

    /**
     * 获取发票和明细的对应关系
     *
     * @param bill
     * @param expenseId
     */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseId) {
        // Reads only the automatic map, including split-row inheritance. Manual links are not
        // included, unlike in getInvoiceIdsOfItems.
        Set<Long> invoiceSet = Sets.newHashSet();
        Map<Long, Set<Long>> autoInvoiceItemMap = autoMapInvoiceMappingInfo(bill);
        Set<Long> autoInvoiceSet = autoInvoiceItemMap.get(expenseId);
        if (autoInvoiceSet != null) {
            invoiceSet.addAll(autoInvoiceSet);
        }
        return invoiceSet;
    }

    /**
     * 获取自动匹配 发票和费用单据行关联关系
     * 
     * @param bill
     * @return
     */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        // Top-level automatic map: yrpg_itementryid keys and invoiceheadentryid values, with split
        // rows sharing their parent's set.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "yrpg_itementryid", "invoiceheadentryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        // 拆分行沿用父行关联的发票
        // 获取出差报销单 分录信息
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
        Map<Long, Set<Long>> splitLine = new HashMap<>();
        final DynamicObjectCollection entryEntity;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                // Only the first tripentry row is searched, so a billkind "1" bill needs at least
                // one trip row.
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            } else {
                entryEntity = null;
            }
        } else if (expenseEntryProp != null) {
            // 获取日常报销单 分录信息
            entryEntity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        } else {
            entryEntity = null;
        }
        // Split entries are added after forEach finishes, so the map is never changed while it is
        // being iterated.
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            invoiceItemMap.forEach((key, value) -> {
                entryEntity.stream().filter(obj -> obj.getBoolean("invoicefromparent")
                                && key.longValue() == Long.parseLong(obj.getString("splitline")))
                        .map(obj -> (Long)obj.getPkValue())
                        .forEach(pkValue -> splitLine.put(pkValue, value));
            });
            if (!splitLine.isEmpty()) {
                invoiceItemMap.putAll(splitLine);
            }
        }
        return invoiceItemMap;
    }

    /**
     * 获取非自动匹配的发票和明细的对应关系
     *
     * @param bill
     * @return
     */
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo(DynamicObject bill) {
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(bill, "yrpg_realaffiliations", "yrpg_exryid", "yrpg_invoid");
        return invoiceAndItemMap;
    }

    /**
     * 获取发票和明细的关系
     * 
     * @param bill
     * @param entryKey
     * @param key
     * @param value
     */
    public static Map<Long, Set<Long>> getInvoiceItemColl(DynamicObject bill, String entryKey, String key,
            String value) {
        // Same grouping as the IDataModel overload, reading the entry from the DynamicObject. Rows
        // with key 0 are skipped.
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMap();
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : invoiceItemColl) {
            Long keyId = entry.getLong(key);
            if (keyId != 0) {
                Long valueId = entry.getLong(value);
                Set<Long> valueIds = invoiceItemMap.get(keyId);
                if (valueIds == null) {
                    valueIds = Sets.newHashSet();
                    invoiceItemMap.put(keyId, valueIds);
                }
                valueIds.add(valueId);
            }
        }
        return invoiceItemMap;
    }

    /**
     * 发票分录含发票云导入的发票时，禁用指定字段
     *
     * @param view
     */
    public static void updateAutomapinvoiceEnable(IFormView view, String... fields) {
        // A model without an invoiceentry property leaves the fields unchanged.
        if (view.getModel().getProperty("invoiceentry") == null) {
            return;
        }
        DynamicObjectCollection invoiceEntrys = view.getModel().getEntryEntity("invoiceentry");
        // One cloud-imported row is enough to disable the fields. Once no such row remains, the
        // next call enables them again.
        boolean hasInvoice =
                invoiceEntrys != null && invoiceEntrys.stream().anyMatch(invoiceEntry -> StringUtils.equals(
                        invoiceEntry.getString("invoicefrom"), InvoiceFrom.InvoiceCloud.getValue()));
        view.setEnable(!hasInvoice, fields);
    }

    /**
     * 获取明细关联的发票Id
     *
     * @param dataEntity
     * @param itemIds
     * @return
     */
    public static Set<Long> getInvoiceIdsOfItems(DynamicObject dataEntity, Set<Long> itemIds) {
        // A null itemIds gives an empty set. Otherwise the result is the union of automatic and
        // manual invoice ids over all the given detail rows.
        Set<Long> invoiceIds = Sets.newHashSet();
        if (itemIds == null) {
            return invoiceIds;
        }
        // 自动匹配的关系
        Map<Long, Set<Long>> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfo(dataEntity);
        // 手工选择的关系
        Map<Long, Set<Long>> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfo(dataEntity);
        for (Iterator<Long> itemIdIter = itemIds.iterator(); itemIdIter.hasNext();) {
            Long itemId = itemIdIter.next();
            if (invoiceIdsOfInvoiceItemEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry.get(itemId));
            }
            if (invoiceIdsOfExpenseAndInvoiceEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry.get(itemId));
            }
        }
        return invoiceIds;
    }

    /**
     * 反向获取非自动匹配的发票和明细的对应关系
     *
     * @param bill
     * @return
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
        // Reads the same table as nonAutoMapInvoiceMappingInfo with key and value swapped:
        // yrpg_invoid keys and yrpg_exryid values.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemColl(bill, "yrpg_realaffiliations", "yrpg_invoid", "yrpg_exryid");
        return invoiceAndItemMap;
    }

    /**
     * 根据发票分录ID获取关联的费用分录ID
     * 
     * @param dataEntity
     * @param invoiceEntryId
     */
    public static Set<Long> getExpenseEntryByInvoiceEntryId(DynamicObject dataEntity, Long invoiceEntryId) {
        // Combines the reversed automatic and manual maps for one invoice row.
        Map<Long, Set<Long>> invoiceItemMap = autoMapItemMappingInfo(dataEntity);
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapItemMapingInfo(dataEntity);
        Set<Long> invoiceEntryIds = Sets.newHashSet();
        if (invoiceItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceItemMap.get(invoiceEntryId));
        }
        if (invoiceAndItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceAndItemMap.get(invoiceEntryId));
        }
        // Drops the 0 ids that relation rows without a detail link carry; Guava's Objects.equal
        // compares with null safety.
        return invoiceEntryIds.stream().filter(item -> !Objects.equal(item, 0L)).collect(Collectors.toSet());
    }

    /**
     * 获取自动匹配的发票和费用单据行的关联关系 (发票分录, 费用分录ID)
     *
     * @param bill
     * @return
     */
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(DynamicObject bill) {
        // Reversed automatic map: invoiceheadentryid keys and yrpg_itementryid values.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemColl(bill, "invoiceitementry", "invoiceheadentryid", "yrpg_itementryid");
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        }
        // 拆分行也加入其父行所关联的发票
        // 获取出差报销单 分录信息
        IDataEntityProperty tripEntryProp = bill.getDataEntityType().getProperties().get("tripentry");
        // For non-trip bills this variant looks for expenseentryentity, whereas the forward maps
        // use yrpg_ebgt_authenticity.
        IDataEntityProperty expenseEntryProp = bill.getDataEntityType().getProperties().get("expenseentryentity");
        final DynamicObjectCollection entryEntity;
        if (tripEntryProp != null) {
            if ("1".equals(bill.getString("billkind"))) {
                entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
            } else {
                entryEntity = null;
            }
        } else if (expenseEntryProp != null) {
            // 获取日常报销单 分录信息
            entryEntity = bill.getDynamicObjectCollection("expenseentryentity");
        } else {
            entryEntity = null;
        }
        // A split row is added in place to every invoice's item set that already contains the id
        // in its splitline. The set grows during the single pass, so a split of a split row is
        // caught only if its parent row comes earlier in the entry. For example, {100} plus row
        // 200 with splitline "100" becomes {100, 200}.
        if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
            invoiceItemMap.forEach((key, value) -> {
                entryEntity.stream()
                        .filter(obj -> obj.getBoolean("invoicefromparent")
                                && value.contains(Long.parseLong(obj.getString("splitline"))))
                        .map(obj -> (Long)obj.getPkValue()).forEach(pkValue -> value.add(pkValue));
            });
        }

        return invoiceItemMap;
    }

    /**
     * 得到有限长度的校验消息
     *
     * @param validateMessage
     * @return
     */
    public static String getLimitedValidateMessage(String validateMessage) {
        // Validation messages are limited to 255 characters.
        return getLimitedLenStr(validateMessage, 255);
    }

    /**
     * 得到有限长度的字符串
     *
     * @param rawStr
     * @param len
     * @return
     */
    public static String getLimitedLenStr(String rawStr, int len) {
        // Negative len, null, empty or short-enough strings are returned unchanged, and len 0
        // gives "". Longer strings are cut to len; when len is more than 3, the last three kept
        // characters become "..." so the length stays len. For example, "abcdefghij" gives "ab..."
        // with len 5 and "abc" with len 3.
        if (len < 0 || rawStr == null || rawStr.length() == 0 || rawStr.length() <= len) {
            return rawStr;
        } else if (len == 0) {
            return "";
        } else {
            String result = rawStr.substring(0, len);
            if (result.length() > 3) {
                result = result.substring(0, len - 3) + "...";
            }
            return result;
        }
    }

    /**
     * Control-level codes that checkBuyerNameAndTaxNo compares case-insensitively with each
     * configuration item.
     */
    private static final String STRICT_CONTROL = null;

    private static final String ONLY_SUGGEST = null;

    private static final String NO_CONTROL = null;

    private static final String ITEM_TAX_AMOUNT = "item_tax_amount";

    private static final String ITEM_NOT_TAX_AMOUNT = "item_not_tax_amount";

    private static final String ITEM_APPROVE_AMOUNT = "item_approve_amount";
    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    /**
     * 构建查询发票详情的参数
     *
     * @param plugin
     *            表单插件
     * @param costCompany
     *            费用承担公司
     * @param serialNos
     *            发票序列号
     * @return
     */
    public static QueryInvoiceDetailParam buildQueryInvoiceDetailParam(AbstractFormPlugin plugin, DynamicObject costCompany,
            Collection<String> serialNos) {
        // Bill type and entity id both take the form's entity name, and the bill id is the primary
        // key as text.
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        DynamicObject dataEntity = plugin.getView().getModel().getDataEntity();
        String entityName = dataEntity.getDataEntityType().getName();
        param.setBillType(entityName);
        param.setEntityId(entityName);
        param.setBillId(String.valueOf(dataEntity.getPkValue()));
        Long invoiceOrgId = ErCommonUtils.getPk(costCompany);
        param.setOrgId(String.valueOf(invoiceOrgId));
        param.setSerialNos(new ArrayList<>(serialNos));
        // Without an invoice-cloud configuration for the cost company, a tip is shown and null is
        // returned. Callers must check for null before querying.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。",
                    "AbstractImportInvoicePlugin_10", "fi-er-formplugin"));
            return null;
        }
        String taxRegnum = config.getTaxRegnum();
        String companyName = config.getFirmname();

        // Tax numbers and company names are stored as '='-separated lists and paired by position;
        // extra values on the longer side are dropped. For example, "T1=T2=T3" and "N1=N2" give
        // the pairs (T1,N1) and (T2,N2).
        List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
        List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());
        // 抬头和税号成对组成公司信息
        int companyInfoCount = taxNoList.size() < companyNameList.size()
                ? taxNoList.size() : companyNameList.size();
        List<QueryInvoiceDetailParam.CompanyInfo> companyInfos =
                Lists.newArrayListWithExpectedSize(companyInfoCount);

        for (int i = 0; i < companyInfoCount; i++) {
            QueryInvoiceDetailParam.CompanyInfo companyInfo = new QueryInvoiceDetailParam.CompanyInfo();
            companyInfo.setTaxNo(taxNoList.get(i));
            companyInfo.setName(companyNameList.get(i));
            companyInfos.add(companyInfo);
        }
        param.setCompanyInfo(companyInfos);
        return param;
    }
}
