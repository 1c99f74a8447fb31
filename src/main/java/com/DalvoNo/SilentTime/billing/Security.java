/*
 * Accepts Market purchase data only after two checks in order. verify must match the signature to
 * the raw signed text, and the nonce inside it must still be in knownNonces. generateNonce fills
 * that set, and verifyPurchase removes the nonce it finds, so a nonce must be issued before its
 * data arrives and is accepted only once. Both methods that touch the set are synchronized on the
 * class, so they can run from any thread.
 */
package com.DalvoNo.SilentTime.billing;

import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks the Market's signed purchase data. Data is trusted only when its signature verifies with
 * the app's Market public key and its nonce is one that generateNonce issued.
 */
public class Security {
	private static final String TAG = "SilentTime";

	/**
	 * The app's Market public key, Base64-encoded. The project holds none, so no signature verifies
	 * and every purchase is refused.
	 */
	private static final String MARKET_PUBLIC_KEY = "";

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Holds each issued nonce until its data is checked; removing it on first use makes a replay
	 * of the same signed data fail the nonce check.
	 */
	private static final Set<Long> knownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public final String notificationId;

		public VerifiedPurchase(String notificationId) {
			this.notificationId = notificationId;
		}
	}

	public static synchronized long generateNonce() {
		// Two equal random values leave a single entry, which one verification then removes.
		long nonce = RANDOM.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	private static synchronized boolean removeNonce(long nonce) {
		// True only while the nonce is still held, so a second call with the same nonce returns
		// false.
		return knownNonces.remove(nonce);
	}

	/**
	 * Returns null unless the signature verifies and the nonce is known; otherwise one
	 * VerifiedPurchase for each entry of "orders".
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		// The null checks come first, so verify is never handed a null string.
		if (signedData == null || signature == null || !verify(signedData, signature)) {
			Log.w(TAG, "Purchase data refused: signature does not verify.");
			return null;
		}
		try {
			JSONObject json = new JSONObject(signedData);
			// optLong yields 0 when "nonce" is absent or not a number. The nonce is removed here,
			// before the orders are read, so data that then fails on a bad order has still used up
			// its nonce.
			if (!removeNonce(json.optLong("nonce"))) {
				Log.w(TAG, "Purchase data refused: unknown nonce.");
				return null;
			}
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = json.optJSONArray("orders");
			// A missing "orders" array gives an empty list rather than null, so null always means
			// refused.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// An order without "notificationId" still yields a VerifiedPurchase, with a null
				// id.
				purchases.add(new VerifiedPurchase(order.has("notificationId") ? order.getString("notificationId") : null));
			}
			return purchases;
		} catch (JSONException e) {
			Log.w(TAG, "Purchase data refused: " + e);
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		try {
			// Any failure in this block, such as bad Base64, an unreadable key or a malformed
			// signature, lands in the catch below and counts as unverified.
			byte[] key = Base64.decode(MARKET_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// getBytes uses the platform default charset, so the signed text must encode the same
			// way it did when it was signed.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
