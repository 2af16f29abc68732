/*
 * Lists serial numbers from the bill's invoiceentry rows in row order, skipping null or blank
 * values; a serial number repeated across rows appears once per row.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据上的发票
 */
public class InvoiceServiceHelper {

    /**
     * 发票分录中所有发票的流水号
     */
    public static List<String> getAllSerialNos(IDataModel model) {
        return model.getEntryEntity("invoiceentry").stream().map(invoice -> invoice.getString("serialno"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }
}
