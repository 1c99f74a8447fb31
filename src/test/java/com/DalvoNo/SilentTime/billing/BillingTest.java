package com.DalvoNo.SilentTime.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.DalvoNo.SilentTime.Home;
import com.DalvoNo.SilentTime.Preferences;
import com.DalvoNo.SilentTime.R;
import com.DalvoNo.SilentTime.Start;
import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * JUnit makes a new instance per test, so this list starts empty each time; it keeps requests
	 * in sending order.
	 */
	final List<Bundle> requests = new ArrayList<Bundle>();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Matches whole messages logged under the SilentTime tag; a message that only contains the
	 * text does not count.
	 */
	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SilentTime"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void donationCheckoutAnswersUnpaid() {
		Home home = Start.launchHome().get();
		home.findViewById(R.id.donate).performClick();
		ShadowAlertDialog amounts = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The donate dialog offers five amounts.
		assertEquals(5, amounts.getItems().length);
		// Cancelling the dialog sends no purchase, so no cancelled response may be logged.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(logged("Response 1: RESULT_USER_CANCELED"));

		home.findViewById(R.id.donate).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertTrue(logged("Response 1: RESULT_USER_CANCELED"));
		// With no purchase reported, the donate button stays visible and the app is not pro.
		assertEquals(View.VISIBLE, home.findViewById(R.id.donate).getVisibility());
		assertFalse(Preferences.isProVersion(home));
	}

	/** Creates BillingService bound to the Market stand-in through a binder that records requests. */
	BillingService billingService() {
		final IMarketBillingService market = IMarketBillingService.Stub.asInterface(Robolectric.setupService(MarketBillingService.class).onBind(null));
		Start.serveMarket(new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request) throws RemoteException {
				requests.add(request);
				return market.sendBillingRequest(request);
			}
		});
		BillingService service = Robolectric.setupService(BillingService.class);
		// Lets BillingService's bind to the Market connect before the service is used.
		idle();
		return service;
	}

	/** Delivers a Market broadcast; a new service handles what BillingReceiver starts it with. */
	BillingService deliver(Intent broadcast) throws Exception {
		BillingService service = billingService();
		// Clearing first makes getNextStartedService return the service started by this broadcast
		// rather than an earlier one.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
		idle();
		// Robolectric does not run started services itself, so the start intent is passed by hand
		// to the new service with start id 1.
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
		// Polls up to 50 times at 100 ms, about 5 s, because stopSelf may come after
		// onStartCommand returns.
		for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(100);
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void billingBroadcastsReachTheServiceAndNothingIsConfirmed() throws Exception {
		// A notify with id n-7 must lead to GET_PURCHASE_INFORMATION naming that id and carrying a
		// nonce.
		deliver(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n-7"));
		Bundle asked = requests.get(0);
		assertEquals("GET_PURCHASE_INFORMATION", asked.getString("BILLING_REQUEST"));
		assertArrayEquals(new String[] { "n-7" }, asked.getStringArray("NOTIFY_IDS"));
		assertTrue(asked.containsKey("NONCE"));

		requests.clear();
		// The purchase data echoes the nonce just sent, so only the signature, which does not
		// verify, can make the service refuse it.
		BillingService service = deliver(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{\"nonce\":" + asked.getLong("NONCE") + ",\"orders\":[{\"notificationId\":\"n-7\"}]}")
				.putExtra("inapp_signature", "c2lnbmF0dXJl"));
		// No request at all means no CONFIRM_NOTIFICATIONS was sent for the refused data.
		assertTrue(requests.isEmpty());
		assertFalse(Preferences.isProVersion(service));

		// Code 42 is outside the known codes; it is logged as RESULT_ERROR with -1, not 42.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("response_code", 42));
		idle();
		assertTrue(logged("Response -1: RESULT_ERROR"));
	}

	@Test
	public void donationRequestNamesTheChosenAmountsItem() throws Exception {
		billingService().sendDonationRequest("$5.00");
		// The amount text chosen in the dialog is mapped to a fixed item id in the purchase
		// request.
		assertEquals("9e72cf490e0e44e28c8c722b3d188baa", requests.get(0).getString("ITEM_ID"));
	}

	@Test
	public void responseCodesOutsideTheRangeAreErrors() {
		assertEquals(BillingService.ResponseCode.RESULT_OK, BillingService.ResponseCode.valueOf(0));
		// The codes 6, -1 and 7 all map to RESULT_ERROR; 0 maps to RESULT_OK.
		assertEquals(BillingService.ResponseCode.RESULT_ERROR, BillingService.ResponseCode.valueOf(6));
		assertEquals(BillingService.ResponseCode.RESULT_ERROR, BillingService.ResponseCode.valueOf(-1));
		assertEquals(BillingService.ResponseCode.RESULT_ERROR, BillingService.ResponseCode.valueOf(7));
	}

	@Test
	public void securityRefusesMissingAndUnverifiedData() {
		// A fresh nonce keeps the nonce check from deciding the third case, leaving the signature
		// to fail.
		String data = "{\"nonce\":" + Security.generateNonce() + ",\"orders\":[{\"notificationId\":\"n-1\"}]}";
		assertNull(Security.verifyPurchase(null, "c2lnbmF0dXJl"));
		assertNull(Security.verifyPurchase(data, null));
		assertNull(Security.verifyPurchase(data, "c2lnbmF0dXJl"));
	}
}
