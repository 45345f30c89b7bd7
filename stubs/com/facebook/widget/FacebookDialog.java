// Sign-in stand-in: replaces the Facebook SDK's FacebookDialog. The share dialog is the Facebook
// app's, so it can be presented only when that app is installed; it is started for a result.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Builds a send intent for the Facebook app and starts it for a result under one fixed request
 * code, returned as the PendingCall; canPresentShareDialog checks only that the app is installed,
 * ignoring the feature.
 */
public class FacebookDialog {
    static final String FACEBOOK_APP = "com.facebook.katana";
    private static final int SHARE_REQUEST = 0x5a4e;
    private final Activity activity;
    private final Intent intent;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {
        public final int requestCode;

        PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_APP);

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            intent.putExtra("link", link);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            intent.putExtra("description", description);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            intent.putExtra("picture", picture);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, intent);
        }
    }

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature feature) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public PendingCall present() {
        activity.startActivityForResult(intent, SHARE_REQUEST);
        return new PendingCall(SHARE_REQUEST);
    }
}
