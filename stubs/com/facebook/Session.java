// Sign-in stand-in: replaces the Facebook SDK's Session. Sign-in runs through a login screen
// started for a result; when the result comes back (UiLifecycleHelper.onActivityResult), the
// session opens only for the account that the caller (a test or a run) gave with setAccount,
// else it closes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Session {
    static final int LOGIN_REQUEST = 0x5e55;
    private static Session active;
    private static GraphUser account;
    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;
    GraphUser user;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** The account the login screen signs in with (a null id: none). It ends the active session. */
    public static void setAccount(String id, String name, String username, String link) {
        active = null;
        if (id == null) {
            account = null;
            return;
        }
        final Map<String, Object> properties = new HashMap<>();
        properties.put("id", id);
        properties.put("name", name);
        properties.put("username", username);
        properties.put("link", link);
        account = new GraphUser() {
            public String getId() { return id; }
            public String getName() { return name; }
            public String getUsername() { return username; }
            public Object getProperty(String property) { return properties.get(property); }
        };
    }

    public static Session getActiveSession() {
        return active;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        active = new Session();
        active.openForRead(new OpenRequest(activity).setCallback(callback));
        return active;
    }

    public void openForRead(OpenRequest openRequest) {
        callback = openRequest.callback;
        setState(SessionState.OPENING, null);
        openRequest.activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST);
    }

    void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != LOGIN_REQUEST || state != SessionState.OPENING) return;
        if (resultCode == Activity.RESULT_OK && account != null) {
            user = account;
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("login refused"));
        }
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) callback.call(this, newState, exception);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }
}
