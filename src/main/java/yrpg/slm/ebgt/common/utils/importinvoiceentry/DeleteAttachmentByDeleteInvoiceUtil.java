/*
 * Reads the serial numbers of invoices deleted so far from the page cache, where they are kept as
 * one comma-separated string, and returns them trimmed in a new set.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除发票时一并删除的附件：页面缓存中记下临时删除的发票流水号（逗号分隔）
 */
public class DeleteAttachmentByDeleteInvoiceUtil {

    public static final String TEMP_DELETE_SERIALNO = "tempdeleteserialno";

    public static Set<String> getTempDeleteSerialno(IFormView view) {
        Set<String> serialNos = new HashSet<>();
        String cached = view.getPageCache().get(TEMP_DELETE_SERIALNO);
        // A missing or blank entry gives an empty set. Duplicates collapse, so "a, b,a" yields {a,
        // b}.
        if (StringUtils.isNotBlank(cached)) {
            for (String serialNo : cached.split(",")) {
                serialNos.add(serialNo.trim());
            }
        }
        return serialNos;
    }
}
