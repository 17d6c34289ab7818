/*
 * Supplies localized message texts for field-format checks; each call resolves its text through
 * ResManager under its own key in the imc-bdm-lqpt project.
 */
package kd.imc.bdm.lqpt.constant;

import kd.bos.dataentity.resource.ResManager;

public class InvoiceCheckConstant {

	public static final String invoiceTypeError() {
		return ResManager.loadKDString("字符串不能为空且长度为2位。", "InvoiceCheckConstant_1", "imc-bdm-lqpt", new Object[]{});
	}

	public static final String invoiceNumberError() {
		return ResManager.loadKDString("字符串不能为空。", "InvoiceCheckConstant_2", "imc-bdm-lqpt", new Object[]{});
	}

	public static final String dateError() {
		return ResManager.loadKDString("日期格式不符。", "InvoiceCheckConstant_3", "imc-bdm-lqpt", new Object[]{});
	}

	/**
	 * Same default text as invoiceNumberError but under key InvoiceCheckConstant_4, so the two can
	 * be translated apart.
	 */
	public static final String nsrsbhError() {
		return ResManager.loadKDString("字符串不能为空。", "InvoiceCheckConstant_4", "imc-bdm-lqpt", new Object[]{});
	}

}
