/*
 * Static helpers for the push service: they identify the device, check the host app's manifest and
 * permissions, post ongoing notifications, test quiet-time windows and build delimited or JSON
 * descriptions of the device. The static initializer fills the shared string table and the
 * permission and prefix lists when the class loads, and nearly every method reads its actions,
 * keys and messages from that table by index. Device identity flows through resolveIdentifier,
 * which reads shared preferences, system settings and a file on external storage in turn before it
 * generates an id and writes it back, with resolveDeviceId and getOrCreateId as hardware-based
 * fallbacks filtered by isValidDeviceId. verifyPushSetup runs its manifest checks in a fixed order
 * and may register pushReceiver at runtime, which unregisterPushReceiver later undoes.
 */
package cn.jpush.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.PushAppState;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.message.InAppMessage;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.ServiceUtils;
import cn.jpush.android.service.WakeLockManager;
import cn.jpush.android.ui.PushActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUtils {
    /**
     * Created lazily by registerPushReceivers and kept so that unregisterPushReceiver can
     * unregister the same instance; it stays null if runtime registration never happened.
     */
    private static PushReceiver pushReceiver = null;
    /**
     * Filled once by the static initializer; methods address entries by fixed index, so reordering
     * or removing an entry changes the meaning of every call that uses a later index.
     */
    private static final String[] strings;
    /**
     * Ids equal to or starting with any entry are rejected by isValidDeviceId; the list is not
     * final and addExcludedPrefix can grow it after class load.
     */
    private static List<String> excludedPrefixes;
    /**
     * Built from table entry 117 and compared against each signing certificate's subject in
     * verifySignature.
     */
    private static final X500Principal signaturePrincipal;
    /**
     * Resolved from the external storage root once, at class load, so a later change of that root
     * is not picked up.
     */
    private static final String uuidFilePath;
    private static final String idFilePath;
    /**
     * Holds the ordinal of the IdSource branch that produced the last id from resolveIdentifier;
     * it is 1 until resolveIdentifier sets it.
     */
    public static int idSource;
    /**
     * Every entry must be granted or verifyPushSetup fails; verifyPushSetup also appends the
     * package-specific permission on each run that reaches that step, so the list can hold
     * repeats.
     */
    private static final ArrayList<String> customPermissions;
    /**
     * Missing entries only produce warnings in verifyPushSetup.
     */
    private static final ArrayList<String> requiredPermissions;
    /**
     * Missing entries produce warnings in verifyPushSetup with an extra suffix; the setup still
     * passes.
     */
    private static final ArrayList<String> optionalPermissions;

    static {
        // Embedded string table, stored scrambled
        final String[] decoded = new String[118];
        decoded[0] = fromXorChars(toXorChars(""));
        decoded[1] = fromXorChars(toXorChars(""));
        decoded[2] = fromXorChars(toXorChars(""));
        decoded[3] = fromXorChars(toXorChars(""));
        decoded[4] = fromXorChars(toXorChars(""));
        decoded[5] = fromXorChars(toXorChars(""));
        decoded[6] = fromXorChars(toXorChars(""));
        decoded[7] = fromXorChars(toXorChars(""));
        decoded[8] = fromXorChars(toXorChars(""));
        decoded[9] = fromXorChars(toXorChars(""));
        decoded[10] = fromXorChars(toXorChars(""));
        decoded[11] = fromXorChars(toXorChars(""));
        decoded[12] = fromXorChars(toXorChars(""));
        decoded[13] = fromXorChars(toXorChars(""));
        decoded[14] = fromXorChars(toXorChars(""));
        decoded[15] = fromXorChars(toXorChars(""));
        decoded[16] = fromXorChars(toXorChars(""));
        decoded[17] = fromXorChars(toXorChars(""));
        decoded[18] = fromXorChars(toXorChars(""));
        decoded[19] = fromXorChars(toXorChars(""));
        decoded[20] = fromXorChars(toXorChars(""));
        decoded[21] = fromXorChars(toXorChars(""));
        decoded[22] = fromXorChars(toXorChars(""));
        decoded[23] = fromXorChars(toXorChars(""));
        decoded[24] = fromXorChars(toXorChars(""));
        decoded[25] = fromXorChars(toXorChars(""));
        decoded[26] = fromXorChars(toXorChars(""));
        decoded[27] = fromXorChars(toXorChars(""));
        decoded[28] = fromXorChars(toXorChars(""));
        decoded[29] = fromXorChars(toXorChars(""));
        decoded[30] = fromXorChars(toXorChars(""));
        decoded[31] = fromXorChars(toXorChars(""));
        decoded[32] = fromXorChars(toXorChars(""));
        decoded[33] = fromXorChars(toXorChars(""));
        decoded[34] = fromXorChars(toXorChars(""));
        decoded[35] = fromXorChars(toXorChars(""));
        decoded[36] = fromXorChars(toXorChars(""));
        decoded[37] = fromXorChars(toXorChars(""));
        decoded[38] = fromXorChars(toXorChars(""));
        decoded[39] = fromXorChars(toXorChars(""));
        decoded[40] = fromXorChars(toXorChars(""));
        decoded[41] = fromXorChars(toXorChars(""));
        decoded[42] = fromXorChars(toXorChars(""));
        decoded[43] = fromXorChars(toXorChars(""));
        decoded[44] = fromXorChars(toXorChars(""));
        decoded[45] = fromXorChars(toXorChars(""));
        decoded[46] = fromXorChars(toXorChars(""));
        decoded[47] = fromXorChars(toXorChars(""));
        decoded[48] = fromXorChars(toXorChars(""));
        decoded[49] = fromXorChars(toXorChars(""));
        decoded[50] = fromXorChars(toXorChars(""));
        decoded[51] = fromXorChars(toXorChars(""));
        decoded[52] = fromXorChars(toXorChars(""));
        decoded[53] = fromXorChars(toXorChars(""));
        decoded[54] = fromXorChars(toXorChars(""));
        decoded[55] = fromXorChars(toXorChars(""));
        decoded[56] = fromXorChars(toXorChars(""));
        decoded[57] = fromXorChars(toXorChars(""));
        decoded[58] = fromXorChars(toXorChars(""));
        decoded[59] = fromXorChars(toXorChars(""));
        decoded[60] = fromXorChars(toXorChars(""));
        decoded[61] = fromXorChars(toXorChars(""));
        decoded[62] = fromXorChars(toXorChars(""));
        decoded[63] = fromXorChars(toXorChars(""));
        decoded[64] = fromXorChars(toXorChars(""));
        decoded[65] = fromXorChars(toXorChars(""));
        decoded[66] = fromXorChars(toXorChars(""));
        decoded[67] = fromXorChars(toXorChars(""));
        decoded[68] = fromXorChars(toXorChars(""));
        decoded[69] = fromXorChars(toXorChars(""));
        decoded[70] = fromXorChars(toXorChars(""));
        decoded[71] = fromXorChars(toXorChars(""));
        decoded[72] = fromXorChars(toXorChars(""));
        decoded[73] = fromXorChars(toXorChars(""));
        decoded[74] = fromXorChars(toXorChars(""));
        decoded[75] = fromXorChars(toXorChars(""));
        decoded[76] = fromXorChars(toXorChars(""));
        decoded[77] = fromXorChars(toXorChars(""));
        decoded[78] = fromXorChars(toXorChars(""));
        decoded[79] = fromXorChars(toXorChars(""));
        decoded[80] = fromXorChars(toXorChars(""));
        decoded[81] = fromXorChars(toXorChars(""));
        decoded[82] = fromXorChars(toXorChars(""));
        decoded[83] = fromXorChars(toXorChars(""));
        decoded[84] = fromXorChars(toXorChars(""));
        decoded[85] = fromXorChars(toXorChars(""));
        decoded[86] = fromXorChars(toXorChars(""));
        decoded[87] = fromXorChars(toXorChars(""));
        decoded[88] = fromXorChars(toXorChars(""));
        decoded[89] = fromXorChars(toXorChars(""));
        decoded[90] = fromXorChars(toXorChars(""));
        decoded[91] = fromXorChars(toXorChars(""));
        decoded[92] = fromXorChars(toXorChars(""));
        decoded[93] = fromXorChars(toXorChars(""));
        decoded[94] = fromXorChars(toXorChars(""));
        decoded[95] = fromXorChars(toXorChars(""));
        decoded[96] = fromXorChars(toXorChars(""));
        decoded[97] = fromXorChars(toXorChars(""));
        decoded[98] = fromXorChars(toXorChars(""));
        decoded[99] = fromXorChars(toXorChars(""));
        decoded[100] = fromXorChars(toXorChars(""));
        decoded[101] = fromXorChars(toXorChars(""));
        decoded[102] = fromXorChars(toXorChars(""));
        decoded[103] = fromXorChars(toXorChars(""));
        decoded[104] = fromXorChars(toXorChars(""));
        decoded[105] = fromXorChars(toXorChars(""));
        decoded[106] = fromXorChars(toXorChars(""));
        decoded[107] = fromXorChars(toXorChars(""));
        decoded[108] = fromXorChars(toXorChars(""));
        decoded[109] = fromXorChars(toXorChars(""));
        decoded[110] = fromXorChars(toXorChars(""));
        decoded[111] = fromXorChars(toXorChars(""));
        decoded[112] = fromXorChars(toXorChars(""));
        decoded[113] = fromXorChars(toXorChars(""));
        decoded[114] = fromXorChars(toXorChars(""));
        decoded[115] = fromXorChars(toXorChars(""));
        decoded[116] = fromXorChars(toXorChars(""));
        decoded[117] = fromXorChars(toXorChars(""));
        // The array is published only after all 118 entries are set, so the initializers below,
        // such as the principal built from entry 117, can read from it.
        strings = decoded;
        excludedPrefixes = new ArrayList<String>();
        excludedPrefixes.add(fromXorChars(toXorChars("")));
        excludedPrefixes.add(fromXorChars(toXorChars("")));
        excludedPrefixes.add(fromXorChars(toXorChars("")));
        excludedPrefixes.add(fromXorChars(toXorChars("")));
        // X500Principal parses the name here, so a malformed entry would make class initialization
        // fail.
        signaturePrincipal = new X500Principal(strings[117]);
        uuidFilePath = new StringBuilder().append(Environment.getExternalStorageDirectory().getPath()).append(fromXorChars(toXorChars(""))).toString();
        idFilePath = new StringBuilder().append(Environment.getExternalStorageDirectory().getPath()).append(fromXorChars(toXorChars(""))).toString();
        // Same starting value as the field comment describes; resolveIdentifier overwrites it on
        // every path.
        idSource = 1;
        customPermissions = new ArrayList<String>();
        requiredPermissions = new ArrayList<String>();
        customPermissions.add(fromXorChars(toXorChars("")));
        customPermissions.add(fromXorChars(toXorChars("")));
        // Entry 22 is the same permission that writeIdFile and readIdFromFile require before
        // touching the id file.
        customPermissions.add(strings[22]);
        customPermissions.add(fromXorChars(toXorChars("")));
        requiredPermissions.add(fromXorChars(toXorChars("")));
        requiredPermissions.add(fromXorChars(toXorChars("")));
        optionalPermissions = new ArrayList<String>();
        optionalPermissions.add(fromXorChars(toXorChars("")));
        optionalPermissions.add(fromXorChars(toXorChars("")));
        optionalPermissions.add(fromXorChars(toXorChars("")));
        // Entry 36 is the same permission that getMacAddressOr and getWifiMacBasedId check before
        // reading the Wi-Fi MAC.
        optionalPermissions.add(strings[36]);
    }
    
    /**
     * Tries the Android id, then Build.SERIAL, then the IMEI, each filtered by isValidDeviceId,
     * and returns a random UUID when none qualifies. That UUID is not stored, so repeated calls on
     * such a device can return different ids.
     */
    private static String resolveDeviceId(final Context context) {
        String id = getAndroidId(context);
        if (!StringUtils.isEmpty(id) && isValidDeviceId(id)) {
            return id;
        }
        id = null;
        // Build.SERIAL is only read on API level 9 and above.
        if (Build.VERSION.SDK_INT >= 9) {
            id = Build.SERIAL;
        }
        if (!StringUtils.isEmpty(id) && isValidDeviceId(id)) {
            return id;
        }
        // The blank default fails the ten-character minimum in isValidDeviceId, so a missing
        // phone-state permission falls through to the UUID.
        id = getImeiOr(context, " ");
        if (!StringUtils.isEmpty(id) && isValidDeviceId(id)) {
            return id;
        }
        return UUID.randomUUID().toString();
    }
    
    /**
     * Reads settings entry 94, fills it from the IMEI when empty and writes it back. Any
     * exception, for example a rejected settings write, returns false. resolveIdentifier uses this
     * as a probe for whether settings are writable when the id file is not.
     */
    private static boolean ensureSettingsId(final Context context) {
        try {
            String id = Settings.System.getString(context.getContentResolver(), strings[94]);
            if (TextUtils.isEmpty(id)) {
                id = getImeiOr(context, "");
            }
            Settings.System.putString(context.getContentResolver(), strings[94], id);
        }
        catch (Exception ex) {
            Logger.traceError();
            return false;
        }
        Logger.traceInfo();
        return true;
    }
    
    /**
     * Resolves this package's own activity for the action and category in entries 9 and 10, the
     * same pair launchMainActivity uses, loads its class and reports whether it extends
     * InstrumentedActivity or InstrumentedListActivity. Any failure, including a class that cannot
     * be loaded or no matching activity, ends in the catch and yields false.
     */
    private static boolean hasInstrumentedActivity(final Context context) {
        boolean b = false;
        try {
            final Intent intent = new Intent(strings[9]);
            intent.setPackage(context.getPackageName());
            intent.addCategory(strings[10]);
            final ActivityInfo activityInfo = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
            if (activityInfo == null) {
                return false;
            }
            final Class<?> forName = Class.forName(activityInfo.name);
            if (forName != null && (InstrumentedActivity.class.isAssignableFrom(forName) || InstrumentedListActivity.class.isAssignableFrom(forName))) {
                b = true;
            }
            return b;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Registers the single shared receiver for five filters: two plain actions, two actions
     * restricted to the data scheme in entry 60, and one high-priority action limited to this
     * package's category. verifyPushSetup calls it only when the manifest lacks PushReceiver.
     */
    private static void registerPushReceivers(final Context context) {
        Logger.traceInfo();
        if (PushUtils.pushReceiver == null) {
            PushUtils.pushReceiver = new PushReceiver();
        }
        // These two registrations sit outside the try, so they stay in place even if one of the
        // later three throws and the exception is dropped.
        context.registerReceiver(PushUtils.pushReceiver, new IntentFilter(strings[61]));
        context.registerReceiver(PushUtils.pushReceiver, new IntentFilter(strings[59]));
        try {
            final IntentFilter intentFilter = new IntentFilter(strings[57]);
            intentFilter.addDataScheme(strings[60]);
            final IntentFilter intentFilter2 = new IntentFilter(strings[58]);
            intentFilter2.addDataScheme(strings[60]);
            final IntentFilter intentFilter3 = new IntentFilter(strings[56]);
            // SYSTEM_HIGH_PRIORITY puts this receiver ahead of normal-priority receivers for
            // ordered broadcasts of that action.
            intentFilter3.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter3.addCategory(context.getPackageName());
            context.registerReceiver(PushUtils.pushReceiver, intentFilter);
            context.registerReceiver(PushUtils.pushReceiver, intentFilter2);
            context.registerReceiver(PushUtils.pushReceiver, intentFilter3);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Widens a signed byte to 0..255; for example (byte) 0xF0, which is -16, becomes 240.
     */
    public static int toUnsigned(final byte b) {
        return 0xFF & b;
    }
    
    /**
     * Multiplies by the display density and truncates toward zero: 10 dp at density 1.5 gives 15,
     * and 3.3 dp at 1.5 gives 4.95, returned as 4.
     */
    public static int dpToPx(final Context context, final float n) {
        return (int)(context.getResources().getDisplayMetrics().density * n);
    }
    
    /**
     * Reads the unsigned byte at index 3 of a packet header; inputs shorter than 6 bytes, or null,
     * give -1, the same length rule bytesToInt uses.
     */
    public static int getCommandType(final byte[] array) {
        if (array == null || array.length < 6) {
            return -1;
        }
        return 0xFF & array[3];
    }
    
    /**
     * Builds an activity intent carrying the message and the flag under entries 32 and 33, aimed
     * at the action in entry 34 and this package's category, the same pair verifyPushSetup
     * queries. FLAG_ACTIVITY_NEW_TASK is added because callers may start it from a service or
     * receiver context.
     */
    public static Intent createPushIntent(final Context context, final InAppMessage inAppMessage, final boolean b) {
        final Intent intent = new Intent();
        intent.putExtra(strings[33], b);
        intent.putExtra(strings[32], inAppMessage);
        intent.setAction(strings[34]);
        intent.addCategory(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    /**
     * Returns the width in pixels followed by the height; when no metrics are available the
     * fallback text from entry 116 is returned.
     */
    public static String getScreenSize(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics == null) {
            return strings[116];
        }
        return new StringBuilder().append(displayMetrics.widthPixels).append("").append(displayMetrics.heightPixels).toString();
    }
    
    /**
     * Joins eight fields with the separator in entry 3, in this fixed order: OS release with SDK
     * level, model, configuration value, device, device tag, the caller's value, the
     * install-location flag and the screen size. A parser on the other side depends on this order.
     */
    public static String buildDeviceInfo(final Context context, final String s) {
        final String osVersion = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
        final String model = Build.MODEL;
        final String serviceValue = ServiceUtils.getConfigValue(context, strings[6], strings[7]);
        final String device = Build.DEVICE;
        // An unset tag is sent as a single space so the field count stays the same.
        final String deviceTag = StringUtils.isEmpty(PushAppState.deviceTag) ? " " : PushAppState.deviceTag;
        final String sourceDir = context.getApplicationInfo().sourceDir;
        boolean b = false;
        if (StringUtils.isEmpty(sourceDir)) {
            Logger.traceError();
        }
        else {
            new StringBuilder(strings[5]).append(sourceDir).toString();
            Logger.traceDebug();
            // The flag is 1 only when the APK path starts with entry 4; a path starting with entry
            // 8 and a path matching neither both give 0, the latter also logging.
            if (sourceDir.startsWith(strings[4])) {
                b = true;
            }
            else if (sourceDir.startsWith(strings[8])) {
                b = false;
            }
            else {
                Logger.traceInfo();
            }
        }
        return osVersion + strings[3] + model + strings[3] + serviceValue + strings[3] + device + strings[3] + deviceTag + strings[3] + s + strings[3] + (b ? 1 : 0) + strings[3] + getScreenSize(context);
    }
    
    public static String hexDigest(final String text) {
        String hex = "";
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance(strings[31]);
            final char[] chars = text.toCharArray();
            final byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; ++i) {
                bytes[i] = (byte)chars[i];
            }
            final byte[] digest = messageDigest.digest(bytes);
            final StringBuffer sb = new StringBuffer();
            // Each digest byte is masked to 0..255 and appended as hexadecimal text.
            for (int i = 0; i < digest.length; ++i) {
                final int n = 0xFF & digest[i];
                if (n < 16) {
                    sb.append("");
                }
                sb.append(Integer.toHexString(n));
            }
            hex = sb.toString();
        }
        catch (Exception ex) {
            Logger.traceDebug();
            hex = "";
        }
        return hex;
    }
    
    /**
     * Returns null for a null or empty array, so callers do not send empty batches. Otherwise the
     * object holds the array, the caller's value and the current time in whole seconds; 12,345 ms
     * becomes 12.
     */
    public static JSONObject buildJsonPayload(final String s, final JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(strings[1], jsonArray);
            jsonObject.put(strings[2], s);
            jsonObject.put(strings[0], System.currentTimeMillis() / 1000L);
        }
        catch (Exception ex) {
            ex.getMessage();
            Logger.traceError();
            jsonObject = null;
        }
        return jsonObject;
    }
    
    /**
     * Sends the message fields as an ordered-free broadcast to the target app's package category,
     * and only receivers holding the permission built by formatting entry 102 with that package
     * can receive it. Rich content is attached only when present. Status 1018 is reported after
     * the send, so an exception while building or sending skips the report and is only logged.
     */
    public static void sendMessageBroadcast(final Context context, final InAppMessage inAppMessage) {
        try {
            final Intent intent = new Intent(strings[109]);
            intent.putExtra(strings[106], inAppMessage.message);
            intent.putExtra(strings[105], inAppMessage.contentType);
            intent.putExtra(strings[107], inAppMessage.titleText);
            intent.putExtra(strings[104], inAppMessage.extras);
            intent.putExtra(strings[50], inAppMessage.appKey);
            intent.putExtra(strings[101], inAppMessage.messageId);
            if (inAppMessage.hasRichContent()) {
                intent.putExtra(strings[103], inAppMessage.richContent);
            }
            intent.addCategory(inAppMessage.appPackage);
            context.sendBroadcast(intent, String.format(strings[102], inAppMessage.appPackage));
            new StringBuilder(strings[108]).append(String.format(strings[102], inAppMessage.appPackage)).toString();
            Logger.traceInfo();
            ServiceInterface.reportMessageStatus(inAppMessage.messageId, 1018, context);
        }
        catch (Exception ex) {
            ex.getMessage();
            Logger.traceError();
        }
    }
    
    /**
     * Posts an ongoing notification that the user cannot swipe away; tapping it broadcasts to
     * PushReceiver with the caller's value and number as extras. The icon is the app's own, or the
     * system share icon when the package lookup fails.
     */
    public static void showNotification(final Context context, final String notificationText, final String s, final int n) {
        final Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(strings[18]);
        intent.putExtra(strings[16], true);
        intent.putExtra(strings[97], s);
        intent.putExtra(strings[2], n);
        // Request code 0 with FLAG_UPDATE_CURRENT means this pending intent is the same one
        // showSignedNotification uses, and the latest call's extras replace the earlier ones.
        final PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(strings[19]);
        int icon = -1;
        try {
            icon = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS).applicationInfo.icon;
        }
        catch (PackageManager.NameNotFoundException ex) {}
        if (icon < 0) {
            icon = android.R.drawable.ic_menu_share;
        }
        final Notification notification = new Notification(icon, notificationText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(context, strings[95], strings[96], broadcast);
        // The id is the text's hash code, so posting the same text again replaces the existing
        // notification instead of adding a second one.
        notificationManager.notify(notificationText.hashCode(), notification);
    }
    
    public static boolean isExternalStorageMounted() {
        // Compares the storage state with entry 48; any other state logs and returns false.
        final boolean equals = Environment.getExternalStorageState().equals(strings[48]);
        if (!equals) {
            Logger.traceDebug();
        }
        return equals;
    }
    
    /**
     * Throws for a null context and returns false for an empty package name. It prefers the
     * package's launch intent and, if there is none, falls back to an explicit component built
     * from the given class name with the category from entry 10. Returns false when neither is
     * available or startActivity throws.
     */
    public static boolean startActivityByName(final Context context, final String packageName, final String className) {
        if (context == null) {
            throw new IllegalArgumentException(strings[47]);
        }
        if (TextUtils.isEmpty(packageName)) {
            new StringBuilder(strings[46]).append(packageName).toString();
            Logger.traceWarning();
            return false;
        }
        Intent intent = getLaunchIntent(context, packageName);
        try {
            if (intent == null) {
                if (TextUtils.isEmpty(className)) {
                    Logger.traceDebug();
                    return false;
                }
                intent = new Intent();
                intent.setClassName(packageName, className);
                intent.addCategory(strings[10]);
            }
            // setFlags replaces any flags the launch intent already carried, leaving
            // FLAG_ACTIVITY_NEW_TASK as the only one, which is needed to start from a non-activity
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch (Exception ex) {
            Logger.traceFailure();
            return false;
        }
        return true;
    }
    
    /**
     * Queries receivers in any installed package that match the action and carry this app's
     * package as a category.
     */
    public static boolean hasBroadcastReceiver(final Context context, final String action, final boolean b) {
        return !context.getPackageManager().queryBroadcastReceivers(new Intent(action).addCategory(context.getPackageName()), 0).isEmpty();
    }
    
    /**
     * Reads the first two bytes as a big-endian unsigned value: 0x01, 0x2C gives 1 * 256 + 44 =
     * 300. Inputs shorter than 6 bytes, or null, give 0.
     */
    public static int bytesToInt(final byte[] array) {
        int n = 0;
        if (array != null && array.length >= 6) {
            for (int i = 0; i < 2; ++i) {
                n = (n << 8) + (array[i] & 0xFF);
            }
        }
        return n;
    }
    
    /**
     * Carries the same first five fields as buildDeviceInfo, plus the network type and the
     * caller's URL, as a keyed JSON object. A JSONException is dropped, so the object returned may
     * hold only the fields put before it.
     */
    public static String buildDeviceJson(final Context context, final String url) {
        final String osVersion = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
        final String model = Build.MODEL;
        final String serviceValue = ServiceUtils.getConfigValue(context, strings[6], strings[7]);
        final String device = Build.DEVICE;
        final String deviceTag = StringUtils.isEmpty(PushAppState.deviceTag) ? " " : PushAppState.deviceTag;
        final String networkType = getNetworkType(context);
        final JSONObject json = new JSONObject();
        try {
            json.put(strings[113], osVersion);
            json.put(strings[112], model);
            json.put(strings[7], serviceValue);
            json.put(strings[115], device);
            json.put(strings[111], deviceTag);
            json.put(strings[110], networkType);
            json.put(strings[114], url);
        }
        catch (JSONException ex) {}
        return json.toString();
    }
    
    /**
     * Encodes the text with the charset named in entry 31's neighbour, entry 41, before hashing,
     * so multi-byte characters are hashed in full. An unsupported charset or algorithm returns an
     * empty string.
     */
    public static String digestHexUtf8(final String text) {
        String hex = "";
        try {
            final byte[] digest = MessageDigest.getInstance(strings[31]).digest(text.getBytes(strings[41]));
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                final int n = 0xFF & digest[i];
                if (n < 16) {
                    sb.append("");
                }
                sb.append(Integer.toHexString(n));
            }
            hex = sb.toString();
        }
        catch (Exception ex) {
            Logger.traceDebug();
            hex = "";
        }
        return hex;
    }
    
    /**
     * Releases the managed wake lock only if it is currently held; the lock object stays in
     * WakeLockManager until acquireWakeLock replaces it.
     */
    public static void releaseWakeLock() {
        final PowerManager.WakeLock wakeLock = WakeLockManager.getInstance().getWakeLock();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            Logger.traceDebug();
        }
    }

    /**
     * Same notification as showNotification, with different extras and texts, but only posted when
     * verifySignature matches the expected signing principal; otherwise nothing happens.
     */
    public static void showSignedNotification(final Context context, final String notificationText, final String s) {
        if (verifySignature(context)) {
            Logger.traceDebug();
            final Intent intent = new Intent(context, PushReceiver.class);
            intent.setAction(strings[18]);
            intent.putExtra(strings[16], true);
            intent.putExtra(strings[20], s);
            // Shares request code 0 and FLAG_UPDATE_CURRENT with showNotification, so whichever
            // posts last decides the extras both notifications deliver.
            final PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(strings[19]);
            int icon = -1;
            try {
                icon = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS).applicationInfo.icon;
            }
            catch (PackageManager.NameNotFoundException ex) {}
            if (icon < 0) {
                icon = android.R.drawable.ic_menu_share;
            }
            final Notification notification = new Notification(icon, notificationText, System.currentTimeMillis());
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            notification.setLatestEventInfo(context, strings[15], strings[17], broadcast);
            notificationManager.notify(notificationText.hashCode(), notification);
        }
    }
    
    /**
     * False when there is no active network as well as when it exists but is not connected.
     */
    public static boolean isNetworkConnected(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(strings[40])).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Matches services in any installed package, not only this one, for the given action.
     */
    private static boolean hasServiceIntent(final Context context, final String action, final boolean b) {
        return !context.getPackageManager().queryIntentServices(new Intent(action), 0).isEmpty();
    }
    
    /**
     * Reads the file named in entry 74 line by line, keeps only lines containing entry 73 and
     * appends the trimmed text after the matched index, with no separator between lines. A missing
     * file gives an empty string; an IOException ends reading and returns what was collected so
     * far.
     */
    public static String readCpuInfo() {
        final StringBuffer sb = new StringBuffer();
        if (new File(strings[74]).exists()) {
            try {
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(strings[74])));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!line.contains(strings[73])) {
                        continue;
                    }
                    final int index = line.indexOf("");
                    // Skips lines where the index is missing or is the last character, since there
                    // would be nothing after it to take.
                    if (index < 0 || index >= line.length() - 1) {
                        continue;
                    }
                    sb.append(line.substring(index + 1).trim());
                }
                bufferedReader.close();
            }
            catch (IOException ex) {}
        }
        return sb.toString();
    }
    
    public static short getStoredShort(final Context context) {
        return PreferenceStore.getShort(context);
    }
    
    /**
     * Adds to the shared prefix list, so every later isValidDeviceId call also rejects ids with
     * this prefix.
     */
    public static void addExcludedPrefix(final String prefix) {
        PushUtils.excludedPrefixes.add(prefix);
    }
    
    /**
     * Throws IllegalArgumentException for a null context or empty permission, so callers must pass
     * a real permission name; otherwise checks whether this package holds it.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(strings[25]);
        }
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Looks only at this package's receivers for the action and matches the class name exactly,
     * unlike hasBroadcastReceiver, which matches by category across packages.
     */
    private static boolean hasBroadcastReceiverNamed(final Context context, final String className, final String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        for (final ResolveInfo resolveInfo : packageManager.queryBroadcastReceivers(intent, 0)) {
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.name.equals(className)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * With no active network, or one without a type name, returns the text in entry 67. Otherwise
     * returns the type name, with the subtype appended after the separator when there is one, for
     * example MOBILE and LTE joined.
     */
    public static String getNetworkType(final Context context) {
        final String separator = "";
        String typeName = "";
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(strings[40])).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            typeName = strings[67];
        }
        else {
            typeName = activeNetworkInfo.getTypeName();
            final String subtypeName = activeNetworkInfo.getSubtypeName();
            if (typeName == null) {
                typeName = strings[67];
            }
            else if (subtypeName != null) {
                typeName = new StringBuilder(typeName).append(separator).append(subtypeName).toString();
            }
        }
        return typeName;
    }
    
    /**
     * Checks manifest declarations only; a receiver registered at runtime is not found, which is
     * what unregisterPushReceiver relies on.
     */
    public static boolean hasReceiver(final Context context, final String className) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context.getPackageName(), className);
        boolean declared = false;
        try {
            packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
            declared = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            declared = false;
        }
        return declared;
    }
    
    /**
     * An id is valid when it has at least ten characters and neither equals nor starts with any
     * excluded prefix; a nine-character id is rejected before the prefix list is read.
     */
    private static boolean isValidDeviceId(final String id) {
        if (StringUtils.isEmpty(id) || id.length() < 10) {
            return false;
        }
        for (int i = 0; i < PushUtils.excludedPrefixes.size(); ++i) {
            if (id.equals(PushUtils.excludedPrefixes.get(i))) {
                return false;
            }
            if (id.startsWith(PushUtils.excludedPrefixes.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns an empty string with no active network; otherwise the type name upper-cased in the
     * default locale.
     */
    public static String getNetworkTypeUpper(final Context context) {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(strings[40])).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return "";
        }
        return activeNetworkInfo.getTypeName().toUpperCase(Locale.getDefault());
    }
    
    /**
     * Opens the system viewer for the file with the MIME type in entry 98; FLAG_ACTIVITY_NEW_TASK
     * lets it start from a service context.
     */
    public static void installApk(final Context context, final String apkPath) {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(strings[99]);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), strings[98]);
        context.startActivity(intent);
    }
    
    /**
     * Resolves this package's activity for entries 9 and 10 and starts it by explicit class name
     * in a new task; returns silently when nothing resolves.
     */
    public static void launchMainActivity(final Context context) {
        final Intent intent = new Intent(strings[9]);
        final String packageName = context.getPackageName();
        intent.setPackage(packageName);
        if (!StringUtils.isEmpty(null)) {
            intent.putExtra(strings[50], (String)null);
        }
        intent.addCategory(strings[10]);
        final ResolveInfo resolveActivity = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveActivity == null) {
            return;
        }
        new StringBuilder(strings[49]).append(resolveActivity.activityInfo.name).toString();
        Logger.traceInfo();
        intent.setClassName(packageName, resolveActivity.activityInfo.name);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * True when the package is installed, false when the package manager does not know the name.
     */
    public static boolean hasApplication(final Context context, final String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
    
    /**
     * Returns the Wi-Fi MAC when the permission in entry 36 is granted and the address is
     * non-empty; otherwise, or when reading throws, the caller's default comes back unchanged.
     */
    public static String getMacAddressOr(final Context context, String macAddress) {
        if (hasPermission(context, strings[36])) {
            try {
                final String wifiMac = ((WifiManager)context.getSystemService(strings[37])).getConnectionInfo().getMacAddress();
                if (!StringUtils.isEmpty(wifiMac)) {
                    macAddress = wifiMac;
                }
            }
            catch (Exception ex) {
                Logger.traceException();
            }
        }
        return macAddress;
    }
    
    public static boolean isScreenOn(final Context context) {
        return ((PowerManager)context.getSystemService(strings[11])).isScreenOn();
    }
    
    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * intent without keeping a registration. The raw level extra is returned only while charging
     * or full; on battery, -1 is returned.
     */
    public static int getBatteryLevel(final Context context) {
        int level = -1;
        final Intent battery = context.registerReceiver(null, new IntentFilter(strings[42]));
        final int status = battery.getIntExtra(strings[44], -1);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            level = battery.getIntExtra(strings[43], -1);
        }
        return level;
    }
    
    /**
     * Returns the caller's default when the phone-state permission in entry 24 is missing; with
     * the permission, the telephony value is returned as is, so callers still check it for
     * emptiness.
     */
    public static String getImeiOr(final Context context, String deviceId) {
        if (hasPermission(context, strings[24])) {
            deviceId = ((TelephonyManager)context.getSystemService(strings[23])).getDeviceId();
        }
        return deviceId;
    }
    
    /**
     * Writes a non-empty id to settings, the id file and preferences under entry 39, the three
     * stores resolveIdentifier reads, so the next lookup finds it in preferences first. Each store
     * that lacks permission or fails is skipped without an error.
     */
    public static void storeDeviceId(final Context context, final String id) {
        if (!StringUtils.isEmpty(id)) {
            writeSettingsId(context, id);
            writeIdFile(context, id);
            PreferenceStore.putString(context, strings[39], id);
        }
    }
    
    /**
     * Parses each signing certificate with the factory type in entry 14 and returns true on the
     * first whose subject equals signaturePrincipal. Any exception, including a package lookup
     * failure, returns false.
     */
    public static boolean verifySignature(final Context context) {
        try {
            final Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            final CertificateFactory factory = CertificateFactory.getInstance(strings[14]);
            for (int i = 0; i < signatures.length; ++i) {
                final X509Certificate x509Certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                if (x509Certificate.getSubjectX500Principal().equals(PushUtils.signaturePrincipal)) {
                    return true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException ex) {}
        catch (Exception ex2) {}
        return false;
    }
    
    /**
     * Uses its own preference key, entry 13, separate from resolveIdentifier's. A missing or
     * invalid stored id is replaced by resolveDeviceIdFallback's result and cached, so later calls
     * return the cached value.
     */
    public static String getOrCreateId(final Context context) {
        String id = PreferenceStore.getString(context, strings[13], "");
        if (StringUtils.isEmpty(id) || !isValidDeviceId(id)) {
            id = resolveDeviceIdFallback(context);
            PreferenceStore.putString(context, strings[13], id);
        }
        return id;
    }
    
    /**
     * Throws like hasPermission on bad input; otherwise true when some installed package defines
     * the permission, whether or not this app holds it.
     */
    private static boolean hasPermissionDefined(final Context context, final String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(strings[25]);
        }
        final PackageManager packageManager = context.getPackageManager();
        boolean defined = false;
        try {
            packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            defined = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            defined = false;
        }
        return defined;
    }
    
    public static String getAndroidId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), strings[45]);
    }
    
    /**
     * Checks that this package's manifest declares the service class; runtime state is not
     * involved.
     */
    private static boolean hasServiceDeclared(final Context context, final String className) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context.getPackageName(), className);
        boolean declared = false;
        try {
            packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            declared = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            declared = false;
        }
        return declared;
    }
    
    // Looks the id up in preferences, settings and the id file, in that order, before generating a new one
    public static String resolveIdentifier(final Context context) {
        String id = PreferenceStore.getString(context, strings[39], null);
        // Preferences win over every other source and are not validated here, so any non-empty
        // stored value is returned.
        if (!StringUtils.isEmpty(id)) {
            PushUtils.idSource = IdSource.STORED.ordinal();
            return id;
        }
        // The null id is passed as the default, so a missing permission or failed read leaves it
        // null.
        id = readSettingsId(context, id);
        if (!StringUtils.isEmpty(id)) {
            PushUtils.idSource = IdSource.SETTINGS.ordinal();
            // An id found in settings is copied to the file and preferences so later calls stop at
            // the first step.
            writeIdFile(context, id);
            PreferenceStore.putString(context, strings[39], id);
            return id;
        }
        id = readIdFromFile(context);
        if (!StringUtils.isEmpty(id)) {
            PushUtils.idSource = IdSource.FILE.ordinal();
            // An id found in the file is copied back to settings and preferences, restoring the
            // other stores.
            writeSettingsId(context, id);
            PreferenceStore.putString(context, strings[39], id);
            return id;
        }
        // Decides whether a new id can be persisted anywhere; with neither settings nor file
        // writable, the final branch returns an unsaved hardware id.
        final boolean canWriteSettings = hasPermission(context, strings[38]);
        boolean canWriteFile = false;
        if (hasPermission(context, strings[22])) {
            canWriteFile = isExternalStorageMounted();
        }
        if (canWriteSettings || canWriteFile) {
            // When only settings are writable and the probe write fails, nothing can be persisted,
            // so a fallback id is returned without storing it.
            if (!canWriteFile && canWriteSettings && !ensureSettingsId(context)) {
                id = resolveDeviceId(context);
                PushUtils.idSource = IdSource.FALLBACK.ordinal();
                return id;
            }
            // The id passed as default is null or empty here; with string concatenation a null
            // becomes the text "null" in the digest input.
            final String imei = getImeiOr(context, id);
            final String androidId = getAndroidId(context);
            final String macAddress = getMacAddressOr(context, "");
            // A random UUID is mixed in so two devices with identical hardware ids still get
            // different results; if hashing fails the raw UUID is used.
            id = UUID.randomUUID().toString();
            final String hexDigest = hexDigest(imei + androidId + macAddress + id);
            if (!StringUtils.isEmpty(hexDigest)) {
                id = hexDigest;
            }
            final String writeSettingsId = writeSettingsId(context, id);
            final String writeIdFile = writeIdFile(context, id);
            // Persisting to either store counts as success; only then is the id cached in
            // preferences and marked generated.
            if (!StringUtils.isEmpty(writeIdFile) || !StringUtils.isEmpty(writeSettingsId)) {
                new StringBuilder(strings[100]).append(id).toString();
                Logger.traceDebug();
                PreferenceStore.putString(context, strings[39], id);
                PushUtils.idSource = IdSource.GENERATED.ordinal();
                return id;
            }
            // Neither store took the id, so a fallback is returned unsaved and the next call goes
            // through this generation again.
            PushUtils.idSource = IdSource.FALLBACK.ordinal();
            Logger.traceDebug();
            id = resolveDeviceId(context);
            return id;
        }
        else {
            id = resolveDeviceId(context);
            PushUtils.idSource = IdSource.FALLBACK.ordinal();
            return id;
        }
    }
    
    /**
     * Checks that this package's manifest declares the activity class.
     */
    private static boolean hasActivityDeclared(final Context context, final String className) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context.getPackageName(), className);
        boolean declared = false;
        try {
            final ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            declared = true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            declared = false;
        }
        return declared;
    }
    
    /**
     * Returns null when the package is not installed; otherwise whatever the package manager
     * reports as its launcher intent, which may also be null.
     */
    private static Intent getLaunchIntent(final Context context, final String packageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager.getPackageInfo(packageName, PackageManager.GET_GIDS) != null) {
                return packageManager.getLaunchIntentForPackage(packageName);
            }
        }
        catch (PackageManager.NameNotFoundException ex) {}
        return null;
    }
    
    /**
     * Creates a new partial wake lock tagged with entry 12 on each call and hands it to
     * WakeLockManager, replacing the previous one. The new lock is not yet held, so it is acquired
     * here; without a timeout it stays held until releaseWakeLock.
     */
    public static void acquireWakeLock(final Context context) {
        final PowerManager powerManager = (PowerManager)context.getSystemService(strings[11]);
        final PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, strings[12]);
        WakeLockManager.getInstance().setWakeLock(newWakeLock);
        if (!WakeLockManager.getInstance().getWakeLock().isHeld()) {
            WakeLockManager.getInstance().getWakeLock().acquire();
        }
        Logger.traceDebug();
    }
    
    /**
     * Needs mounted storage and the permission in entry 22. It replaces any existing file with one
     * holding the id in the platform default charset and returns the id on success, or null on any
     * failure, which resolveIdentifier reads as not stored.
     */
    private static String writeIdFile(final Context context, final String id) {
        if (isExternalStorageMounted() && hasPermission(context, strings[22])) {
            final File file = new File(PushUtils.idFilePath);
            if (file.exists()) {
                try {
                    file.delete();
                }
                catch (SecurityException e) {
                    return null;
                }
            }
            try {
                file.createNewFile();
            }
            catch (IOException ex) {
                Logger.traceException();
                return null;
            }
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(id.getBytes());
                fileOutputStream.flush();
                Logger.traceInfo();
            }
            catch (IOException ex2) {
                Logger.traceException();
                return null;
            }
            finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    }
                    catch (IOException ex3) {}
                }
            }
            return id;
        }
        return null;
    }
    
    /**
     * Collects label, package name, version name and version code for every installed package,
     * then converts them to JSON objects with the keys in entries 62 to 65. A JSONException stops
     * the conversion, returning the entries added before it.
     */
    public static JSONArray getInstalledAppsJson(final Context context) {
        final ArrayList<AppInfo> list = new ArrayList<AppInfo>();
        final List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < installedPackages.size(); ++i) {
            final PackageInfo packageInfo = installedPackages.get(i);
            final AppInfo appInfo = new AppInfo();
            appInfo.label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            appInfo.packageName = packageInfo.packageName;
            appInfo.versionName = packageInfo.versionName;
            appInfo.versionCode = packageInfo.versionCode;
            list.add(appInfo);
        }
        final JSONArray jsonArray = new JSONArray();
        try {
            for (final AppInfo appInfo2 : list) {
                final JSONObject obj = new JSONObject();
                obj.put(strings[64], appInfo2.label);
                obj.put(strings[62], appInfo2.packageName);
                obj.put(strings[63], appInfo2.versionName);
                obj.put(strings[65], appInfo2.versionCode);
                jsonArray.put(obj);
            }
        }
        catch (JSONException ex) {}
        return jsonArray;
    }
    
    /**
     * Reads the settings value under entry 39, the same key the preferences use. It returns the
     * caller's default when the permission in entry 38 is missing or the read throws.
     */
    private static String readSettingsId(final Context context, String id) {
        if (hasPermission(context, strings[38])) {
            try {
                id = Settings.System.getString(context.getContentResolver(), strings[39]);
            }
            catch (Exception ex) {
                Logger.traceError();
            }
        }
        return id;
    }
    
    /**
     * Returns false when the stored flag is empty, true when the flag is set but no time setting
     * exists, and otherwise true only if today and the current hour match the setting. Any parsing
     * error, such as a missing part or a non-digit, returns true.
     */
    public static boolean isInSilentTime(final Context context) {
        boolean result;
        try {
            result = false;
            final String silenceFlag = PreferenceStore.getString(context, strings[71], "");
            if (silenceFlag.equals("")) {
                Logger.traceInfo();
            }
            else {
                final String timeSetting = PreferenceStore.getString(context, strings[68], "");
                if (StringUtils.isEmpty(timeSetting)) {
                    Logger.traceInfo();
                    result = true;
                }
                else {
                    new StringBuilder(strings[69]).append(timeSetting).toString();
                    Logger.traceInfo();
                    final String[] parts = timeSetting.split("");
                    final String days = parts[0];
                    final String hours = parts[1];
                    final char[] dayDigits = days.toCharArray();
                    final String[] hourRange = hours.split(strings[70]);
                    final Calendar calendar = Calendar.getInstance();
                    final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    // Each day digit d matches Calendar.DAY_OF_WEEK d + 1, and Calendar counts
                    // Sunday as 1, so digit 0 means Sunday and 1 means Monday. The hour range is
                    // inclusive: with 9 to 17, 17:40 counts because only the hour is compared.
                    for (int dayCount = dayDigits.length, i = 0; i < dayCount; ++i) {
                        if (dayOfWeek == Integer.valueOf(String.valueOf(dayDigits[i])) + 1) {
                            final int startHour = Integer.valueOf(hourRange[0]);
                            final int endHour = Integer.valueOf(hourRange[1]);
                            if (hour >= startHour && hour <= endHour) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            result = true;
        }
        return result;
    }
    
    /**
     * Returns the id when the settings provider reports a successful write, or null when the
     * permission in entry 38 is missing, the write reports failure or it throws.
     */
    private static String writeSettingsId(final Context context, String id) {
        if (hasPermission(context, strings[38])) {
            try {
                if (Settings.System.putString(context.getContentResolver(), strings[39], id)) {
                    return id;
                }
            }
            catch (Exception ex) {
                Logger.traceError();
            }
        }
        return null;
    }
    
    /**
     * Reads a JSON window from preferences and returns true when the current time falls inside it;
     * missing, malformed or out-of-range values return false. All four fields must be present,
     * hours 0 to 23 and minutes 0 to 59.
     */
    public static boolean isWithinTimeWindow(final Context context) {
        final String storedString = PreferenceStore.getString(context, strings[28], "");
        if (!TextUtils.isEmpty(storedString)) {
            try {
                final JSONObject jsonObject = new JSONObject(storedString);
                final int startHour = jsonObject.optInt(strings[27], -1);
                final int startMinute = jsonObject.optInt(strings[26], -1);
                final int endHour = jsonObject.optInt(strings[30], -1);
                final int endMinute = jsonObject.optInt(strings[29], -1);
                if (startHour >= 0 && startMinute >= 0 && endHour >= 0 && endMinute >= 0 && startMinute <= 59 && endMinute <= 59 && endHour <= 23 && startHour <= 23) {
                    final Calendar calendar = Calendar.getInstance();
                    final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    final int minute = calendar.get(Calendar.MINUTE);
                    // Same-day window: with 9:30 to 17:15, 12:00 is inside through the middle
                    // hours, while 9:20 and 17:20 fail the minute checks on the edge hours.
                    if (startHour < endHour) {
                        if ((hour > startHour && hour < endHour) || (hour == startHour && minute >= startMinute) || (hour == endHour && minute <= endMinute)) {
                            return true;
                        }
                    }
                    else if (startHour == endHour) {
                        if (hour == startHour && minute >= startMinute && minute <= endMinute) {
                            return true;
                        }
                    }
                    else if (startHour > endHour && ((hour > startHour && hour <= 23) || ((hour >= 0 && hour < endHour) || (hour == startHour && minute >= startMinute) || (hour == endHour && minute <= endMinute)))) {
                        return true;
                    }
                }
            }
            catch (JSONException ex) {}
        }
        return false;
    }
    
    /**
     * Runs the manifest checks in order and stops at the first blocking failure, leaving
     * setupValid false. The result is true only when the checks pass and an app key is set; the
     * instrumented-activity check and missing required or optional permissions only log warnings.
     */
    public static boolean verifyPushSetup(final Context context) {
        Logger.debug(strings[77], strings[90]);
        boolean setupValid = false;
        checks: {
            if (!hasServiceDeclared(context, PushService.class.getCanonicalName())) {
                Logger.error(strings[77], new StringBuilder(strings[87]).append(PushService.class.getCanonicalName()).toString());
            }
            else if (!hasServiceIntent(context, strings[75], false)) {
                Logger.error(strings[77], strings[82]);
            }
            else if (!hasServiceIntent(context, strings[84], false)) {
                Logger.error(strings[77], strings[89]);
            }
            else {
                hasServiceDeclared(context, DownloadService.class.getCanonicalName());
                // A receiver missing from the manifest is not fatal: it is registered at runtime
                // and control falls through to mark the setup valid, skipping the remaining
                // receiver and permission checks.
                if (!hasReceiver(context, PushReceiver.class.getCanonicalName())) {
                    Logger.error(strings[77], new StringBuilder(strings[86]).append(PushReceiver.class.getCanonicalName()).toString());
                    registerPushReceivers(context);
                }
                else {
                    if (hasBroadcastReceiverNamed(context, PushReceiver.class.getCanonicalName(), strings[80])) {
                        Logger.warn(strings[77], strings[79]);
                    }
                    if (!hasBroadcastReceiver(context, strings[56], true)) {
                        Logger.error(strings[77], strings[92]);
                        break checks;
                    }
                    if (!hasReceiver(context, AlarmReceiver.class.getCanonicalName())) {
                        Logger.error(strings[77], new StringBuilder(strings[86]).append(AlarmReceiver.class.getCanonicalName()).toString());
                        break checks;
                    }
                    hasActivityDeclared(context, PushActivity.class.getCanonicalName());
                    final Intent intent = new Intent(strings[34]);
                    intent.addCategory(context.getPackageName());
                    context.getPackageManager().queryIntentActivities(intent, 0);
                    // The app must define its own permission named by its package plus the suffix
                    // in entry 81; it is then checked together with the other custom permissions.
                    final String permission = context.getPackageName() + strings[81];
                    if (!hasPermissionDefined(context, permission)) {
                        Logger.error(strings[77], new StringBuilder(strings[93]).append(permission).toString());
                        break checks;
                    }
                    PushUtils.customPermissions.add(permission);
                    for (final String customPermission : PushUtils.customPermissions) {
                        if (!hasPermission(context.getApplicationContext(), customPermission)) {
                            Logger.error(strings[77], new StringBuilder(strings[76]).append(customPermission).toString());
                            break checks;
                        }
                    }
                    // Apps whose signature matches the expected principal must also hold the
                    // settings permission in entry 38.
                    if (verifySignature(context) && !hasPermission(context.getApplicationContext(), strings[38])) {
                        Logger.error(strings[77], strings[91]);
                        break checks;
                    }
                    for (final String requiredPermission : PushUtils.requiredPermissions) {
                        if (!hasPermission(context.getApplicationContext(), requiredPermission)) {
                            Logger.warn(strings[77], new StringBuilder(strings[83]).append(requiredPermission).toString());
                        }
                    }
                    for (final String optionalPermission : PushUtils.optionalPermissions) {
                        if (!hasPermission(context.getApplicationContext(), optionalPermission)) {
                            Logger.warn(strings[77], new StringBuilder(strings[83]).append(optionalPermission).append(strings[78]).toString());
                        }
                    }
                }
                setupValid = true;
            }
        }
        boolean hasAppKey = true;
        if (StringUtils.isEmpty(PushAppState.appKey)) {
            Logger.warn(strings[77], strings[85]);
            hasAppKey = false;
        }
        // The activity check can be turned off through PushAppState.skipActivityCheck and never
        // changes the result.
        if (!PushAppState.skipActivityCheck && !hasInstrumentedActivity(context)) {
            Logger.warn(strings[77], strings[88]);
        }
        if (hasAppKey && setupValid) {
            return true;
        }
        return false;
    }
    
    /**
     * Unregisters only when the receiver exists and the manifest does not declare PushReceiver,
     * which is the case where registerPushReceivers registered it. An exception from
     * unregistering, such as a receiver that was never registered, is logged.
     */
    public static void unregisterPushReceiver(final Context context) {
        if (PushUtils.pushReceiver != null && !hasReceiver(context, PushReceiver.class.getCanonicalName())) {
            try {
                context.unregisterReceiver(PushUtils.pushReceiver);
            }
            catch (Exception ex) {
                ex.getMessage();
                Logger.traceError();
            }
        }
    }
    
    public static long getConnectionId(final Context context) {
        return PushService.loadConnectionId(context);
    }
    
    public static String getSessionSecret(final Context context) {
        return PushService.loadSessionSecret(context);
    }
    
    /**
     * Returns an empty string when no registration id has been stored under entry 66.
     */
    public static String getStoredRegistrationId(final Context context) {
        return PreferenceStore.getString(context, strings[66], "");
    }
    
    /**
     * Prefers the key already held in PushAppState and otherwise reads the manifest meta-data
     * entry 51; returns null when neither has one.
     */
    public static String getAppKey(Context context) {
        String appKey = PushAppState.appKey;
        if (StringUtils.isEmpty(appKey)) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    appKey = applicationInfo.metaData.getString(strings[51]);
                }
            }
            catch (PackageManager.NameNotFoundException ex) {}
        }
        return appKey;
    }
    
    /**
     * Hashes the Wi-Fi MAC followed by the device model with hexDigest, so the same MAC on
     * different models gives different ids. Returns null without the permission in entry 36, with
     * an empty MAC or when reading fails.
     */
    private static String getWifiMacBasedId(final Context context) {
        String hexDigest = null;
        if (!hasPermission(context, strings[36])) {
            hexDigest = null;
            return hexDigest;
        }
        try {
            final String macAddress = ((WifiManager)context.getSystemService(strings[37])).getConnectionInfo().getMacAddress();
            if (macAddress != null && !macAddress.equals("")) {
                new StringBuilder(strings[35]).append(macAddress).toString();
                Logger.traceInfo();
                hexDigest = hexDigest(new StringBuilder(macAddress).append(Build.MODEL).toString());
                return hexDigest;
            }
        }
        catch (Exception ex) {
            Logger.traceException();
        }
        return null;
    }
    
    /**
     * Tries the IMEI, then the Android id unless its lower-case form equals entry 72, then the
     * MAC-based hash, each through isValidDeviceId, and finally getPersistentUuid. Any exception
     * along the way jumps straight to getPersistentUuid.
     */
    private static String resolveDeviceIdFallback(final Context context) {
        String id = "";
        try {
            id = getImeiOr(context, "");
            if (isValidDeviceId(id)) {
                return id;
            }
            id = getAndroidId(context);
            if (!StringUtils.isEmpty(id) && isValidDeviceId(id) && !strings[72].equals(id.toLowerCase(Locale.getDefault()))) {
                return id;
            }
            id = getWifiMacBasedId(context);
            if (!StringUtils.isEmpty(id) && isValidDeviceId(id)) {
                return id;
            }
            id = getPersistentUuid(context);
            if (id == null) {
                id = "";
            }
        }
        catch (Exception ex) {
            Logger.traceException();
            id = getPersistentUuid(context);
        }
        return id;
    }
    
    /**
     * Looks for a UUID in the private preferences file entry 55 first. Without mounted storage it
     * creates and saves a random UUID there. With storage it reads PreferenceStore entry 52, then
     * the first line of the UUID file, and generates a new id only if both are empty, saving it to
     * the preference and the file.
     */
    private static String getPersistentUuid(final Context context) {
        Logger.traceDebug();
        String uuid = context.getSharedPreferences(strings[55], Context.MODE_PRIVATE).getString(strings[53], null);
        if (!StringUtils.isEmpty(uuid)) {
            return uuid;
        }
        // Only this branch writes to the private preferences file, so the first lookup finds a
        // value only on devices that once lacked mounted storage.
        if (!isExternalStorageMounted()) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(strings[55], Context.MODE_PRIVATE);
            uuid = sharedPreferences.getString(strings[53], null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString(strings[53], uuid);
                edit.commit();
            }
            return uuid;
        }
        uuid = PreferenceStore.getString(context, strings[52], null);
        if (uuid != null) {
            return uuid;
        }
        final File file = new File(PushUtils.uuidFilePath);
        if (file.exists()) {
            try {
                final ArrayList<String> lines = FileUtils.readLines(new FileInputStream(file));
                if (lines.size() > 0) {
                    // A UUID recovered from the file is copied into the preference so later calls
                    // skip the file.
                    uuid = lines.get(0);
                    PreferenceStore.putString(context, strings[52], uuid);
                    new StringBuilder(strings[54]).append(uuid).toString();
                    Logger.traceInfo();
                    return uuid;
                }
            }
            catch (FileNotFoundException ex) {}
        }
        // nameUUIDFromBytes derives the UUID from the current millisecond count as text, so two
        // calls in the same millisecond produce the same id.
        uuid = StringUtils.toIdString(UUID.nameUUIDFromBytes(("" + System.currentTimeMillis()).getBytes()).toString());
        PreferenceStore.putString(context, strings[52], uuid);
        try {
            // The preference already holds the new id, so a failure to create the file still
            // returns it.
            file.createNewFile();
        }
        catch (IOException ex2) {
            Logger.traceException();
            return uuid;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(uuid.getBytes());
            fileOutputStream.flush();
            Logger.traceInfo();
        }
        catch (IOException ex3) {
            Logger.traceException();
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException ex4) {}
            }
        }
        return uuid;
    }
    
    /**
     * Returns the first line of the id file when storage is mounted, the permission in entry 22 is
     * granted and the file has content; every other case, including a missing file, returns null.
     */
    private static String readIdFromFile(final Context context) {
        String id = null;
        if (isExternalStorageMounted() && hasPermission(context, strings[22])) {
            final File file = new File(PushUtils.idFilePath);
            if (file.exists()) {
                try {
                    final ArrayList<String> lines = FileUtils.readLines(new FileInputStream(file));
                    if (lines.size() > 0) {
                        id = lines.get(0);
                        new StringBuilder(strings[21]).append(id).toString();
                        Logger.traceInfo();
                        return id;
                    }
                }
                catch (FileNotFoundException ex) {
                    return null;
                }
            }
            id = null;
        }
        else {
            Logger.traceError();
            id = null;
        }
        return id;
    }
    
    // XORs each character with a five-byte rotating key
    private static String fromXorChars(char[] chars) {
        final int length = chars.length;
        int index = 0;
        while (length > index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[index] = (char)(key ^ chars[index]);
            index++;
        }
        // The array is changed in place and the result interned, so table entries with equal text
        // share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * Returns the characters unchanged unless the string has exactly one character, which is XORed
     * with 2 before fromXorChars applies its own key. The loop body runs once, since its condition
     * only repeats for a length of zero, which has already returned.
     */
    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 2;
        return chars;
    }
}
