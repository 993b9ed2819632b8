package com.zenvetec.beautifulfacefree;

/**
 * The states of a purchase and the answers of the billing service.
 */
public class Consts {

	public enum PurchaseState {
		PURCHASED,
		CANCELED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
