package cn.jpush.android.api;

import android.app.Activity;

/**
 * The base an app's launcher activity extends so that PushUtils.verifyPushSetup finds it.
 */
public class InstrumentedActivity extends Activity {
}
