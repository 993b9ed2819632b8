package com.zenvetec.beautifulfacefree;

import android.content.Context;

/**
 * Stand-in for the store's in-app billing service, which is not rebuilt here. It answers, through
 * ResponseHandler, as the store does for a user who does not pay: billing is supported, a purchase
 * request ends RESULT_USER_CANCELED with nothing purchased, and a restore ends RESULT_OK with
 * nothing restored.
 */
public class BillingService {

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
				Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
