package com.LanmeRio.InappPurchase;

/**
 * The in-app product that removes the ads.
 */
public class RemoveAds {
	/**
	 * The product id. Tests mark it owned through IabHelper.setOwnedForTest to reach the ad-free
	 * path.
	 */
	public static final String SKU = "remove_ads";
}
