/*
 * Defines the invoice statuses, each with a localized display label and a numeric code. Callers
 * can look a status up by its code through a map that is built once when the enum class loads.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public enum InvoiceStatusEnum
{
	save(getSave(), 0),
	unused(getUnused(), 1),
	submitted(getSubmitted(), 30),
	audited(getAudited(), 60);

	private String key;
	private int value;

	private static String getSave() {
		return ResManager.loadKDString("缓存","InvoiceStatusEnum_0","fi-er-business");
	}

	private static String getUnused() {
		return ResManager.loadKDString("未使用","InvoiceStatusEnum_1","fi-er-business");
	}

	private static String getSubmitted() {
		return ResManager.loadKDString("已提交","InvoiceStatusEnum_2","fi-er-business");
	}

	private static String getAudited() {
		return ResManager.loadKDString("已审核","InvoiceStatusEnum_3","fi-er-business");
	}


	/**
	 * Keyed by the numeric code. The four codes are distinct, so no entry overwrites another, and
	 * the capacity of 16 covers them without resizing.
	 */
	private static final Map<Integer, InvoiceStatusEnum> invoiceStatusEnumMapByValue = new HashMap<Integer, InvoiceStatusEnum>(16);

	static {
		// The static block runs after the constants are constructed, so values() already holds all
		// four here.
		for (InvoiceStatusEnum invo : InvoiceStatusEnum.values()) {
			invoiceStatusEnumMapByValue.put(invo.getValue(), invo);
		}
	}

    private InvoiceStatusEnum(String key, int value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return this.key;
	}

	public int getValue()
	{
		return this.value;
	}

	/**
	 * Returns null for a code that matches no constant; for example, of(30) gives submitted but
	 * of(2) gives null.
	 */
	public static InvoiceStatusEnum of(int value) {
		return invoiceStatusEnumMapByValue.get(value);
	}
}
