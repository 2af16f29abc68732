/*
 * Returns a fixed tax rate per invoice type, but only for invoices dated on or after
 * startNewTaxPlocyDate. Undated invoices, earlier invoices and types missing from the map all get
 * zero.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.Map;

public class TaxRatePool {
    private static final Map<InvoiceTypeEnum, BigDecimal> taxRateMap;
    private static final LocalDate startNewTaxPlocyDate;

    static {
        taxRateMap = new EnumMap<>(InvoiceTypeEnum.class);
        startNewTaxPlocyDate = LocalDate.of(2019, 4, 1);
        // key_10 and key_9 map to 0.09, and key_16 and key_20 map to 0.03.
        taxRateMap.put(InvoiceTypeEnum.key_10, new BigDecimal("0.09"));
        taxRateMap.put(InvoiceTypeEnum.key_9, new BigDecimal("0.09"));

        taxRateMap.put(InvoiceTypeEnum.key_16, new BigDecimal("0.03"));
        taxRateMap.put(InvoiceTypeEnum.key_20, new BigDecimal("0.03"));
    }

    public static BigDecimal getTaxRate(InvoiceTypeEnum invoiceType, LocalDate invoiceDate) {
        if (invoiceDate == null) {
            return BigDecimal.ZERO;
        }
        // Example: key_9 on or after the start date gives 0.09, while on the day before it gives
        // 0. A type missing from the map gives 0 on any date.
        return invoiceDate.compareTo(startNewTaxPlocyDate) >= 0 ? taxRateMap.getOrDefault(invoiceType, BigDecimal.ZERO) : BigDecimal.ZERO;
    }

    public static boolean containInvoiceType(InvoiceTypeEnum invoiceType) {
        // Reports only whether the type has a rate entry and ignores dates.
        return taxRateMap.containsKey(invoiceType);
    }
}
