/*
 * Stand-in for the billing helper's purchase (see IabHelper): the product bought.
 */
package com.android.vending.billing.util;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
