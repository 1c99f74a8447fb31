/*
 * Plain stand-in for the Market's billing service, which is not rebuilt here. It answers every
 * request as for an unpaid install: billing is supported, and a purchase's checkout charges nothing
 * and reports RESULT_USER_CANCELED to the app. It never reports a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private long nextRequestId = 1;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESULT_OK);
            if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
                long requestId = nextRequestId++;
                response.putLong("REQUEST_ID", requestId);
                response.putParcelable("PURCHASE_INTENT", checkout(request.getString("PACKAGE_NAME"), requestId));
            }
            return response;
        }
    };

    /** The checkout: it charges nothing and tells the app that the user cancelled. */
    private PendingIntent checkout(String packageName, long requestId) {
        Intent cancelled = new Intent("com.android.vending.billing.RESPONSE_CODE");
        cancelled.setPackage(packageName);
        cancelled.putExtra("request_id", requestId);
        cancelled.putExtra("response_code", RESULT_USER_CANCELED);
        // This PendingIntent broadcasts RESPONSE_CODE directly, whereas the Market's
        // PURCHASE_INTENT opens its checkout screen.
        return PendingIntent.getBroadcast(this, (int) requestId, cancelled, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
