package cn.jpush.android.api;

import android.app.ListActivity;

/**
 * The list form of InstrumentedActivity.
 */
public class InstrumentedListActivity extends ListActivity {
}
