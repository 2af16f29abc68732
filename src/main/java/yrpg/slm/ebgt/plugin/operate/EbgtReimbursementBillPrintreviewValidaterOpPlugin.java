/*
 * Blocks submission of a reimbursement bill whose invoices are addressed to a company other than
 * its cost-bearing company. On submit, the validator loads the invoice cloud configuration of the
 * cost-bearing company and rejects the bill if none exists. Otherwise it compares each invoice
 * row's buyer tax number and buyer name with the configured tax number and the company name. Other
 * operation keys pass unchecked.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.InvoiceCloudCfgBO;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

/**
 * 校验发票抬头公司是否为费用承担公司<br>
 * 
 * 
 */
public class EbgtReimbursementBillPrintreviewValidaterOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Loads all fields so the cost company and the invoice entries can be read in the
		// validator.
		fieldKeys.addAll(billEntityType.getAllFields().keySet());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String opKey = getOperateKey();
				switch (opKey) {
				case "submit":
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						validateEachDataEntity(dataEntity);
					}

					break;
				default:
					break;
				}
			}

			private void validateEachDataEntity(ExtendedDataEntity dataEntity) {
				DynamicObject bill = dataEntity.getDataEntity();
				String costcompanyName = bill.getString("yrpg_costcompany.name");
				// 获取费用承担公司的发票云配置
				InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig
						.getConfig(bill.getLong("yrpg_costcompany.id"));
				// A missing configuration ends the check for this bill, so its invoice rows are
				// not compared.
				if (null == config) {
					this.addErrorMessage(dataEntity, "当前费用承担公司：" + costcompanyName + "未启用发票云配置，无法提交。");
					return;
				}

				String taxRegnum = config.getTaxRegnum();
				DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
				for (int i = 0; i < invoiceentrys.size(); i++) {
					DynamicObject invoiceentry = invoiceentrys.get(i);
					String buyerorgname = invoiceentry.getString("buyerorgname");
					String buyertaxno = invoiceentry.getString("buyertaxno");
					// Empty buyer values are skipped, and each mismatch adds its own error, so one
					// row can produce two. Row numbers are 1-based, so index 0 is reported as row
					// 1.
					if (!taxRegnum.equals(buyertaxno) && StringUtils.isNotEmpty(buyertaxno)) {
						this.addErrorMessage(dataEntity,
								"第" + (i + 1) + "行发票，收票方税号:" + buyertaxno + "，与费用承担公司税号：" + taxRegnum + ",不一致,无法提交！");
					}
					if (!costcompanyName.equals(buyerorgname) && StringUtils.isNotEmpty(buyerorgname)) {
						this.addErrorMessage(dataEntity,
								"第" + (i + 1) + "行发票，发票抬头公司:" + buyerorgname + "，与费用承担公司：" + costcompanyName + ",的名称不一致,无法提交！");
					}
				}

			}
		});
	}

	public String getCostCompanyField() {
		return "yrpg_costcompany";
	}

}
