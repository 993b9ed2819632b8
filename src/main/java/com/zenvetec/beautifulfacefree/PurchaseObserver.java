/*
 * Moves each billing answer onto the handler given at construction. Each package-private post
 * method wraps a call to the matching abstract callback in a runnable, so a subclass's callback
 * runs on the handler's thread after the post method has returned. The activity is held only for
 * getActivity, which ResponseHandler uses as the context when it records a purchase.
 */
package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers for one activity. ResponseHandler hands each answer to the
 * registered observer, which runs its callback through the Handler, on that Handler's thread.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	Activity getActivity() {
		return mActivity;
	}

	/**
	 * The parameters are final so that the anonymous runnable can capture them for the later call.
	 */
	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// Answers posted one after another reach the callbacks in the same order, since a handler
		// runs posted runnables in turn.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
