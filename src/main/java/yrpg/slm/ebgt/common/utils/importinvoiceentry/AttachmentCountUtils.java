/*
 * Decides which uid prefix marks an invoice attachment, switching with the invoice-cloud setting,
 * and uses it to test uids and strip them down to serial numbers, either one at a time or for
 * every row of an attachment panel.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.control.AttachmentPanel;

import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

public class AttachmentCountUtils {

    /**
     * 判断附件uid 是否以发票附件前缀开头
     *
     * @return true -> 是发票附件
     */
    public static boolean isInvoiceAttach(String prefixUid) {
        return prefixUid.startsWith(getAttachmentUidPrefix());
    }

    /**
     * 根据是否启用发票云 返回发票附件uid前缀
     */
    public static String getAttachmentUidPrefix() {
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? "rc-upload-ix-" : "rc-upload-ia-";
    }

    /**
     * 获取附件唯一标识
     */
    public static String getRealAttachNo(String prefixUid) {
        // replace drops every occurrence of the prefix, not only a leading one; for example, with
        // rc-upload-ia- active, rc-upload-ia-88 gives 88.
        return prefixUid.replace(getAttachmentUidPrefix(), "");
    }

    /**
     * 获取附件中的 流水号集合
     */
    public static Set<String> getInvoiceAttachmentSerialNoSet(AttachmentPanel filePanel) {
        // A null panel gives an empty set, and uids without the prefix pass through whole.
        if (filePanel == null) {
            return new HashSet<>(0);
        }
        List<Map<String, Object>> attachmentData = filePanel.getAttachmentData();
        Set<String> serialNos =
                attachmentData.stream().map(e -> ((String) e.get("uid")).replace(getAttachmentUidPrefix(), "")).collect(Collectors.toSet());
        return serialNos;
    }
}
