/*
 * Forwards in-app billing broadcasts from the market app to BillingService as explicit service
 * intents carrying the extras each action needs, and only logs response-code broadcasts.
 */
package com.DalvoNo.SilentTime.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("SilentTime", "Receiver: " + intent.getAction());

		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(intent.getAction())) {
			// A new intent keeps the broadcast's action, so BillingService can tell the cases
			// apart, and copies only the signed data and signature.
			Intent purchaseIntent = new Intent(intent.getAction());
			purchaseIntent.setClass(context, BillingService.class);
			purchaseIntent.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
			purchaseIntent.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
			context.startService(purchaseIntent);
		}

		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
			Intent notifyIntent = new Intent(intent.getAction());
			notifyIntent.setClass(context, BillingService.class);
			notifyIntent.putExtra("notification_id", intent.getStringExtra("notification_id"));
			context.startService(notifyIntent);
		}

		if ("com.android.vending.billing.RESPONSE_CODE".equals(intent.getAction())) {
			// Missing extras fall back to -1 and the RESULT_ERROR ordinal. valueOf then turns any
			// out-of-range code into RESULT_ERROR instead of throwing.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCode = intent.getIntExtra("response_code", BillingService.ResponseCode.RESULT_ERROR.ordinal());

			Log.d("SilentTime", "Response " + requestId + ": " + BillingService.ResponseCode.valueOf(responseCode).toString());
		}
	}
}
