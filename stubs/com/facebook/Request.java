// Sign-in stand-in: replaces the Facebook SDK's Request. A request answers on the main looper
// from the session's signed-in account; a session that is not open gets an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private final Session session;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private Request(Session session, Callback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, response -> callback.onCompleted(
                response.getError() == null ? session.user : null, response));
    }

    /** The stand-in's accounts have no friends: an open session gets an empty list. */
    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, response -> callback.onCompleted(
                response.getError() == null ? new ArrayList<GraphUser>() : null, response));
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new Response(
                session != null && session.isOpened() ? null : new FacebookException("session not open"))));
    }
}
