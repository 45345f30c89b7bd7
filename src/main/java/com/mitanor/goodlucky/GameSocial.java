/*
 * Static entry points the game calls for social login. Only init, doLogin and getUserInfo among
 * the public methods do any work; the rest are empty or return false. doLogin opens a Facebook
 * session on the UI thread with FacebookSignIn.callback, so FacebookSignIn must already have been
 * created. The logged-in user comes back through getUserInfo, which streams account fields to
 * native code between a begin call and an end call.
 */
package com.mitanor.goodlucky;

import android.app.Activity;
import android.content.Intent;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

public class GameSocial {
	
    private static Activity mContext = null;

	public static void setAppKey(String key) {
	}

	public static void init(Activity context) {
		mContext = context;

	}

	public static void openLog(boolean open) {
	}

	public static void setSupportSinaSSO(boolean open) {
	}

	public static void setSupportQzoneSSO(boolean open) {
	}

	public static void setWXAppId(String appid, String appSecret) {
	}

	public static void setQQAppId(String appid, String appSecret) {
	}

	public static boolean isOauthWithPlatform(int platform) {
		return false;
	}

	/**
	 * The platform argument is ignored; every call logs in with Facebook.
	 */
	public static void doLogin(int platform) {
	    mContext.runOnUiThread(new Runnable() {
		    public void run() {
		    	Session session = Session.getActiveSession();
		    	loginWithFacebook(session);
		     }
	    });
	}
    private static void loginWithFacebook(Session session) {	
    	// Adds access tokens to the SDK's logging output.
    	Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // A missing, open or closed session is replaced by a fresh active session with login UI
        // allowed; a created but unopened session is opened for read instead, with the same
        // callback.
        if (session == null || session.isOpened() || session.isClosed()) {
    	    Session.openActiveSession(mContext, true, FacebookSignIn.callback);
        } else {
            Session.OpenRequest openRequest = new Session.OpenRequest(mContext);
            openRequest.setCallback(FacebookSignIn.callback);
    	    session.openForRead(openRequest);   	        
        }
    } 	
	public static void share(final int platform, final String message, final String inputPicture) {
	}
	
	

	public static void notifyActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

	}

	public static boolean openUrl(String url) {
		return false;
	}
	public static void getUserInfo(GraphUser user) {
		
		if (user != null) {
		
	        // Fields reach native code as key/value pairs in this order, bracketed by the begin
	        // and end calls.
	        nativeBeginInsertAccountData();	
	        nativeInsertAccountData("platformName", "facebook");			        
	        nativeInsertAccountData("userName", user.getName());
	        nativeInsertAccountData("usid", user.getId());
	        // A non-null username is sent again under the same userName key, after the display
	        // name.
	        if(user.getUsername()!=null)
	        	nativeInsertAccountData("userName", user.getUsername());
	        
	        // The profile's link property is sent as the iconURL value.
	        nativeInsertAccountData("iconURL", (String) user.getProperty("link"));

	        // Always "200" here, because this path runs only for a non-null user.
	        nativeInsertAccountData("responseCode", "200");
	        nativeEndInsertAccountData();    
		}
	}


	
	public static native void nativeBeginInsertAccountData();
	public static native void nativeInsertAccountData(String key, String value);
	public static native void nativeEndInsertAccountData();
}
