/*
 * Binds to the market billing service when created and handles each start intent on its own
 * thread. That thread waits for the connection, then confirms verified purchases, records the
 * donation in preferences and tells the Home listener, or asks for purchase details for a
 * notification. Bound clients register OnInitializationListeners, which are called once the
 * connection exists, then call isBillingSupported or sendDonationRequest. The service stops itself
 * when the last handler thread ends and no listener remains.
 */
package com.DalvoNo.SilentTime.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.DalvoNo.SilentTime.Home;
import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "SilentTime";

	/**
	 * Null until onServiceConnected and again after a disconnect. Handler threads poll it before
	 * sending requests.
	 */
	private IMarketBillingService mService = null;
	/**
	 * Maps price labels to the item ids sent as ITEM_ID in sendDonationRequest.
	 */
	private Map<String,String> donationIds = new HashMap<String,String>();
	private Set<OnInitializationListener> listeners = new HashSet<OnInitializationListener>();
	/**
	 * Counts handler threads started but not finished. Together with listeners, it decides when
	 * the service stops.
	 */
	private AtomicInteger pendingThreads = new AtomicInteger(0);
	
	public interface OnInitializationListener {
		void onInitialization();
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, 
		RESULT_DEVELOPER_ERROR, 
		RESULT_ERROR;

		/**
		 * Maps a wire response code by ordinal. For example, 0 gives RESULT_OK, while -1 or 7 give
		 * RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if(index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * Lets clients bound in the same process get this instance directly.
	 */
	public class LocalBinder extends Binder {
		public BillingService getService() {
			return BillingService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final LocalBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		super.onCreate();

		// Keys must match the value passed to sendDonationRequest. Any other key sends a null
		// ITEM_ID.
		donationIds.put("$1.00", "d497bbd004004edc8cdae64a094deb74");
		donationIds.put("$2.50", "9aa7405c2d80467e9c4566ef5726099a");
		donationIds.put("$5.00", "9e72cf490e0e44e28c8c722b3d188baa");
		donationIds.put("$10.00", "86968e114e3f4df88cd62832f9f635fa");
		donationIds.put("$20.00", "e781a1ad06394da8b5ceb0372033bdd4");
		
		try { 
			// The connection arrives later in onServiceConnected. A false result or a
			// SecurityException leaves mService null.
			boolean ret = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this,	Context.BIND_AUTO_CREATE); 
			if (ret) {
				Log.i(TAG, "Service bind successful.");
			}
			else{
				Log.e(TAG, "Could not bind to the MarketBillingService.");
			}
		}
		catch (SecurityException e) {
			Log.e(TAG, "Security exception: "+ e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A separate thread per command keeps the wait for the connection off the main thread.
		new IntentHandler(intent).start();
		return START_STICKY;
	}

	private class IntentHandler extends Thread {
		private Intent intent = null;

		public IntentHandler(final Intent intent) {
			super();

			this.intent = intent;
			// Counted in the constructor, before start, so the thread is included in the count
			// before it runs.
			pendingThreads.incrementAndGet();
		}

		@Override
		public void run() {
			// wait until the market billing service is connected
			while (mService == null) {
				try {
					sleep(1000);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Log.d(TAG, "Service: " + intent.getAction());
			try {
				if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(intent.getAction())) {
					String signedData = intent.getStringExtra("inapp_signed_data");
					String signature = intent.getStringExtra("inapp_signature");
					ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);

					// A null or empty verified list skips confirmation and leaves the donation
					// flag unset.
					if (purchases != null && !purchases.isEmpty()) {
						ArrayList<String> notifyIds = new ArrayList<String>();

						for (Security.VerifiedPurchase vp : purchases) {
							if (vp.notificationId != null) {
								notifyIds.add(vp.notificationId);
							}
						}

						// Only purchases with notification ids are confirmed, all in one
						// CONFIRM_NOTIFICATIONS request.
						if (!notifyIds.isEmpty()) {
							String[] notifyIdsArray = notifyIds.toArray(new String[notifyIds.size()]);
							Bundle request = new Bundle();
							request.putString("BILLING_REQUEST", "CONFIRM_NOTIFICATIONS");
							request.putInt("API_VERSION", 1);
							request.putString("PACKAGE_NAME", getPackageName());
							request.putStringArray("NOTIFY_IDS", notifyIdsArray);
							mService.sendBillingRequest(request);
						}

						// save the hasDonated preference
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BillingService.this);
						// Set for any non-empty verified list, whatever item was bought.
						preferences.edit().putBoolean("com.DalvoNo.SilentTime.Preferences.HAS_DONATED", true).commit();

						// signal the donation to the first listener if it is the Home activity
						if (listeners.size() > 0) {
							// Only the first listener the HashSet yields is checked.
							OnInitializationListener listener = listeners.iterator().next();
							if (listener instanceof Home) {
								final Home home = (Home)listener;
								// donationComplete runs on the activity's UI thread, not this
								// worker.
								home.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										home.donationComplete();
									}	
								});
							}
						}
					}
				}

				if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
					String notificationId = intent.getStringExtra("notification_id");
					Log.d(TAG,"Notification ID: " + notificationId);

					Bundle request = new Bundle();
					request.putString("BILLING_REQUEST", "GET_PURCHASE_INFORMATION");
					request.putInt("API_VERSION", 1);
					request.putString("PACKAGE_NAME", getPackageName());
					// The market returns the details later as a PURCHASE_STATE_CHANGED broadcast,
					// which the receiver routes to the branch above.
					request.putLong("NONCE", Security.generateNonce());
					request.putStringArray("NOTIFY_IDS", new String[] { notificationId });
					mService.sendBillingRequest(request);
				}
			} 
			catch (RemoteException e) {
				e.printStackTrace();
			}

			// Only the last thread to finish stops the service, and only if no listener is still
			// registered.
			if (pendingThreads.decrementAndGet() == 0 && listeners.isEmpty()) {
				stopSelf();
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "MarketBillingService connected.");
		mService = IMarketBillingService.Stub.asInterface(service);

		// Notifies listeners that registered before the connection existed.
		for (OnInitializationListener listener : listeners) {
			listener.onInitialization();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void registerInitializationListener(OnInitializationListener listener) {
		// Already connected: notify now. The listener is still added, so a later reconnect
		// notifies it again.
		if (mService != null) {
			listener.onInitialization();
		}

		listeners.add(listener);
	}

	public void unregisterInitializationListener(OnInitializationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Needs mService set, so call only after onInitialization. Returns true only when
	 * RESPONSE_CODE maps to RESULT_OK.
	 */
	public boolean isBillingSupported() throws RemoteException {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());

		Bundle response = mService.sendBillingRequest(request);
		return ResponseCode.valueOf(response.getInt("RESPONSE_CODE")) == ResponseCode.RESULT_OK;
	}

	/**
	 * Returns the market's response bundle unchanged for the caller to read.
	 */
	public Bundle sendDonationRequest(String value) throws RemoteException {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", getPackageName());
		request.putString("ITEM_ID", donationIds.get(value));
		
		return mService.sendBillingRequest(request);
	}

	public void unbind() {
		unbindService(this);
	}
}
