/*
 * Maps the three billing broadcasts onto commands for the GluGoogleIAP service, copying only the
 * extras each one needs, and ignores every other action. The notify broadcast gets a new action
 * name, while the other two keep theirs.
 */
package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Receives the billing service's broadcasts and starts GluGoogleIAP with the action and extras
 * that its handleCommand reads.
 */
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Intent command = new Intent(context, GluGoogleIAP.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
		{
			command.setAction("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
			command.putExtra("notification_id", intent.getStringExtra("notification_id"));
		}
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
		{
			command.setAction(action);
			// Missing extras become request id -1, the value of
			// Consts.BILLING_RESPONSE_INVALID_REQUEST_ID, and 6, the ordinal of RESULT_ERROR.
			command.putExtra("request_id", intent.getLongExtra("request_id", -1));
			command.putExtra("response_code", intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal()));
		}
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
		{
			command.setAction(action);
			command.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
			command.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
		}
		else
		{
			// Unknown actions start no service.
			return;
		}
		context.startService(command);
	}
}
