/*
 * Stand-in for the store's in-app billing helper: the store's billing service is not rebuilt.
 * It answers unpaid: the setup succeeds, nothing is owned and a purchase flow ends without a
 * purchase. Only a test's own call to setOwnedForTest marks a product bought.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static String ownedSku;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context) {
	}

	/** For tests only: the product the store treats as bought, or null for none. */
	public static void setOwnedForTest(String sku) {
		ownedSku = sku;
	}

	/**
	 * Calls the listener before returning, unlike the real helper, which answers only after its
	 * billing service connects.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
				"Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		if (ownedSku != null) {
			inv.addPurchase(new Purchase(ownedSku));
		}
		listener.onQueryInventoryFinished(new IabResult(
				BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		if (sku.equals(ownedSku)) {
			listener.onIabPurchaseFinished(new IabResult(
					BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(
					IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
	}

	/** The flow above ends at once, so no activity result is ever the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	public void dispose() {
	}
}
