/*
 * Holds one expense-item mapping rule: its factor values and the outcome of matching them against
 * an invoice or bill. A match run calls init, then setMapResult per factor; matched records hits,
 * hasMismatch flags a maintained factor that failed, and rightCount counts hits. compareTo ranks
 * rules by a score weighted by priorityList, so an ascending sort puts the best rule last.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 费用项目映射关系BO：一条映射关系的要素，以及与发票/单据要素的匹配结果
 */
public class RelationBO implements Comparable<RelationBO> {

    private final Long itemId;

    /** 要素优先级，靠前的优先 */
    private final List<String> priorityList;

    /**
     * Factors maintained on the rule; setMapResult marks a mismatch only for keys present here, so
     * a failed check on a factor the rule does not hold is ignored.
     */
    private final Map<String, Object> factorInfo = new HashMap<>();

    private final List<InvoiceOtherMapFactor> invoiceOtherMapFactorList = new ArrayList<>();

    /** 匹配成功的要素（全匹配为 key#0，部分匹配为 key#1） */
    private final Set<String> matched = new LinkedHashSet<>();

    /** 有要素但未匹配上 */
    private boolean hasMismatch;

    private String autoMapFormula;

    private Date modifyTime;

    private Long createOrgId;

    private String relbilltype;

    private int rightCount;

    public RelationBO(Long itemId, List<String> priorityList) {
        this.itemId = itemId;
        this.priorityList = priorityList;
    }

    /**
     * 开始一次匹配：清空上次的结果
     */
    public void init() {
        matched.clear();
        hasMismatch = false;
        rightCount = 0;
    }

    public void putFactorInfo(String key, Object value) {
        factorInfo.put(key, value);
    }

    public Object getFactorInfo(String key) {
        return factorInfo.get(key);
    }

    /**
     * Uses mapping type "0", the full-match suffix.
     */
    public void setMapResult(boolean match, String key) {
        setMapResult(match, key, "0");
    }

    public void setMapResult(boolean match, String key, String mappingType) {
        if (match) {
            matched.add(key + "#" + mappingType);
            // rightCount rises on every hit while matched is a set, so the same key and type
            // matching twice makes rightCount exceed getAccordWith.
            rightCount++;
        } else if (factorInfo.containsKey(key)) {
            hasMismatch = true;
        }
    }

    /**
     * 匹配成功的要素个数
     */
    public int getAccordWith() {
        return matched.size();
    }

    /**
     * 所有已维护的要素都匹配上
     */
    public boolean realMapResult() {
        return !hasMismatch;
    }

    /**
     * 匹配得分：按要素优先级加权，全匹配高于部分匹配
     */
    private long score() {
        long score = 0;
        int size = priorityList.size();
        for (String m : matched) {
            // Splits at the last '#', so a key that itself contains '#' keeps its full text.
            String key = m.substring(0, m.lastIndexOf('#'));
            int index = priorityList.indexOf(key);
            // Weights are powers of four by position: with three priorities, index 0 gives 1<<6 =
            // 64, index 1 gives 16, index 2 gives 4 and an unlisted key gives 1. Full matches
            // count double, so a full hit at index 1 (32) loses to a partial hit at index 0 (64),
            // and one higher-priority hit outweighs all lower ones combined.
            long weight = 1L << (2 * (size - (index < 0 ? size : index)));
            score += m.endsWith("#0") ? weight * 2 : weight;
        }
        return score;
    }

    @Override
    public int compareTo(RelationBO other) {
        // The score is recomputed from the current matched set on each comparison; rules with
        // equal scores compare as 0 even when they differ otherwise.
        return Long.compare(score(), other.score());
    }

    public Long getItemId() {
        return itemId;
    }

    public List<InvoiceOtherMapFactor> getInvoiceOtherMapFactorList() {
        return invoiceOtherMapFactorList;
    }

    public String getAutoMapFormula() {
        return autoMapFormula;
    }

    public void setAutoMapFormula(String autoMapFormula) {
        this.autoMapFormula = autoMapFormula;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getRelbilltype() {
        return relbilltype;
    }

    public void setRelbilltype(String relbilltype) {
        this.relbilltype = relbilltype;
    }

    public int getRightCount() {
        return rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    /**
     * 发票其他要素的映射：发票要素、匹配方式（0全匹配 1包含）和映射值
     */
    public static class InvoiceOtherMapFactor {

        private String invoiceFactor;

        /**
         * Kept as a string; per the class comment 0 means full match and 1 contains, matching the
         * #0 and #1 suffixes stored in matched.
         */
        private String mappingType;

        private Set<String> mapFactor;

        public String getInvoiceFactor() {
            return invoiceFactor;
        }

        public void setInvoiceFactor(String invoiceFactor) {
            this.invoiceFactor = invoiceFactor;
        }

        public String getMappingType() {
            return mappingType;
        }

        public void setMappingType(String mappingType) {
            this.mappingType = mappingType;
        }

        public Set<String> getMapFactor() {
            return mapFactor;
        }

        public void setMapFactor(Set<String> mapFactor) {
            this.mapFactor = mapFactor;
        }
    }
}
