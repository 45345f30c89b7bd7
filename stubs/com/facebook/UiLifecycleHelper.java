// Sign-in stand-in: replaces the Facebook SDK's UiLifecycleHelper. An activity result completes
// the tracked dialog call it belongs to, or else goes to the active session (its login result).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private FacebookDialog.PendingCall pendingCall;

    /** Each stand-in session already calls the callback it was opened with, so neither is kept. */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    /** The stand-in keeps no state across instances, so there is nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingCall != null && pendingCall.requestCode == requestCode) {
            pendingCall = null;
            return;
        }
        Session session = Session.getActiveSession();
        if (session != null) session.onActivityResult(requestCode, resultCode);
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }
}
