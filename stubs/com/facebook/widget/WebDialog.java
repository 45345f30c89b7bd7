// Sign-in stand-in: replaces the Facebook SDK's WebDialog. The feed dialog posts the story for
// its open session, keeps it in FEED, and answers with a post id made for that post.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Session;

public class WebDialog {
    /** The parameters of each story posted, the newest last. */
    public static final List<Bundle> FEED = new ArrayList<>();
    private static int posts;
    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    /** Posts as the session's account, which a me-request names; the answer comes on the main looper. */
    public void show() {
        Request.newMeRequest(session, (user, response) -> {
            if (response.getError() != null) {
                listener.onComplete(new Bundle(), response.getError());
                return;
            }
            FEED.add(parameters);
            Bundle values = new Bundle();
            values.putString("post_id", user.getId() + "_" + (++posts));
            listener.onComplete(values, null);
        }).executeAsync();
    }
}
