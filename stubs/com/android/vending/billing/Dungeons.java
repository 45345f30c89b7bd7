// Billing stand-in: replaces the store's billing screen and its purchase flow. It answers unpaid
// and has no switch to pay; only a test, by code of its own, sets it to pay, and then buy completes
// the purchase, with an order id and a purchase token made for it, through GamePaymen.doPayin.
package com.android.vending.billing;

import android.app.Activity;
import android.util.Log;

import com.mitanor.goodlucky.GamePaymen;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Dungeons extends Activity {
    private static boolean paying;
    private static int orders;

    public static void buy(String itemId, String payload) {
        if (!paying) {
            Log.i("Dungeons", "unpaid: " + itemId);
            return;
        }
        String orderId = "order." + (++orders);
        String token = UUID.nameUUIDFromBytes((orderId + "\n" + itemId + "\n" + payload)
                .getBytes(StandardCharsets.UTF_8)).toString();
        GamePaymen.doPayin(itemId, orderId, payload, token);
    }
}
