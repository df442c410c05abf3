package com.LanmeRio.InappPurchase;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;

/**
 * The app's wrapper around the store's billing helper, bound to one activity.
 */
public class InappPurchaseHandler {
	/** Request code of the purchase flow, handed back in onActivityResult. */
	private static final int PURCHASE_REQUEST = 10001;
	private Activity mActivity;
	private IabHelper mHelper;

	public InappPurchaseHandler(Activity activity) {
		this.mActivity = activity;
		// The helper is bound to this activity, and purchases are launched from it.
		this.mHelper = new IabHelper(activity);
	}

	/**
	 * Starts the billing setup and reports it to the listener.
	 */
	public void setonsetupCompleteListener(
			IabHelper.OnIabSetupFinishedListener listener) {
		// The listener hears whether setup succeeded. Query or buy only after a success.
		mHelper.startSetup(listener);
	}

	/**
	 * Queries the items owned; call it once the setup has succeeded.
	 */
	public void OnItemInventoryAsyn(
			IabHelper.QueryInventoryFinishedListener listener) {
		mHelper.queryInventoryAsync(listener);
	}

	public void PurchaseItem(String sku,
			IabHelper.OnIabPurchaseFinishedListener listener) {
		// The store answers through the activity's onActivityResult under PURCHASE_REQUEST. That
		// answer must be passed to OnBillingActivityResult for this listener to hear of it.
		mHelper.launchPurchaseFlow(mActivity, sku, PURCHASE_REQUEST, listener);
	}

	/**
	 * Hands the store's answer to the helper; true when it was the purchase flow's.
	 */
	public boolean OnBillingActivityResult(int requestCode, int resultCode,
			Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void disposeBillingHelper() {
		mHelper.dispose();
	}
}
