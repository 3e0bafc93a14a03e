package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

/**
 * This class describes Amount product.
 *
 */
public class Amount implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * Method of Payment
	 */
	private final ITSOCodeResolver.PaymentMeansCode methodOfPayment;

	/*
	 * Sales Tax
	 */
	private final short salesTax;

	/*
	 * Currency Code
	 */
	private final byte currencyCode;

	/*
	 * Amount
	 */
	private final int amount;
	/**
	 * @param paymentMeans code of payment means
	 * @param tax amount of tax
	 * @param curr currency code
	 * @param val amount
	 */
	public Amount(byte paymentMeans, short tax, byte curr, int val) {
		super();
		// The raw byte is used as an ordinal into PaymentMeansCode; a negative byte or one beyond
		// the last constant gives a null method of payment rather than an exception, so callers of
		// getMethodOfPayment must allow for null.
		ITSOCodeResolver.PaymentMeansCode[] codes = ITSOCodeResolver.PaymentMeansCode.values();
		methodOfPayment = (paymentMeans >= 0 && paymentMeans < codes.length)
				? codes[paymentMeans] : null;
		// Tax, currency and amount are stored exactly as passed, with no range check or scaling.
		salesTax = tax;
		currencyCode = curr;
		amount = val;
	}
	/**
	 * @return the amount
	 */
	public int getAmount() {
		return amount;
	}
	/**
	 * @return the currencyCode
	 */
	public byte getCurrencyCode() {
		return currencyCode;
	}
	/**
	 * @return the methodOfPayment
	 */
	public ITSOCodeResolver.PaymentMeansCode getMethodOfPayment() {
		return methodOfPayment;
	}
	/**
	 * @return the salesTax
	 */
	public short getSalesTax() {
		return salesTax;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Amount [MethodOfPayment=" + methodOfPayment
				+ ", SalesTax=" + salesTax + ", CurrencyCode=" + currencyCode
				+ ", Amount=" + amount + "]";
	}

}
