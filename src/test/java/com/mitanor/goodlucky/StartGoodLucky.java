/*
 * Builds GoodLucky, prints whether the activity and the fragment in android.R.id.content are
 * resumed and whether FacebookSignIn's callback and uiHelper are set, then takes the activity
 * through pause, stop and destroy.
 */
package com.mitanor.goodlucky;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The README's start command: builds and resumes GoodLucky under Robolectric and prints what runs. */
@RunWith(RobolectricTestRunner.class)
public class StartGoodLucky {
    @Test
    public void start() {
        ActivityController<GoodLucky> controller = Robolectric.buildActivity(GoodLucky.class).setup();
        GoodLucky activity = controller.get();
        // The sign-in fragment is found in the content view; the println calls getClass on it, so
        // it must be present.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        System.out.println("running: " + activity.getComponentName().flattenToShortString()
                + " resumed=" + activity.isResumed()
                + ", fragment: " + fragment.getClass().getSimpleName() + " resumed=" + fragment.isResumed()
                + ", session callback: " + (FacebookSignIn.callback != null)
                + ", uiHelper: " + (FacebookSignIn.uiHelper != null));
        // Tearing down runs the pause, stop and destroy callbacks as well, so errors in them
        // surface here too.
        controller.pause().stop().destroy();
    }
}
