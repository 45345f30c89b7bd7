/*
 * Wraps the Facebook SDK for a game: a headless support fragment logs the user in, fetches their
 * profile, and offers sharing through static calls. The host activity must call setContext before
 * the fragment is created, because the lifecycle helper, dialogs and toasts all use that stored
 * activity. Session changes flow from the status callback to onSessionStateChange, which requests
 * the user's profile once the session opens and hands the result to GameSocial. Sharing prefers
 * the native share dialog and falls back to a web feed dialog only when an open session exists.
 * Most state is held in static fields, shared by the fragment and the static methods.
 */
package com.mitanor.goodlucky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.List;

public class FacebookSignIn extends Fragment{
	private static final String TAG = "MainFragment";	
	private static Request request;	
	public static Session.StatusCallback callback;
	public static UiLifecycleHelper uiHelper;
	public static String UserId="";
	public static String UserName="";
	public static String pwd="";
	public static String email="";
	public static String appkey="";
	public static boolean isSend=false;
    public static int total=0;
    /**
     * Set by setContext; it stays null until that call, and onCreate and every dialog or toast
     * dereference it.
     */
    private static Activity mActivity = null;
    /**
     * Logs whether a request succeeded, judged only by whether the response carries an error.
     */
    private static Request.Callback requestCallback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
            if(response.getError()==null){
            	Log.v("dream",   "share to success~~~~~~~~~~~~");   
            }else{
            	Log.v("dream",   "share to fail~~~~~~~~~~~~");   
            }
        }
    };    

    public static void setContext(Activity activity){
    	mActivity = activity;
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Routes every session status change into onSessionStateChange, so login results reach
	    // makeMeRequest.
	    callback = new Session.StatusCallback() {
	        @Override
	        public void call(Session session, SessionState state, Exception exception) {
	            onSessionStateChange(session, state, exception);
	        }
	    };
	    uiHelper = new UiLifecycleHelper(mActivity, callback);
	    // The helper must see the fragment's lifecycle events, starting here with the saved state,
	    // to restore and track the session.
	    uiHelper.onCreate(savedInstanceState);
	    
	    appkey = "YOUR_FACEBOOK_APP_ID";

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Lets the helper finish login or share-dialog results; without it, sessions opened in
	    // another activity never report back through the callback.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    Session.getActiveSession();
	}	
	
	public void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.i(TAG, "facebook onSessionStateChange");
	    // Opened states trigger a profile fetch; closed states only prompt a retry, and any other
	    // state is ignored.
	    if (state.isOpened()) {
	        Log.i(TAG, "Logged in...");

	        makeMeRequest(session);
	    } else if (state.isClosed()) {
	        Log.i(TAG, "Logged out...");
	        Toast.makeText(mActivity, "Try login again", 1000).show();	        
	    }
	}
	
	public void makeMeRequest(final Session session) {
		request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			 @Override
				  public void onCompleted(final GraphUser user, Response response) {
				  // Drops results that arrive after the active session has been replaced, so a
				  // stale login cannot overwrite the current user.
				  if (session == Session.getActiveSession()) {
				   if (user != null) {
			   
				    // The profile is passed to GameSocial through the activity's UI thread, so its
				    // handling runs there.
				    mActivity.runOnUiThread(new Runnable() {
					    public void run() {
					    	GameSocial.getUserInfo(user);				    
					     }
					  });
				 
					   
				   } else {
				    Toast.makeText(mActivity, "Fail to get user data", Toast.LENGTH_SHORT).show();
				   }
				  }
				 }
			});		
		request.executeAsync();
	}
	
	public void makeMeFriendsRequest(Session session) {
		request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
		    @Override
		    public void onCompleted(final List<GraphUser> users, Response response) {
		    }
		});		
	    
		request.executeAsync();

	}
	
	
	/**
	 * If neither the native dialog can be shown nor an open session exists, the call does nothing.
	 */
	public static void sendRequestDialog(String text, String image, String link) {
	    if (FacebookDialog.canPresentShareDialog(mActivity, 
	    		FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
	        .setLink(link)
	        .setDescription(text)
	        .setPicture(image)	
	        .build();
	        // Registering the pending call lets the helper match the dialog's result when it
	        // returns through onActivityResult.
	        uiHelper.trackPendingDialogCall(shareDialog.present());	        
	    } else {	    	
	        Session session = Session.getActiveSession();
	        if (session != null && session.isOpened()) {		    
	    	    WebShare(text, image, link);	    	   
	        }
	    }
	}
	/**
	 * Builds a feed dialog for the active session, with description, link and picture as its
	 * parameters.
	 */
	public static void WebShare(String message, String picture, String link) {
		Bundle params = new Bundle();
		params.putString("description", message);
		params.putString("link", link);
		params.putString("picture", picture);
			
		WebDialog feedDialog = (
		    new WebDialog.FeedDialogBuilder(mActivity,
		        Session.getActiveSession(),
		        params))
		
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	
		    @Override
		    public void onComplete(Bundle values,
		        FacebookException error) {
		        // A null error with no post_id means the user closed the dialog without posting;
		        // an error of the cancel type comes from the close button; anything else is
		        // reported as a failure.
		        if (error == null) {
		            // When the story is posted, echo the success
		            // and the post Id.
		            final String postId = values.getString("post_id");
		            if (postId != null) {
		                Toast.makeText(mActivity,
		                    "Posted story, id: "+postId,
		                    Toast.LENGTH_SHORT).show();
		            } else {
		                // User clicked the Cancel button
		                Toast.makeText(mActivity.getApplicationContext(), 
		                    "Publish cancelled", 
		                    Toast.LENGTH_SHORT).show();
		            }
		        } else if (error instanceof FacebookOperationCanceledException) {
		            // User clicked the "x" button
		            Toast.makeText(mActivity.getApplicationContext(), 
		                "Publish cancelled", 
		                Toast.LENGTH_SHORT).show();
		        } else {
		            // Generic, ex: network error
		            Toast.makeText(mActivity.getApplicationContext(), 
		                "Error posting story", 
		                Toast.LENGTH_SHORT).show();
		        }
		    }
	
		})
		.build();
		feedDialog.show();
	}
	
	
    private static boolean isSubsetOf(List<String> subset, List<String> superset) {
        return false;
    }

    /**
     * Removes only plain space characters, so "Lucky Player" becomes "LuckyPlayer" while tabs and
     * other whitespace stay.
     */
    private static String removeSpaces(String name)

    {
    	name = name.replaceAll(" ", "");
    	return name;
    }
    
    public static void shareToFacebook(String message, boolean isSendMessage){
    	Session session = Session.getActiveSession();

		if (session.isOpened()){
		}
    }



}
