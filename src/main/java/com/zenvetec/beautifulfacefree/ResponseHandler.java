package com.zenvetec.beautifulfacefree;

/**
 * Delivers the billing service's answers to the registered observer. A purchase that reaches
 * PURCHASED is recorded in the PurchaseDatabase first, since the app reads purchases only there.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Only the latest observer receives the answers.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	/**
	 * Records a completed purchase in the observer's activity's database, then tells the observer.
	 */
	public static synchronized void purchaseResponse(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload) {
		if (sPurchaseObserver == null) {
			return;
		}
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			PurchaseDatabase db = new PurchaseDatabase(sPurchaseObserver.getActivity());
			db.insertPurchase(itemId);
			db.close();
		}
		sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
				developerPayload);
	}

	public static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
