/*
 * Merges a newly imported invoice expense entry into the first row the user has selected on an
 * expense or trip form. process takes the first ExpenseEntryBO from the shared InvoiceContext and
 * the first selected DynamicObject row, then picks a path by the row's itemfrom value. Rows from
 * ItemFrom.InvoiceCloud are first rebuilt as a BO by changeVOToBO and then passed to executeMerge,
 * which sums and joins the values of both entries into the new BO. Any other row goes to
 * executeMergeNull, which only lends its expense item, seat grades and offset decision to the new
 * BO. The data model must be set before process runs, since changeVOToBO reads it, and the result
 * stays in the new BO without being written back to the row here.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Built with the form data model; the trip-item flag, which changeVOToBO uses to pick the
 * special-invoice field, stays false unless the deprecated constructor or setTripItem sets it.
 */
public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp extends IncrementalServiceI {
    private static final Log logger = LogFactory.getLog(IncrementalMergeExpenseOrTripItemInvoiceServiceImp.class);

    @Deprecated
    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model, boolean isTripItem) {
        super(invoiceContext);
        this.setModel(model);
        this.setTripItem(isTripItem);
    }


    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        this.setModel(model);
    }


    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // Only the first new entry is merged; any further entries in the list are not touched
        // here.
        if (expenseEntryBOs.size() >= 1) {
            ExpenseEntryBO newExpEntryBo = expenseEntryBOs.get(0);
            List<DynamicObject> selectItem = invoiceContext.getSelectItem();
            // With no selected row there is nothing to merge into, so the new entry is left as it
            // is.
            if (selectItem == null || selectItem.isEmpty()) {
                return;
            }
            //与第一条选中分录合并
            DynamicObject oldExpenseEntry = selectItem.get(0);
            if (oldExpenseEntry != null) {
                ExpenseEntryBO oldExpEntryBo = changeVOToBO(oldExpenseEntry);
                if (newExpEntryBo.getSeatGrades() != null) {
                    logger.info("座位等级： {}", SerializationUtils.toJsonString(newExpEntryBo.getSeatGrades()));
                }
                String itermFrom = oldExpenseEntry.getString("itemfrom");
                // Rows imported from the invoice cloud carry amounts and invoice links that can be
                // added and joined, while other rows only contribute their expense item, seat
                // grades and offset settings.
                if (ItemFrom.InvoiceCloud.equalsFrom(itermFrom)) {
                    executeMerge(newExpEntryBo, oldExpEntryBo);
                } else {
                    executeMergeNull(newExpEntryBo, oldExpenseEntry);
                }
            }
        }
    }

    /**
     * Reads a form entry row into a BO so executeMerge can treat old and new entries alike. Fields
     * that may be missing from the row type are checked with getProperty first and fall back: the
     * happen date becomes now, the total comes from the real total field or else the original
     * entry amount and otherwise stays unset, and the remark comes from comment or else remark.
     */
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem) {
        ExpenseEntryBO expenseEntry = new ExpenseEntryBO();
        expenseEntry.setEntryId(oldItem.getLong("id"));
        expenseEntry.setInvoiceType(oldItem.getString("invoicetypeitem"));
        Boolean oldItemOffset = oldItem.getBoolean("offset");
        expenseEntry.setIsOffset(oldItemOffset);
        DynamicObject expenseItem = oldItem.getDynamicObject("yrpg_ebgt_expprj");
        expenseEntry.setExpenseItemIsOffset(getItemOffset(expenseItem));

        // Collects the invoice heads linked to this row across the whole data entity; with none
        // linked the invoice offset stays null, which executeMerge reads as no invoice yet and
        // then uses the row's own offset flag instead.
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(this.getModel().getDataEntity(true), (Long) oldItem.getPkValue());
        Boolean isInvoiceOffset;
        if (CollectionUtils.isEmpty(invoiceHeadIds)) {
            isInvoiceOffset = null;
        } else {
            isInvoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(this.getModel(), invoiceHeadIds);
        }

        expenseEntry.setInvoiceIsOffset(isInvoiceOffset);
        // Trip rows keep the special VAT flag in isvactax, expense rows keep it in
        // is_special_invoice.
        expenseEntry.setIsSpecialInvoice(oldItem.getBoolean(this.isTripItem() ? "isvactax" : "is_special_invoice"));
        expenseEntry.setOffsetAmount(oldItem.getBigDecimal("deductibletax"));
        expenseEntry.setItemInOutAmount(oldItem.getBigDecimal("iteminoutamount"));
        if (oldItem.getDynamicObjectType().getProperty("yrpg_ebgt_realhappendate") != null) {
            expenseEntry.setHappenDate(oldItem.getDate("yrpg_ebgt_realhappendate"));
        } else {
            expenseEntry.setHappenDate(new Date());
        }
        if (oldItem.getDynamicObjectType().getProperty("yrpg_ebgt_realexattot") != null) {
            expenseEntry.setTotalAmount(oldItem.getBigDecimal("yrpg_ebgt_realexattot"));
        } else {
            if (oldItem.getDynamicObjectType().getProperty("orientryamount") != null) {
                expenseEntry.setTotalAmount(oldItem.getBigDecimal("orientryamount"));
            }
        }

        expenseEntry.setAirportConstructionFee(oldItem.getBigDecimal("airportconstructionfee"));
        // The row stores the rate as a percentage, so 13 becomes 0.13 here.
        expenseEntry.setTaxRate(oldItem.getBigDecimal("taxrate1").divide(BigDecimal.valueOf(100l)));
        expenseEntry.setTaxAmount(oldItem.getBigDecimal("yrpg_taxamount"));
        DynamicObject taxClassCode = oldItem.getDynamicObject("taxclasscode");
        if (taxClassCode != null) {
            expenseEntry.setTaxClassCodeId((Long) taxClassCode.getPkValue());
        }
        expenseEntry.setInvoiceCodeUnion(oldItem.getString("yrpg_invoicelink"));
        expenseEntry.setInvoiceNoUnion(oldItem.getString("yrpg_ebgt_invoiceno"));
        if (oldItem.getDynamicObjectType().getProperty("yrpg_goodsname") != null) {
            expenseEntry.setGoodName(oldItem.getString("yrpg_goodsname"));
        }
        if (oldItem.getDynamicObjectType().getProperty("comment") != null) {
            expenseEntry.setRemark(oldItem.getString("comment"));
        } else {
            if (oldItem.getDynamicObjectType().getProperty("remark") != null) {
                expenseEntry.setRemark(oldItem.getString("remark"));
            }
        }

        if (oldItem.getDynamicObjectType().getProperty("expenseitem") != null) {
            DynamicObject item = oldItem.getDynamicObject("expenseitem");
            // 设置费用项目id,座位等级
            if (item != null) {
                DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
                //兼容没有attribute字段的情况
                if (attributeProp != null) {
                    // 设置座位等级
                    String attribute = item.getString("attribute");
                    DynamicObjectCollection seatGradeDC = oldItem.getDynamicObjectCollection("mulseatgrade");
                    // Seat grade names are taken from the multi-select base data and collected
                    // into a set, so duplicates fall away.
                    Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
                    // Seats are keyed by the expense item's attribute, only for the values 2 and
                    // 4; any other attribute leaves an empty map on the BO.
                    if (StringUtils.equals(attribute, "2")) {
                        seatGrades.put("2", seat);
                    } else if (StringUtils.equals(attribute, "4")) {
                        seatGrades.put("4", seat);
                    }
                    expenseEntry.setSeatGrades(seatGrades);
                }
                expenseEntry.setExpenseItemId(((Long) item.getPkValue()));
            } else {
                logger.info("expenseitem is null");
            }
        }
        return expenseEntry;
    }

    /**
     * Folds the old row into the new BO in place: the entry id, date, expense item and tax class
     * come from the old row, text fields are joined old first with a comma, and amounts are added.
     * With old total 100 and tax 13 and new total 50 and tax 6.5, the result has total 150, tax
     * 19.5 and a pre-tax amount of 130.5.
     */
    public void executeMerge(ExpenseEntryBO newEntryBo, ExpenseEntryBO oldEntryBo) {
        newEntryBo.setEntryId(oldEntryBo.getEntryId());
        newEntryBo.setEntryCurrencyId(getInvoiceCurrencyId());

        Date oldDate = oldEntryBo.getHappenDate();
        if (oldDate != null) {
            newEntryBo.setHappenDate(oldEntryBo.getHappenDate());
        }

        if (oldEntryBo.getExpenseItemId() != null) {
            newEntryBo.setExpenseItemId(oldEntryBo.getExpenseItemId());
        }

        // Copied even when null, so the old row's tax class replaces the new one in every case.
        newEntryBo.setTaxClassCodeId(oldEntryBo.getTaxClassCodeId());

        String oldGoodName = oldEntryBo.getGoodName();
        if (oldGoodName != null) {
            newEntryBo.setGoodName(oldEntryBo.getGoodName());
        }
        String oldRemark = oldEntryBo.getRemark();
        String newRemark = newEntryBo.getRemark();

        // An old remark a and a new remark b give a,b; a blank old remark leaves the new remark as
        // it was.
        if (StringUtils.isNotBlank(oldRemark)) {
            if (StringUtils.isNotBlank(newRemark)) {
                newEntryBo.setRemark(oldRemark + "," + newRemark);
            } else {
                newEntryBo.setRemark(oldRemark);
            }
        }
        BigDecimal oldAirPort = oldEntryBo.getAirportConstructionFee();
        if (oldAirPort != null) {
            BigDecimal newAirPort = newEntryBo.getAirportConstructionFee();
            if (newAirPort != null) {
                newEntryBo.setAirportConstructionFee(newAirPort.add(oldAirPort));
            } else {
                newEntryBo.setAirportConstructionFee(oldAirPort);
            }
        }

        // Invoice links and invoice numbers are joined the same way, old values first, so the row
        // lists the invoices merged into it.
        String oldInvocieLink = oldEntryBo.getInvoiceCodeUnion();
        if (StringUtils.isNotBlank(oldInvocieLink)) {
            String oldInvoiceNo = newEntryBo.getInvoiceCodeUnion();
            if (StringUtils.isNotBlank(oldInvoiceNo)) {
                newEntryBo.setInvoiceCodeUnion(oldInvocieLink + "," + oldInvoiceNo);
            } else {
                newEntryBo.setInvoiceCodeUnion(oldInvocieLink);
            }
        }

        String oldInvoiceNo = oldEntryBo.getInvoiceNoUnion();
        if (StringUtils.isNotBlank(oldInvoiceNo)) {
            String newInvoiceNo = newEntryBo.getInvoiceNoUnion();
            if (StringUtils.isNotBlank(newInvoiceNo)) {
                newEntryBo.setInvoiceNoUnion(oldInvoiceNo + "," + newInvoiceNo);
            } else {
                newEntryBo.setInvoiceNoUnion(oldInvoiceNo);
            }
        }

        // If both rates are set and differ, such as 0.13 and 0.06, the merged rate becomes zero;
        // with equal rates or no new rate the new value is kept.
        BigDecimal oldTaxRate = oldEntryBo.getTaxRate();
        if (oldTaxRate != null) {
            BigDecimal oldTaxAmount = newEntryBo.getTaxRate();
            if (oldTaxAmount != null && oldTaxAmount.compareTo(oldTaxRate) != 0) {
                newEntryBo.setTaxRate(BigDecimal.ZERO);
            }
        }

        BigDecimal oldTaxAmount = oldEntryBo.getTaxAmount();
        if (oldTaxAmount != null) {
            BigDecimal oldTotalAmount = newEntryBo.getTaxAmount();
            if (oldTotalAmount != null) {
                newEntryBo.setTaxAmount(oldTotalAmount.add(oldTaxAmount));
            } else {
                newEntryBo.setTaxAmount(oldTaxAmount);
            }
        }
        BigDecimal oldTotalAmount = oldEntryBo.getTotalAmount();
        if (oldTotalAmount != null) {
            BigDecimal newTotalAmount = newEntryBo.getTotalAmount();
            if (newTotalAmount != null) {
                newEntryBo.setTotalAmount(newTotalAmount.add(oldTotalAmount));
            } else {
                newEntryBo.setTotalAmount(oldTotalAmount);
            }
        }

        //不含税金额
        newEntryBo.setNotIncludeTaxAmount(newEntryBo.getTotalAmount().subtract(newEntryBo.getTaxAmount()));
        //更新发票类型
        String oldInvoiceType = oldEntryBo.getInvoiceType();
        String newInvoiceType = newEntryBo.getInvoiceType();
        // Differing invoice types collapse to the NULL type value, so the merged row does not
        // claim one type for mixed invoices.
        if (!StringUtils.equals(oldInvoiceType, newInvoiceType)) {
            newEntryBo.setInvoiceType(InvoiceTypeEnum.NULL.getValue());
        }

        // When the old row has no linked invoice, offset needs both the old row's own flag and the
        // new invoice's flag; otherwise the old expense item must allow offset and either invoice
        // being offsettable is enough.
        Boolean isOffset;
        if (oldEntryBo.getInvoiceIsOffset() == null) {
            isOffset = oldEntryBo.getIsOffset() && newEntryBo.getInvoiceIsOffset();
        } else {
            isOffset = oldEntryBo.getExpenseItemIsOffset() && (oldEntryBo.getInvoiceIsOffset() || newEntryBo.getInvoiceIsOffset());
        }

        if (isOffset != null) {
            // The organisation setting can still switch off the stored offset flag.
            boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
            newEntryBo.setIsOffset(isOffset && orgOffset);
        }

        BigDecimal offsetAmount = BigDecimal.ZERO;

        // Offset amounts are added when the combined isOffset is true, before the organisation
        // setting is applied, and are zero otherwise. With offsets 13 and 6.5 the sum is 19.5, so
        // a merged tax of 19.5 leaves an in/out amount of 0; without offset the in/out amount
        // equals the full tax.
        if (isOffset != null && isOffset) {
            offsetAmount = newEntryBo.getOffsetAmount().add(oldEntryBo.getOffsetAmount());
        }
        newEntryBo.setOffsetAmount(offsetAmount);

        BigDecimal inOutAmount = newEntryBo.getTaxAmount().subtract(offsetAmount);
        newEntryBo.setItemInOutAmount(inOutAmount);

        // The merged row counts as a special invoice only when both sides say so; a null on either
        // side gives false.
        Boolean oldIsSpecial = oldEntryBo.getIsSpecialInvoice();
        Boolean newIsSpecial = newEntryBo.getIsSpecialInvoice();
        Boolean isSpecial = false;
        if (oldIsSpecial != null && newIsSpecial != null) {
            isSpecial = oldIsSpecial && newIsSpecial;
        }
        newEntryBo.setIsSpecialInvoice(isSpecial);
        // Old seat sets are added into the new BO's map under the keys 2 and 4; if the new BO has
        // no seats, the old map object itself is put on the new BO.
        Map<String, Set<String>> oldSeatGrades = oldEntryBo.getSeatGrades();
        if (oldSeatGrades != null && !oldSeatGrades.isEmpty()) {
            Map<String, Set<String>> newSeatGrades = newEntryBo.getSeatGrades();
            Set<String> air = oldSeatGrades.get("2");
            Set<String> train = oldSeatGrades.get("4");
            if (newSeatGrades != null && !newSeatGrades.isEmpty()) {
                if (air != null) {
                    newSeatGrades.computeIfAbsent("2", k -> new HashSet<>(4)).addAll(air);
                }
                if (train != null) {
                    newSeatGrades.computeIfAbsent("4", k -> new HashSet<>(4)).addAll(train);
                }
            } else {
                newEntryBo.setSeatGrades(oldSeatGrades);
            }
        }

    }

    /**
     * Used for rows that did not come from the invoice cloud: the row's amounts are left out, and
     * only its expense item, seat grades and offset decision are applied to the new BO.
     */
    private void executeMergeNull(ExpenseEntryBO newEntryBo, DynamicObject oldEntry) {
        if (newEntryBo.getSeatGrades() != null) {
            logger.info("座位等级： {}", SerializationUtils.toJsonString(newEntryBo.getSeatGrades()));
        }
        if (oldEntry.getDynamicObjectType().getProperty("expenseitem") != null) {
            DynamicObject item = oldEntry.getDynamicObject("expenseitem");
            // 设置费用项目id,座位等级
            if (item != null) {
                DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
                //兼容没有attribute字段的情况
                if (attributeProp != null) {
                    // 设置座位等级
                    String attribute = item.getString("attribute");
                    DynamicObjectCollection seatGradeDC = oldEntry.getDynamicObjectCollection("mulseatgrade");
                    Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    // The row's seats are added to the new BO's set for the same attribute,
                    // creating the map or the set when it is missing.
                    Map<String, Set<String>> seatGrades = newEntryBo.getSeatGrades();
                    if (seatGrades == null) {
                        seatGrades = Maps.newHashMapWithExpectedSize(2);
                    }
                    if (StringUtils.equals(attribute, "2") || StringUtils.equals(attribute, "4")) {
                        Set<String> seatSet = seatGrades.get(attribute) == null ? new HashSet<>(4) : seatGrades.get(attribute);
                        seatSet.addAll(seat);
                        seatGrades.put(attribute, seatSet);
                    }
                    logger.info("座位等级： {}", SerializationUtils.toJsonString(seatGrades));
                    newEntryBo.setSeatGrades(seatGrades);
                }
            }
            if (item != null) {
                newEntryBo.setExpenseItemId(((Long) item.getPkValue()));
            }

            if (item != null) {
                boolean itemOffset = getItemOffset(item);
                Boolean invoiceIsOffset = newEntryBo.getInvoiceIsOffset();
                // Offset is on only when the expense item, the new invoice and the organisation
                // setting all allow it; with a null item the new BO keeps the offset flag it
                // already had.
                newEntryBo.setIsOffset(itemOffset && invoiceIsOffset && invoiceContext.getInvoiceConfig().isOrgOffset());
            }
            // The offset amount is the sum of the new entry's invoice item offsets, zero when that
            // list is empty; offsets of 3 and 2 give 5, and the in/out amount is the tax minus
            // that sum.
            BigDecimal offsetAmount = BigDecimal.ZERO;
            if (newEntryBo.getIsOffset()) {
                List<InvoiceItemEntryBO> invoiceItemEntryVOs = newEntryBo.getInvoiceItemEntryVOs();
                Optional<BigDecimal> reduce = invoiceItemEntryVOs.stream().map(invoiceItem -> invoiceItem.getOffsetAmount()).reduce(BigDecimal::add);
                if (reduce.isPresent()) {
                    offsetAmount = reduce.get();
                }

            }
            newEntryBo.setOffsetAmount(offsetAmount);
            newEntryBo.setItemInOutAmount(newEntryBo.getTaxAmount().subtract(offsetAmount));
        }
    }

    /**
     * Item types that have an attribute field keep the offset flag in isoffset, the others in
     * offset; a null item gives false.
     */
    public boolean getItemOffset(DynamicObject item) {
        if (item == null) {
            return false;
        }
        DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
        boolean itemOffset;
        itemOffset = (attributeProp != null) ? item.getBoolean("isoffset") : item.getBoolean("offset");
        return itemOffset;
    }
}
