/*
 * Extends InAppPay to run store purchases. init stores the Activity and maps the game's pay IDs to
 * the item IDs handed to Dungeons.buy. payItem records the purchase, opens the Dungeons billing
 * activity and starts the buy. doPayin takes a finished order's details, packages them as JSON
 * with a natively computed sign field, and reports the result through notifyPayResult. All state
 * is static and overwritten by each payItem, so only the latest purchase is tracked, and init must
 * run before payItem.
 */
package com.mitanor.goodlucky;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.Dungeons;
import com.mitanor.InAppPay;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePaymen extends InAppPay {
	/**
	 * Computes the sign field from order, item, user id and token in native code, so its library
	 * must be loaded before doPayin runs.
	 */
	public static native String nativeSetVerification(String orderId, String itemId, String usedId,
			String purchaseToken);
	private static Activity mContext = null;
	private static String mItemId = null;
	private static boolean mLanded = false;
	private static String mUsedId = "";

	
	/**
	 * Keyed by the payId given to payItem; the values are what Dungeons.buy receives. Until init
	 * fills it, every lookup yields null.
	 */
	private static HashMap<String,String> mItemList = new HashMap<String,String>();	
	/**
	 * A separate InAppPay instance, not this object, receives the result in doPayin.
	 */
	private static InAppPay mInAppPay = new InAppPay();
	
	public static void init(Activity context) {	
		mContext = context;

		mItemList .put("gems_600_google","600_gems");
		mItemList .put("gems_6000_google","6000_gems");
		mItemList .put("gems_60000_google","60000_gems");
		mItemList .put("gems_1200_google","1200_gems");
		mItemList .put("gems_12000_google","12000_gems");
		mItemList .put("gems_3000_google","3000_gems");
		mItemList .put("gems_30000_google","30000_gems");
		mItemList .put("gold_125000_google","125000_gold");
		mItemList .put("gold_1370000_google","1370000_gold");
		mItemList .put("gold_315000_google","315000_gold");
		mItemList .put("gold_3560000_google","3560000_gold");
		mItemList .put("gold_60000_google","60000_gold");
		mItemList .put("gold_7130000_google","7130000_gold");
		mItemList .put("gold_720000_google","720000_gold");
		

	}
	
	public void payItem(WebView webView, String payId,float amount,
			int iapId , String payload) {
		super.payItem(webView, payId,amount,iapId);
		mItemId = mItemList.get(payId);
		// Unknown pay IDs are not rejected: for example, payItem with "gems_999" still calls
		// Dungeons.buy with "invalid item".
		if (mItemId == null) mItemId = "invalid item";
		// Kept as text so doPayin can put it in the JSON and pass it to the native signature.
		mUsedId = String.valueOf(iapId);
		
				
		// The billing activity is posted to the UI thread, while Dungeons.buy below is issued
		// immediately from the calling thread without waiting for the activity.
		mContext.runOnUiThread(new Runnable() {

			public void run() {	
				Intent myintent = new Intent();
				myintent.setClass(mContext, Dungeons.class);
				mContext.startActivity(myintent);			

			}
		});
		Dungeons.buy(mItemId,payload);
		
	}
	
	public static void doPayin(String ItemId, String orderId,
			String developerPayload, String sign_purchaseToken) {
 		JSONObject msgObject = new JSONObject();
		try {
			msgObject .put("mUsedId", mUsedId);
			msgObject .put("itemId", ItemId);
			msgObject .put("orderId", orderId);
			msgObject .put("developerPayload", developerPayload);
			msgObject .put("purchaseToken", sign_purchaseToken);
			msgObject.put("sign", GamePaymen.nativeSetVerification(
					orderId, ItemId,mUsedId,	sign_purchaseToken));
			
			// Reports result code 5 under mItemId from the last payItem call, not under the ItemId
			// argument.
			mInAppPay.notifyPayResult(mItemId, 5, msgObject.toString());
		} catch (JSONException e) {
			// A JSON failure is only printed, so no result is reported for that order.
			e.printStackTrace();

		}
	}
	
	
}
