/*
 * Holds one in-app message's parsed fields, fills them from a JSON payload, and saves the files it
 * refers to into app storage. parseJson reads display settings, an optional layout object and an
 * optional resource object whose array becomes resourceUrls, then hands a child object to the
 * subclass's parseExtra. downloadResources later walks resourceUrls, writes each download under a
 * per-appKey directory and records its path in localFiles. The download helpers refuse any target
 * whose canonical path leaves its base directory, and report failed fetches through
 * ServiceInterface. msgType decides which subclass the getters cast to: 1 or 3 means PushMessage,
 * 2 means RichTextMessage.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.PushAppState;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.HttpHelper;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushUtils;
import cn.jpush.android.util.StorageUtil;
import cn.jpush.android.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App内消息基类
 */
public abstract class InAppMessage implements Serializable {

    /**
     * Lookup table read by fixed index for JSON keys, log text and the prefix that marks a list
     * entry as a full address; reordering it changes which field each key fills.
     */
    private static final String[] strings;

    static {
        // Encoded strings, decoded once at class load
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is transformed exactly once here, so later reads are plain array lookups.
            strings[i] = decode(encoded[i]);
        }
    }

    // XORs each character with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by position modulo 5, so the pattern repeats every five
            // characters; XOR with the same key undoes itself, so running the method twice returns
            // the input.
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        // Interning returns the shared canonical instance of the result.
        return new String(chars).intern();
    }

    // Checks that the resolved path lies within the given directory
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, and can throw
        // IOException, which callers treat as a failed write.
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator keeps sibling names out: base "/d/app" becomes "/d/app/", so
        // "/d/app2/x" fails, and "/d/app/../x" resolves to "/d/x" and fails too.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Set by setShown or by parseJson when the message is displayable and has a timer;
     * getDisplayText returns localPath only while this is true.
     */
    private boolean shown = false;

    public boolean isForced = false; //是否是强制展示

    public int retryCount = -1;

    public int showType; //消息优先级/展示类型

    public boolean isDisplayable = false;

    /**
     * Builds a new key on each call, passing this as both owner and source, so two messages
     * compare equal through their keys when appKey and msgKey match by MessageKey's rules.
     */
    public final MessageKey getKey() {
        return new MessageKey(this, this);
    }

    public boolean hasTimer;

    public boolean isCached = false;

    public boolean isLocal = false;

    public boolean isSilent = false;

    public boolean hasPending = false;

    public boolean resourcesReady = false;

    /**
     * Filled by parseJson as a LinkedList in payload order; it stays null when the payload has no
     * resource object.
     */
    public List<String> resourceUrls = null;

    /**
     * Rebuilt by downloadResources, one entry per file written, in the order of resourceUrls.
     */
    public ArrayList<String> localFiles = null; //资源设为本地路径

    public int msgType; //消息类型

    public String appKey;

    public String msgKey;

    public String soundUrl;// 声音地址

    public String imageUrl; // 图片地址

    public String videoUrl; // 视频地址

    public String targetUrl; // 目标地址

    public abstract void display(Context context);

    public String localPath;

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String subTitle = "";

    public String buttonText;

    public String titleText;

    public int displayWidth;

    public int displayHeight;

    public boolean autoOpen;

    public String contentText;

    public String htmlUrl;

    public String htmlContent;

    public int duration;

    public boolean hasCloseDelay;

    public int closeTime;

    public int layoutId = -1;

    public int pageIndex;

    public int pageCount;

    public int displayDelay;

    public List<InAppMessage> children;

    public int msgId;

    public int priority;

    public final void setShown(boolean flag) {
        shown = flag;
    }

    /**
     * Downloads every resource URL and returns the same message on success or null on any failure,
     * so callers must check for null. The loop stops at the first failure and leaves localFiles
     * holding only the files written before it.
     */
    public static InAppMessage downloadResources(Context context, InAppMessage inMessage) {
        boolean success = true;
        // A missing or empty resourceUrls list counts as failure, not as nothing to do.
        if (inMessage.resourceUrls == null || inMessage.resourceUrls.size() <= 0) {
            success = false;
            Logger.error();
        } else {
            // Replaces any earlier list, so calling again discards paths recorded before.
            inMessage.localFiles = new ArrayList<String>();
            for (String url : inMessage.resourceUrls) {
                if (!StringUtils.isEmpty(url)) {
                    byte[] dataBytes = HttpHelper.downloadBytesWithRetry(url, 5, 5000L, 4);
                    if (dataBytes != null) {
                        try {
                            String fileName = url.substring(url.lastIndexOf("") + 1);
                            String baseDir = StorageUtil.getFilesSubDir(context, inMessage.appKey);
                            String localPath = baseDir + fileName;
                            // The write runs only after the path check passes, thanks to the
                            // short-circuit.
                            if (isInsideDir(baseDir, localPath) && FileUtils.writeBytesFile(localPath, dataBytes, context)) {
                                inMessage.localFiles.add(localPath);
                                new StringBuilder(strings[0]).append(localPath).toString();
                                Logger.verbose();
                            } else {
                                success = false;
                                Logger.error();
                                break;
                            }
                        } catch (IOException e) {
                            success = false;
                            Logger.exception();
                            break;
                        }
                    } else {
                        success = false;
                        new StringBuilder(strings[2]).append(url).toString();
                        Logger.warn();
                        // A failed fetch reports action 1020 with device data that includes the
                        // URL, then stops the loop.
                        ServiceInterface.reportActionWithData(inMessage.appKey, 1020,
                                PushUtils.buildDeviceJson(context, url), context);
                        break;
                    }
                } else {
                    success = false;
                    Logger.error();
                    break;
                }
            }
        }

        if (success) {
            Logger.info();
        } else {
            Logger.warn();
            // Any failure reports action 1014 once, after the loop, whatever the cause.
            ServiceInterface.reportAction(inMessage.appKey, 1014, context);
            inMessage = null;
        }
        return inMessage;
    }

    /**
     * Returns the saved local path, or "" when input is invalid, the fetch fails, the target
     * leaves the app directory, or an IOException occurs. Only a failed fetch sends report 1020.
     */
    static String downloadResource(String url, String appKey, String fileName, Context context) {
        new StringBuilder(strings[1]).append(url).toString();
        Logger.verbose();
        // All four preconditions must hold; otherwise nothing is fetched and "" is returned with
        // no report.
        if (PushMessageHandler.isValid(url) && context != null && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(fileName)) {
            byte[] bytes = HttpHelper.downloadBytesWithRetry(url, 5, 5000L, 4);
            if (bytes != null) {
                try {
                    String baseDir = StorageUtil.getFilesSubDir(context, appKey);
                    String localPath = baseDir + fileName;
                    if (!isInsideDir(baseDir, localPath)) {
                        Logger.error();
                        return "";
                    }
                    FileUtils.writeBytesFile(localPath, bytes, context);
                    new StringBuilder(strings[0]).append(localPath).toString();
                    Logger.verbose();
                    return localPath;
                } catch (IOException e) {
                    Logger.ioException();
                }
            } else {
                ServiceInterface.reportActionWithData(appKey, 1020,
                        PushUtils.buildDeviceJson(context, url), context);
            }
        }
        return "";
    }

    /**
     * Unlike downloadResources, this keeps going after a failed entry and returns false if any
     * entry failed. If the preconditions fail, including an empty list, nothing is fetched and
     * true is returned.
     */
    static boolean downloadResourceList(ArrayList<String> fileList, Context context, String prefix, String appKey, boolean isUserDir) {
        boolean result = true;
        new StringBuilder(strings[29]).append(prefix).toString();
        Logger.verbose();
        if (PushMessageHandler.isValid(prefix) && context != null && fileList.size() > 0 && !TextUtils.isEmpty(appKey)) {
            for (String file : fileList) {
                String url;
                // Entries starting with strings[28] are fetched as given and saved under the name
                // FileUtils.getFileName gives them; other entries are appended to prefix and saved
                // under their own name.
                if (file == null || file.startsWith(strings[28])) {
                    url = file;
                } else {
                    url = prefix + file;
                }
                byte[] bytes = HttpHelper.downloadBytesWithRetry(url, 5, 5000L, 4);
                if (bytes != null) {
                    try {
                        String fileName = file;
                        if (fileName.startsWith(strings[28])) {
                            fileName = FileUtils.getFileName(fileName);
                        }
                        String baseDir;
                        // isUserDir chooses between the user directory and the files subdirectory
                        // for this appKey; both are checked the same way.
                        if (!isUserDir) {
                            baseDir = StorageUtil.getFilesSubDir(context, appKey);
                        } else {
                            baseDir = StorageUtil.getUserDir(context, appKey);
                        }
                        String localPath = baseDir + fileName;
                        if (!isInsideDir(baseDir, localPath)) {
                            Logger.error();
                            result = false;
                            continue;
                        }
                        FileUtils.writeBytesFile(localPath, bytes, context);
                        new StringBuilder(strings[0]).append(localPath).toString();
                        Logger.verbose();
                    } catch (IOException e) {
                        Logger.exception();
                        result = false;
                    }
                } else {
                    ServiceInterface.reportActionWithData(appKey, 1020, PushUtils.buildDeviceJson(context, url), context);
                    result = false;
                }
            }
        }
        return result;
    }

    public String pushTitle;

    public String detailText;

    public String iconUrl;

    public String extraUrl;

    public String shareText;

    public String rendPageText;

    public String richText;

    public int messageType;

    public int targetWay;

    public boolean achieved;

    public boolean connectionEnabled;

    public int bigPushDuration;

    public String thumbnailKey;

    public String messageId;

    public String gcmId;

    public String message;

    public String contentType;

    public String extras;

    public String appPackage;

    public String richContent;

    public final boolean hasRichContent() {
        return !StringUtils.isEmpty(richContent);
    }

    protected abstract boolean parseExtra(Context context, JSONObject jsonObject);

    public final boolean isPopup() {
        // msgType 3 counts as both popup and notification, so popup logic takes precedence for it.
        return this.msgType == 3 || this.msgType == 1;
    }

    public final boolean isBanner() {
        return this.msgType == 2;
    }

    public final boolean isNotification() {
        return this.msgType == 3;
    }

    /**
     * Popups return PushMessage.title, banners return RichTextMessage.displayText, and other types
     * return localPath only when shown, otherwise "". For example, msgType 2 casts to
     * RichTextMessage, so the subclass must match msgType.
     */
    public final String getDisplayText() {
        if (isPopup()) {
            return ((PushMessage) this).title;
        }
        if (isBanner()) {
            return ((RichTextMessage) this).displayText;
        }
        return this.shown ? this.localPath : "";
    }

    public final String getDisplayUrl() {
        return isPopup() ? ((PushMessage) this).extra : isBanner() ? ((RichTextMessage) this).displayUrl : "";
    }

    public final boolean isShown() {
        return this.shown;
    }

    /**
     * Returns null for a null or empty description or text, the trimmed value otherwise ("  "
     * becomes ""), and "" for types that are neither popup nor banner.
     */
    public final String getTrimmedText() {
        String text = null;
        if (isPopup()) {
            text = ((PushMessage) this).description;
            if (text == null || "".equals(text)) {
                return null;
            }
            return text.trim();
        } else if (isBanner()) {
            text = ((RichTextMessage) this).text;
            if (text == null || "".equals(text)) {
                return null;
            }
            return text.trim();
        } else {
            return "";
        }
    }

    /**
     * Reads common fields, then the optional layout and resource objects, then a child object
     * passed to parseExtra. It returns false when the resource object is malformed, or when
     * detailText is empty and the message is not displayable.
     */
    public final boolean parseJson(Context context, JSONObject json) {
        boolean result = false;
        Logger.verbose();
        // Defaults to 3 when the key is absent.
        this.showType = json.optInt(strings[4], 3);
        boolean flag;
        // Only a positive number sets the flag; zero, negative or missing values clear it.
        if (json.optInt(strings[17], 0) > 0) {
            flag = true;
        } else {
            flag = false;
        }
        hasCloseDelay = flag;
        if (json.optInt(strings[25], 0) > 0) {
            flag = true;
        } else {
            flag = false;
        }
        isForced = flag;
        duration = json.optInt(strings[6], 0);
        // closeTime defaults to 1, while duration above defaults to 0.
        closeTime = json.optInt(strings[5], 1);
        buttonText = json.optString(strings[21], "");
        this.detailText = json.optString(strings[19], "");
        this.richText = json.optString(strings[27], "");
        this.titleText = json.optString(strings[26]);
        this.subTitle = json.optString(strings[8], "");
        this.extraUrl = json.optString(strings[10], "");
        // When the layout object is absent, these fields keep their current values, such as
        // layoutId -1.
        JSONObject child = json.optJSONObject(strings[16]);
        if (child != null) {
            Logger.info();
            this.layoutId = child.optInt(strings[14], -1);
            this.pageIndex = child.optInt(strings[24], -1);
            this.pageCount = child.optInt(strings[7], -1);
            this.htmlUrl = child.optString(strings[3]);
            this.displayWidth = child.optInt(strings[23]);
            // Height falls back to Integer.MIN_VALUE when absent, while width falls back to
            // optInt's 0.
            this.displayHeight = child.optInt(strings[15], Integer.MIN_VALUE);
            this.displayDelay = child.optInt(strings[9], 0);
        }
        if (!StringUtils.isEmpty(this.subTitle)) {
            // replaceAll treats strings[12] as a regular expression, and the substitution runs
            // only when subTitle is non-empty.
            this.richText = this.richText.replaceAll(strings[12], new StringBuilder(strings[22]).append(PushUtils.getConnectionId(context)).toString());
        }
        child = json.optJSONObject(strings[11]);
        if (child != null) {
            Logger.info();
            try {
                this.contentText = child.toString();
                // getJSONArray throws when the array is missing, so the catch below reports 996
                // and returns false before parseExtra runs.
                JSONArray resources = child.getJSONArray(strings[13]);
                int length = resources.length();
                this.resourceUrls = new LinkedList<String>();
                for (int i = 0; i < length; i++) {
                    this.resourceUrls.add(resources.getString(i));
                }
                // autoOpen defaults to true when the key is absent, because the fallback value is
                // 1.
                if (child.optInt(strings[18], 1) > 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                this.autoOpen = flag;
            } catch (Exception e) {
                Logger.exception();
                ServiceInterface.reportAction(this.appKey, 996, context);
                return false;
            }
        }
        // Both branches fetch the same child object. A missing child returns true only for a
        // displayable message with a timer, and shown is set before parseExtra so the subclass
        // sees it.
        if (!StringUtils.isEmpty(this.detailText)) {
            child = PushMessageHandler.getChildObject(context, this.appKey, json, strings[20]);
            if (child == null) {
                if (isDisplayable && this.hasTimer) {
                    result = true;
                }
                return result;
            }
            if (isDisplayable && this.hasTimer) {
                this.shown = true;
            }
            result = parseExtra(context, child);
            return result;
        } else if (this.isDisplayable) {
            Logger.debug();
            // A displayable message with no detail text gets the app-wide default before
            // continuing.
            this.detailText = PushAppState.defaultText;
            child = PushMessageHandler.getChildObject(context, this.appKey, json, strings[20]);
            if (child == null) {
                if (isDisplayable && this.hasTimer) {
                    result = true;
                }
                return result;
            }
            if (isDisplayable && this.hasTimer) {
                this.shown = true;
            }
            result = parseExtra(context, child);
            return result;
        } else {
            Logger.debug();
            // A message that has no detail text and is not displayable is reported as 996 and
            // rejected.
            ServiceInterface.reportAction(this.appKey, 996, context);
            return false;
        }
    }
}
