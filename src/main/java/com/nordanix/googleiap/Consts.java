package com.nordanix.googleiap;

/**
 * Codes of the Android Market billing service.
 */
public class Consts
{
	/** The ordinals are the integer codes the service answers with. */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An unknown code counts as RESULT_ERROR. */
		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	/** The ordinals are the purchase states in the signed data. */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An unknown state counts as CANCELED. */
		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
				return CANCELED;
			return values[index];
		}
	}

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
