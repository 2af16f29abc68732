/*
 * Keeps a form's invoice attachment entry rows in step with its attachment panel. register adds a
 * listener to the panel only when a panel is given and the invoice cloud setting asks for
 * attachments to be synced to the bill. When an invoice cloud attachment is removed from the
 * panel, afterRemove deletes the matching rows of the invoiceattachinfo entry and then saves the
 * form without warnings or prompts.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

/**
 * 表单移除发票附件监听器
 */
public class InvoiceAttachmentRemoveListener implements UploadListener {
	private static final Log logger = LogFactory.getLog(InvoiceAttachmentRemoveListener.class);

	private static final String ATTACHMENT_PANEL = "attachmentpanel";

	private IDataModel dataModel;
	private AttachmentPanel attachmentPanel;

	public InvoiceAttachmentRemoveListener(AttachmentPanel attachmentPanel, IDataModel dataModel) {
		this.attachmentPanel = attachmentPanel;
		this.dataModel = dataModel;
	}
	@Deprecated
	public InvoiceAttachmentRemoveListener(IDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * 为附件面板注册发票附件移除监听
	 *
	 * @param attachmentPanel 附件面板
	 * @param dataModel       表单对应的主数据模型
	 */

	public static void register(AttachmentPanel attachmentPanel, IDataModel dataModel) {
		// 是否同步发票云附件到单据附件
		boolean syncToBill = KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill();
		if (attachmentPanel != null && syncToBill) {
			InvoiceAttachmentRemoveListener listener = new InvoiceAttachmentRemoveListener(attachmentPanel, dataModel);
			listener.attachmentPanel = attachmentPanel;
			attachmentPanel.addUploadListener(listener);
		}
	}

	/**
	 * 移除附件事件
	 */
	@Override
	public void afterRemove(UploadEvent evt) {
		// Only removals from the panel keyed attachmentpanel, compared without case, are handled,
		// and forms without an invoiceattachinfo entry are skipped.
		if (evt.getCallbackKey().equalsIgnoreCase(ATTACHMENT_PANEL)) {
			if (dataModel.getProperty("invoiceattachinfo") == null) {
				return;
			}
			// Only the first removed file's uid is checked; invoice cloud attachments are
			// recognised by the uid prefix and mapped to their real attachment number.
			Map<?, ?> urls = (Map<?, ?>) evt.getUrls()[0];
            String uid = (String) urls.get("uid");
			boolean isInvoiceAttach = uid.startsWith(AttachmentCountUtils.getAttachmentUidPrefix());
			if (isInvoiceAttach) {
				// 发票云附件，需要同步更新附件分录
				String realAttachNo = AttachmentCountUtils.getRealAttachNo(uid);
				DynamicObjectCollection entries = dataModel.getEntryEntity("invoiceattachinfo");
				// Indexes are gathered first and deleted in one call, so removing rows does not
				// shift the indexes still being scanned.
				Set<Integer> indexesToRemove = new HashSet<>(entries.size());
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject entry = entries.get(i);
					String entryAttachNo = entry.getString("attachno");
					if (entryAttachNo.equals(realAttachNo)) {
						logger.info("附件面板删除附件序列号：" + uid + ", 联动删除发票附件分录行 index: " +  i + ", entryAttachNo: " + entryAttachNo);
						indexesToRemove.add(i);
					}
				}
				if (indexesToRemove.size() > 0) {
					dataModel.deleteEntryRows("invoiceattachinfo", indexesToRemove.stream().mapToInt(Integer::intValue).toArray());
					// The save skips warnings and user interaction so the deletion is stored at
					// once, and it runs only when the panel has a view.
					OperateOption option = OperateOption.create();
					option.setVariableValue("ignorewarn", String.valueOf(true));
					option.setVariableValue("ignoreinteraction", String.valueOf(true));
					IFormView view = attachmentPanel.getView();
					if (view != null) {
						view.invokeOperation("save", option);
					}
				}
			}
		}
	}
}
