package cn.jpush.android.util;

/**
 * Handed to JsonCache.upload with a batch of entries.
 */
public interface UploadCallback {
}
