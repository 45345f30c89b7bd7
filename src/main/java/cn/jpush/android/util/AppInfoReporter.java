/*
 * Gathers a fixed set of device and app attributes into a string map, compares it with the last
 * map sent, and on a change writes it to private SharedPreferences and saves a JSON copy through
 * JsonCache. The last map lives in a static field that is rebuilt once per process from those same
 * preferences, so a new process compares against what an earlier run stored. After the comparison,
 * any pending report from ReportCache gets the current map nested under STRINGS[18], is saved
 * through JsonCache, and is then cleared. collectInfo feeds report, and saveToPrefs keeps the
 * stored copy in step with the static field.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import cn.jpush.android.api.ReportCache;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoReporter {
    /**
     * Decoded strings read by index; each attribute uses the same index for its preference key and
     * its map key, which keeps the stored baseline and fresh maps comparable.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int loopi = 0, max = strings.length; loopi < max; loopi++) {
            strings[loopi] = decode(strings[loopi]);
        }
        STRINGS = strings;
    }

    private static final String TAG = AppInfoReporter.class.getSimpleName();

    /**
     * Baseline for change detection: null means not yet loaded in this process, while an empty map
     * means it was loaded but nothing was stored.
     */
    private static Map<String, String> _last_sent_info = null;

    // Strings are kept XOR-encoded and decoded when the class loads
    private static String decode(String encoded) {
        char[] tmps = encoded.toCharArray();
        for (int i = 0, len = tmps.length; i < len; i++) {
            // The XOR key repeats every five characters, e.g. index 7 has i % 5 == 2 and is XORed
            // with 98; applying decode twice gives back the input.
            int mod = i % 5;
            tmps[i] ^= (mod == 0) ? 97 : (mod == 1) ? 32 : (mod == 2) ? 98 : (mod == 3) ? 63 : 45;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(tmps).intern();
    }

    public static void report(Context context) {
        Logger.debug();
        // A null or empty map means nothing was collected, so nothing is compared, saved or
        // merged.
        Map<String, String> report_info = collectInfo(context);
        if (report_info == null || report_info.isEmpty()) {
            return;
        }
        boolean is_diff = true;
        // First call in this process: rebuild the baseline from the keys saveToPrefs writes,
        // skipping null or empty values the same way collectInfo does, so both maps have the same
        // shape.
        if (_last_sent_info == null) {
            Map<String, String> last_sent_info = new HashMap<String, String>();
            SharedPreferences preferences = context.getSharedPreferences(STRINGS[15], Context.MODE_PRIVATE);
            String _app_cpu = preferences.getString(STRINGS[10], null);
            String _app_display = preferences.getString(STRINGS[0], null);
            String _app_foreground = preferences.getString(STRINGS[1], null);
            String _app_meta_appkey = preferences.getString(STRINGS[4], null);
            String _app_version_code = preferences.getString(STRINGS[12], null);
            String _app_version_name = preferences.getString(STRINGS[8], null);
            String _app_sdk_version = preferences.getString(STRINGS[11], null);
            String _app_locale = preferences.getString(STRINGS[7], null);
            String _app_timezone = preferences.getString(STRINGS[2], null);
            String _app_platform = preferences.getString(STRINGS[6], null);
            String _app_model = preferences.getString(STRINGS[3], null);


            if (!StringUtils.isEmpty(_app_cpu)) {
                last_sent_info.put(STRINGS[10], _app_cpu);
            }

            if (!StringUtils.isEmpty(_app_display)) {
                last_sent_info.put(STRINGS[0], _app_display);
            }

            if (!StringUtils.isEmpty(_app_foreground)) {
                last_sent_info.put(STRINGS[1], _app_foreground);
            }

            if (!StringUtils.isEmpty(_app_meta_appkey)) {
                last_sent_info.put(STRINGS[4], _app_meta_appkey);
            }

            if (!StringUtils.isEmpty(_app_version_code)) {
                last_sent_info.put(STRINGS[12], _app_version_code);
            }

            if (!StringUtils.isEmpty(_app_version_name)) {
                last_sent_info.put(STRINGS[8], _app_version_name);
            }

            if (!StringUtils.isEmpty(_app_sdk_version)) {
                last_sent_info.put(STRINGS[11], _app_sdk_version);
            }

            if (!StringUtils.isEmpty(_app_locale)) {
                last_sent_info.put(STRINGS[7], _app_locale);
            }

            if (!StringUtils.isEmpty(_app_timezone)) {
                last_sent_info.put(STRINGS[2], _app_timezone);
            }

            if (!StringUtils.isEmpty(_app_platform)) {
                last_sent_info.put(STRINGS[6], _app_platform);
            }

            if (!StringUtils.isEmpty(_app_model)) {
                last_sent_info.put(STRINGS[3], _app_model);
            }

            //如果从SharedPreferences获取不到数据，那么给cache一个空的对象（不要是null,下次获取时会判断null）
            _last_sent_info = last_sent_info;
        }

        // With no stored baseline is_diff stays true, so the first report is always saved;
        // otherwise HashMap equality compares every key and value, so a field that appears,
        // disappears or changes counts as a difference.
        if (_last_sent_info != null && !_last_sent_info.isEmpty()) {
            is_diff = !report_info.equals(_last_sent_info);
        }
        if (is_diff) {
            // The baseline is replaced before the JSON save, so if that save throws, later
            // identical calls in this process still count as unchanged.
            _last_sent_info = report_info;
            // To store to SharedPreferences
            saveToPrefs(context, report_info);
            // To store report to cache
            try {
                JSONObject app_info_json = new JSONObject(report_info);
                // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
                app_info_json.put(STRINGS[17], System.currentTimeMillis() / 1000);
                app_info_json.put(STRINGS[16], STRINGS[18]);
                JsonCache.save(context, app_info_json);
            } catch (JSONException jsonException) {
                Logger.error();
                return;
            }
        }

        // Insert report into the cached report
        JSONObject new_app_info_json = ReportCache.getInstance().getReport(context);
        if (new_app_info_json != null) {
            JSONObject app_info_report_json = new JSONObject(report_info);
            if (app_info_report_json != null && app_info_report_json.length() > 0) {
                try {
                    // If this put throws, the exception is dropped and the pending report is still
                    // saved without the nested map.
                    new_app_info_json.put(STRINGS[18], app_info_report_json);
                } catch (JSONException e) {
                }
            }
            JsonCache.save(context, new_app_info_json);
            // The pending report is cleared only after it has been handed to JsonCache.save.
            ReportCache.clearReport(context);
        }
    }

    /**
     * 记录最新发送的联网记录
     */
    private static void saveToPrefs(Context context, Map<String, String> report_info) {
        if (report_info == null) {
            return;
        }
        // Each entry is written under its own key; keys absent from the map keep their old stored
        // value, so a field that stopped being collected still reappears in the baseline a later
        // process rebuilds.
        Set<String> prefs_keys = report_info.keySet();
        if (prefs_keys != null && prefs_keys.size() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(STRINGS[15], Context.MODE_PRIVATE);
            SharedPreferences.Editor e = preferences.edit();
            for (String key : prefs_keys) {
                e.putString(key, report_info.get(key));
            }
            // commit writes synchronously, so the caller waits until the preferences are stored.
            e.commit();
        }
    }

    /**
     * Every attribute is read inside one try; an exception stops collection at that step, leaving
     * the later locals null so they are left out of the map instead of failing the call.
     */
    private static Map<String, String> collectInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        Map<String, String> report_info = new HashMap<String, String>();


        String _app_cpu = null;
        String _app_display = null;
        String _app_foreground = null;
        String _app_meta_appkey = null;
        String _app_version_code = null;
        String _app_version_name = null;
        String _app_sdk_version = null;
        String _app_locale = null;
        String _app_timezone = null;
        String _app_platform = null;
        String _app_model = null;
        try {
            _app_cpu = PushUtils.readCpuInfo();
            _app_display = PushUtils.getScreenSize(context);

            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                _app_foreground = appInfo.metaData.getString(STRINGS[13]);
                _app_meta_appkey = appInfo.metaData.getString(STRINGS[5]);
            }


            //ins current version code
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            // Concatenating with "" turns the int into text, e.g. 42 becomes "42".
            _app_version_code = packageInfo.versionCode + "";
            _app_version_name = packageInfo.versionName;
            if (_app_version_name != null) {
                // replaceAll treats STRINGS[9] as a regex and removes every match from the version
                // name.
                _app_version_name = _app_version_name.replaceAll(STRINGS[9], "");
            }

            //ins android sdk version
            _app_sdk_version = Build.VERSION.SDK_INT + "";

            _app_platform = STRINGS[14];


            _app_model = Build.MODEL;
            _app_locale = context.getResources().getConfiguration().locale.toString();

            // Raw offset in whole hours, ignoring daylight saving and truncated toward zero: +5:30
            // is 19800000 / 3600000 = 5, and -3:30 gives -3.
            long offset = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
            // Each branch formats the same way, giving strings such as "5", "-3" or "0".
            if (offset > 0) {
                _app_timezone = "" + offset;
            } else if (offset < 0) {
                _app_timezone = "" + offset;
            } else {
                _app_timezone = "" + offset;
            }
        } catch (Exception e) {
            Logger.error();
        }


        // Only non-empty values enter the map, so its key set varies with what was collected.
        if (!StringUtils.isEmpty(_app_cpu)) {
            report_info.put(STRINGS[10], _app_cpu);
        }

        if (!StringUtils.isEmpty(_app_display)) {
            report_info.put(STRINGS[0], _app_display);
        }

        if (!StringUtils.isEmpty(_app_foreground)) {
            report_info.put(STRINGS[1], _app_foreground);
        }

        if (!StringUtils.isEmpty(_app_meta_appkey)) {
            report_info.put(STRINGS[4], _app_meta_appkey);
        }

        if (!StringUtils.isEmpty(_app_version_code)) {
            report_info.put(STRINGS[12], _app_version_code);
        }

        if (!StringUtils.isEmpty(_app_version_name)) {
            report_info.put(STRINGS[8], _app_version_name);
        }

        if (!StringUtils.isEmpty(_app_sdk_version)) {
            report_info.put(STRINGS[11], _app_sdk_version);
        }

        if (!StringUtils.isEmpty(_app_locale)) {
            report_info.put(STRINGS[7], _app_locale);
        }

        if (!StringUtils.isEmpty(_app_timezone)) {
            report_info.put(STRINGS[2], _app_timezone);
        }

        if (!StringUtils.isEmpty(_app_platform)) {
            report_info.put(STRINGS[6], _app_platform);
        }

        if (!StringUtils.isEmpty(_app_model)) {
            report_info.put(STRINGS[3], _app_model);
        }

        return report_info;
    }
}
